/*
 * Shows a dialog of player names, result and komi when the game-info menu item is chosen. The
 * values come from the loaded SGF when there is one; otherwise they come from the two engines and
 * the current game on the feature board.
 */
package cn.garlavik.aq.module.common;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.GameResult;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.mvp.BasePresenter;
import cn.garlavik.lib.base.util.ViewInflater;

public class GameInfoPresenter extends BasePresenter<GameContext> {

    public GameInfoPresenter(BaseActivity activity, GameContext model) {
        super(activity, model);
    }

    private void showGameInfoDialog() {
        View contentView = ViewInflater.inflate(activity, R.layout.dialog_game_info);
        TextView tvBlackName = contentView.findViewById(R.id.black_name);
        TextView tvWhiteName = contentView.findViewById(R.id.white_name);
        TextView tvGameResult = contentView.findViewById(R.id.result);
        TextView tvKomi = contentView.findViewById(R.id.komi);
        float komi;
        // With no SGF, the player names are the engines' toString text, and both engines must be
        // set.
        if (model.sgf != null) {
            tvBlackName.setText(model.sgf.mBlackPlayer);
            tvWhiteName.setText(model.sgf.mWhitePlayer);
            tvGameResult.setText(model.sgf.mResult);
            komi = model.sgf.mKomi;
        } else {
            tvBlackName.setText(model.blackEngine.toString());
            tvWhiteName.setText(model.whiteEngine.toString());
            Game game = model.featureBoard.getGame();
            GameResult gameResult = game.getGameResult();
            // A game with no result yet shows an empty result field.
            tvGameResult.setText(gameResult == null ? "" : gameResult.toString());
            komi = game.getKomi();
        }
        tvKomi.setText(String.valueOf(komi));
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        // The OK button has no listener, so it only dismisses the dialog.
        dialog.setTitle(R.string.menu_game_info)
                .setView(contentView)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_game_info) {
            showGameInfoDialog();
            return true;
        }
        return super.onMenuItemSelected(item);
    }

}
