/*
 * Expands one search-tree node as a task on a shared executor. It plays the node's move on its
 * board, asks the network cache for a policy over the result, keeps the strongest replies and adds
 * them as children, submitting a new task for each. Growth continues until the executor is shut
 * down or no reply passes the filters. All tasks share one pending queue and one strategy object,
 * whose waitIfPaused gates each step.
 */
package cn.garlavik.aq.core.engine.aq.strategy;

import android.util.Pair;

import cn.garlavik.aq.core.engine.aq.AQNetworkCache;
import cn.garlavik.aq.core.model.FeatureBoard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

// 搜索任务
public class SearchTask implements Callable {

    private ExecutorService mExecutor; // 线程池
    /**
     * Each entry pairs a node's parent tree with that node's move; an expanding node removes
     * matched ancestor entries and adds its own.
     */
    private final Queue<Pair<SearchTree, SearchMove>> mPendingQueue; // 当前正在运算的节点队列
    private SearchStrategy mController; // 搜索模式

    private SearchTree mTree; // 搜索树节点
    private FeatureBoard mBoard; // 搜索树节点所在的棋盘

    // 搜索参数
    private int mMaxBranches = 4;
    private int mMinBranches = 2;
    private float mMinPolicy = 0.002770083f;
    private float mPolicyCoverage = 0.5f;

    public SearchTask(SearchTree tree, FeatureBoard board, SearchStrategy controller, ExecutorService executor, Queue<Pair<SearchTree, SearchMove>> queue) {
        mTree = tree;
        mBoard = board;
        mController = controller;
        mExecutor = executor;
        mPendingQueue = queue;
    }

    /**
     * Descending order, so the highest policy sorts first.
     */
    private static int compareByPolicy(SearchMove o1, SearchMove o2) {
        if (o1.mPolicy > o2.mPolicy) return -1;
        if (o1.mPolicy < o2.mPolicy) return +1;
        return 0;
    }

    // 查找所有的祖先
    private void collectAncestors(SearchTree tree, List<Pair<SearchTree, SearchMove>> c) {
        if (tree == null) {
            return;
        }

        // An entry matches when its move is this parent's data, and the walk continues from the
        // tree stored in that entry.
        SearchTree parentTree = (SearchTree) tree.parent();
        if (parentTree == null) {
            return;
        }

        for (Pair<SearchTree, SearchMove> node : mPendingQueue) {
            if (node.second == parentTree.data()) {
                c.add(node);
                collectAncestors(node.first, c);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void expand() {
        // A shut-down executor ends expansion before any move is played.
        if (mExecutor.isShutdown()) {
            return;
        }

        mController.waitIfPaused();

        SearchMove node = mTree.data();

        // execute this move
        if (node.mPosition == -1) { // PASS
            mBoard.playPassMove(node.mColor);
        } else {
            // The index is split by board size: on 19 lines, 45 becomes x 7, y 2.
            mBoard.playMove(node.mPosition % mBoard.getBoardSize(), node.mPosition / mBoard.getBoardSize(), node.mColor, new HashSet<>());
        }
        // Children receive mBoard.clone() rather than this board, so their moves are not played
        // onto the board kept here.
        node.mBoard = mBoard;

        // store ancestors in executor lookup
        List<Pair<SearchTree, SearchMove>> ancestors = new ArrayList<>();
        collectAncestors(mTree, ancestors);
        mPendingQueue.removeAll(ancestors);
        mPendingQueue.offer(new Pair<>((SearchTree) mTree.parent(), node));

        // do a neural network forward pass
        float[] policy = AQNetworkCache.getInstance().getPolicy(mBoard);

        mController.waitIfPaused();

        // store all the moves from the NNet position
        List<SearchMove> next = new ArrayList<>();
        for (int i = 0; i < policy.length; i++) {
            // policy
            if (!(policy[i] > mMinPolicy)) { // policy is below threshold
                continue;
            }
            SearchMove searchMove = new SearchMove();
            searchMove.mPosition = i;
            searchMove.mPolicy = policy[i];
            // Replies go to the other colour: -1 becomes 1, and anything else becomes -1.
            searchMove.mColor = (byte) (node.mColor == -1 ? 1 : -1);
            next.add(searchMove);
        }
        // sort next by probability
        Collections.sort(next, (o1, o2) -> compareByPolicy(o1, o2));
        // keep the top moves until the policy coverage and branch limits are reached
        List<SearchMove> nextFiltered = new ArrayList<>();
        {
            float policySum = 0;
            for (SearchMove candidate : next) {
                policySum += candidate.mPolicy;
                nextFiltered.add(candidate);
                // With defaults (coverage 0.5, min 2, max 4), policies 0.6, 0.2, 0.1 keep two
                // moves: coverage is met after one, but two are required. Four policies of 0.1
                // stop at four.
                if ((policySum >= mPolicyCoverage && nextFiltered.size() >= mMinBranches) || nextFiltered.size() >= mMaxBranches) {
                    break;
                }
            }
        }

        // add nodes to tree and queue them for execution
        List<SearchTree> nextTrees = new ArrayList<>();
        for (SearchMove kept : nextFiltered) {
            SearchMove move;
            try {
                // A failed clone only drops that child.
                move = kept.clone();
                nextTrees.add(new SearchTree(move));
            } catch (CloneNotSupportedException ex) {
                ex.printStackTrace();
            }
        }

        for (SearchTree child : nextTrees) {
            try {
                mTree.add(child);
                // The constructor resets the four search parameters to defaults, so each child
                // copies this task's values explicitly.
                SearchTask task = new SearchTask(child, mBoard.clone(), mController, mExecutor, mPendingQueue);
                task.setMaxBranches(mMaxBranches);
                task.setMinBranches(mMinBranches);
                task.setMinPolicy(mMinPolicy);
                task.setPolicyCoverage(mPolicyCoverage);
                if (!mExecutor.isShutdown()) {
                    mExecutor.submit(task);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The returned board holds only this node's move; child tasks run separately on the executor.
     */
    public FeatureBoard runSearch() throws Exception {
        expand();
        return mBoard;
    }

    public void setMinPolicy(float m) {
        mMinPolicy = m;
    }

    public void setMaxBranches(int m) {
        mMaxBranches = m;
    }

    public void setPolicyCoverage(float m) {
        mPolicyCoverage = m;
    }

    public void setMinBranches(int m) {
        mMinBranches = m;
    }

    @Override
    public Object call() throws Exception {
        return runSearch();
    }
}
