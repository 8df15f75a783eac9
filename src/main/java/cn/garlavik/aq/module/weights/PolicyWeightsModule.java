/*
 * A Task for AQ's policy network. start downloads the network to a temporary file and hands
 * AQFileHelper.commitPolicyFile over to install it. isFinished reports done once AQFileHelper
 * finds a valid policy file.
 */
package cn.garlavik.aq.module.weights;

import cn.garlavik.aq.core.engine.aq.AQFileHelper;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.task.Controller;
import cn.garlavik.lib.base.task.Task;

/**
 * Task that makes sure AQ's policy network is in its folder, downloading it when missing.
 */
public class PolicyWeightsModule implements Task {

    private static final String POLICY_URL = "https://files.example/resources/AQ/AQPolicy.pb";

    private BaseActivity mActivity;

    public PolicyWeightsModule(BaseActivity activity) {
        mActivity = activity;
    }

    @Override
    public void start(Controller controller) {
        WeightsDownloader.download(mActivity, POLICY_URL, AQFileHelper.getPolicyTmpFileName(),
                AQFileHelper::commitPolicyFile, controller);
    }

    @Override
    public boolean isFinished() {
        // The file is checked again on each call, rather than relying on whether start ran.
        return AQFileHelper.isPolicyValid();
    }
}
