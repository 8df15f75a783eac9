/*
 * Holds pending tasks in FIFO order, the running task and the final action; TaskManager does all
 * the sequencing.
 */
package cn.garlavik.lib.base.task;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 任务队列，每个队列维护一个任务队列，任务队列执行完后的动作和当前正在执行的任务
 */
public class TaskQueue {

    private Queue<Task> tasks;

    private Action finalAction;

    private Task currentTask;

    public TaskQueue() {
        tasks = new ArrayDeque<>();
    }

    public Action getFinalAction() {
        return finalAction;
    }

    public void setFinalAction(Action finalAction) {
        this.finalAction = finalAction;
    }

    public void enqueue(Task task) {
        // ArrayDeque rejects null, so a null task throws here.
        tasks.add(task);
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
    }

    public boolean hasTasks() {
        return !tasks.isEmpty();
    }

    public Task poll() {
        // Returns null instead of throwing when empty.
        return hasTasks() ? tasks.poll() : null;
    }

    public void clear() {
        tasks.clear();
        // Clearing also forgets the running task and the final action.
        currentTask = null;
        finalAction = null;
    }
}
