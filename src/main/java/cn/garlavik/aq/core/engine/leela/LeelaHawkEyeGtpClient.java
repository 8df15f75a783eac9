/*
 * Drives one Leela engine for analysis from its own handler thread. Commands are queued as message
 * codes (1 connect, 2 lz-analyze, 3 interrupt, 4 play, 5 undo), so they reach the engine in order.
 * LeelaEngineState parses the engine's output and calls back into onMoveParsed and onAnalyseEnd.
 * While analysing is true, each finished round is restarted, and once intervalSeconds pass an
 * interrupt is queued. startAnalyser must come first, since it starts the thread, builds
 * messageHandler and queues the connect; destroy quits the loop and releases the engine.
 */
package cn.garlavik.aq.core.engine.leela;

import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import cn.garlavik.aq.core.engine.AnalyseListener;
import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.engine.AnalyseMoveListener;
import cn.garlavik.aq.core.engine.Analyser;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.gtp.GtpCommand;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.LogListener;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 用于分析的AI的GTP客户端
 */
public class LeelaHawkEyeGtpClient extends HandlerThread implements Handler.Callback, AnalyseMoveListener, Analyser {

    /**
     * GTP客户端
     */
    private GtpEngine gtpClient;

    /**
     * 状态机
     */
    private LeelaEngineState engineState;

    /**
     * AI分析工具的配置文件
     */
    private LeelaConfig config;

    /**
     * 是否正在分析
     */
    private volatile boolean analysing;

    /**
     * 引擎是否已经启动
     */
    private boolean engineReady;

    /**
     * 是否正在运行
     */
    private boolean running;

    /**
     * 监听器列表
     */
    private List<AnalyseListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 消息处理器
     */
    private Handler messageHandler;

    /**
     * 最近一次分析的时间戳
     */
    private long lastAnalyseTime;

    /**
     * 分析时间间隔
     */
    private int intervalSeconds;

    public LeelaHawkEyeGtpClient(BaseActivity activity, LeelaConfig config) {
        this(activity, config, true);
    }

    /**
     * Registers itself as a move listener, so that the state's round events drive restarts and
     * timed interrupts.
     */
    public LeelaHawkEyeGtpClient(BaseActivity activity, LeelaConfig config, boolean sgfLoaded) {
        super("LeelaAnalyser");
        this.config = config;
        gtpClient = new LeelaProgram(activity, config, sgfLoaded);
        engineState = new LeelaEngineState();
        engineState.addListener(this);
        // Every output line of the engine is routed through engineState.
        gtpClient.setResponseHandler(engineState);
    }

    @Override
    public GtpEngine getClient() {
        return gtpClient;
    }

    @Override
    public void startAnalyse(int intervalSeconds) {
        // 仅在睡眠或暂停状态下开始分析
        if (engineState.getEngineState() == 0 || engineState.getEngineState() == 2) {
            // The interval for timed interrupts is measured from this moment.
            lastAnalyseTime = System.currentTimeMillis();
            this.intervalSeconds = intervalSeconds;
            analysing = true;
            // An analyze command is queued only when no round is open, that is in phase 0 (none
            // yet) or phase 3 (ended).
            if (engineState.getAnalysisPhase() == 3 || engineState.getAnalysisPhase() == 0) {
                // isAlive is false before startAnalyser, which also means messageHandler is not yet
                // created.
                if (isAlive()) {
                    messageHandler.sendMessage(messageHandler.obtainMessage(2));
                }
            }
            // The state switches to analysing after the command is queued, so the round's move
            // lines will be parsed.
            engineState.startAnalysis();
        }
    }

    @Override
    public void insertListener(int index, AnalyseMoveListener listener) {
        engineState.insertListener(index, listener);
    }

    @Override
    public void playMove(Point point, boolean isBlack) {
        playMoveSync(point, isBlack, false);
    }

