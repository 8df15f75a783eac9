/*
 * Acts as the response handler for Leela's output, reading each line to track the analysis round
 * and collect analysed moves. An eval line opens a round and clears pendingMoves. Following lines
 * are parsed as info records or summary lines, but only while engineState is 1 (analysing). A line
 * with " visits, " and " nodes" closes the round. A "nan" eval is treated as a failed weight load.
 * startAnalysis, resumeAnalysis, pauseAnalysis and stopAnalysis move engineState between 0, 1 and
 * 2 and notify the same listener list. getAnalysedMoves copies the pending moves into a published
 * map for readers.
 */
package cn.garlavik.aq.core.engine.leela;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.engine.AnalyseMoveListener;
import cn.garlavik.aq.resources.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.util.AppInfo;

import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Leela状态机
 */
public class LeelaEngineState extends LeelaWeightErrorListener {

    /**
     * 监听器列表
     */
    private List<AnalyseMoveListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 已发布的着点
     */
    private Map<String, AnalyseMove> publishedMoves = new ConcurrentHashMap<>();

    /**
     * 待发布的着点
     */
    private Map<String, AnalyseMove> pendingMoves = new ConcurrentHashMap<>();

    /**
     * 状态（0:睡眠，1:分析，2:暂停）
     */
    private volatile int engineState = 0;

    /**
     * 分析阶段（0:无，1:已收到eval行，2:正在输出着点，3:本轮分析结束）
     */
    private volatile int analysisPhase = 0;

    /**
     * 弹出权重加载失败的提示
     */
    private static void showLoadFailedDialog(BaseActivity activity) {
        // Not cancellable, so it can only be dismissed with its OK button, which just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(activity.getString(R.string.run_leela_weight_failed));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.show();
    }

    /**
     * 添加监听器到指定位置，已存在时先移除
     */
    public void insertListener(int index, AnalyseMoveListener listener) {
        // Removing first means an existing listener is moved rather than added twice; the index
        // applies to the list after the removal.
        listeners.remove(listener);
        listeners.add(index, listener);
    }

    /**
     * 添加监听器，不重复添加
     */
    public void addListener(AnalyseMoveListener listener) {
        // Duplicates are found with contains, which uses the listener's equals.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 处理GTP输出行
     */
    @Override
    public boolean handleLine(String line) {
        // When the base handler rejects a line, it is not examined here and the rejection is
        // passed on.
        if (!super.handleLine(line)) {
            return false;
        }
        // A nan evaluation means the weights gave no usable result. The line is reported,
        // loadFailed is set so the GTP client stops sending commands, and the dialog is shown on
        // the UI thread of the top activity if that activity is still alive.
        if (line.startsWith("NN eval=nan") || line.startsWith("root eval=nan")) {
            // 权重加载失败
            MobclickAgent.reportError(BaseApplication.instance, "Load leela weight exception:" + line);
            loadFailed = true;

            final BaseActivity topActivity = BaseApplication.instance.getTopActivity();
            if (topActivity != null && !topActivity.isActivityDestroyed()) {
                topActivity.runOnUiThread(() -> showLoadFailedDialog(topActivity));
            }
            return false;
        } else if (line.startsWith("NN eval=") || line.startsWith("root eval=")) {
            // Each eval line starts a new round, so clearing here keeps moves from the previous
            // position out of the new results.
            pendingMoves.clear();
            analysisPhase = 1;
            for (AnalyseMoveListener listener : listeners) {
                listener.onEvalStart();
            }
        } else {
            // Lines before the first eval line, or after a round has ended, are ignored.
            if (analysisPhase != 1
                    && analysisPhase != 2) {
                return true;
            }
            // A line holding both " visits, " and " nodes" marks the end of the round.
            boolean isEnd = line.contains(" visits, ") && line.contains(" nodes");
            if (isEnd) {
                // 结尾，说明本轮分析结束
                analysisPhase = 3;
                for (AnalyseMoveListener listener : listeners) {
                    listener.onAnalyseEnd();
                }
            } else {
                // 过程
                analysisPhase = 2;
                if (engineState != 1) {
                    return true;
                }
                // 解析info行
                boolean hasInfo = false;
                if (line.startsWith("info ")) {
                    // One line may carry several records split by " info ": "info move D4 ... info
                    // move Q16 ..." yields two moves.
                    String[] infos = line.substring(5).split(" info ");
                    for (String info : infos) {
                        LeelaAnalyseMove move = LeelaAnalyseMove.fromInfo(info);
                        if (move != null) {
                            hasInfo = true;
                            pendingMoves.put(move.mCoordinate, move);
                        }
                    }
                }
                // 解析摘要行
                LeelaAnalyseMove summaryMove = LeelaAnalyseMove.fromSummary(line);
                if (summaryMove != null) {
                    pendingMoves.put(summaryMove.mCoordinate, summaryMove);
                }
                // onMoveParsed fires only for info records; a line that only matched the summary
                // layout notifies no one.
                if (hasInfo) {
                    for (AnalyseMoveListener listener : listeners) {
                        listener.onMoveParsed();
                    }
                }
            }
        }
        return true;
    }

    public int getAnalysisPhase() {
        return analysisPhase;
    }

    public int getEngineState() {
        return engineState;
    }

    /**
     * 开始分析
     */
    public void startAnalysis() {
        // Works from sleep or pause; it does nothing when analysis is already running.
        if (engineState == 1) {
            return;
        }
        engineState = 1;

        for (AnalyseMoveListener listener : listeners) {
            listener.onAnalyseStart();
        }
    }

    /**
     * 恢复分析
     */
    public void resumeAnalysis() {
        // Only a paused engine resumes; a sleeping one needs startAnalysis.
        if (engineState == 1
                || engineState == 0) {
            return;
        }
        engineState = 1;

        for (AnalyseMoveListener listener : listeners) {
            listener.onAnalyseResume();
        }
    }

    /**
     * 暂停分析
     */
    public void pauseAnalysis() {
        // Also fires when already paused, which notifies the listeners again.
        if (engineState == 0) {
            return;
        }
        engineState = 2;

        for (AnalyseMoveListener listener : listeners) {
            listener.onAnalysePause();
        }
    }

    /**
     * 停止分析
     */
    public void stopAnalysis() {
        // Works from analysing or paused, and returns the state to sleep.
        if (engineState == 0) {
            return;
        }
        engineState = 0;

        for (AnalyseMoveListener listener : listeners) {
            listener.onAnalyseStop();
        }
    }

    /**
     * 获取着点
     */
    public Map<String, AnalyseMove> getAnalysedMoves() {
        // Returns the same map object on every call, refilled from pendingMoves, so a caller's
        // reference changes on the next call and is emptied by clearMoves.
        publishedMoves.clear();
        publishedMoves.putAll(pendingMoves);
        return publishedMoves;
    }

    /**
     * 清除着点
     */
    public void clearMoves() {
        pendingMoves.clear();
        publishedMoves.clear();
    }

}
