/*
 * Drives the analysis entry on the AI screen. A click on the analyse button opens a dialog where
 * the user picks an engine and sees its configuration panel inline, then either starts at once or
 * first loads an SGF file through the system chooser. The chosen engine is kept in a field and its
 * position is saved to settings. Both start paths call the engine's launch with a GameConfig
 * before opening AnalyseActivity, and they dismiss the shared dialog field only when launch
 * succeeds.
 */
package cn.garlavik.aq.module.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.AQApplication;
import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.core.engine.aq.AqAnalyseEngine;
import cn.garlavik.aq.core.engine.leela.LeelaAnalyseEngine;
import cn.garlavik.aq.core.engine.remote.RemoteAnalysisPanel;
import cn.garlavik.aq.module.analyse.AnalyseActivity;
import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.common.HiddenFeatures;
import cn.garlavik.aq.util.SettingsUtils;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseFragment;
import cn.garlavik.lib.base.presenter.BasePresenter;
import cn.garlavik.lib.base.util.UriUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;
import cn.garlavik.lib.sgf.SGFException;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

/**
 * AI分析相关功能的控制类
 */
public class AnalysePresenter extends BasePresenter<BaseFragment> {
    
    /**
     * Assigned each time showStartDialog runs; startAnalyse and the chooser result dismiss this
     * instance, so they rely on the dialog having been shown first.
     */
    private AlertDialog dialog;
    /**
     * Replaced on every spinner selection, so it holds the most recently picked engine, and that
     * engine is kept across later dialogs.
     */
    private Engine engine;
    
    // 棋谱路径
    private String sgfPath;
    
    // 棋谱对象
    private SGF sgf;
    
    /**
     * The listener is bound here, so the view holding R.id.analyse_mode must already exist when
     * this presenter is built.
     */
    public AnalysePresenter(BaseActivity activity, BaseFragment fragment) {
        super(activity, fragment);
        
        // 绑定分析按钮的点击事件
        bindAnalyseButton();
    }
    
    /**
     * With a fragment the button is looked up in the fragment's content view, otherwise in the
     * activity.
     */
    private void bindAnalyseButton() {
        if (model != null) {
            model.getContentView().findViewById(R.id.analyse_mode).setOnClickListener(this::onAnalyseModeClick);
        } else {
            activity.findViewById(R.id.analyse_mode).setOnClickListener(this::onAnalyseModeClick);
        }
    }
    
