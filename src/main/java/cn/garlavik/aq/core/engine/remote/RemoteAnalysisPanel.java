/*
 * Builds the form for analysing a game with an engine on a remote host. On launch it checks the
 * host, port, user name, password and command fields, then copies them and the game's SGF path
 * into a RemoteConfig. It registers a RemoteLeelaAnalyser for that config and caches the
 * GameConfig. createView must run before launch, because launch reads the fields that createView
 * looks up. Values cached by the last successful launch fill the form again.
 */
package cn.garlavik.aq.core.engine.remote;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;

public class RemoteAnalysisPanel implements Engine {

    private BaseActivity mActivity;

    /**
     * One RemoteConfig is reused on every launch, and the GameConfig and the registered analyser
     * share this object.
     */
    private RemoteConfig mConfig = new RemoteConfig();

    private EditText mHostEdit;
    private EditText mPortEdit;
    private EditText mNameEdit;
    private EditText mPasswordEdit;
    private EditText mCommandEdit;

    private TextView mAdvancedToggle;
    private LinearLayout mAdvancedLayout;

    public RemoteAnalysisPanel(BaseActivity activity) {
        mActivity = activity;
    }

    @Override
    public View createView(boolean isBlack) {
        View contentView = ViewInflater.inflate(mActivity, R.layout.vw_remote_analyse);

        mAdvancedToggle = contentView.findViewById(R.id.advanced);
        mAdvancedToggle.setOnClickListener(this::toggleAdvanced);
        mAdvancedLayout = contentView.findViewById(R.id.advanced_layout);

        mHostEdit = contentView.findViewById(R.id.host_edit);
        mPortEdit = contentView.findViewById(R.id.port_edit);
        mNameEdit = contentView.findViewById(R.id.name_edit);
        mPasswordEdit = contentView.findViewById(R.id.password_edit);
        mCommandEdit = contentView.findViewById(R.id.command_edit);

        GameConfig cacheConfig = (GameConfig) CacheManager.getInstance().get("KEY_REMOTE_ANALYSIS_CONFIG");
        // The analysis config slot is cast to RemoteConfig only when it is present.
        if (cacheConfig != null && cacheConfig.mAnalyseConfig != null) {
            RemoteConfig remoteConfig = (RemoteConfig) cacheConfig.mAnalyseConfig;
            mHostEdit.setText(remoteConfig.mHost);
            mPortEdit.setText(String.valueOf(remoteConfig.mPort));
            mNameEdit.setText(remoteConfig.mUserName);
            mPasswordEdit.setText(remoteConfig.mPassword);
            mCommandEdit.setText(remoteConfig.mCommand);
        }

        return contentView;
    }

    private void toggleAdvanced(View view) {
        // Switches between VISIBLE and GONE; any other state, such as INVISIBLE, becomes VISIBLE.
        mAdvancedLayout.setVisibility(mAdvancedLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        // 判断参数是否填写完整
        if (TextUtils.isEmpty(mHostEdit.getText()) ||
                TextUtils.isEmpty(mPortEdit.getText()) || !TextUtils.isDigitsOnly(mPortEdit.getText()) ||
                TextUtils.isEmpty(mNameEdit.getText()) ||
                TextUtils.isEmpty(mPasswordEdit.getText()) ||
                TextUtils.isEmpty(mCommandEdit.getText())) {
            ToastUtil.showResource(R.string.ssh_param_empty);
            // When a check fails, nothing is changed, registered or cached.
            return false;
        }

        mConfig.mHost = mHostEdit.getText().toString().trim();
        mConfig.mPort = NumberUtil.parseInt(mPortEdit.getText().toString().trim());
        mConfig.mUserName = mNameEdit.getText().toString().trim();
        mConfig.mPassword = mPasswordEdit.getText().toString().trim();
        // The working directory is set to "./" on every launch.
        mConfig.mDir = "./";
        mConfig.mCommand = mCommandEdit.getText().toString().trim();
        // The SGF path comes from the caller's GameConfig, not from the form.
        mConfig.mSGFPath = gameConfig.mSGFPath;

        gameConfig.mAnalyseConfig = mConfig;

        // 启动分析
        RemoteLeelaAnalyser analyser = new RemoteLeelaAnalyser(mActivity, mConfig);
        AQEngineStarter.putEngine(mConfig, analyser);
        // The cached GameConfig holds the same RemoteConfig object, and that object fills the form
        // next time.
        CacheManager.getInstance().put("KEY_REMOTE_ANALYSIS_CONFIG", gameConfig);
        return true;
    }
}
