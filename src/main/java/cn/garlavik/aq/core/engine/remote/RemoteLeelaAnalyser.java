/*
 * Runs a remote Leela engine on its own looper thread for analysis. Public calls from other
 * threads only update flags and post messages, and handleMessage does the network work in order on
 * this thread: first connect, board size and optional SGF load, then analyse, stop, play and undo
 * commands. mRunning keeps analysis going: when the engine reports an analysis end, onAnalyseEnd
 * re-sends the analyse command while it is set, and onMoveParsed posts a stop once the time limit
 * passes. startAnalyser must be called before playMove, playMoveSync or undo, since those use
 * mHandler without a null check.
 */
package cn.garlavik.aq.core.engine.remote;

import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import cn.garlavik.aq.core.engine.AnalyseListener;
import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.engine.AnalyseMoveListener;
import cn.garlavik.aq.core.engine.Analyser;
import cn.garlavik.aq.core.engine.leela.LeelaEngineState;
import cn.garlavik.aq.core.engine.leela.LeelaGtpCommand;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.gtp.GtpCommand;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.LogListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Leela Analyser
 */
public class RemoteLeelaAnalyser extends HandlerThread implements Analyser, Handler.Callback, AnalyseMoveListener {

    /**
     * Handler 消息类型
     */
    private static final int MSG_ENGINE_START = 1;
    private static final int MSG_COMMAND_ANALYSE = 2;
    private static final int MSG_COMMAND_STOP = 3;
    private static final int MSG_COMMAND_PLAY = 4;
    private static final int MSG_COMMAND_UNDO = 5;

    /**
     * The remote board is set to 19x19 on every successful connect.
     */
    private static final int BOARD_SIZE = 19;
    /**
     * LOAD_SGF always names this file, whatever mSGFPath holds.
     */
    private static final String TEMP_SGF_FILE_NAME = "AQ_SSH_TMP.sgf";

    /**
     * Parses the engine output and tracks its state; this analyser is one of its listeners.
     */
    private LeelaEngineState mEngine;

    private GtpEngine mClient;

    /**
     * Configuration
     */
    private RemoteConfig mConfig;

    /**
     * Running flag
     */
    private volatile boolean mRunning;

    /**
     * Engine ready flag
     */
    private boolean mReady;

    /**
     * Started flag
     */
    private boolean mStarted;

    /**
     * Created in startAnalyser on this thread's looper; null until then.
     */
    private Handler mHandler;

    /**
     * 思考时间限制（秒）
     */
    private int mTimeLimit;

    /**
     * 计时起点的时间戳
     */
    private long mLastTime;

    /**
     * 引擎监听列表
     */
    private List<AnalyseListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * The client gets the LeelaEngineState as response handler, and the engine reports back here, so
     * analysis output flows client, engine, analyser.
     */
    public RemoteLeelaAnalyser(BaseActivity activity, RemoteConfig config) {
        super("RemoteLeelaAnalyser");
        mConfig = config;
        mClient = new RemoteLeelaClient(config);
        mEngine = new LeelaEngineState();
        mEngine.addListener(this);
        mClient.setResponseHandler(mEngine);
    }

    @Override
    public GtpEngine getClient() {
        return mClient;
    }

    @Override
    public void startAnalyser() {
        // start() runs once, on the first call; mHandler needs the looper, so it is only made
        // after start().
        if (mHandler == null) {
            start();
            mHandler = new Handler(getLooper(), this);
        }
        // Each call posts another start message, so calling this again runs connect again on the
        // looper thread.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ENGINE_START));
    }

    @Override
    public void destroy() {
        // quit() drops pending messages, so queued plays or stops are lost; mStarted is cleared so
        // isReady reports false.
        quit();
        mClient.release();
        // Listeners hear onQuit only after the client has been released.
        for (AnalyseListener listener : mListeners) {
            listener.onQuit(mClient);
        }
        mStarted = false;
    }

