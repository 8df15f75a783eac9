/*
 * Builds a settings panel for analysing a game on a remote host, fills its fields from the last
 * cached GameConfig, and on launch turns them into a RemoteConfig. createView must run before
 * launch, because launch reads the edit fields that createView assigns. launch attaches the
 * settings to the given GameConfig, registers a RemoteLeelaAnalyser for them with AQEngineStarter,
 * and caches the config under the key createView reads, so the next panel opens with these values.
 */
package cn.garlavik.aq.core.engine.remote;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.resource.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;

public class RemoteReviewPanel implements Engine {

    /**
     * One instance serves every launch: each call overwrites its fields and hands this same object
     * to the GameConfig and to AQEngineStarter.
     */
    private RemoteConfig remoteConfig = new RemoteConfig();

    private BaseActivity activity;

    private TextView advancedToggle;

    private LinearLayout advancedLayout;

    private EditText hostEdit;

    private EditText portEdit;

    private EditText userNameEdit;

    private EditText passwordEdit;

    private EditText commandEdit;

    public RemoteReviewPanel(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public View createView(boolean isBlack) {
        View panel = ViewInflater.inflate(activity, R.layout.vw_remote_review);
        advancedToggle = panel.findViewById(R.id.advanced);
        advancedToggle.setOnClickListener(this::toggleAdvanced);

        advancedLayout = panel.findViewById(R.id.advanced_layout);

        hostEdit = panel.findViewById(R.id.host_edit);
        portEdit = panel.findViewById(R.id.port_edit);
        userNameEdit = panel.findViewById(R.id.name_edit);
        passwordEdit = panel.findViewById(R.id.password_edit);
        commandEdit = panel.findViewById(R.id.command_edit);

        // Restore the last saved remote settings, if any
        GameConfig cacheConfig = (GameConfig) CacheManager.getInstance().get("KEY_REMOTE_REVIEW_CONFIG");
        if (cacheConfig != null && cacheConfig.mAnalyseConfig != null) {
            // The cast assumes the cached analysis config is a RemoteConfig; in this class only
            // launch writes this key, and it always stores one.
            RemoteConfig config = (RemoteConfig) cacheConfig.mAnalyseConfig;
            hostEdit.setText(config.mHost);
            // The port is an int, so it is turned into a string first; setText with an int would
            // be read as a resource id.
            portEdit.setText(String.valueOf(config.mPort));
            userNameEdit.setText(config.mUserName);
            passwordEdit.setText(config.mPassword);
            commandEdit.setText(config.mCommand);
        }
        return panel;
    }

    @Override
    public boolean launch(GameConfig config) {
        // All five fields must be non-empty, and the port must be digits only, so "-1" or "22a" is
        // rejected with a toast and no engine is started.
        if (TextUtils.isEmpty(hostEdit.getText()) || TextUtils.isEmpty(portEdit.getText()) || !TextUtils.isDigitsOnly(portEdit
                .getText()) || TextUtils.isEmpty(userNameEdit.getText()) || TextUtils.isEmpty(passwordEdit.getText())
                || TextUtils.isEmpty(commandEdit.getText())) {
            ToastUtil.showResource(R.string.ssh_param_empty);
            return false;
        }

        remoteConfig.mHost = hostEdit.getText().toString().trim();
        remoteConfig.mPort = NumberUtil.parseInt(portEdit.getText().toString().trim());
        remoteConfig.mUserName = userNameEdit.getText().toString().trim();
        remoteConfig.mPassword = passwordEdit.getText().toString().trim();
        remoteConfig.mDir = "./";
        remoteConfig.mCommand = commandEdit.getText().toString().trim();

        remoteConfig.mSGFPath = config.mSGFPath;
        // Set before caching so the cached config carries these settings for the next createView.
        config.mAnalyseConfig = remoteConfig;

        RemoteLeelaAnalyser analyser = new RemoteLeelaAnalyser(activity, remoteConfig);
        AQEngineStarter.putEngine(remoteConfig, analyser);

        CacheManager.getInstance().put("KEY_REMOTE_REVIEW_CONFIG", config);

        return true;
    }

    private void toggleAdvanced(View view) {
        // Any state other than VISIBLE, including INVISIBLE, switches to VISIBLE.
        advancedLayout.setVisibility(advancedLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
