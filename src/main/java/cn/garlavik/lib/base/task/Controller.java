/*
 * Given to each started task; runNext advances the queue, cancel clears it.
 */
package cn.garlavik.lib.base.task;

/**
 * 任务队列控制，每个任务完成后，需要调用M层的controller接口来执行下一个任务
 */
public interface Controller {

    void runNext();

    void cancel();
}
