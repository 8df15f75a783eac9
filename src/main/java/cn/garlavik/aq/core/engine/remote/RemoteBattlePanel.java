/*
 * Builds the form for one side of an engine-versus-engine game in which that side's engine runs on
 * a remote host. On launch it checks the connection fields and fills a RemoteConfig with them, the
 * SGF path and the side. It writes that config and the side's time into the GameConfig, registers
 * a RemoteLeelaClient with a LeelaOutputParser, and caches the GameConfig for that side.
 * createView must run before launch, because launch reads the views that createView finds. Values
 * cached by the previous launch for the same side fill the form again.
 */
package cn.garlavik.aq.core.engine.remote;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.core.engine.AQEngineLauncher;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.core.engine.leela.LeelaOutputParser;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;
import cn.garlavik.lib.gtp.GtpEngine;

public class RemoteBattlePanel implements Engine {

    private Activity mActivity;

    /**
     * One RemoteConfig is reused on each launch, and the GameConfig and the registered client
     * share this object.
     */
    private RemoteConfig mBattleConfig = new RemoteConfig();

    private EditText mHostEdit;
    private EditText mPortEdit;
    private EditText mNameEdit;
    private EditText mPasswordEdit;
    private EditText mCommandEdit;

    private TextView mAdvancedToggle;
    private LinearLayout mAdvancedLayout;

    private PlusMinusEditText mTimeEdit;

    /**
     * Set in createView; it picks the cache key suffix, 0 for black and 1 for white, and the
     * GameConfig slots that launch fills.
     */
    private boolean mIsBlack;

    public RemoteBattlePanel(Activity activity) {
        mActivity = activity;
    }

    @Override
    public View createView(boolean isBlack) {
        mIsBlack = isBlack;
        View contentView = ViewInflater.inflate(mActivity, R.layout.vw_remote_battle);

        mTimeEdit = contentView.findViewById(R.id.time_edit);

        mAdvancedToggle = contentView.findViewById(R.id.advanced);
        mAdvancedToggle.setOnClickListener(this::toggleAdvanced);
        mAdvancedLayout = contentView.findViewById(R.id.advanced_layout);

        mHostEdit = contentView.findViewById(R.id.host_edit);
        mPortEdit = contentView.findViewById(R.id.port_edit);
        mNameEdit = contentView.findViewById(R.id.name_edit);
        mPasswordEdit = contentView.findViewById(R.id.password_edit);
        mCommandEdit = contentView.findViewById(R.id.command_edit);

        GameConfig cacheConfig = (GameConfig) CacheManager.getInstance().get("KEY_REMOTE_BATTLE_CONFIG" + (mIsBlack ? 0 : 1));
        if (cacheConfig != null) {
            // Only this side's own config is restored, and the time below is restored even when
            // that config is missing.
            RemoteConfig config = (RemoteConfig) (mIsBlack ? cacheConfig.mBlackConfig : cacheConfig.mWhiteConfig);
            if (config != null) {
                mHostEdit.setText(config.mHost);
                mPortEdit.setText(String.valueOf(config.mPort));
                mNameEdit.setText(config.mUserName);
                mPasswordEdit.setText(config.mPassword);
                mCommandEdit.setText(config.mCommand);
            }

            // The stored time is shown scaled by 0.85, the inverse of launch.
            mTimeEdit.setNumber(Math.round((mIsBlack ? cacheConfig.mBlackTime : cacheConfig.mWhiteTime) * 0.85F));
        }

        return contentView;
    }

    private void toggleAdvanced(View view) {
        // Switches between VISIBLE and GONE; any other state becomes VISIBLE.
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
            // When a check fails, nothing is written to the config, the GameConfig or the cache.
            return false;
        }

        mBattleConfig.mHost = mHostEdit.getText().toString().trim();
        mBattleConfig.mPort = NumberUtil.parseInt(mPortEdit.getText().toString().trim());
        mBattleConfig.mUserName = mNameEdit.getText().toString().trim();
        mBattleConfig.mPassword = mPasswordEdit.getText().toString().trim();
        mBattleConfig.mDir = "./";
        mBattleConfig.mCommand = mCommandEdit.getText().toString().trim();
        mBattleConfig.mSGFPath = gameConfig.mSGFPath;

        mBattleConfig.mIsBlack = mIsBlack;
        if (mIsBlack) {
            // Converts the shown number back to stored time, the inverse of the 0.85 display scale.
            gameConfig.mBlackTime = Math.round(mTimeEdit.getNumber() / 0.85F);
            gameConfig.mBlackConfig = mBattleConfig;
        } else {
            gameConfig.mWhiteTime = Math.round(mTimeEdit.getNumber() / 0.85F);
            gameConfig.mWhiteConfig = mBattleConfig;
        }

        // 启动对战
        GtpEngine remote = new RemoteLeelaClient(mBattleConfig);
        remote.setResponseHandler(new LeelaOutputParser());
        AQEngineLauncher.putClient(mBattleConfig, remote);
        // This gives the same suffix that createView reads: 1 for white and 0 for black.
        CacheManager.getInstance().put("KEY_REMOTE_BATTLE_CONFIG" + (!mIsBlack ? 1 : 0), gameConfig);
        return true;
    }
}
