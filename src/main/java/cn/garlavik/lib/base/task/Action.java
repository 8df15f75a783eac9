/*
 * Runs once when a TaskManager's queue drains, then the queue resets.
 */
package cn.garlavik.lib.base.task;

/**
 * 任务队列执行完毕后需要执行的动作
 *
 */
public interface Action {

    void execute();
}