    /**
     * Request code 1001 is matched in onActivityResult below. With a fragment, the fragment starts
     * the chooser so that the fragment receives the result. A failure to start the chooser is only
     * printed, and the event is tracked either way.
     */
    private void openSgfChooser(View v) {
        // 选择外部棋谱文件
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (model != null) {
                model.startActivityForResult(Intent.createChooser(intent, activity.getTitle()), 1001);
            } else {
                activity.startActivityForResult(Intent.createChooser(intent, activity.getTitle()), 1001);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        EventTracker.trackEvent(activity, "3_AI_ANALYSE_SGF");
    }
    
    private void showStartDialog() {
        EventTracker.trackEvent(activity, "3_AI_ANALYSE");
        
        View layout = ViewInflater.inflate(activity, R.layout.dialog_start_analyse);
        
        Spinner spinnerEngine = layout.findViewById(R.id.engine);
        // With the hidden SSH feature on, the entries from R.array.engine_analyse_ssh replace the
        // spinner's own list.
        if (HiddenFeatures.isSshOn()) {
            // 使用包含SSH引擎的选项列表
            String[] options = activity.getResources().getStringArray(R.array.engine_analyse_ssh);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerEngine.setAdapter(adapter);
        }
        
        // 初始化引擎配置面板
        final ViewGroup engineContainer = layout.findViewById(R.id.engine_container);
        spinnerEngine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // Position 0 builds Leela, 1 the AQ engine and any higher position the remote
                // panel, so the spinner entries must keep this order. Each selection builds a
                // fresh engine and replaces both the previous engine and its panel.
                engine = position == 0 ? new LeelaAnalyseEngine(activity, model) :
                        position == 1 ? new AqAnalyseEngine(activity) :
                                new RemoteAnalysisPanel(activity);
                
                // 自动显示配置面板到engineContainer
                engineContainer.removeAllViews();
                engineContainer.addView(engine.createView(true));
                
                // 记录引擎Id
                SettingsUtils.putInt("KEY_ANALYSE_ENGINE", position);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // 读取上次选择的引擎，低于Android 6.0时默认选中第二项
        int selection = Build.VERSION.SDK_INT < 23 ? SettingsUtils.getInt("KEY_ANALYSE_ENGINE", 1) :
                SettingsUtils.getInt("KEY_ANALYSE_ENGINE", 0);
        // A stored position outside the current list resets to 0. For example, position 2 saved
        // while the SSH list was on becomes 0 once a shorter list is in use.
        if (selection < 0 || selection >= spinnerEngine.getCount()) {
            selection = 0;
        }
        spinnerEngine.setSelection(selection);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.analyse_mode);
        builder.setView(layout);
        builder.setCancelable(true);
        // Buttons get null listeners here and real ones after show(), so a click does not dismiss
        // the dialog automatically and a failed launch keeps it open.
        builder.setPositiveButton(R.string.start, null);
        if (sgf == null) {
            // 如果棋谱为空，增加加载按钮
            builder.setNegativeButton(R.string.load_sgf, null);
        }
        // The neutral button keeps its null listener, so the dialog's default handling closes the
        // dialog on cancel.
        builder.setNeutralButton(R.string.dialog_cancel, null);
        dialog = builder.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Clearing FLAG_ALT_FOCUSABLE_IM lets text fields inside the engine panel raise the
            // soft keyboard within the dialog.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // 点击dialog按钮后默认不消失
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this::startAnalyse);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(this::openSgfChooser);
    }
    
    /**
     * A false result from launch returns early and leaves the dialog open, so the user can change
     * the panel settings and tap start again.
     */
    private void startAnalyse(View v) {
        final GameConfig gameConfig = new GameConfig();
        gameConfig.mSGFPath = sgfPath;
        
        // 如果没有选择引擎，默认使用LeelaZero
        if (engine == null) {
            // Covers a tap on start before the spinner has reported any selection.
            engine = new LeelaAnalyseEngine(activity, model);
        }
        
        // 校验配置是否合法，合法则启动AnalyseActivity
        if (!engine.launch(gameConfig)) {
            return;
        }
        AnalyseActivity.start(activity, sgf, gameConfig);
        dialog.dismiss();
    }
    
    private void onAnalyseModeClick(View view) {
        // 弹出引擎和模式选择框
        showStartDialog();
    }
    
    /**
     * Every result goes first to the current engine, so a panel that starts its own activity gets
     * its answer. Only request code 1001 is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (engine != null) {
            engine.onActivityResult(requestCode, resultCode, data);
        }
        
        switch (requestCode) {
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = null;
                    String path = null;
                    if (data != null) {
                        uri = data.getData();
                        if (uri != null) {
                            // The URI is turned into a file path because the parser below reads a
                            // File. An empty path is shown as a toast and reported to analytics
                            // along with the URI.
                            path = UriUtil.getFilePath(activity, uri);
                        }
                    }
                    if (TextUtils.isEmpty(path)) {
                        ToastUtil.showResource(R.string.load_sgf_error);
                        MobclickAgent.reportError(AQApplication.instance, "Uri parse failed:" + uri);
                        return;
                    }
                    
                    // The picked file's path goes into the config in place of sgfPath.
                    final GameConfig gameConfig = new GameConfig();
                    gameConfig.mSGFPath = path;
                    
                    // 校验配置是否合法，合法则启动AnalyseActivity
                    if (!engine.launch(gameConfig)) {
                        return;
                    }
                    // Parsing starts only after launch succeeds. If reading or parsing throws, the
                    // exception is printed, AnalyseActivity is not started, and the dialog is
                    // dismissed all the same.
                    try {
                        SGF sgf = SgfParser.parse(new File(path));
                        AnalyseActivity.start(activity, sgf, gameConfig);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SGFException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // 没有选择文件
                    ToastUtil.showResource(R.string.load_sgf_cancel);
                } else {
                    // 加载SGF失败
                    ToastUtil.showResource(R.string.load_sgf_error);
                }
                break;
        }
    }
    
    /**
     * Read when the dialog is built, where a non-null game removes the load button; startAnalyse
     * also passes it to AnalyseActivity.
     */
    public void setSgf(SGF sgf) {
        this.sgf = sgf;
    }
    
    /**
     * Copied into the GameConfig that startAnalyse builds; the chooser path uses the picked file's
     * path instead.
     */
    public void setSgfPath(String sgfPath) {
        this.sgfPath = sgfPath;
    }
    
}
