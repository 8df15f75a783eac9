/*
 * Plays moves for the engine side by running a time-limited tree search over the shared feature
 * board. genMove first logs a raw network value for the position. It then either passes at once or
 * searches, and writes one line per root candidate plus a totals line. These lines go through
 * notifyResponse, where the AnalyseHandler set in PlayPanel parses them. The chosen point is
 * applied to both the feature board and the game board, with x = -1 meaning pass and x = -3
 * meaning resign.
 */
package cn.garlavik.aq.core.engine.aq;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import cn.garlavik.aq.core.engine.aq.strategy.SearchMove;
import cn.garlavik.aq.core.engine.aq.strategy.SearchStrategy;
import cn.garlavik.aq.core.engine.aq.strategy.SearchTree;
import cn.garlavik.aq.core.model.Chain;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.board.StoneColor;
import cn.garlavik.lib.gtp.GtpCommand;
import cn.garlavik.lib.gtp.GtpCoordinates;

import java.util.HashSet;
import java.util.Set;

/**
 * AQ玩家
 */
public class AQPlayClient extends AQGtpEngine {

    private SearchStrategy searchEngine;

    public AQPlayClient(Context context, AQConfig config) {
        super(context, config, 2);
        searchEngine = new SearchStrategy(featureBoard);
    }

    @Override
    public void release() {
        super.release();
        searchEngine.shutdown();
    }

    @Override
    public boolean connect(String... command) {
        boolean result = super.connect(command);
        // Starts the background loop that evaluates the leaves the search queues.
        searchEngine.startSearch();
        return result;
    }

    @Override
    public Point genMove(boolean playForBlack) {
        addLog(new Pair<>(GtpCommand.GEN_MOVE.cmd(toColor(playForBlack)), 1));
        notifyLogUpdated();
        // Clears the cache statistics so that logStats at the end reports this move only.
        network.resetStats();

        // 耗时统计
        String log = "Thinking at most " + timeSetting + " seconds...";
        addLog(new Pair<>(log, 3));
        notifyLogUpdated();
        notifyResponse(log);
        long startTime = System.currentTimeMillis();
        float nnEval = network.getValue(featureBoard, playForBlack ? 1 : 0);
        // Maps the value v to 1 - (1 - v) / 2; for example 0.4 becomes 0.7.
        nnEval = 1.0f - (1.0f - nnEval) / 2.0f;
        log = "NN eval=" + nnEval + '\n';
        addLog(new Pair<>(log, 3));
        notifyLogUpdated();
        notifyResponse(log);

        Point p;
        // After two passes in a row past move 120, the engine passes without searching.
        if (lastPoint != null && lastPoint.x == -1 &&
                previousPoint != null && previousPoint.x == -1 &&
                featureBoard.getCurrentMoveNumber() > 120) {
            p = new Point(-1, -1);
        } else {
            // The budget excludes time already spent above: with timeSetting 5 and 200 ms used,
            // the limit is 4800 ms.
            searchEngine.setTimeLimitMillis(timeSetting * 1000 - (System.currentTimeMillis() - startTime));
            searchEngine.setMinSimulations(config.mPo);
            p = searchEngine.generateMove(playForBlack);
            int playouts = 0;
            for (SearchTree tree : searchEngine.getTrees()) {
                SearchMove data = tree.data();
                // Total visits are the sum of the sizes of all trees from getTrees.
                playouts += tree.size();
                StringBuilder pv = new StringBuilder();
                pv.append(data.getCoordinate()).append(" ");
                // The principal variation follows the best child repeatedly until none is left.
                SearchTree iterator = tree.getBestChildTree();
                while (iterator != null) {
                    pv.append(iterator.data().getCoordinate()).append(" ");
                    iterator = iterator.getBestChildTree();
                }
                // A negative value prints as 0.00.
                String winrate = data.getValue() < 0 ? "0.00" : String.valueOf(NumberUtil.round(data.getValue() * 100, 2));
                String policy = String.valueOf(NumberUtil.round(data.mPolicy * 100, 2));
                log = String.format("%4s", data.getCoordinate()) + " -> " + String.format("%7s", String.valueOf(tree.size())) +
                        " (V: " + String.format("%5s", winrate) + "%) " +
                        "(N: " + String.format("%5s", policy) + "%) " +
                        "PV: " + pv.toString();
                addLog(new Pair<>(log, 3));
                notifyLogUpdated();
                notifyResponse(log);
            }
            // Resignation replaces the searched move when the mapped eval is at or below
            // mResignRatio percent past move 120; with mResignRatio 10 the threshold is 0.1.
            if (nnEval <= config.mResignRatio / 100.0f && featureBoard.getCurrentMoveNumber() > 120) {
                p = new Point(-3, -3);
            }

            long elapsed = searchEngine.getElapsedMillis();
            log = "\n" + playouts + " visits, " +
                    (playouts * 361) + " nodes, " +
                    playouts + " playouts, " +
                    (elapsed <= 0 ? "?" : (1000 * playouts / elapsed)) + " n/s";
            addLog(new Pair<>(log, 3));
            notifyLogUpdated();
            notifyResponse(log);
        }

        if (p.x == -3) {
            // 认输
            featureBoard.getGame().resign(playForBlack ? StoneColor.BLACK : StoneColor.WHITE);
        } else if (p.x == -1) {
            // 不落子
            featureBoard.playPassMove(playForBlack ? (byte) 1 : (byte) -1);
        } else {
            // 落子
            Set<Chain> oldChains = new HashSet<>();
            featureBoard.playMove(p.x, p.y, playForBlack ? (byte) 1 : (byte) -1, oldChains);
        }

        goBoard.makeMove(toMoveRecord(p, playForBlack));
        // Shifts the move history that the double-pass rule above checks.
        previousPoint = lastPoint;
        lastPoint = p;

        // 指令执行结果
        String result = "=" + " " + GtpCoordinates.toVertex(p, boardSize);
        addLog(new Pair<>(result, 2));
        notifyLogUpdated();

        network.logStats();
        return p;
    }

    @Override
    protected void notifyResponse(String line) {
        super.notifyResponse(line);
        Log.w("AQPlayClient", ": " + line);
    }
}
