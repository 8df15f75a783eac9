/*
 * Builds the settings form for playing against a remote engine and turns it into a registered
 * client. The engine takes the colour the human does not play. createView refills the form from
 * the GameConfig cached under KEY_REMOTE_PLAY_CONFIG. launch validates the fields, writes the
 * opponent's config and time into the game config, builds a RemoteLeelaClient with a
 * LeelaOutputParser and registers it with AQEngineLauncher. No looper thread is started here.
 * createView must run before launch.
 */
package cn.garlavik.aq.core.engine.remote;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.garlavik.aq.core.engine.AQEngineLauncher;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.core.engine.leela.LeelaOutputParser;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;
import cn.garlavik.lib.gtp.GtpEngine;

/**
 * RemoteConfig Configuration Panel
 */
public class RemotePlayPanel implements Engine {

    private Activity activity;
    /**
     * Shared by every launch of this panel; each launch refills it and stores this same object in
     * the game config.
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

    public RemotePlayPanel(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View createView(boolean isBlack) {
        View view = ViewInflater.inflate(activity, R.layout.vw_remote_play);
        timeEdit = view.findViewById(R.id.time_edit);

        advancedToggle = view.findViewById(R.id.advanced);
        advancedToggle.setOnClickListener(this::toggleAdvanced);
        advancedLayout = view.findViewById(R.id.advanced_layout);

        hostEdit = view.findViewById(R.id.host_edit);

        portEdit = view.findViewById(R.id.port_edit);

        nameEdit = view.findViewById(R.id.name_edit);

        passwordEdit = view.findViewById(R.id.password_edit);

        commandEdit = view.findViewById(R.id.command_edit);

        Object object = CacheManager.getInstance().get("KEY_REMOTE_PLAY_CONFIG");
        if (object != null) {
            GameConfig gameConfig = (GameConfig) object;
            // Picks the opponent's slot: white when the human plays black, otherwise black.
            RemoteConfig remoteConfig = (RemoteConfig) (gameConfig.mIsHumanBlack ? gameConfig.mWhiteConfig : gameConfig.mBlackConfig);
            if (remoteConfig != null) {
                hostEdit.setText(remoteConfig.mHost);
                portEdit.setText(String.valueOf(remoteConfig.mPort));
                nameEdit.setText(remoteConfig.mUserName);
                passwordEdit.setText(remoteConfig.mPassword);
                commandEdit.setText(remoteConfig.mCommand);
            }
            // The form shows the stored time times 0.85, rounded, and launch divides by 0.85
            // again; a stored 20 shows as 17 and is saved back as 20.
            timeEdit.setNumber(Math.round((gameConfig.mIsHumanBlack ? gameConfig.mWhiteTime : gameConfig.mBlackTime) * 0.85f));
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
        // Returns false with a toast, leaving gameConfig untouched, if any field is empty or the
        // port is not all digits.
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
        remoteConfig.mDir = "./";
        remoteConfig.mCommand = commandEdit.getText().toString().trim();
        remoteConfig.mSGFPath = gameConfig.mSGFPath;

        // mIsBlack records the remote side's colour, the opposite of the human's.
        if (gameConfig.mIsHumanBlack) {
            remoteConfig.mIsBlack = false;
            gameConfig.mWhiteTime = Math.round(timeEdit.getNumber() / 0.85f);
            gameConfig.mWhiteConfig = remoteConfig;
        } else {
            remoteConfig.mIsBlack = true;
            gameConfig.mBlackTime = Math.round(timeEdit.getNumber() / 0.85f);
            gameConfig.mBlackConfig = remoteConfig;
        }

        GtpEngine engine = new RemoteLeelaClient(remoteConfig);
        // Engine output goes straight to a parser here, with no analyser thread in between.
        engine.setResponseHandler(new LeelaOutputParser());
        AQEngineLauncher.putClient(remoteConfig, engine);
        // Cached only on success, so a failed launch keeps the previous form values for the next
        // createView.
        CacheManager.getInstance().put("KEY_REMOTE_PLAY_CONFIG", gameConfig);
        return true;
    }
}
