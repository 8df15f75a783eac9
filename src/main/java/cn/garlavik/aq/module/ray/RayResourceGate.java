/*
 * A task that gates later Ray steps on engine resources being present. Starting it hands the
 * controller to the shared downloader, and it counts as finished once the resource files are
 * ready.
 */
package cn.garlavik.aq.module.ray;

import cn.garlavik.aq.core.engine.ray.RayFiles;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.task.Controller;
import cn.garlavik.lib.base.task.Task;

/**
 * 用于正式执行Ray相关操作之前的资源校验检查
 */
public class RayResourceGate implements Task {

    private BaseActivity activity;

    public RayResourceGate(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void start(Controller controller) {
        RayResourceDownloader.getInstance().ensureRayResource(activity, controller);
    }

    @Override
    public boolean isFinished() {
        // Reads the file state directly, so it reports true as soon as unpacking has finished.
        return RayFiles.isReady();
    }

}
