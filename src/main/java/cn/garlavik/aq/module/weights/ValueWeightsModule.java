/*
 * A queue task that counts as finished once AQFileHelper reports a valid value network. Until
 * then, start has WeightsDownloader fetch the file to its temporary path and commit it with
 * commitValueFile. The controller then runs the next task, or cancels the queue if the download or
 * the commit fails.
 */
package cn.garlavik.aq.module.weights;

import cn.garlavik.aq.core.engine.aq.AQFileHelper;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.task.Controller;
import cn.garlavik.lib.base.task.Task;

/**
 * Task that makes sure AQ's value network is in its folder, downloading it when missing.
 */
public class ValueWeightsModule implements Task {

    private static final String VALUE_URL = "https://files.example/resources/AQ/AQValue.pb";

    private BaseActivity mActivity;

    public ValueWeightsModule(BaseActivity activity) {
        mActivity = activity;
    }

    @Override
    public void start(Controller controller) {
        WeightsDownloader.download(mActivity, VALUE_URL, AQFileHelper.getValueTmpFileName(),
                AQFileHelper::commitValueFile, controller);
    }

    @Override
    public boolean isFinished() {
        return AQFileHelper.isValueValid();
    }
}
