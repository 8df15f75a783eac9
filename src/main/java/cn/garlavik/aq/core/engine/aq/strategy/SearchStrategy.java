/*
 * Picks a move for the side to play by combining a policy network and a value network reached
 * through AQNetworkCache. The policy output is filtered into a short list of legal candidates, and
 * each candidate becomes the root of a SearchTree. Each tree is handed to a SearchTask on
 * workerPool together with pendingQueue, the queue from which a background thread started by
 * startSearch takes (tree, leaf) pairs. That thread evaluates them in batches on batchPool and
 * asks each tree to update its score, then counts down doneLatch once enough simulations exist.
 * generateMove waits on that latch or a time limit, shuts both pools down and returns the
 * best-scoring root as board coordinates; expandRoot does the same setup without waiting, and
 * pause, resume, stop and shutdown steer the shared volatile flags.
 */
package cn.garlavik.aq.core.engine.aq.strategy;

import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import cn.garlavik.aq.core.engine.aq.AQNetworkCache;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.core.model.Move;
import cn.garlavik.lib.base.util.MathUtil;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.board.StoneColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 搜索策略
 */
public class SearchStrategy {

    // 策略树列表
    private List<SearchTree> trees = new CopyOnWriteArrayList<>();

    // 搜索参数
    protected int maxMoveCount = 6;
    /**
     * A root candidate list stops growing once it holds this many moves and their policy sum
     * exceeds policySumThreshold.
     */
    protected int minMoveCount = 3;
    /**
     * A policy entry must be strictly greater than this to become a root candidate; childMinPolicy
     * carries the same value down to each SearchTask.
     */
    protected float policyThreshold = 0.002770083f;
    /**
     * Cumulative policy share that, together with minMoveCount, ends root candidate selection
     * early.
     */
    protected float policySumThreshold = 2.0f / 3.0f;
    /**
     * The four child* values are copied into every SearchTask through its setters and bound how it
     * branches below a root.
     */
    protected int childMaxBranches = 3;
    protected int childMinBranches = 1;
    protected float childMinPolicy = 0.002770083f;
    protected float childPolicyCoverage = 2.0f / 3.0f;
    /**
     * Budget for generateMove's wait, measured from its own start; the wait is never shorter than
     * 1000 ms even if this is lower.
     */
    protected long timeLimitMillis = 1000;
    /**
     * The background thread keeps evaluating batches until the summed size of all trees reaches
     * this, and only then releases doneLatch.
     */
    protected int minSimulations = 1;

    // 线程池
    private ExecutorService batchPool;  // 批量估值线程池
    /**
     * Both pools are sized from AQNetworkCache: batchPool by valueNetCount and workerPool by
     * policyNetCount. Each pool is recreated lazily whenever it is null or shut down.
     */
    private ExecutorService workerPool; // 工作线程池

    // 是否在搜索中
    private volatile boolean searching;
    // 是否暂停
    private volatile boolean paused;
    // 是否运行中
    private volatile boolean running;

    // 待处理队列
    private final Queue<Pair<SearchTree, SearchMove>> pendingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Monitor shared by waitIfPaused and wakeSearch; paused threads wait on it and are released by
     * notifyAll.
     */
    private final Object lock = new Object();

    /**
     * Created fresh by each generateMove call; the background thread will not count it down while
     * it is still null.
     */
    private CountDownLatch doneLatch;

    // 粗略时间统计
    private long startTime;
    /**
     * Set both on the early-opening return and after the full search, so it always reflects the
     * latest generateMove call.
     */
    private long elapsedMillis;

    // 胜率
    private float winRate = 0.5f;

    // 分析结果
    private StringBuilder analysisLog;

    /**
     * Position being searched. Tasks and the fallback move always get a clone, so this board
     * itself is only read here.
     */
    protected FeatureBoard board;

    public SearchStrategy(FeatureBoard board) {
        this.board = board;
    }

    // 按策略概率降序排列
    private static int comparePolicy(SearchMove a, SearchMove b) {
        // Returns a negative value when a has the larger policy, which makes Collections.sort put
        // the highest-probability moves first.
        if (a.mPolicy > b.mPolicy) return -1;
        if (a.mPolicy < b.mPolicy) return 1;
        return 0;
    }

    /**
     * Orders moves exactly as comparePolicy does; expandRoot sorts with this one.
     */
    private static int comparePolicyDesc(SearchMove a, SearchMove b) {
        if (a.mPolicy > b.mPolicy) return -1;
        if (a.mPolicy < b.mPolicy) return 1;
        return 0;
    }

