/*
 * Runs a whole engine-against-engine game through the user's path. Saved settings pick the
 * engines, and a BattlePresenter on a bare host activity holds the loaded record. The battle
 * dialog's positive button starts BattleActivity with a GameConfig, which the test then builds and
 * watches. The engines report from their own threads by posting to the main looper, so every wait
 * pairs a real sleep with idling that looper. The test checks that pausing freezes the move count,
 * then waits for the result dialog and compares its text, the title and the log tabs with the
 * game's result.
 */
package cn.garlavik.aq.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.core.engine.pachi.PachiConfig;
import cn.garlavik.aq.core.engine.ray.RayConfig;
import cn.garlavik.aq.core.model.GameResult;
import cn.garlavik.aq.module.battle.BattleActivity;
import cn.garlavik.aq.module.main.BattlePresenter;
import cn.garlavik.aq.util.SettingsUtils;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.aq.testing.EngineFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DecimalFormat;

/**
 * Engine against engine: the battle dialog on the AI page starts the battle screen with the two chosen engines
 * (Pachi and Ray, both played by gnugo here), which finish a loaded endgame; the pause button holds the game.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {

    @Test
    public void twoEnginesFinishALoadedGameWithAScore() throws Exception {
        // Installed before anything else, so the engines the battle screen starts can find their
        // files.
        EngineFiles.installPachiAndRayFiles();
        // the spinners: 3 Pachi for black, 2 Ray for white
        SettingsUtils.putInt("KEY_BATTLE_ENGINEtrue", 3);
        SettingsUtils.putInt("KEY_BATTLE_ENGINEfalse", 2);
        // The AI page layout gives the presenter its battle_mode button on an otherwise empty
        // activity.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.setContentView(R.layout.fragment_ai);
        BattlePresenter presenter = new BattlePresenter(host, null);
        // 160 moves of a game; it ended 14 moves later
        SGF sgf = SgfParser.parse(getClass().getResourceAsStream("endgame.sgf"));
        // Set before the click, so the started game carries the loaded moves; the wait below
        // counts on the board starting at 160.
        presenter.setSgf(sgf);

        host.findViewById(R.id.battle_mode).performClick();
        // Lets the dialog the click creates be shown before it is fetched as the latest one.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(BattleActivity.class.getName(), intent.getComponent().getClassName());
        // The configs' classes show that the two saved spinner positions reached the serialized
        // config.
        GameConfig config = (GameConfig) intent.getSerializableExtra("KEY_CONFIG");
        assertTrue(config.mBlackConfig instanceof PachiConfig);
        assertTrue(config.mWhiteConfig instanceof RayConfig);

        // setup() runs create, start and resume, which sets the engines going.
        ActivityController<BattleActivity> controller = Robolectric.buildActivity(BattleActivity.class, intent).setup();
        BattleActivity battle = controller.get();
        // paused once the engines play on from the loaded moves: no move comes until it resumes
        while (battle.gameState.goBoard.getMoves().size() <= 160) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Button pause = battle.findViewById(R.id.pause);
        pause.performClick();
        assertEquals(battle.getString(R.string.resume), pause.getText().toString());
        // Gives any move already under way time to post and be applied before the count is taken.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        int played = battle.gameState.goBoard.getMoves().size();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // A further second with no change shows the pause holds.
        assertEquals(played, battle.gameState.goBoard.getMoves().size());
        pause.performClick();
        assertEquals(battle.getString(R.string.pause), pause.getText().toString());

        Dialog result = null;
        // At most 1800 rounds of 100 ms, so 180 s; the battle dialog, a missing dialog or a hidden
        // one does not count as the result.
        for (int i = 0; i < 1800 && result == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            result = latest != dialog && latest != null && latest.isShowing() ? latest : null;
        }
        assertNotNull("no result within 3 minutes", result);
        GameResult score = battle.gameState.featureBoard.getGame().getGameResult();
        assertNotNull(score);
        assertTrue(score.getScore() > 0);
        // A winner of 'B' picks the black string and anything else the white one; "#0.#" prints a
        // score of 7.5 as "7.5" and 12.0 as "12".
        String message = battle.getString(R.string.gtp_game_result,
                battle.getString(score.getWinner() == 'B' ? R.string.black : R.string.white),
                new DecimalFormat("#0.#").format(score.getScore()));
        assertEquals(message, ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        // the loaded moves and the engines' own, up to the two passes
        assertTrue(battle.gameState.goBoard.getMoves().size() > 160);
        assertEquals(message, battle.getTitleText());
        // a log tab for each engine, with its lines
        int logs = 0;
        // Only the pager's RecyclerView children count as log tabs, and each must hold at least
        // one line.
        for (int i = 0; i < battle.pager.getChildCount(); i++) {
            if (battle.pager.getChildAt(i) instanceof RecyclerView) {
                assertTrue(((RecyclerView) battle.pager.getChildAt(i)).getAdapter().getItemCount() > 0);
                logs++;
            }
        }
        assertEquals(2, logs);
        // Finishing first, then driving the controller through pause, stop and destroy, runs the
        // screen's full teardown.
        battle.finish();
        controller.pause().stop().destroy();
    }
}