    @Override
    public void playMoveSync(Point point, boolean isBlack, boolean needAnalyse) {
        // Queued moves run on the handler thread, in order with the analysis commands; the direct
        // path runs on the caller's thread. messageHandler is used here without a check, so
        // startAnalyser must come first.
        if (!needAnalyse) {
            Message msg = messageHandler.obtainMessage(4);
            msg.obj = point;
            // Colour is encoded as 1 for black and -1 for white; the handler treats only 1 as
            // black.
            msg.arg1 = isBlack ? 1 : -1;
            messageHandler.sendMessage(msg);
        } else {
            // This branch plays at once on the caller's thread, bypassing the queue; it does
            // nothing if not connected or if the weights failed to load.
            if (engineReady && !engineState.isLoadFailed()) {
                gtpClient.play(point, isBlack);
            }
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
        gtpClient.setLogListener(logListener);
    }

    @Override
    public boolean isReady() {
        // True only after a successful connect and board setup, and false again after destroy.
        return running;
    }

    @Override
    public void resumeAnalyse() {
        // Only a paused engine resumes; in any other state this does nothing.
        if (engineState.getEngineState() == 2) {
            lastAnalyseTime = System.currentTimeMillis();
            analysing = true;
            if (engineState.getAnalysisPhase() == 3 || engineState.getAnalysisPhase() == 0) {
                if (isAlive()) {
                    messageHandler.sendMessage(messageHandler.obtainMessage(2));
                }
            }
            engineState.resumeAnalysis();
        }
    }

    @Override
    public boolean isAnalysing() {
        return analysing;
    }

    @Override
    public void pause() {
        // Clearing the flag first keeps onAnalyseEnd from restarting the round being interrupted.
        analysing = false;
        if (isAlive()) {
            messageHandler.sendMessage(messageHandler.obtainMessage(3));
        }
        engineState.pauseAnalysis();
    }

    @Override
    public void undo(boolean twice) {
        // Like playMoveSync, this requires startAnalyser first, because messageHandler is used
        // without a check.
        Message msg = messageHandler.obtainMessage(5);
        // The flag travels boxed in obj and is unboxed by the handler.
        msg.obj = twice;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onMoveParsed() {
        // 根据持续时间重启分析
        if (intervalSeconds > 0 && System.currentTimeMillis() - lastAnalyseTime >= intervalSeconds * 1000) {
            lastAnalyseTime = System.currentTimeMillis();
            if (isAlive()) {
                messageHandler.sendMessage(messageHandler.obtainMessage(3));
            }
        }
    }

    @Override
    public void onAnalyseEnd() {
        // Analysis is continuous: while analysing, each finished round queues the next one.
        // resumeAnalysis changes the state only if it was paused.
        if (analysing) {
            if (isAlive()) {
                messageHandler.sendMessage(messageHandler.obtainMessage(2));
            }
            engineState.resumeAnalysis();
        }
    }

    @Override
    public void stopAnalyse() {
        // Unlike pause, this leaves the state sleeping, so resumeAnalyse no longer applies and
        // startAnalyse is needed.
        analysing = false;
        if (isAlive()) {
            messageHandler.sendMessage(messageHandler.obtainMessage(3));
        }
        engineState.stopAnalysis();
    }

    @Override
    public void removeClientListener(AnalyseListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // 就绪
                engineReady = gtpClient.connect();
                if (engineReady && !engineState.isLoadFailed()) {
                    // 设置棋盘尺寸
                    gtpClient.setBoardSize(19);
                    if (!TextUtils.isEmpty(config.mSGFPath)) {
                        // Loading the game's SGF by absolute path lets analysis start from the
                        // game's current position.
                        gtpClient.sendCommand(GtpCommand.LOAD_SGF.cmd(new File(config.mSGFPath).getAbsolutePath()));
                    }
                    for (AnalyseListener listener : listeners) {
                        listener.onOpen(gtpClient);
                    }
                    // Set only on success; on failure, listeners get onClose and isReady stays
                    // false.
                    running = true;
                } else {
                    for (AnalyseListener listener : listeners) {
                        listener.onClose(gtpClient);
                    }
                }
                break;
            case 2:
                // 开始分析
                if (engineReady && !engineState.isLoadFailed()) {
                    gtpClient.sendCommand(LeelaGtpCommand.LZ_ANALYZE.cmd());
                }
                break;
            case 3:
                // 中断分析
                if (engineReady && !engineState.isLoadFailed()) {
                    // Sending the name command is how this class interrupts an analysis that is
                    // running.
                    gtpClient.sendCommand(GtpCommand.NAME.cmd());
                }
                break;
            case 4:
                // 落子
                if (engineReady && !engineState.isLoadFailed()) {
                    gtpClient.play((Point) msg.obj, msg.arg1 == 1);
                }
                break;
            case 5:
                if (engineReady && !engineState.isLoadFailed()) {
                    gtpClient.undo((boolean) msg.obj);
                }
                break;
        }
        // Returning false lets the Handler's own handleMessage run too; the plain Handler built
        // here adds nothing.
        return false;
    }

    @Override
    public void startAnalyser() {
        // Only the first call starts the thread and builds the handler.
        if (messageHandler == null) {
            // getLooper waits until the thread's looper exists, so the handler must be built after
            // start. When already started, only a new connect is queued.
            start();
            messageHandler = new Handler(getLooper(), this);
        }
        // Every call queues a connect, so calling again asks for a new connection.
        messageHandler.sendMessage(messageHandler.obtainMessage(1));
    }

    @Override
    public void destroy() {
        // Quitting the looper ends the loop and drops queued commands that have not run, before
        // the engine is released and listeners are told.
        quit();
        gtpClient.release();
        for (AnalyseListener listener : listeners) {
            listener.onQuit(gtpClient);
        }
        running = false;
    }

    @Override
    public Map<String, AnalyseMove> getMoves() {
        // Returns the state's shared published map, refilled from the pending moves on each call.
        return engineState.getAnalysedMoves();
    }

    @Override
    public void clearMoves() {
        engineState.clearMoves();
    }

}
