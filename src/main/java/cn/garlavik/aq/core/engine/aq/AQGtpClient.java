/*
 * Runs analysis in-process on top of AQGtpEngine. When sendCommand is given the analyze command,
 * it builds the analysis output itself from the local search and value network rather than passing
 * along engine text. The output is an "NN eval=" line, one line per root search tree in the format
 * AQAnalyseMove parses, and a visits/nodes summary, each logged and handed to the response handler
 * before the search is paused. play and undo stop a running search and may schedule a delayed task
 * that re-expands the root, and connect starts the searcher.
 */
package cn.garlavik.aq.core.engine.aq;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import cn.garlavik.aq.core.engine.aq.strategy.SearchMove;
import cn.garlavik.aq.core.engine.aq.strategy.SearchStrategy;
import cn.garlavik.aq.core.engine.aq.strategy.SearchTree;
import cn.garlavik.aq.core.model.Move;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.board.StoneColor;

import java.util.List;

public class AQGtpClient extends AQGtpEngine {

    /**
     * new Handler() binds to the looper of the thread that constructs this client, so analyseTask
     * runs there, not on the thread calling play or undo.
     */
    private Handler handler = new Handler();

    /**
     * Posted 500 ms after a move or undo, so several quick moves cause a single re-expansion of
     * the root for the latest position.
     */
    private Runnable analyseTask = new Runnable() {

        @Override
        public void run() {
            if (searcher.isSearching()) {
                searcher.stop();
            }
            if (!searcher.isPaused() && searcher.isSearching()) {
                searcher.expandRoot();
            }
        }
    };

    /**
     * Superclass fields such as featureBoard are set before this initializer runs, so the searcher
     * sees the live board.
     */
    private SearchStrategy searcher = new SearchStrategy(featureBoard);

    public AQGtpClient(Context context, AQConfig aqConfig) {
        super(context, aqConfig, 3);
    }

    @Override
    public String play(Point point, boolean isBlack) {
        String out = super.play(point, isBlack);
        // Cancels any pending re-expansion so only the latest move's task is left.
        handler.removeCallbacks(analyseTask);
        if (searcher.isSearching()) {
            searcher.stop();
        }
        if (!searcher.isPaused() && searcher.isSearching()) {
            handler.postDelayed(analyseTask, 500);
        }
        return out;
    }