    /**
     * 生成落点
     *
     * @param black true为黑棋，false为白棋
     * @return 落点
     */
    public Point generateMove(boolean black) {
        // startTime is read again for the remaining-wait computation and for elapsedMillis.
        startTime = System.currentTimeMillis();
        searching = true;

        // 1. 获取策略网络估值
        float[] policy = AQNetworkCache.getInstance().getPolicy(board);

        // 2. 初始化候选点列表
        List<SearchMove> movePoints = new ArrayList<>();
        // The policy array is indexed by board position. Only entries above policyThreshold are
        // kept, each tagged with color 1 for black or -1 for white.
        for (int i = 0; i < policy.length; i++) {
            if (policy[i] > policyThreshold) {
                SearchMove move = new SearchMove();
                move.mPosition = i;
                move.mPolicy = policy[i];
                move.mColor = (byte) (black ? 1 : -1);
                movePoints.add(move);
            }
        }
        Collections.sort(movePoints, (a, b) -> comparePolicy(a, b));

        // 3. 设置候选手数量
        List<SearchMove> curPoints = new ArrayList<>();
        float sumPolicy = 0;
        // Illegal moves are skipped and do not count toward the sum. With minMoveCount 3 and
        // sorted policies 0.5, 0.1, 0.08, the sums run 0.5, 0.6, 0.68; 0.68 exceeds 2/3 with three
        // moves, so selection stops there. maxMoveCount caps the list at six regardless of the
        // sum.
        for (SearchMove point : movePoints) {
            if (!board.isLegal(point.mPosition, point.mColor)) {
                continue;
            }
            curPoints.add(point);
            sumPolicy += point.mPolicy;
            if (sumPolicy > policySumThreshold && curPoints.size() >= minMoveCount) {
                break;
            }
            if (curPoints.size() >= maxMoveCount) {
                break;
            }
        }

        // Before move 8, no search is run: a random candidate is drawn between index 0 and size-1,
        // and no pools or trees are touched. With an empty candidate list the code falls through
        // to the full search.
        if (board.getCurrentMoveNumber() < 8 && !curPoints.isEmpty()) {
            searching = false;
            elapsedMillis = System.currentTimeMillis() - startTime;
            SearchMove selected = curPoints.get(MathUtil.randomInt(0, curPoints.size() - 1));
            // Positions are row-major, so x = position % size and y = position / size; on a 19
            // board position 60 gives (3, 3).
            return new Point(selected.mPosition % board.getBoardSize(), selected.mPosition / board.getBoardSize());
        }

        // 4. 初始化线程池
        if (batchPool == null || batchPool.isShutdown()) {
            batchPool = Executors.newFixedThreadPool(AQNetworkCache.getInstance().valueNetCount());
        }

        if (workerPool == null || workerPool.isShutdown()) {
            workerPool = Executors.newFixedThreadPool(AQNetworkCache.getInstance().policyNetCount());
        }

        // Results from the previous search are discarded so that the final scoring loop sees only
        // this move's roots.
        trees.clear();

        // 5. 为每个落点创建一个搜索树
        for (SearchMove movePoint : curPoints) {
            try {
                // Each tree gets a clone, so the root's later score updates do not alter the
                // entries in curPoints, which the fallback below may return.
                SearchTree tree = new SearchTree(movePoint.clone());
                trees.add(tree);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        // 6. 提交策略任务
        for (int i = 0; i < trees.size(); i++) {
            SearchTree tree = trees.get(i);
            try {
                // Every task gets its own board clone, so tasks running in parallel never share
                // the position they play moves on.
                SearchTask task = new SearchTask(tree, board.clone(), this, workerPool, pendingQueue);
                task.setMaxBranches(childMaxBranches);
                task.setMinBranches(childMinBranches);
                task.setMinPolicy(childMinPolicy);
                task.setPolicyCoverage(childPolicyCoverage);

                if (!workerPool.isShutdown()) {
                    workerPool.submit(task);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 7. 等待评估完成
        try {
            // The wait ends when the background thread counts this latch down or when the timeout
            // passes, whichever comes first. With timeLimitMillis 1000 and 300 ms already spent,
            // the remainder is 700 and is raised to 1000.
            doneLatch = new CountDownLatch(1);
            long remainTime = timeLimitMillis - (System.currentTimeMillis() - startTime);
            if (remainTime < 1000) {
                remainTime = 1000;
            }
            doneLatch.await(remainTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Clearing searching makes the background thread drop any queued leaves on its next round.
        // The pools are then shut down with shutdownNow, so the next call builds new ones.
        searching = false;
        pendingQueue.clear();

        // 关闭线程池
        if (batchPool != null && !batchPool.isShutdown()) {
            batchPool.shutdownNow();
        }
        if (workerPool != null && !workerPool.isShutdown()) {
            workerPool.shutdownNow();
        }

        elapsedMillis = System.currentTimeMillis() - startTime;

        // 8. 选择最优落点
        float maxScore = -1f;
        // maxScore starts at -1, so a tree is chosen only if its score is above -1. On ties the
        // earliest tree, which is the highest-policy one, wins.
        SearchMove bestMove = null;
        SearchTree bestTree = null;
        int totalSimulationCount = 0;

        for (SearchTree tree : trees) {
            SearchMove data = tree.data();
            float score = data.getScore();
            if (maxScore < score) {
                bestTree = tree;
                bestMove = data;
                maxScore = score;
            }
            totalSimulationCount += tree.size();
        }

        if (bestMove == null) {
            // When no tree produced a move, this falls back to the top legal candidate, or to a
            // pass (a new SearchMove's position is -1) when no candidate is legal.
            bestMove = curPoints.isEmpty() ? new SearchMove() : curPoints.get(0);
            bestMove.mColor = (byte) (black ? 1 : -1);
        }

        // A root that never got a board is played out on a clone, either as a pass or at its
        // coordinates, so the value network has a position to score.
        if (bestMove.mBoard == null) {
            // 生成对应的棋盘
            try {
                FeatureBoard newBoard = board.clone();
                if (bestMove.mPosition == -1) {
                    newBoard.playPassMove(bestMove.mColor);
                } else {
                    newBoard.playMove(
                            bestMove.mPosition % board.getBoardSize(),
                            bestMove.mPosition / board.getBoardSize(),
                            bestMove.mColor,
                            new HashSet<>());
                }
                bestMove.mBoard = newBoard;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        // A negative mValue is treated as not yet evaluated. The network output v is mapped to (1
        // - v) / 2, so v = 0.2 gives 0.4. Index 0 is passed when black is to move.
        if (bestMove.mValue < 0 && bestMove.mBoard != null) {
            // 评估单个搜索点的胜率
            bestMove.mValue = (1 -
                    AQNetworkCache.getInstance().getValue(bestMove.mBoard, black ? 0 : 1)) / 2;
            bestMove.mSearchValue = bestMove.mValue;
        }

        // winRate keeps its previous value when the chosen move has no non-negative value.
        if (bestMove.getValue() >= 0) {
            winRate = bestMove.getValue();
        }

        // 9. 生成分析日志
        analysisLog = new StringBuilder();
        // The log reports move number +1, policy as a percentage, win rate, the total node count
        // as simulations, the best tree's height +1 as depth, elapsed time, and the number of root
        // trees.
        analysisLog.append((bestMove.mColor == 1 ? "黑棋" : "白棋"))
                .append(" 手数:").append(board.getCurrentMoveNumber() + 1).append("\n")
                .append("选点:").append(bestMove.getCoordinate())
                .append(" 概率:").append(NumberUtil.round(bestMove.mPolicy * 100, 1)).append("%")
                .append(" 胜率:").append(NumberUtil.round(bestMove.getValue(), 3))
                .append(" 模拟:").append(totalSimulationCount)
                .append(" 深度:").append(bestTree == null ? "?" : bestTree.height() + 1).append("\n")
                .append("用时:").append(elapsedMillis).append("ms")
                .append(" 变化:").append(trees.size());

        analysisLog.append("\n搜索树:");
        for (SearchTree tree : trees) {
            analysisLog.append(tree.toString());
        }
        Log.e("SearchStrategy", analysisLog.toString());

        // A pass maps to (-1, -1); any other position uses the same row-major split as above.
        return bestMove.mPosition == -1 ? new Point(-1, -1)
                : new Point(bestMove.mPosition % board.getBoardSize(), bestMove.mPosition / board.getBoardSize());
    }

    /**
     * 开始后台搜索
     */
    public void startSearch() {
        if (batchPool == null || batchPool.isShutdown()) {
            batchPool = Executors.newFixedThreadPool(AQNetworkCache.getInstance().valueNetCount());
        }

        if (workerPool == null || workerPool.isShutdown()) {
            workerPool = Executors.newFixedThreadPool(AQNetworkCache.getInstance().policyNetCount());
        }

        // running keeps the thread below alive until shutdown. searching starts false, so queued
        // leaves wait until generateMove or expandRoot sets it.
        running = true;
        searching = false;
        paused = false;

        wakeSearch();

        // 后台模拟线程
        Thread searchThread = new Thread() {
            @Override
            public void run() {
                while (running) {
                    // Every break out of this labeled block skips straight to the 500 ms sleep, so
                    // an idle or paused strategy polls twice a second.
                    checkRound:
                    {
                        try {
                            int finishedCount;
                            do {
                                // 已经暂停或无待处理
                                if (paused || pendingQueue.isEmpty()) {
                                    break checkRound;
                                }

                                // 已经被停止
                                if (!searching) {
                                    // Leaves queued after a stop or after generateMove finishes
                                    // are thrown away instead of being evaluated.
                                    pendingQueue.clear();
                                    break checkRound;
                                }

                                waitIfPaused();

                                List<Callable<Boolean>> tasks = new ArrayList<>();
                                // One task is created per value network. Each task polls at most
                                // one entry, so a round evaluates up to valueNetCount leaves in
                                // parallel.
                                finishedCount = 0;
                                for (int i = 0; i < AQNetworkCache.getInstance().valueNetCount(); i++) {
                                    tasks.add(() -> {
                                        if (!pendingQueue.isEmpty() && !batchPool.isShutdown()) {
                                            Pair<SearchTree, SearchMove> entry = pendingQueue.poll();
                                            if (entry == null) {
                                                return false;
                                            }

                                            waitIfPaused();

                                            SearchTree tree = entry.first;
                                            SearchMove leaf = entry.second;

                                            // The leaf's own board is scored from the side of the
                                            // stone just played on it: index 0 when that stone is
                                            // black. The same (1 - v) / 2 mapping as in
                                            // generateMove is then applied.
                                            FeatureBoard newBoard = leaf.mBoard;
                                            // 评估单个搜索点的胜率
                                            leaf.mValue = (1 -
                                                AQNetworkCache.getInstance().getValue(newBoard,
                                                newBoard.getCurrentMove().getStone().color == StoneColor.BLACK ? 0 : 1)) / 2;
                                            leaf.mSearchValue = leaf.mValue;
                                            // updateScore lets the tree propagate the new leaf
                                            // value; a null tree only gets its leaf value set.
                                            if (tree != null) {
                                                tree.updateScore();
                                            }
                                            return true;
                                        }
                                        return false;
                                    });
                                }

                                try {
                                    if (!batchPool.isShutdown()) {
                                        // invokeAll blocks until every task finishes or 5 seconds
                                        // pass, and unfinished tasks are cancelled. Calling get on
                                        // a cancelled or failed future throws, which lands in the
                                        // catch below and ends this batch.
                                        List<Future<Boolean>> futures = batchPool.invokeAll(tasks, 5000, TimeUnit.MILLISECONDS);
                                        for (int i = 0; i < futures.size(); i++) {
                                            // 获取执行结果
                                            System.out.println(futures.get(i).get());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // 统计已模拟次数
                                for (SearchTree tree : trees) {
                                    // The round repeats until the trees hold at least
                                    // minSimulations nodes and generateMove has created doneLatch.
                                    // It can also end earlier if the queue empties or a pause
                                    // starts.
                                    finishedCount += tree.size();
                                }
                            } while (finishedCount < minSimulations || doneLatch == null);
                            // This releases generateMove's wait before its time limit.
                            doneLatch.countDown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Pauses between rounds; an interrupt is only logged, and the loop
                        // continues while running is true.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        searchThread.start();
    }

    /**
     * 设置最小模拟次数
     *
     * @param minSimulations 最小模拟次数
     */
    public void setMinSimulations(int minSimulations) {
        // Takes effect on the background thread's next check of its loop condition.
        this.minSimulations = minSimulations;
    }

    /**
     * 设置最大时间限制
     *
     * @param ms 最大时间（毫秒）
     */
    public void setTimeLimitMillis(long ms) {
        this.timeLimitMillis = ms;
    }

    /**
     * 获取用时（毫秒）
     *
     * @return 用时
     */
    public long getElapsedMillis() {
        return elapsedMillis;
    }

    /**
     * 获取所有搜索树
     *
     * @return 搜索树列表
     */
    public List<SearchTree> getTrees() {
        // Returns the live copy-on-write list, so callers see trees being added or cleared by
        // later searches.
        return trees;
    }

    public boolean isSearching() {
        return searching;
    }

    public boolean isPaused() {
        return paused;
    }

    public void waitIfPaused() {
        // The calling thread blocks until wakeSearch or resume notifies lock. If paused is cleared
        // before the wait starts, the thread can still block until the next notify.
        if (paused) {
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void wakeSearch() {
        // Notifies only when not paused, so calling this while paused leaves waiting threads
        // blocked.
        if (!paused) {
            synchronized (lock) {
                // Every thread blocked in waitIfPaused wakes.
                lock.notifyAll();
            }
        }
    }

    public void expandRoot() {
        Move move = board.getCurrentMove();
        // The side to move is the opposite of the stone on the current move; with no move yet,
        // black is to move.
        boolean black = true;
        if (move != null && move.getStone().color == StoneColor.BLACK) {
            black = false;
        }

        // 初始化线程池
        if (batchPool == null || batchPool.isShutdown()) {
            batchPool = Executors.newFixedThreadPool(AQNetworkCache.getInstance().valueNetCount());
        }

        if (workerPool == null || workerPool.isShutdown()) {
            workerPool = Executors.newFixedThreadPool(AQNetworkCache.getInstance().policyNetCount());
        }

        // Setting searching lets the background thread evaluate the leaves this call's tasks
        // produce. No latch is created and nothing waits, so the expansion runs until stop or
        // shutdown.
        searching = true;
        paused = false;

        wakeSearch();

        // 1. 获取策略网络估值
        float[] policy = AQNetworkCache.getInstance().getPolicy(board);

        // 2. 初始化候选点列表
        List<SearchMove> movePoints = new ArrayList<>();
        for (int i = 0; i < policy.length; i++) {
            if (policy[i] > policyThreshold) {
                SearchMove candidate = new SearchMove();
                candidate.mPosition = i;
                candidate.mPolicy = policy[i];
                candidate.mColor = (byte) (black ? 1 : -1);
                movePoints.add(candidate);
            }
        }
        Collections.sort(movePoints, (a, b) -> comparePolicyDesc(a, b));

        // 3. 设置候选手数量
        List<SearchMove> curPoints = new ArrayList<>();
        float sumPolicy = 0;
        for (SearchMove point : movePoints) {
            if (!board.isLegal(point.mPosition, point.mColor)) {
                continue;
            }
            curPoints.add(point);
            sumPolicy += point.mPolicy;
            if (sumPolicy > policySumThreshold && curPoints.size() >= minMoveCount) {
                break;
            }
            if (curPoints.size() >= maxMoveCount) {
                break;
            }
        }

        // Steps 1 to 5 repeat generateMove's candidate selection and task submission without the
        // early-opening shortcut or the timed wait.
        trees.clear();

        // 4. 为每个落点创建一个搜索树
        for (SearchMove movePoint : curPoints) {
            try {
                SearchTree tree = new SearchTree(movePoint.clone());
                trees.add(tree);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        // 5. 提交策略任务
        for (int i = 0; i < trees.size(); i++) {
            SearchTree tree = trees.get(i);
            try {
                SearchTask task = new SearchTask(tree, board.clone(), this, workerPool, pendingQueue);
                task.setMaxBranches(childMaxBranches);
                task.setMinBranches(childMinBranches);
                task.setMinPolicy(childMinPolicy);
                task.setPolicyCoverage(childPolicyCoverage);

                if (!workerPool.isShutdown()) {
                    workerPool.submit(task);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void resume() {
        // Paused must be cleared before wakeSearch, because wakeSearch does nothing while paused
        // is set.
        paused = false;
        wakeSearch();
    }

    public void pause() {
        // Takes effect only when a thread reaches waitIfPaused; tasks already running are not
        // interrupted.
        paused = true;
    }

    public void stop() {
        // paused is cleared before wakeSearch so that threads blocked in waitIfPaused are
        // released. Clearing searching leaves the background thread running but idle.
        searching = false;
        paused = false;

        wakeSearch();

        pendingQueue.clear();
        trees.clear();

        if (batchPool != null && !batchPool.isShutdown()) {
            batchPool.shutdownNow();
        }
        if (workerPool != null && !workerPool.isShutdown()) {
            workerPool.shutdownNow();
        }
    }

    public void shutdown() {
        // Counting down releases a generateMove call that is still waiting, before running is
        // cleared and both pools are shut down.
        if (doneLatch != null) {
            doneLatch.countDown();
        }

        // Clearing running makes the background thread exit after its current round and sleep;
        // startSearch must be called again to restart it.
        running = false;
        searching = false;
        paused = false;

        wakeSearch();

        pendingQueue.clear();
        trees.clear();

        if (batchPool != null && !batchPool.isShutdown()) {
            batchPool.shutdownNow();
        }
        if (workerPool != null && !workerPool.isShutdown()) {
            workerPool.shutdownNow();
        }
    }
}
