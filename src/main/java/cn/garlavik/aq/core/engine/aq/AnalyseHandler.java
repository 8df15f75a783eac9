/*
 * Parses the log lines that AQPlayClient.genMove emits into a win ratio, driven by a small state
 * machine. "Thinking at most" arms the handler, and the next "NN eval=" line records the network
 * value, clears pending candidates and sets state 1. Later candidate lines are parsed into
 * pendingMoves (state 2) until the "visits, nodes" totals line. That line copies them into
 * analysedMoves, keeps the winrate of the highest-scoring move and sets state 3, which ignores
 * further lines until the next cycle.
 */
package cn.garlavik.aq.core.engine.aq;

import android.text.TextUtils;

import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.gtp.ResponseHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Gtp响应处理器
 */
public class AnalyseHandler implements ResponseHandler {

    private boolean thinking = false;

    // 分析过的点<坐标,分析结果>
    private Map<String, AnalyseMove> analysedMoves = new ConcurrentHashMap<>();

    private Map<String, AnalyseMove> pendingMoves = new ConcurrentHashMap<>();

    private volatile int state = 0;

    private float nnEval;
    private float bestValue;

    @Override
    public boolean handleLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return false;
        }
        if (line.startsWith("Thinking at most")) {
            thinking = true;
        } else if (line.startsWith("NN eval=")) {
            if (thinking) {
                thinking = false;
                // Offset 8 skips "NN eval=", so "NN eval=0.73" yields 0.73.
                nnEval = NumberUtil.parseFloat(line.substring(8));
                pendingMoves.clear();
                state = 1;
            }
        } else if (state == 1 || state == 2) {
            // The totals line ends a search; lines before it are candidate summaries.
            if (Pattern.compile("(.*?) visits, (.*?) nodes", Pattern.CASE_INSENSITIVE).matcher(line).find()) {
                analysedMoves.clear();
                analysedMoves.putAll(pendingMoves);
                // 记录最佳点位评分
                float maxScore = -1;
                float maxWinrate = -1;
                for (Map.Entry<String, AnalyseMove> entry : analysedMoves.entrySet()) {
                    AnalyseMove move = entry.getValue();
                    if (move.getScore() > maxScore) {
                        maxScore = move.getScore();
                        maxWinrate = move.mValue;
                    }
                }
                // A best winrate of zero or less, or no candidates at all, leaves the previous
                // bestValue in place.
                if (maxWinrate > 0) {
                    bestValue = maxWinrate;
                }
                state = 3;
            } else {
                state = 2;
                AQAnalyseMove m = AQAnalyseMove.fromSummary(line);
                if (m != null) {
                    pendingMoves.put(m.mCoordinate, m);
                }
            }
        }
        return true;
    }

    @Override
    public float getWinRatio() {
        // Falls back to the raw network value until a search yields a positive best winrate.
        return bestValue <= 0 ? nnEval : bestValue;
    }

}
