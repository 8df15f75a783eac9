/*
 * Posts runnables to an Android Handler while the runnables stay reachable only through a
 * lock-guarded doubly linked list, so the Handler's queue holds just a wrapper with weak
 * references. post and postDelayed link a new node right after the head node and hand that node's
 * WeakRunnable to the Handler. When the wrapper runs, it unlinks its node before calling the
 * runnable. removeCallback unlinks the matching node and removes its wrapper from the Handler, and
 * removeAll with a null token clears both the Handler and the list. All nodes share one lock, so
 * list edits from different threads are serialized.
 */
package cn.garlavik.lib.base.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DelayedHandler {

    /**
     * Shared with every node. It is reentrant because findAndUnlink and removeAll call unlink
     * while they already hold it.
     */
    private Lock lock = new ReentrantLock();

    /**
     * 带弱引用的Callback容器
     */
    @VisibleForTesting
    final CallbackNode callbackList = new CallbackNode(lock, null);

    private final Handler.Callback callback = null;

    private final CallbackHandler handler;

    public DelayedHandler() {
        handler = new CallbackHandler();
    }

    public DelayedHandler(@NonNull Looper looper) {
        handler = new CallbackHandler(looper);
    }

    /**
     * Builds the node that holds a strong reference to the runnable and links it right after the
     * head, so the newest post sits first. Returns the wrapper that the Handler will hold. The
     * explicit check makes a null runnable fail here, before anything is linked or posted.
     */
    private WeakRunnable wrapRunnable(@NonNull Runnable runnable) {
        if (runnable == null) {
            throw new NullPointerException("Runnable can't be null");
        }
        final CallbackNode callbackNode = new CallbackNode(lock, runnable);
        callbackList.insertAfter(callbackNode);
        return callbackNode.entry;
    }

    public final void removeAll(Object token) {
        // The token goes straight to the Handler; null removes every pending post, and the list
        // lets go of their runnables too.
        handler.removeCallbacksAndMessages(token);
        // The lock is held across the whole loop so that other threads cannot link or unlink nodes
        // between passes. Each unlink of the head's successor moves the next node up, so the loop
        // ends when the head's next is null. With a non-null token the loop does not run and the
        // list keeps its nodes.
        lock.lock();
        try {
            while (token == null && callbackList.next != null) {
                callbackList.next.unlink();
            }
        } finally {
            lock.unlock();
        }
    }

    public final boolean post(@NonNull Runnable runnable) {
        return handler.post(wrapRunnable(runnable));
    }

    public final boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(wrapRunnable(runnable), delayMillis);
    }

    /**
     * Matches by identity, starting from the most recent post, and unlinks only one node per call.
     * Example: posting r twice gives head→B→A, both for r. One removeCallback(r) unlinks B and
     * removes only B's wrapper, so A still runs. A runnable with no linked node, such as one that
     * has already run, changes nothing.
     */
    public final void removeCallback(Runnable runnable) {
        final WeakRunnable weakRunnable = callbackList.findAndUnlink(runnable);
        if (weakRunnable != null) {
            handler.removeCallbacks(weakRunnable);
        }
    }

    private static class CallbackHandler extends Handler {
        private final WeakReference<Handler.Callback> callbackRef = null;

        CallbackHandler() {
        }

        CallbackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (callbackRef == null) {
                return;
            }
            Handler.Callback callback = callbackRef.get();
            if (callback == null) {
                return;
            }
            callback.handleMessage(msg);
        }
    }

    /**
     * One link of the list. The instance built with a null runnable is the head, and this class
     * never unlinks it. While a node is linked, its runnable field keeps the posted runnable
     * reachable from the DelayedHandler.
     */
    static class CallbackNode {
        // 被弱引用的Runnable
        @NonNull
        final Runnable runnable;
        // 包裹原本Runnable，实际发送到Handler的任务
        @NonNull
        final WeakRunnable entry;
        @NonNull
        Lock lock;
        //双向链表
        @Nullable
        CallbackNode next;
        @Nullable
        CallbackNode prev;

        public CallbackNode(@NonNull Lock lock, @NonNull Runnable runnable) {
            this.runnable = runnable;
            this.lock = lock;
            // The wrapper refers to both the runnable and this node weakly, so what sits in the
            // Handler queue does not by itself keep either of them alive.
            this.entry = new WeakRunnable(new WeakReference<>(runnable), new WeakReference<>(this));
        }

        /**
         * Splices the node out and clears its own links, so a second call leaves the former
         * neighbours untouched. Returns the wrapper so the caller can also remove it from the
         * Handler.
         */
        public WeakRunnable unlink() {
            lock.lock();
            try {
                if (prev != null) {
                    prev.next = next;
                }
                if (next != null) {
                    next.prev = prev;
                }
                next = prev = null;
            } finally {
                lock.unlock();
            }
            return entry;
        }

        /**
         * Starts from the node after this one, so the head's null runnable is never compared.
         */
        @Nullable
        public WeakRunnable findAndUnlink(Runnable runnable) {
            lock.lock();
            try {
                CallbackNode node = next;
                while (node != null) {
                    if (node.runnable == runnable) {
                        return node.unlink();
                    }
                    node = node.next;
                }
            } finally {
                lock.unlock();
            }
            return null;
        }

        /**
         * Places node directly after this one and before the old successor. Example: head→A
         * followed by insertAfter(B) gives head→B→A, with A.prev = B and B.prev = head.
         */
        public void insertAfter(@NonNull CallbackNode node) {
            lock.lock();
            try {
                if (next != null) {
                    next.prev = node;
                }
                node.next = next;
                next = node;
                node.prev = this;
            } finally {
                lock.unlock();
            }
        }
    }

    static class WeakRunnable implements Runnable {

        private final WeakReference<CallbackNode> nodeRef;
        private final WeakReference<Runnable> runnableRef;

        WeakRunnable(WeakReference<Runnable> runnableRef, WeakReference<CallbackNode> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            // The runnable is read into a local before unlinking, because unlinking drops the
            // node's strong reference and the local keeps the runnable alive through run. A
            // reference can only be cleared once its node is no longer linked, and in that case
            // the matching step is skipped.
            final Runnable runnable = runnableRef.get();
            final CallbackNode node = nodeRef.get();
            if (node != null) {
                node.unlink();
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
