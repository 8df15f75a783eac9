/*
 * Opens a game record handed in through an intent's data URI and offers it to the app's play,
 * review, analyse and battle entry points. All of this work waits for the storage permission
 * callback. Once permission is granted, the callback copies the default Leela weight file if it is
 * missing, resolves and parses the record, and passes the parsed record and its path to each
 * controller. It then starts an ad banner. Denying the permission closes the screen, and the
 * window toggles fullscreen with landscape orientation.
 */
package cn.garlavik.aq.module.schema;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import cn.garlavik.aq.AQApplication;
import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.core.engine.leela.LeelaConfig;
import cn.garlavik.aq.module.advertise.AdBanner;
import cn.garlavik.aq.module.main.AnalysePresenter;
import cn.garlavik.aq.module.main.BattlePresenter;
import cn.garlavik.aq.module.main.HawkEyeButtonHelper;
import cn.garlavik.aq.module.main.PlayModeController;
import cn.garlavik.aq.module.main.ReviewModeController;
import cn.garlavik.ezpermission.Permission;
import cn.garlavik.ezpermission.PermissionCallback;
import cn.garlavik.ezpermission.Permissions;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.util.FileUtil;
import cn.garlavik.lib.base.util.UriUtil;
import cn.garlavik.lib.base.util.toast.ToastUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SchemaActivity extends BaseActivity {

    private AdBanner adBanner;
    private SGF sgf;
    private String sgfPath;

    private void copyDefaultWeight() {
        // 初始化数据
        File leelaWeight = new File(LeelaConfig.DEFAULT_WEIGHT);
        // The weight is copied from the raw resource only when no file exists at the default path,
        // so an existing file is never overwritten.
        if (!leelaWeight.exists()) {
            FileUtil.copyRawResource(this, leelaWeight, R.raw.leelaz_default_weight);
        }
    }

    private void loadSgfFromIntent(Intent intent) {
        // With no intent or no data URI, sgf and sgfPath keep their previous values, which are
        // null on first use, and the controllers receive those.
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        sgfPath = UriUtil.getFilePath(this, uri);
        // An empty resolved path is treated the same as a missing file.
        File file = TextUtils.isEmpty(sgfPath) ? null : new File(sgfPath);
        Log.e("SchemaActivity", "加载棋谱:" + uri + " -> " + sgfPath);
        // The file must exist, be a regular file and be non-empty; otherwise the user sees a load
        // error, the URI is reported to analytics, and the activity is finished.
        if (file == null || !file.exists() || !file.isFile() || file.length() <= 0) {
            ToastUtil.showResource(R.string.load_sgf_error);
            MobclickAgent.reportError(AQApplication.instance, "Uri parse failed:" + uri);
            finish();
            return;
        }
        getSupportActionBar().setSubtitle(file.getName());

        // A parse failure gets the same toast, report and finish as an unusable file, with the
        // exception message added to the report.
        try {
            sgf = SgfParser.parse(file);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showResource(R.string.load_sgf_error);
            MobclickAgent.reportError(AQApplication.instance, "Uri parse failed:" + uri
                    + " " + e.getMessage());
            finish();
        }
    }

    private void applyFullscreen(Configuration newConfig) {
        // Landscape sets the fullscreen flag bit and portrait clears it; any other orientation
        // leaves the window flags untouched.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 全屏
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 取消全屏
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen is applied again on every configuration change, so rotating flips the flag.
        applyFullscreen(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schema);

        // All setup that touches storage or the record runs only in onAllGranted; a denial
        // finishes the activity whether or not never-ask-again was chosen.
        Permissions.request(new Permission(Permission.STORAGE)).check(this, new PermissionCallback() {
            @Override
            public void onAllGranted() {
                copyDefaultWeight();

                loadSgfFromIntent(getIntent());

                // Each controller gets the same parsed record and path, which may be null when the
                // intent carried no usable data. The hawk-eye helper gets only the record.
                AnalysePresenter analyseModeController = new AnalysePresenter(SchemaActivity.this, null);
                analyseModeController.setSgf(sgf);
                analyseModeController.setSgfPath(sgfPath);

                ReviewModeController reviewModeController = new ReviewModeController(SchemaActivity.this, null);
                reviewModeController.setSgf(sgf);
                reviewModeController.setSgfPath(sgfPath);

                PlayModeController playModeController = new PlayModeController(SchemaActivity.this, null);
                playModeController.setSgf(sgf);
                playModeController.setSgfPath(sgfPath);

                BattlePresenter battlePresenter = new BattlePresenter(SchemaActivity.this, null);
                battlePresenter.setSgf(sgf);
                battlePresenter.setSgfPath(sgfPath);

                new HawkEyeButtonHelper(SchemaActivity.this, null).setSgf(sgf);

                adBanner = new AdBanner(SchemaActivity.this, findViewById(R.id.ad_container),
                        "YOUR_AD_PLACEMENT_ID", "YOUR_ADMOB_AD_UNIT_ID", 7);
                adBanner.show();

                // 初始化默认权重
                File leelaWeight = new File(LeelaConfig.DEFAULT_WEIGHT);
                if (!leelaWeight.exists()) {
                    FileUtil.copyRawResource(SchemaActivity.this, leelaWeight, R.raw.leelaz_default_weight);
                }
            }

            @Override
            public void onDenied(Permission permission, boolean neverAskAgain) {
                finish();
            }
        });

        // This runs right after the permission check starts and does not wait for its callback, so
        // the initial fullscreen state follows the current orientation.
        applyFullscreen(getResources().getConfiguration());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner is created only after permission is granted, so each lifecycle hook checks it
        // for null before forwarding the call.
        if (adBanner != null) {
            adBanner.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adBanner != null) {
            adBanner.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adBanner != null) {
            adBanner.onResume();
        }
    }
}
