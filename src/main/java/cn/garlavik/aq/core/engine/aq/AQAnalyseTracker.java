/*
 * Reads engine output line by line and turns each analysis round into a map of suggested moves
 * keyed by coordinate. A line starting with "NN eval=" opens a round and clears the pending map,
 * move lines fill the pending map while mode is 1, and a line containing " visits, " and " nodes"
 * closes the round. On close, pending moves replace the published map when mode is 1, and phase
 * becomes 3. Listeners hear each transition, and enable, pause, resume and disable change the mode
 * and notify them.
 */
package cn.garlavik.aq.core.engine.aq;

import android.text.TextUtils;

import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.engine.AnalyseMoveListener;
import cn.garlavik.lib.gtp.ResponseHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 用于追踪AQ分析结果
 */
public class AQAnalyseTracker implements ResponseHandler {

    /**
     * 监听器
     */
    private List<AnalyseMoveListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 当前分析的建议手
     */
    private Map<String, AnalyseMove> moves = new ConcurrentHashMap<>();

    /**
     * 本轮正在解析的建议手
     */
    private Map<String, AnalyseMove> pendingMoves = new ConcurrentHashMap<>();

    /**
     * 当前状态 0关闭、1开启、2暂停
     */
    private volatile int mode = 0;

    /**
     * 当前阶段 0未开始、1分析估值、2分析建议手、3分析后的空闲
     */
    private volatile int phase = 0;

    public int getPhase() {
        return phase;
    }

    /**
     * Moves an already registered listener to index, so it is told before later ones; index must
     * fit the list size after removal.
     */
    public void insertListener(int index, AnalyseMoveListener listener) {
        listeners.remove(listener);
        listeners.add(index, listener);
    }

    public void addListener(AnalyseMoveListener listener) {
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public boolean handleLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return false;
        }

        if (line.startsWith("NN eval=")) {
            // 开始新一轮的分析估值
            pendingMoves.clear();
            phase = 1;
            for (AnalyseMoveListener listener : listeners) {
                listener.onEvalStart();
            }
        } else if (phase == 1 || phase == 2) {
            boolean isSummaryLine = line.contains(" visits, ") && line.contains(" nodes");
            if (isSummaryLine) {
                // 本轮分析结束
                if (mode == 1) {
                    // Clear then putAll replaces the whole round, dropping moves absent from the
                    // new one; a reader can briefly see an empty map between the two calls.
                    moves.clear();
                    moves.putAll(pendingMoves);
                }
                phase = 3;
                for (AnalyseMoveListener listener : listeners) {
                    listener.onAnalyseEnd();
                }
            } else {
                // 分析建议手的结果
                phase = 2;
                // While paused, phase still advances but move lines are not parsed and listeners
                // get no onMoveParsed.
                if (mode == 1) {
                    boolean moveParsed = false;
                    AQAnalyseMove move = AQAnalyseMove.fromSummary(line);
                    if (move != null) {
                        pendingMoves.put(move.mCoordinate, move);
                        moveParsed = true;
                    }
                    if (moveParsed) {
                        for (AnalyseMoveListener listener : listeners) {
                            listener.onMoveParsed();
                        }
                    }
                }
            }
        }
        // True is returned for every non-empty line, including ignored ones.
        return true;
    }

    public int getMode() {
        return mode;
    }

    public void enable() {
        // Repeated enable calls notify onAnalyseStart only once.
        if (mode == 1) {
            return;
        }
        mode = 1;
        for (AnalyseMoveListener listener : listeners) {
            listener.onAnalyseStart();
        }
    }

    public void resume() {
        // Only a paused tracker (mode 2) resumes; a disabled one stays off until enable.
        if (mode != 1 && mode != 0) {
            mode = 1;
            for (AnalyseMoveListener listener : listeners) {
                listener.onAnalyseResume();
            }
        }
    }

    public void pause() {
        // Pausing an already paused tracker notifies listeners again; only a disabled tracker is
        // left alone.
        if (mode == 0) {
            return;
        }
        mode = 2;
        for (AnalyseMoveListener listener : listeners) {
            listener.onAnalysePause();
        }
    }

    public void disable() {
        if (mode == 0) {
            return;
        }
        mode = 0;
        for (AnalyseMoveListener listener : listeners) {
            listener.onAnalyseStop();
        }
    }

    public Map<String, AnalyseMove> getMoves() {
        return moves;
    }

    public void clearMoves() {
        moves.clear();
    }
}