    @Override
    public String sendCommand(String cmd) {
        Log.e("AQAnalyseClient", "AQ Send: " + cmd);
        String out = super.sendCommand(cmd);
        // Analysis runs only for the exact string "aq-analyze" with no arguments, after the
        // superclass has handled the command.
        if (AQGtpCommand.AQ_ANALYZE.cmd().equals(cmd)) {
            // 先将不必要的移除
            handler.removeCallbacks(analyseTask);

            if (!searcher.isSearching()) {
                // 展开根节点
                searcher.expandRoot();
            } else {
                // 开启搜索
                searcher.resume();
            }

            // 当前走子是否是黑棋，如果没有走子则视为默认先手黑棋
            Move currentMove = featureBoard.getCurrentMove();
            // bw is 0 only after a black move; after a white move or on an empty board it is 1.
            int bw = currentMove != null && currentMove.getStone().color == StoneColor.BLACK ? 0 : 1;
            float nnEvalValue = network.getValue(featureBoard, bw);
            // Maps the network value from 0..1 into 0.5..1: 0.4 becomes 1 - 0.6 / 2 = 0.7.
            nnEvalValue = 1 - (1 - nnEvalValue) / 2;
            String nnEvalLine = "NN eval=" + nnEvalValue + "\n";
            addLog(new Pair<>(nnEvalLine, 3));
            notifyLogUpdated();
            // A tracker set as response handler treats this as the start of a new round and clears
            // its pending moves.
            notifyResponse(nnEvalLine);

            // 等待搜索结果更新完成
            try {
                // This wait blocks the calling thread, and the lines below use whatever the search
                // holds after it.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            int visits = 0;
            List<SearchTree> trees = searcher.getTrees();
            SearchMove bestMove = null;
            // With -1 as the start, a tree is picked once any score exceeds -1; visits sums all
            // tree sizes.
            float bestScore = -1;
            for (SearchTree searchTree : trees) {
                SearchMove move = searchTree.data();
                float moveScore = move.getScore();
                if (bestScore < moveScore) {
                    bestScore = moveScore;
                    bestMove = move;
                }
                visits += searchTree.size();
            }

            if (bestMove != null) {
                // A negative mValue marks a move not yet evaluated; it is filled from the cached
                // network for the other side and halved, so a cached 0.2 gives (1 - 0.2) / 2 =
                // 0.4.
                if (bestMove.mValue < 0 && bestMove.mBoard != null) {
                    bestMove.mValue = (1 - AQNetworkCache.getInstance().getValue(bestMove.mBoard, 1 - bw)) / 2;
                    bestMove.mSearchValue = bestMove.mValue;
                }
                for (SearchTree searchTree : trees) {
                    SearchMove trackMove = searchTree.data();
                    StringBuilder line = new StringBuilder();
                    line.append(trackMove.getCoordinate()).append(" ");
                    // The variation follows the best child at each level until a tree has none.
                    SearchTree tempTree = searchTree.getBestChildTree();
                    while (tempTree != null) {
                        line.append(tempTree.data().getCoordinate()).append(" ");
                        tempTree = tempTree.getBestChildTree();
                    }
                    // Unevaluated moves print as 0.00; others print as the value times 100,
                    // rounded to two places.
                    String v = trackMove.getValue() < 0 ? "0.00" : String.valueOf(NumberUtil.round(trackMove.getValue() * 100, 2));
                    String p = String.valueOf(NumberUtil.round(trackMove.mPolicy * 100, 2));
                    // Padding and separators keep the layout AQAnalyseMove.fromSummary expects:
                    // coordinate, " -> ", visit count, V and N percentages, then PV.
                    String log = String.format("%4s", trackMove.getCoordinate())
                            + " -> "
                            + String.format("%7s", String.valueOf(searchTree.size()))
                            + " (V: "
                            + String.format("%5s", v)
                            + "%) (N: "
                            + String.format("%5s", p)
                            + "%) "
                            + "PV: "
                            + line.toString();
                    addLog(new Pair<>(log, 3));
                    notifyLogUpdated();
                    notifyResponse(log);
                }
            }

            // Nodes is simply visits times 361; the " visits, " and " nodes" parts make the
            // tracker treat this line as the round's end.
            int nodes = visits * 361;
            String summaryLine = "\n" + visits + " visits, "
                    + nodes + " nodes, " + visits + " playouts";
            addLog(new Pair<>(summaryLine, 3));
            notifyLogUpdated();

            notifyResponse(summaryLine);

            // Pausing after the summary leaves the search idle between analyze commands; the next
            // one resumes it, or re-expands the root if it is not searching.
            searcher.pause();
        }
        Log.e("AQAnalyseClient", "> " + out);
        return out;
    }

    @Override
    public void release() {
        super.release();
        handler.removeCallbacks(analyseTask);
        // The searcher is shut down after the engine release and after pending tasks are removed.
        searcher.shutdown();
    }

    @Override
    public boolean undo(boolean tryDisableTimeLeft) {
        boolean succeed = super.undo(tryDisableTimeLeft);
        handler.removeCallbacks(analyseTask);
        if (searcher.isSearching()) {
            searcher.stop();
        }
        if (!searcher.isPaused() && searcher.isSearching()) {
            handler.postDelayed(analyseTask, 500);
        }
        return succeed;
    }

    @Override
    public boolean connect(String... args) {
        boolean succeed = super.connect(args);
        // The search starts whatever connect returned, and that result is still passed back.
        searcher.startSearch();
        return succeed;
    }

    @Override
    protected void notifyResponse(String line) {
        super.notifyResponse(line);
        Log.w("AQAnalyseClient", ": " + line);
    }
}