    @Override
    public void onAnalyseEnd() {
        // The analyse command is only re-sent while analysis is wanted, which is how a finished
        // run is continued until pause or stopAnalyse clears mRunning.
        if (mRunning) {
            if (isAlive()) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMAND_ANALYSE));
            }
            mEngine.resumeAnalysis();
        }
    }

    @Override
    public void startAnalyse(int timeLimit) {
        // Does nothing unless the engine state is 0 or 2; the analyse message is only posted for
        // analysis phase 0 or 3, but startAnalysis on the engine state runs in every accepted
        // case.
        if (mEngine.getEngineState() == 0 || mEngine.getEngineState() == 2) {
            mLastTime = System.currentTimeMillis();
            // Seconds; a value of 0 or less turns off the stop in onMoveParsed.
            mTimeLimit = timeLimit;
            mRunning = true;
            if (mEngine.getAnalysisPhase() == 3 || mEngine.getAnalysisPhase() == 0) {
                if (isAlive()) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMAND_ANALYSE));
                }
            }
            mEngine.startAnalysis();
        }
    }

    @Override
    public void resumeAnalyse() {
        // Only status 2 can be resumed; the time limit kept from startAnalyse is reused, only the
        // start time is reset.
        if (mEngine.getEngineState() == 2) {
            mLastTime = System.currentTimeMillis();
            mRunning = true;
            if (mEngine.getAnalysisPhase() == 3 || mEngine.getAnalysisPhase() == 0) {
                if (isAlive()) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMAND_ANALYSE));
                }
            }
            mEngine.resumeAnalysis();
        }
    }

    @Override
    public void pause() {
        // The flag is cleared first so onAnalyseEnd called meanwhile sends nothing new.
        mRunning = false;
        if (isAlive()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMAND_STOP));
        }
        mEngine.pauseAnalysis();
    }

    @Override
    public void stopAnalyse() {
        // Same order as pause, but the engine state gets stopAnalysis instead of pauseAnalysis.
        mRunning = false;
        if (isAlive()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMAND_STOP));
        }
        mEngine.stopAnalysis();
    }

    @Override
    public void playMove(Point point, boolean isBlack) {
        playMoveSync(point, isBlack, false);
    }

    @Override
    public void playMoveSync(Point point, boolean isBlack, boolean immediate) {
        // Queued plays keep their order with the start, analyse and undo messages; an immediate
        // play runs on the caller's thread and is dropped if the engine is not connected or failed
        // to load.
        if (!immediate) {
            Message message = mHandler.obtainMessage(MSG_COMMAND_PLAY);
            message.obj = point;
            // 1 means black and -1 white; handleMessage treats any value but 1 as white.
            message.arg1 = isBlack ? 1 : -1;
            mHandler.sendMessage(message);
        } else {
            if (mReady && !mEngine.isLoadFailed()) {
                mClient.play(point, isBlack);
            }
        }
    }

    @Override
    public void undo(boolean twice) {
        Message message = mHandler.obtainMessage(MSG_COMMAND_UNDO);
        // The flag is boxed into a Boolean here and unboxed in handleMessage.
        message.obj = twice;
        mHandler.sendMessage(message);
    }

    @Override
    public boolean isAnalysing() {
        // Reports the wanted state, set by startAnalyse and resumeAnalyse and cleared by pause and
        // stopAnalyse, not whether a command is in flight.
        return mRunning;
    }

    @Override
    public boolean isReady() {
        // True from the first successful connect on the looper thread until destroy.
        return mStarted;
    }

    @Override
    public void addClientListener(AnalyseListener listener) {
        // A listener is kept at most once; the copy-on-write list lets the looper thread iterate
        // while other threads add or remove.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeClientListener(AnalyseListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setLogListener(LogListener listener) {
        mClient.setLogListener(listener);
    }

    @Override
    public void insertListener(int engineIndex, AnalyseMoveListener listener) {
        mEngine.insertListener(engineIndex, listener);
    }

    @Override
    public Map<String, AnalyseMove> getMoves() {
        return mEngine.getAnalysedMoves();
    }

    @Override
    public void clearMoves() {
        mEngine.clearMoves();
    }

    @Override
    public void onMoveParsed() {
        // Example: with a limit of 10 seconds, the first move parsed 10000 ms or more after
        // mLastTime posts a stop and restarts the count, while mRunning stays set.
        if (mTimeLimit > 0 && System.currentTimeMillis() - mLastTime >= mTimeLimit * 1000) {
            mLastTime = System.currentTimeMillis();
            if (isAlive()) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMAND_STOP));
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ENGINE_START:
                // connect blocks this thread; its result gates every later command in this switch.
                mReady = mClient.connect();
                if (mReady && !mEngine.isLoadFailed()) {
                    mClient.setBoardSize(BOARD_SIZE);
                    if (!TextUtils.isEmpty(mConfig.mSGFPath)) {
                        mClient.sendCommand(GtpCommand.LOAD_SGF.cmd(TEMP_SGF_FILE_NAME));
                    }
                    // Listeners learn the outcome through onOpen or onClose, and mStarted is only
                    // set on success.
                    for (AnalyseListener listener : mListeners) {
                        listener.onOpen(mClient);
                    }
                    mStarted = true;
                } else {
                    for (AnalyseListener listener : mListeners) {
                        listener.onClose(mClient);
                    }
                }
                break;
            case MSG_COMMAND_ANALYSE:
                if (mReady && !mEngine.isLoadFailed()) {
                    mClient.sendCommand(LeelaGtpCommand.LZ_ANALYZE.cmd());
                }
                break;
            case MSG_COMMAND_STOP:
                if (mReady && !mEngine.isLoadFailed()) {
                    // Stop is carried out by sending the GTP name command; no separate stop
                    // command is sent.
                    mClient.sendCommand(GtpCommand.NAME.cmd());
                }
                break;
            case MSG_COMMAND_PLAY:
                if (mReady && !mEngine.isLoadFailed()) {
                    mClient.play((Point) msg.obj, msg.arg1 == 1);
                }
                break;
            case MSG_COMMAND_UNDO:
                if (mReady && !mEngine.isLoadFailed()) {
                    mClient.undo((Boolean) msg.obj);
                }
                break;
        }
        // Returning false lets the Handler go on to its own handleMessage, which a plain Handler
        // leaves empty.
        return false;
    }
}
