/*
 * Runs submitted tasks one at a time through a shared process-wide instance. dispatch starts the
 * next unfinished task and then waits until that task calls runNext on this instance as its
 * Controller. When the queue drains, the final action runs once and the queue is reset.
 */
package cn.garlavik.lib.base.task;

/**
 * 任务管理
 */
public class TaskManager implements Controller {

    /**
     * 单例
     */
    private static TaskManager instance;

    private TaskQueue queue;

    private TaskManager() {
        queue = new TaskQueue();
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public TaskManager submitAction(Action action) {
        // Replaces any earlier final action.
        queue.setFinalAction(action);
        return this;
    }

    public TaskManager submitTask(Task task) {
        if (!task.isFinished()) {
            queue.enqueue(task);
        }
        return this;
    }

    @Override
    public void runNext() {
        dispatch();
    }

    @Override
    public void cancel() {
        clear();
    }

    public TaskManager clear() {
        queue.clear();
        return this;
    }

    public void dispatch() {
        // A current task that is still running blocks dispatch, so extra calls do nothing.
        if (queue.getCurrentTask() != null && !queue.getCurrentTask().isFinished()) {
            return;
        }
        if (queue.hasTasks()) {
            Task task = queue.poll();
            // Tasks that finished while waiting are skipped by recursing to the next one.
            if (task.isFinished()) {
                dispatch();
            } else {
                queue.setCurrentTask(task);
                task.start(this);
            }
        } else {
            Action action = queue.getFinalAction();
            if (action != null) {
                action.execute();
                // Resets tasks, current task and action, so the action runs only once.
                clear();
            }
        }
    }
}
