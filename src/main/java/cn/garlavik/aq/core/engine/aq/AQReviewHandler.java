/*
 * Runs the analysis client on its own HandlerThread. Public calls post messages, and handleMessage
 * connects, plays, undoes and sends the analyze command one at a time on that thread.
 * startAnalyser has to come first, because it starts the thread and creates the handler that
 * playMove, undo and startAnalyse post to. The tracker receives the client's output; at each
 * round's end, onAnalyseEnd queues another analyze command while analysing is set, so analysis
 * loops until pause or stopAnalyse clears it. Listeners hear whether the connection opened, failed
 * or was torn down.
 */
package cn.garlavik.aq.core.engine.aq;

import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.garlavik.aq.core.engine.AnalyseListener;
import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.engine.AnalyseMoveListener;
import cn.garlavik.aq.core.engine.Analyser;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.LogListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AQReviewHandler extends HandlerThread implements Handler.Callback, AnalyseMoveListener, Analyser {

    private Handler handler;
    private List<AnalyseListener> listeners = new CopyOnWriteArrayList<>();
    private GtpEngine client;
    private AQAnalyseTracker tracker;

    /**
     * Written by callers of start, pause and stop, and read in onAnalyseEnd from the tracker's
     * callback, hence volatile.
     */
    private volatile boolean analysing;

    /**
     * initialized guards every client call on the handler thread, so nothing reaches the client
     * before a successful connect.
     */
    private boolean initialized;
    private boolean ready;

    public AQReviewHandler(BaseActivity activity, AQConfig config) {
        super("AQAnalyser");
        client = new AQGtpClient(activity, config);
        tracker = new AQAnalyseTracker();
        tracker.addListener(this);
        client.setResponseHandler(tracker);
    }

    @Override
    public GtpEngine getClient() {
        return client;
    }

    @Override
    public void startAnalyse(int timeLeftMs) {
        // 模式 0关闭、2暂停
        if (tracker.getMode() == 0 || tracker.getMode() == 2) {
            // Starting only from off or paused mode keeps repeated calls from queueing extra
            // analyze commands.
            analysing = true;
            // 阶段 3分析后的空闲、0未开始
            if ((tracker.getPhase() == 3 || tracker.getPhase() == 0) && isAlive()) {
                // A command is queued only when no round is in progress; a running round's end
                // triggers the next one through onAnalyseEnd.
                handler.sendMessage(handler.obtainMessage(MSG_ANALYSE));
            }
            // Enable comes after queueing; from mode 2 it switches to mode 1 and notifies
            // onAnalyseStart, not onAnalyseResume.
            tracker.enable();
        }
    }

    @Override
    public void insertListener(int index, AnalyseMoveListener listener) {
        tracker.insertListener(index, listener);
    }

    @Override
    public void playMove(Point coord, boolean isBlack) {
        playMoveSync(coord, isBlack, false);
    }

    @Override
    public void playMoveSync(Point coord, boolean isBlack, boolean sync) {
        // The async path posts to the handler thread, with arg1 holding 1 for black and -1 for
        // white; the sync path plays on the calling thread and is skipped before a successful
        // connect.
        if (!sync) {
            Message message = handler.obtainMessage(MSG_PLAY_MOVE);
            message.obj = coord;
            message.arg1 = isBlack ? 1 : -1;
            handler.sendMessage(message);
        } else if (initialized) {
            client.play(coord, isBlack);
        }
    }

    @Override
    public void addClientListener(AnalyseListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void setLogListener(LogListener logListener) {
        client.setLogListener(logListener);
    }

    @Override
    public void undo(boolean twice) {
        Message message = handler.obtainMessage(MSG_UNDO_MOVE);
        // The flag is boxed into obj and unboxed in handleMessage as the only argument to
        // client.undo.
        message.obj = twice;
        handler.sendMessage(message);
    }

    @Override
    public void removeClientListener(AnalyseListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void resumeAnalyse() {
        // Only a paused analysis resumes here; after stopAnalyse, startAnalyse is needed.
        if (tracker.getMode() == 2) {
            analysing = true;
            if ((tracker.getPhase() == 3 || tracker.getPhase() == 0) && isAlive()) {
                handler.sendMessage(handler.obtainMessage(MSG_ANALYSE));
            }
            tracker.resume();
        }
    }

    @Override
    public boolean isAnalysing() {
        return analysing;
    }

    @Override
    public void pause() {
        // Clearing analysing first keeps onAnalyseEnd from chaining another round; the running
        // round's moves are not published because the tracker leaves mode 1.
        analysing = false;
        tracker.pause();
    }

    @Override
    public void onAnalyseEnd() {
        // Called by the tracker after each summary line, on the thread that ran sendCommand;
        // tracker.resume only changes anything when the mode is 2.
        if (analysing) {
            if (isAlive()) {
                handler.sendMessage(handler.obtainMessage(MSG_ANALYSE));
            }
            tracker.resume();
        }
    }

    @Override
    public void stopAnalyse() {
        analysing = false;
        tracker.disable();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_OPEN:
                // Also runs on each later startAnalyser; a failed connect leaves initialized
                // false, so later play, undo and analyze messages are dropped.
                initialized = client.connect();
                if (initialized) {
                    // Board size is set to 19 after every successful connect, before listeners
                    // hear onOpen.
                    client.setBoardSize(19);
                    for (AnalyseListener listener : listeners) {
                        listener.onOpen(client);
                    }
                    ready = true;
                } else {
                    for (AnalyseListener listener : listeners) {
                        listener.onClose(client);
                    }
                }
                break;
            case MSG_PLAY_MOVE:
                if (initialized) {
                    client.play((Point) msg.obj, msg.arg1 == 1);
                }
                break;
            case MSG_UNDO_MOVE:
                if (initialized) {
                    client.undo((Boolean) msg.obj);
                }
                break;
            case MSG_ANALYSE:
                if (initialized) {
                    client.sendCommand(AQGtpCommand.AQ_ANALYZE.cmd());
                }
                break;
        }
        // Returning false lets Handler fall through to its own handleMessage, which does nothing
        // by default.
        return false;
    }

    @Override
    public void startAnalyser() {
        // The thread and handler are created only on the first call; later calls, after a failed
        // connect too, just reconnect through MSG_OPEN.
        if (handler == null) {
            start();
            handler = new Handler(getLooper(), this);
        }
        handler.sendMessage(handler.obtainMessage(MSG_OPEN));
    }

    @Override
    public void destroy() {
        // quit drops messages still queued; listeners get onQuit only after the client is
        // released.
        quit();
        client.release();
        for (AnalyseListener listener : listeners) {
            listener.onQuit(client);
        }
        ready = false;
    }

    @Override
    public Map<String, AnalyseMove> getMoves() {
        return tracker.getMoves();
    }

    @Override
    public void clearMoves() {
        tracker.clearMoves();
    }

    /**
     * Message codes; handleMessage only needs them to be distinct.
     */
    private static final int MSG_OPEN = 1;
    private static final int MSG_PLAY_MOVE = 3;
    private static final int MSG_UNDO_MOVE = 4;
    private static final int MSG_ANALYSE = 2;
}
