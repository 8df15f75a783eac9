/*
 * Started with a Controller; finished tasks are skipped when submitted or dequeued.
 */
package cn.garlavik.lib.base.task;

/**
 * 任务队列中的任务
 *
 */
public interface Task {

    void start(Controller controller);

    boolean isFinished();
}
