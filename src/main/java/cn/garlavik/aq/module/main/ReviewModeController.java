/*
 * Runs the AI review flow. A button opens a dialog for choosing a review engine, and its positive
 * button either reviews the preset game or, when none is set, picks an SGF file first. The
 * selected engine and the shown dialog are fields shared by the spinner listener, startReview and
 * onActivityResult. Review starts in ReviewActivity only when the engine's launch accepts a
 * GameConfig that carries just the SGF path.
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
import cn.garlavik.aq.core.engine.aq.AQReviewEngine;
import cn.garlavik.aq.core.engine.leela.LeelaReviewPanel;
import cn.garlavik.aq.core.engine.remote.RemoteReviewPanel;
import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.common.HiddenFeatures;
import cn.garlavik.aq.module.review.ReviewActivity;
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

public class ReviewModeController extends BaseController {

    /**
     * Preset game supplied through setSgf. It sets the positive button's label and decides whether
     * startReview reviews it directly or opens the file picker.
     */
    private SGF sgf;

    private Engine engine;
    private AlertDialog dialog;
    /**
     * Passed to the engine as mSGFPath when the preset game is reviewed.
     */
    private String sgfPath;

    public ReviewModeController(BaseActivity activity, BaseFragment model) {
        super(activity, model);

        bindReviewModeButton();
    }

    /**
     * The button is looked up in the fragment's content view when a fragment was given, otherwise
     * in the activity.
     */
    private void bindReviewModeButton() {
        if (model != null) {
            model.getContentView().findViewById(R.id.review_mode).setOnClickListener(v -> onReviewModeClicked(v));
        } else {
            activity.findViewById(R.id.review_mode).setOnClickListener(v -> onReviewModeClicked(v));
        }
    }

    private void startReview(View v) {
        // With no preset game, the chooser opens with request code 1002, which onActivityResult
        // matches. An error starting the chooser is printed, and the event is tracked either way.
        if (sgf == null) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (model != null) {
                    model.startActivityForResult(Intent.createChooser(intent, activity.getTitle()), 1002);
                } else {
                    activity.startActivityForResult(Intent.createChooser(intent, activity.getTitle()), 1002);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            EventTracker.trackEvent(activity, "3_AI_REVIEW_SGF");
        } else {
            GameConfig config = new GameConfig();
            config.mSGFPath = sgfPath;

            // Leela is the fallback when no spinner selection has created an engine, matching
            // index 0.
            if (engine == null) {
                engine = new LeelaReviewPanel(activity, model);
            }
            // A refused launch returns early and the dialog stays open, because the positive
            // button's listener replaces the default dismiss.
            if (!engine.launch(config)) {
                return;
            }

            ReviewActivity.startReview(activity, sgf, config);
            dialog.dismiss();
        }
    }

    private void showReviewDialog() {
        EventTracker.trackEvent(activity, "3_AI_REVIEW");

        View view = ViewInflater.inflate(activity, R.layout.dialog_start_review);
        Spinner engineSpinner = view.findViewById(R.id.engine);
        // When HiddenFeatures.isSshOn is true, the engine_analyse_ssh entries replace the layout's
        // own entries.
        if (HiddenFeatures.isSshOn()) {
            String[] engines = activity.getResources().getStringArray(R.array.engine_analyse_ssh);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, engines);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            engineSpinner.setAdapter(arrayAdapter);
        }
        ViewGroup engineContainer = view.findViewById(R.id.engine_container);
        engineSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 maps to Leela, 1 to AQReviewEngine and any higher position to the
                // remote panel. The new panel's view replaces the container's content, and the
                // index is saved for next time.
                if (i == 0) {
                    engine = new LeelaReviewPanel(activity, model);
                } else if (i == 1) {
                    engine = new AQReviewEngine(activity);
                } else {
                    engine = new RemoteReviewPanel(activity);
                }
                engineContainer.removeAllViews();
                engineContainer.addView(engine.createView(true));
                SettingsUtils.putInt("KEY_REVIEW_ENGINE", i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The saved index defaults to 1 below API 23 and to 0 otherwise. A saved index outside the
        // current entries falls back to 0; for example, 3 with three entries becomes 0.
        int engineIndex = Build.VERSION.SDK_INT < 23 ? SettingsUtils.getInt("KEY_REVIEW_ENGINE", 1) : SettingsUtils.getInt("KEY_REVIEW_ENGINE", 0);
        engineSpinner.setSelection(engineIndex < 0 || engineIndex >= engineSpinner.getCount() ? 0 : engineIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.review_mode);
        builder.setView(view);
        builder.setCancelable(true);
        // The listener is null here so that the one set after show decides whether the dialog
        // closes.
        builder.setPositiveButton(sgf == null ? R.string.load_sgf : R.string.start, null);
        builder.setNeutralButton(R.string.dialog_cancel, null);
        dialog = builder.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for text fields inside
            // the engine's settings view.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> startReview(v));
    }

    private void onReviewModeClicked(View v) {
        showReviewDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (engine != null) {
            engine.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                String path = null;
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                    if (uri != null) {
                        // A missing intent, a missing URI or a path that can't be resolved shows
                        // an error toast and reports the URI to analytics.
                        path = UriUtil.getFilePath(activity, uri);
                    }
                }
                if (TextUtils.isEmpty(path)) {
                    ToastUtil.showResource(R.string.load_sgf_error);
                    MobclickAgent.reportError(AQApplication.instance, "Uri parse failed:" + uri);
                    return;
                }

                GameConfig config = new GameConfig();
                // Only the path is set; the review config carries no colour or handicap.
                config.mSGFPath = path;

                if (!engine.launch(config)) {
                    return;
                }

                // A read or parse failure is only printed, and the dialog is dismissed either way.
                try {
                    ReviewActivity.startReview(activity, SgfParser.parse(new File(path)), config);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SGFException e) {
                    e.printStackTrace();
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
