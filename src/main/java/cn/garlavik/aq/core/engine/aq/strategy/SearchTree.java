/*
 * Search tree node over SearchMove, built on a linked multi-child tree. updateScore picks the
 * child with the highest combined score as best, stores one minus that child's search value in
 * this node, and repeats on the parent up to the root.
 */
package cn.garlavik.aq.core.engine.aq.strategy;

import com.scalified.tree.TreeNode;
import com.scalified.tree.multinode.LinkedMultiTreeNode;

public class SearchTree extends LinkedMultiTreeNode<SearchMove> {

    private SearchTree mBestChildTree; // 最佳子节点

    public SearchTree(SearchMove data) {
        super(data);
    }

    public synchronized void add(SearchMove data) {
        SearchTree child = new SearchTree(data);
        this.add(child);
    }

    public SearchTree getBestChildTree() {
        return mBestChildTree;
    }

    public void setBestChildTree(SearchTree bestChildTree) {
        mBestChildTree = bestChildTree;
    }

    public void updateScore() {
        synchronized (this) {
            // With no children, or a winner whose search value is unset, this node's search value
            // stays unchanged.
            float maxScore = -1;
            float value = -1;
            Iterable<? extends TreeNode<SearchMove>> children = subtrees();
            for (TreeNode<SearchMove> t : children) {
                SearchTree childTree = (SearchTree) t;
                SearchMove child = childTree.data;
                float childScore = child.getScore();
                if (maxScore < childScore) {
                    value = child.mSearchValue;
                    mBestChildTree = childTree;
                    maxScore = childScore;
                }
            }
            if (value >= 0) {
                // If the winner's search value is 0.6, this node gets 1 - 0.6 = 0.4.
                data.mSearchValue = 1 - value;
            }
            if (parent != null) {
                ((SearchTree) parent).updateScore();
            }
        }
    }
}
