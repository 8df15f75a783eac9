/*
 * Lets the player choose their color and the engine's time setting, and writes the result into the
 * shared PlayState. Selecting the game-settings menu item opens a dialog. Its OK button runs
 * applyGameSettings. When the color changes, that method swaps the black and white engine
 * references and flips mIsHumanBlack. It then stores the time for the engine's side and pushes it
 * to that engine. After a color change it swaps the GTP client's engines, sends a pass, marks a
 * move pending and restarts the clock.
 */
package cn.garlavik.aq.module.play;

import android.content.DialogInterface;
import android.graphics.Point;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.module.common.BoardActivity;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.presenter.BasePresenter;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.gtp.GtpEngine;

/**
 * 游戏设置
 */
public class GameSettingsPresenter extends BasePresenter<PlayState> {

    public GameSettingsPresenter(BaseActivity activity, PlayState model) {
        super(activity, model);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_game_setting) {
            showGameSettingsDialog();
            return true;
        }
        return super.onMenuItemSelected(item);
    }

    /**
     * 游戏设置
     */
    private void showGameSettingsDialog() {
        final View view = ViewInflater.inflate(activity, R.layout.dialog_game_settings);
        final Spinner spinner = (Spinner) view.findViewById(R.id.color);
        // Position 0 means the human plays black and position 1 means white; applyGameSettings
        // reads the selection back with the same mapping.
        spinner.setSelection(model.config.mIsHumanBlack ? 0 : 1);
        final PlusMinusEditText timeEdit = (PlusMinusEditText) view.findViewById(R.id.time_edit);
        // The edit shows the engine side's time: white's time when the human is black, black's
        // time otherwise.
        timeEdit.setNumber(model.config.mIsHumanBlack ? model.config.mWhiteTime : model.config.mBlackTime);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_game_settings);
        builder.setView(view);
        builder.setCancelable(true);
        // Only OK applies the settings; the neutral button has a null listener, so it just closes
        // the dialog.
        builder.setPositiveButton(R.string.dialog_ok, (dialog, id) -> applyGameSettings(spinner, timeEdit, dialog, id));
        builder.setNeutralButton(R.string.dialog_cancel, null);
        builder.show();
    }

    private void applyGameSettings(Spinner spinner, PlusMinusEditText timeEdit, DialogInterface dialog, int id) {
        // True when the selection differs from the current side, e.g. human is black and position
        // 1 (white) is chosen.
        boolean colorChanged = (model.config.mIsHumanBlack && spinner.getSelectedItemPosition() == 1) ||
                (!model.config.mIsHumanBlack && spinner.getSelectedItemPosition() == 0);
        if (colorChanged) {
            // Swapping the references together with flipping the flag keeps the same GtpEngine
            // object chosen by the `!mIsHumanBlack ? blackEngine : whiteEngine` pattern used by
            // PlayControlPresenter.
            GtpEngine temp = model.blackEngine;
            model.blackEngine = model.whiteEngine;
            model.whiteEngine = temp;

            model.config.mIsHumanBlack = (spinner.getSelectedItemPosition() == 0);
        }

        // This relies on the flag being updated above, so the time always goes to the side the
        // human does not play.
        if (model.config.mIsHumanBlack) {
            model.config.mWhiteTime = timeEdit.getNumber();
            model.whiteEngine.setTimeSettings(model.config.mWhiteTime);
        } else {
            model.config.mBlackTime = timeEdit.getNumber();
            model.blackEngine.setTimeSettings(model.config.mBlackTime);
        }

        // After a swap, the same (-1, -1) point that playPass uses is sent, with the boolean
        // opposite to the one playPass sends for that color. hasPendingMove then keeps
        // PlayControlPresenter's buttons disabled.
        if (colorChanged) {
            model.gtpClient.swapEngines();

            if (model.config.mIsHumanBlack) {
                model.blackEngine.play(new Point(-1, -1), false);
            } else {
                model.whiteEngine.play(new Point(-1, -1), true);
            }
            model.hasPendingMove = true;

            ((BoardActivity) activity).startClock();
        }
    }
}
