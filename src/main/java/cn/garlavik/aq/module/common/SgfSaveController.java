/*
 * Saves the current game as an SGF file from the save menu item. showSaveDialog fills an editable
 * form with players, komi, result and a default file name. The OK button then calls saveSgf, which
 * writes the edited values to storage directory 2 on a background thread. The OK listener is
 * attached after show, so an empty file name can leave the dialog open.
 */
package cn.garlavik.aq.module.common;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.common.sgf.SgfWriter;
import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.GameResult;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.aq.util.TextUtil;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;

public class SgfSaveController extends ActivityLifecycleListener<GameContext> {

    public SgfSaveController(BaseActivity activity, GameContext model) {
        super(activity, model);
    }

    /**
     * Fields come from model.sgf when it is set. Otherwise it uses the engines' names, the Game's
     * komi, the Game's result (empty when there is none), and an empty game name.
     */
    public void showSaveDialog() {
        Game game = model.featureBoard.getGame();
        String black = model.sgf != null ? model.sgf.mBlackPlayer : model.blackEngine.toString();
        String white = model.sgf != null ? model.sgf.mWhitePlayer : model.whiteEngine.toString();
        float komi = model.sgf != null ? model.sgf.mKomi : game.getKomi();
        GameResult result = game.getGameResult();
        String resultString = model.sgf != null ? model.sgf.mResult : (result != null ? result.toString() : "");
        String gameName = model.sgf != null ? model.sgf.getGameName() : "";
        // The default file name is the version name, a dash and the current timestamp. No
        // extension is added here; SgfWriter receives the base path.
        String fileName = AppInfo.getVersionName() + "-" + TextUtil.currentTimestamp();

        View dialogView = ViewInflater.inflate(activity, R.layout.dialog_save_sgf);
        EditText blackText = (EditText) dialogView.findViewById(R.id.black_name);
        blackText.setText(black);
        EditText whiteText = (EditText) dialogView.findViewById(R.id.white_name);
        whiteText.setText(white);
        EditText resultText = (EditText) dialogView.findViewById(R.id.result);
        resultText.setText(resultString);
        EditText komiText = (EditText) dialogView.findViewById(R.id.komi);
        komiText.setText(String.valueOf(komi));
        EditText fileNameText = (EditText) dialogView.findViewById(R.id.file_name);
        // append, unlike setText, keeps any text already in the field ahead of the default name.
        fileNameText.append(fileName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_save_sgf);
        builder.setView(dialogView);
        // The listener is null here and the real one is attached after show. A builder listener
        // would always dismiss the dialog, whereas this way saveSgf decides whether to close it.
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.setNeutralButton(R.string.dialog_cancel, null);
        final AlertDialog alertDialog = builder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).
                setOnClickListener(v -> saveSgf(fileNameText, blackText, whiteText, komiText, resultText, gameName, alertDialog, v));
    }

    /**
     * The game name is passed in directly because the form has no field for it.
     */
    private void saveSgf(EditText fileNameText, EditText blackText, EditText whiteText, EditText komiText, EditText resultText, String gameName, AlertDialog dialog, View v) {
        // With an empty file name, the method returns with the dialog still open and nothing
        // written.
        if (TextUtils.isEmpty(fileNameText.getText())) {
            return;
        }
        // The texts are read on the background thread at write time, and the path is the SGF
        // directory joined with the typed file name.
        Thread th = new Thread() {
            @Override
            public void run() {
                // 2: directory for SGF files
                SgfWriter.write(model.goBoard, blackText.getText().toString(), whiteText.getText().toString(),
                        komiText.getText().toString(), resultText.getText().toString(), gameName, StoragePaths.getDirectory(2) + fileNameText.getText().toString());
            }
        };
        th.start();

        // The toast and the event are sent as soon as the thread starts, without waiting for the
        // write to finish.
        ToastUtil.showResource(R.string.toast_save_sgf);
        EventTracker.trackEvent(activity, "3_SAVE_SGF");

        dialog.dismiss();
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_sgf) {
            showSaveDialog();
            return true;
        }
        return super.onMenuItemSelected(item);
    }

}
