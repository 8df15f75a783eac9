/*
 * Keeps one process-wide list of analysis tasks, loaded from the cache when the class loads and
 * written back after every change. Adding skips a task already in the list. Each change that takes
 * effect calls the single registered listener and then saves. release stops and destroys every
 * task's analyser and drops the listener, but keeps the list and the cache.
 */
package cn.garlavik.aq.module.hawkeye;

import cn.garlavik.lib.base.module.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;

public class HawkEyeTaskManager {
    private static final HawkEyeTaskManager instance = new HawkEyeTaskManager();

    /**
     * getTasks returns this list itself, so callers see later changes, and edits made through it
     * skip both the listener and the save.
     */
    private ArrayList<HawkEyeTask> tasks = new ArrayList<>();

    private OnTasksChangedListener listener;

    private HawkEyeTaskManager() {
        ArrayList<HawkEyeTask> taskList = (ArrayList<HawkEyeTask>) CacheManager.getInstance().get("KEY_HAWK_EYE_LIST");
        if (taskList != null) {
            tasks.addAll(taskList);
        }
    }

    public static HawkEyeTaskManager getInstance() {
        return instance;
    }

    public void addTask(HawkEyeTask task) {
        if (!tasks.contains(task)) {
            tasks.add(task);

            if (listener != null) {
                listener.onTasksChanged();
            }

            saveTasks();
        }
    }

    public void setListener(OnTasksChangedListener listener) {
        this.listener = listener;
    }

    public List<HawkEyeTask> getTasks() {
        return tasks;
    }

    public void removeTask(HawkEyeTask task) {
        // The analyser is stopped and destroyed even when the task is not in the list; only the
        // removal, the callback and the save depend on membership.
        task.stopAnalyse();
        task.destroyAnalyser();
        if (tasks.contains(task)) {
            tasks.remove(task);

            if (listener != null) {
                listener.onTasksChanged();
            }

            saveTasks();
        }
    }

    public void saveTasks() {
        CacheManager.getInstance().put("KEY_HAWK_EYE_LIST", tasks);
    }

    public void release() {
        for (HawkEyeTask task : tasks) {
            task.stopAnalyse();
            task.destroyAnalyser();
        }
        listener = null;
    }

    public interface OnTasksChangedListener {
        void onTasksChanged();
    }
}
