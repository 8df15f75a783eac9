/*
 * Builds the remote-analysis settings form and turns it into a running analyser. createView
 * inflates the form and refills it from the GameConfig cached under KEY_REMOTE_HAWK_EYE_CONFIG.
 * launch validates the fields, copies them into the remoteConfig field, attaches that object to
 * the given config, registers a new RemoteLeelaAnalyser with AQEngineStarter and caches the config
 * again. createView must run before launch, because launch reads the edit fields that createView
 * looks up.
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
import cn.garlavik.aq.module.hawkeye.HawkEyeConfig;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;

/**
 * RemoteConfig Configuration Panel
 */
public class RemoteHawkEyePanel implements Engine {

    private BaseActivity activity;
    /**
     * One RemoteConfig object per panel; every successful launch overwrites its fields and hands
     * this same object on to the GameConfig and the analyser.
     */
    private RemoteConfig remoteConfig = new RemoteConfig();

    private PlusMinusEditText timeEdit;

    private TextView advancedToggle;
    private LinearLayout advancedLayout;

    private EditText hostEdit;
    private EditText portEdit;
    private EditText nameEdit;
    private EditText passwordEdit;
    private EditText commandEdit;

    public RemoteHawkEyePanel(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public View createView(boolean isBlack) {
        View view = ViewInflater.inflate(activity, R.layout.vw_remote_hawk_eye);
        timeEdit = view.findViewById(R.id.time_edit);

        advancedToggle = view.findViewById(R.id.advanced);
        advancedToggle.setOnClickListener(this::toggleAdvanced);
        advancedLayout = view.findViewById(R.id.advanced_layout);

        hostEdit = view.findViewById(R.id.host_edit);
        portEdit = view.findViewById(R.id.port_edit);
        nameEdit = view.findViewById(R.id.name_edit);
        passwordEdit = view.findViewById(R.id.password_edit);
        commandEdit = view.findViewById(R.id.command_edit);

        // Nothing is cached before the first successful launch, so on first use the form keeps its
        // layout defaults.
        Object object = CacheManager.getInstance().get("KEY_REMOTE_HAWK_EYE_CONFIG");
        if (object != null) {
            GameConfig gameConfig = (GameConfig) object;
            // Shadows the field on purpose of scope: this copy only fills the form, the field is
            // still the one launch fills and saves.
            RemoteConfig remoteConfig = (RemoteConfig) gameConfig.mAnalyseConfig;
            if (remoteConfig != null) {
                hostEdit.setText(remoteConfig.mHost);
                portEdit.setText(String.valueOf(remoteConfig.mPort));
                nameEdit.setText(remoteConfig.mUserName);
                passwordEdit.setText(remoteConfig.mPassword);
                commandEdit.setText(remoteConfig.mCommand);
            }
            // The cast needs the cached config to be a HawkEyeConfig, which holds as long as
            // launch is only ever given HawkEyeConfig objects.
            timeEdit.setNumber(((HawkEyeConfig) gameConfig).mAnalyseTimePerMove);
        }
        return view;
    }

    private void toggleAdvanced(View view) {
        if (advancedLayout.getVisibility() == View.VISIBLE) {
            advancedLayout.setVisibility(View.GONE);
        } else {
            advancedLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        // Returns false with a toast, leaving gameConfig unchanged, when any field is empty or the
        // port holds anything but digits, so "22" passes while "-22" or "2 2" fail.
        if (TextUtils.isEmpty(hostEdit.getText())
                || TextUtils.isEmpty(portEdit.getText())
                || !TextUtils.isDigitsOnly(portEdit.getText())
                || TextUtils.isEmpty(nameEdit.getText())
                || TextUtils.isEmpty(passwordEdit.getText())
                || TextUtils.isEmpty(commandEdit.getText())) {
            ToastUtil.showResource(R.string.ssh_param_empty);
            return false;
        }

        remoteConfig.mHost = hostEdit.getText().toString().trim();
        remoteConfig.mPort = NumberUtil.parseInt(portEdit.getText().toString().trim());
        remoteConfig.mUserName = nameEdit.getText().toString().trim();
        remoteConfig.mPassword = passwordEdit.getText().toString().trim();
        // The working directory is not on the form; it is fixed here.
        remoteConfig.mDir = "./";
        remoteConfig.mCommand = commandEdit.getText().toString().trim();
        // The analyser checks this path on connect to decide whether to send an SGF load.
        remoteConfig.mSGFPath = gameConfig.mSGFPath;

        // The cast on the next step throws ClassCastException unless the caller passes a
        // HawkEyeConfig; the time per move is taken as the number shown in timeEdit.
        gameConfig.mAnalyseConfig = remoteConfig;

        ((HawkEyeConfig) gameConfig).mAnalyseTimePerMove = timeEdit.getNumber();

        RemoteLeelaAnalyser analyser = new RemoteLeelaAnalyser(activity, remoteConfig);
        AQEngineStarter.putEngine(remoteConfig, analyser);
        // Stored only after registration succeeds, so the next createView refills the form from
        // these values.
        CacheManager.getInstance().put("KEY_REMOTE_HAWK_EYE_CONFIG", gameConfig);
        return true;
    }
}
