/*
 * Drives the battle-evaluation entry on the AI screen. The battle button opens a dialog with a
 * handicap spinner and separate black and white engine spinners, and each spinner shows its
 * engine's configuration panel inline. Both engines are kept in fields, and their positions are
 * saved under two settings keys. A battle, started directly or after loading an SGF through the
 * system chooser, opens BattleActivity only after both engines' launch returns true. Both paths
 * dismiss the shared dialog field.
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
import cn.garlavik.aq.core.engine.aq.BattleEngineSetup;
import cn.garlavik.aq.core.engine.leela.LeelaBattleOptionView;
import cn.garlavik.aq.core.engine.pachi.PachiBattleSettings;
import cn.garlavik.aq.core.engine.ray.RayBattlePanel;
import cn.garlavik.aq.core.engine.remote.RemoteBattlePanel;
import cn.garlavik.aq.module.battle.BattleActivity;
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

public class BattlePresenter extends BasePresenter<BaseFragment> {
    
    /**
     * Assigned each time showBattleDialog runs; startBattle and the chooser result both dismiss
     * this instance.
     */
    private AlertDialog dialog;
    /**
     * Each side holds its own instance, rebuilt on every selection in that side's spinner. Two
     * sides of the same type are still separate objects.
     */
    private Engine blackEngine;
    private Engine whiteEngine;
    
    // 棋谱路径
    private String sgfPath;
    
    // 棋谱对象
    private SGF sgf;
    
    /**
     * The listener is bound here, so the view holding R.id.battle_mode must already exist when
     * this presenter is built.
     */
    public BattlePresenter(BaseActivity activity, BaseFragment fragment) {
        super(activity, fragment);
    
        // 绑定对弈评测按钮的点击事件
        bindBattleButton();
    }
    
    /**
     * With a fragment the button is looked up in the fragment's content view, otherwise in the
     * activity.
     */
    private void bindBattleButton() {
        if (model != null) {
            model.getContentView().findViewById(R.id.battle_mode).setOnClickListener(this::onBattleModeClick);
        } else {
            activity.findViewById(R.id.battle_mode).setOnClickListener(this::onBattleModeClick);
        }
    }
    
    /**
     * Request code 1004, unlike the analysis chooser's 1001, lets onActivityResult pick out this
     * result. A failure to start the chooser is only printed, and the event is tracked either way.
     */
    private void openSgfChooser(View v) {
        // 选择外部棋谱文件
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (model != null) {
                model.startActivityForResult(Intent.createChooser(intent, activity.getTitle()), 1004);
            } else {
                activity.startActivityForResult(Intent.createChooser(intent, activity.getTitle()), 1004);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        EventTracker.trackEvent(activity, "3_AI_BATTLE_SGF");
    }
    
    /**
     * The handicap spinner is passed in by the start button's lambda, so the handicap is read at
     * the moment start is tapped.
     */
    private void startBattle(Spinner spinnerHandicap, View view) {
        final GameConfig gameConfig = new GameConfig();
        // Position 0 means no handicap, and any other position p gives p + 1 stones. Position 1
        // gives 2 stones and position 2 gives 3, so the value 1 never comes out.
        gameConfig.mHandicap = spinnerHandicap.getSelectedItemPosition() == 0 ?
                0 : spinnerHandicap.getSelectedItemPosition() + 1;
        gameConfig.mSGFPath = sgfPath;
        
        // 如果没有选择引擎，默认使用LeelaZero
        if (blackEngine == null) {
            // Each side falls back to Leela on its own if its spinner never reported a selection.
            blackEngine = new LeelaBattleOptionView(activity, model);
        }
        if (whiteEngine == null) {
            whiteEngine = new LeelaBattleOptionView(activity, model);
        }
        // Black is launched first. If it returns false, white's launch is never called and the
        // dialog stays open.
        if (!blackEngine.launch(gameConfig) || !whiteEngine.launch(gameConfig)) {
            return;
        }
        
        // 开始对弈评测
        BattleActivity.start(activity, sgf, gameConfig);
        dialog.dismiss();
    }
    
    private void showBattleDialog() {
        EventTracker.trackEvent(activity, "3_AI_BATTLE");
        View layout = ViewInflater.inflate(activity, R.layout.dialog_start_battle);
        Spinner spinnerHandicap = layout.findViewById(R.id.handicap);
        
        Spinner spinnerBlackEngine = layout.findViewById(R.id.black_engine);
        // With the hidden SSH feature on, the entries from R.array.engine_play_ssh replace each
        // engine spinner's own list.
        if (HiddenFeatures.isSshOn()) {
            // 使用包含SSH引擎的选项列表
            String[] options = activity.getResources().getStringArray(R.array.engine_play_ssh);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerBlackEngine.setAdapter(adapter);
        }
        
        // 初始化黑方引擎配置面板
        final ViewGroup engineContainerBlack = layout.findViewById(R.id.black_engine_container);
        spinnerBlackEngine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // Positions 0 to 3 map to LeelaBattleOptionView, BattleEngineSetup, RayBattlePanel
                // and PachiBattleSettings, and any higher position maps to RemoteBattlePanel. The
                // spinner entries must keep this order, and the white listener below uses the same
                // mapping.
                blackEngine = position == 0 ? new LeelaBattleOptionView(activity, model) :
                        position == 1 ? new BattleEngineSetup(activity) :
                                position == 2 ? new RayBattlePanel(activity) :
                                    position == 3 ? new PachiBattleSettings(activity) :
                                        new RemoteBattlePanel(activity);
                
                // 自动显示配置面板到engineContainer
                engineContainerBlack.removeAllViews();
                // The black panel is created with true and the white one with false, the same
                // booleans that end the two settings keys.
                engineContainerBlack.addView(blackEngine.createView(true));
                
                // 记录引擎Id
                SettingsUtils.putInt("KEY_BATTLE_ENGINEtrue", position);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        Spinner spinnerWhiteEngine = layout.findViewById(R.id.white_engine);
        if (HiddenFeatures.isSshOn()) {
            // 使用包含SSH引擎的选项列表
            String[] options = activity.getResources().getStringArray(R.array.engine_play_ssh);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerWhiteEngine.setAdapter(adapter);
        }
        
        // 初始化白方引擎配置面板
        final ViewGroup engineContainerWhite = layout.findViewById(R.id.white_engine_container);
        spinnerWhiteEngine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                whiteEngine = position == 0 ? new LeelaBattleOptionView(activity, model) :
                        position == 1 ? new BattleEngineSetup(activity) :
                                position == 2 ? new RayBattlePanel(activity) :
                                    position == 3 ? new PachiBattleSettings(activity) :
                                        new RemoteBattlePanel(activity);
                
                // 自动显示配置面板到engineContainer
                engineContainerWhite.removeAllViews();
                // Passing false marks this panel as the white side's, so its settings stay apart
                // from the black panel's.
                engineContainerWhite.addView(whiteEngine.createView(false));
                
                // 记录引擎Id
                SettingsUtils.putInt("KEY_BATTLE_ENGINEfalse", position);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // 读取上次选择的引擎，低于Android 6.0时默认选中第二项
        int blackSelection = Build.VERSION.SDK_INT < 23 ? SettingsUtils.getInt("KEY_BATTLE_ENGINEtrue", 1) :
                SettingsUtils.getInt("KEY_BATTLE_ENGINEtrue", 0);
        // Each side is range-checked on its own. A stored position beyond the current list, such
        // as 4 saved while the SSH list was on, resets to 0.
        if (blackSelection < 0 || blackSelection >= spinnerBlackEngine.getCount()) {
            blackSelection = 0;
        }
        int whiteSelection = Build.VERSION.SDK_INT < 23 ? SettingsUtils.getInt("KEY_BATTLE_ENGINEfalse", 1) :
                SettingsUtils.getInt("KEY_BATTLE_ENGINEfalse", 0);
        if (whiteSelection < 0 || whiteSelection >= spinnerWhiteEngine.getCount()) {
            whiteSelection = 0;
        }
        spinnerBlackEngine.setSelection(blackSelection);
        spinnerWhiteEngine.setSelection(whiteSelection);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.battle_mode);
        builder.setView(layout);
        builder.setCancelable(true);
        // Buttons get null listeners here and real ones after show(), so a tap does not close the
        // dialog by itself and a failed launch keeps it open.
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
            // Clearing FLAG_ALT_FOCUSABLE_IM lets text fields inside the engine panels raise the
            // soft keyboard within the dialog.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // 点击dialog按钮后默认不消失
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> startBattle(spinnerHandicap, v));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(this::openSgfChooser);
    }
    
    private void onBattleModeClick(View view) {
        // 弹出对弈和模式选择框
        showBattleDialog();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Every result goes to both engines first, so either panel can receive a result from an
        // activity it started. Only request code 1004 is handled here.
        if (blackEngine != null) {
            blackEngine.onActivityResult(requestCode, resultCode, data);
        }
        if (whiteEngine != null) {
            whiteEngine.onActivityResult(requestCode, resultCode, data);
        }
        
        switch (requestCode) {
            case 1004:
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
                    
                    // A game loaded from a file always starts with handicap 0, whatever the
                    // handicap spinner shows, and the launch order matches startBattle.
                    final GameConfig gameConfig = new GameConfig();
                    gameConfig.mHandicap = 0;
                    gameConfig.mSGFPath = path;
                    
                    // 校验配置是否合法，合法则启动BattleActivity
                    if (!blackEngine.launch(gameConfig) || !whiteEngine.launch(gameConfig)) {
                        return;
                    }
                    
                    // 开始对弈评测
                    try {
                        // If reading or parsing throws, the exception is printed, BattleActivity
                        // is not started, and the dialog is dismissed all the same.
                        SGF sgf = SgfParser.parse(new File(path));
                        BattleActivity.start(activity, sgf, gameConfig);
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
     * Read when the dialog is built, where a non-null game removes the load button; startBattle
     * also passes it to BattleActivity.
     */
    public void setSgf(SGF sgf) {
        this.sgf = sgf;
    }
    
    /**
     * Copied into the GameConfig that startBattle builds; the chooser path uses the picked file's
     * path instead.
     */
    public void setSgfPath(String sgfPath) {
        this.sgfPath = sgfPath;
    }
}
