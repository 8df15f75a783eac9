/*
 * Runs the play-against-AI flow. A button click opens a dialog where the user picks colour,
 * handicap and engine, then either starts play or picks an SGF file. The engine, dialog and colour
 * choice are fields shared by the dialog listeners, startPlay and onActivityResult, so a file
 * result is handled against the dialog and engine chosen before it. Play starts only when the
 * selected engine's launch accepts the GameConfig, after which PlayActivity receives the game and
 * config.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.AQApplication;
import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.core.engine.aq.PlayPanel;
import cn.garlavik.aq.core.engine.leela.LeelaPlayPanel;
import cn.garlavik.aq.core.engine.pachi.PachiPlaySettings;
import cn.garlavik.aq.core.engine.ray.RayPlayPanel;
import cn.garlavik.aq.core.engine.remote.RemotePlayPanel;
import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.common.HiddenFeatures;
import cn.garlavik.aq.module.play.PlayActivity;
import cn.garlavik.aq.util.SettingsUtils;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseFragment;
import cn.garlavik.lib.base.controller.BaseController;
import cn.garlavik.lib.base.util.UriUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;
import cn.garlavik.lib.sgf.SGFException;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

public class PlayModeController extends BaseController {

    /**
     * Preset game supplied through setSgf. When set, the dialog offers no load button and
     * startPlay passes this game to PlayActivity.
     */
    private SGF sgf;

    private Engine engine;
    /**
     * The dialog most recently shown; startPlay and a loaded file result dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Kept across dialogs because it seeds the colour spinner each time; true means the human
     * plays black.
     */
    private boolean isHumanBlack = true;
    /**
     * Handed to the engine as mSGFPath when play starts with the preset game.
     */
    private String sgfPath;

    public PlayModeController(BaseActivity activity, BaseFragment model) {
        super(activity, model);

        bindPlayModeButton();
    }

    /**
     * The button is looked up in the fragment's content view when a fragment was given, otherwise
     * in the activity's layout.
     */
    private void bindPlayModeButton() {
        if (model != null) {
            model.getContentView().findViewById(R.id.play_mode).setOnClickListener(v -> onPlayModeClicked(v));
        } else {
            activity.findViewById(R.id.play_mode).setOnClickListener(v -> onPlayModeClicked(v));
        }
    }

    /**
     * Opens a system chooser for any openable file. Request code 1003 is what onActivityResult
     * matches to load the picked file. An error starting the chooser is printed, and the event is
     * tracked either way.
     */
    private void openSgfPicker(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (model != null) {
                model.startActivityForResult(Intent.createChooser(intent, activity.getTitle()), 1003);
            } else {
                activity.startActivityForResult(Intent.createChooser(intent, activity.getTitle()), 1003);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        EventTracker.trackEvent(activity, "3_AI_PLAY_SGF");
    }

    private void startPlay(Spinner spinner, View v) {
        GameConfig config = new GameConfig();
        config.mIsHumanBlack = isHumanBlack;
        // Spinner position 0 means no handicap, and any other position p gives p + 1 stones.
        // Position 1 gives 2 and position 2 gives 3, so a handicap of 1 is never produced.
        config.mHandicap = spinner.getSelectedItemPosition() == 0 ? 0 : spinner.getSelectedItemPosition() + 1;
        config.mSGFPath = sgfPath;

        // Leela is the fallback when no spinner selection has created an engine, matching index 0
        // of the engine spinner.
        if (engine == null) {
            engine = new LeelaPlayPanel(activity, model);
        }
        // When launch refuses the config, the method returns before starting play and the dialog
        // stays open.
        if (!engine.launch(config)) {
            return;
        }

        PlayActivity.start(activity, sgf, config);
        dialog.dismiss();
    }

    private void showPlayDialog() {
        EventTracker.trackEvent(activity, "3_AI_PLAY");

        View view = ViewInflater.inflate(activity, R.layout.dialog_start_play);

        Spinner colorSpinner = view.findViewById(R.id.color);
        // Restores the previous colour choice: position 0 is black and 1 is white.
        colorSpinner.setSelection(isHumanBlack ? 0 : 1);
        colorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                isHumanBlack = colorSpinner.getSelectedItemPosition() == 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Spinner handicapSpinner = view.findViewById(R.id.handicap);

        Spinner engineSpinner = view.findViewById(R.id.engine);
        // When HiddenFeatures.isSshOn is true, the spinner's entries are replaced by the
        // engine_play_ssh array; otherwise the layout's own entries stay.
        if (HiddenFeatures.isSshOn()) {
            String[] engines = activity.getResources().getStringArray(R.array.engine_play_ssh);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, engines);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            engineSpinner.setAdapter(arrayAdapter);
        }
        ViewGroup engineContainer = view.findViewById(R.id.engine_container);
        engineSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection builds a new engine panel by position: 0 Leela, 1 PlayPanel, 2
                // Ray, 3 Pachi, and any higher position the remote panel. The panel's settings
                // view replaces the container's content, and the index is saved for the next
                // dialog.
                if (i == 0) {
                    engine = new LeelaPlayPanel(activity, model);
                } else if (i == 1) {
                    engine = new PlayPanel(activity);
                } else if (i == 2) {
                    engine = new RayPlayPanel(activity);
                } else if (i == 3) {
                    engine = new PachiPlaySettings(activity);
                } else {
                    engine = new RemotePlayPanel(activity);
                }
                engineContainer.removeAllViews();
                engineContainer.addView(engine.createView(true));
                SettingsUtils.putInt("KEY_PLAY_ENGINE", i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The saved index defaults to 1 below API 23 and to 0 otherwise. A saved value outside the
        // spinner's range falls back to 0; for example, a saved 4 with only three entries becomes
        // 0.
        int engineIndex = Build.VERSION.SDK_INT < 23 ? SettingsUtils.getInt("KEY_PLAY_ENGINE", 1) : SettingsUtils.getInt("KEY_PLAY_ENGINE", 0);
        engineSpinner.setSelection(engineIndex < 0 || engineIndex >= engineSpinner.getCount() ? 0 : engineIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.play_mode);
        builder.setView(view);
        builder.setCancelable(true);
        // The buttons get null listeners here and their real ones after show, so a click does not
        // dismiss the dialog by itself.
        builder.setPositiveButton(R.string.start, null);
        if (sgf == null) {
            // The load button is shown only without a preset game; when sgf is set, getButton
            // below returns the hidden button.
            builder.setNegativeButton(R.string.load_sgf, null);
        }
        builder.setNeutralButton(R.string.dialog_cancel, null);
        dialog = builder.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for text fields inside
            // the engine's settings view.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> startPlay(handicapSpinner, v));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> openSgfPicker(v));
    }

    private void onPlayModeClicked(View v) {
        showPlayDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (engine != null) {
            engine.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked URI is turned into a file path. A missing intent, a missing URI or a
                // path that can't be resolved shows an error and reports the URI to analytics.
                String path = null;
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                    if (uri != null) {
                        path = UriUtil.getFilePath(activity, uri);
                    }
                }
                if (TextUtils.isEmpty(path)) {
                    ToastUtil.showResource(R.string.load_sgf_error);
                    MobclickAgent.reportError(AQApplication.instance, "Uri parse failed:" + uri);
                    return;
                }

                GameConfig config = new GameConfig();
                config.mIsHumanBlack = isHumanBlack;
                // A game loaded from a file starts without handicap, whatever the handicap spinner
                // shows.
                config.mHandicap = 0;
                config.mSGFPath = path;

                if (!engine.launch(config)) {
                    return;
                }

                try {
                    // If reading or parsing fails the error is shown, and the dialog is still
                    // dismissed below.
                    PlayActivity.start(activity, SgfParser.parse(new File(path)), config);
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtil.showResource(R.string.load_sgf_error);
                } catch (SGFException e) {
                    e.printStackTrace();
                    ToastUtil.showResource(R.string.load_sgf_error);
                }
                dialog.dismiss();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ToastUtil.showResource(R.string.load_sgf_cancel);
            } else {
                ToastUtil.showResource(R.string.load_sgf_error);
            }
        }
    }

    public void setSgf(SGF sgf) {
        this.sgf = sgf;
    }

    public void setSgfPath(String sgfPath) {
        this.sgfPath = sgfPath;
    }
}
