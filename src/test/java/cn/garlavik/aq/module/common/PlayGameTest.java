/*
 * Plays real games against every engine choice of the play dialog, along the path a user takes. A
 * PlayModeController on the AI page layout opens the dialog, the test fills it in, and the
 * resulting intent starts PlayActivity, whose controller is kept for teardown. Engines reply on
 * their own threads and post to the main looper, so await polls while idling that looper, with a
 * two-minute cap. humanToPlay is the gate for every human action, and play() waits for it, touches
 * the board and then waits for the human move plus the reply. Tests then check the board record,
 * the engines' GTP logs, the title and the dialogs.
 */
package cn.garlavik.aq.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.module.main.PlayModeController;
import cn.garlavik.aq.module.play.PlayActivity;
import cn.garlavik.aq.module.play.PlayState;
import cn.garlavik.aq.module.review.ReviewActivity;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.HumanEngine;
import cn.garlavik.aq.testing.EngineFiles;
import com.warkiz.widget.IndicatorSeekBar;

/**
 * A human plays the engines of the play dialog on the play screen, the game base BoardActivity
 * gives every game screen. Leela is Debian's leelaz with the small network of res/raw, AQ runs
 * the generated networks, Ray and Pachi are the gnugo stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {

    /**
     * Positions in the play dialog's engine spinner, in the dialog's order.
     */
    private static final int LEELA = 0, AQ = 1, RAY = 2, PACHI = 3;

    /**
     * Every started game is kept here, so teardown reaches it even when a test fails part way.
     */
    private final List<ActivityController<PlayActivity>> games = new ArrayList<>();

    @Before
    public void installEngineFiles() throws Exception {
        // Every engine's files are installed before each test, since any test may pick any engine.
        EngineFiles.installLeelaWeight();
        EngineFiles.installAqNetworks();
        EngineFiles.installPachiAndRayFiles();
    }

    @After
    public void endGames() {
        // finishing stops the engines' programs
        for (ActivityController<PlayActivity> game : games) {
            game.get().finish();
            game.pause().stop().destroy();
        }
        // Cleared, so a mid-test call followed by the @After call never finishes the same games
        // twice.
        games.clear();
    }

    /** Idles the main looper, where the engine threads post, until the condition holds. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each wait gets its own 120 s from the moment it starts.
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            // Idling first delivers whatever the engine threads posted; the sleep then gives them
            // time to post more.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle delivers anything posted in the round where the condition became true,
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the play dialog from the AI page's button, picks the engine and starts the game. */
    private ActivityController<PlayActivity> startFromDialog(int engine) {
        // No record, and handicap spinner position 0.
        return startFromDialog(engine, null, 0);
    }

    /**
     * With a record, the dialog's load button picks it and the game goes on from it; the handicap
     * is the spinner's position.
     */
    private ActivityController<PlayActivity> startFromDialog(int engine, File record, int handicap) {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.setContentView(R.layout.fragment_ai);
        // Not kept: it wires itself to the play_mode button of the host's layout.
        new PlayModeController(host, null);
        host.findViewById(R.id.play_mode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.engine)).setSelection(engine);
        ((Spinner) dialog.findViewById(R.id.handicap)).setSelection(handicap);
        // Idled after the spinner choices, so their listeners run before the edit fields are set.
        ShadowLooper.idleMainLooper();
        ((PlusMinusEditText) dialog.findViewById(R.id.time_edit)).setNumber(1);
        PlusMinusEditText playouts = dialog.findViewById(R.id.po_edit);
        // The playout field may be absent from the dialog, so it is set only when found: 10 for
        // AQ, 1 otherwise.
        if (playouts != null) {
            playouts.setNumber(engine == AQ ? 10 : 1);
        }
        if (record == null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            // The negative button opens a file picker. The shadow then hands back a result
            // carrying the record's file URI, as a picker would, and the game intent follows as
            // the next started activity.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
            shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(record)));
        }
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayActivity> game = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        // Recorded before returning, so endGames covers the game even if the caller's assertions
        // fail.
        games.add(game);
        return game;
    }

    private static PlayState state(PlayActivity activity) {
        // The play screen's state is always a PlayState here, giving access to its config, flags
        // and client.
        return (PlayState) activity.gameState;
    }

    /** The buttons are on and the human engine waits for the move (its genmove has begun). */
    private static boolean humanToPlay(PlayActivity activity) {
        PlayState state = state(activity);
        // The human is whichever side the config marks as human; the other side is the engine, as
        // ai() returns.
        GtpEngine human = state.config.mIsHumanBlack ? state.blackEngine : state.whiteEngine;
        try {
            // Reads HumanEngine's private waitingForMove flag. Only when it and every check below
            // hold is the turn the human's and the buttons are usable.
            Field waiting = HumanEngine.class.getDeclaredField("waitingForMove");
            waiting.setAccessible(true);
            return state.gtpClient.isRunning() && state.canPlay && !state.hasPendingMove
                    && activity.findViewById(R.id.pass).isEnabled() && waiting.getBoolean(human);
        } catch (ReflectiveOperationException e) {
            // A missing field or denied access is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    private static int moves(PlayActivity activity) {
        // Counts the board's record, which shrinks on undo, not only the position shown.
        return activity.gameState.goBoard.getMoves().size();
    }

    private static GtpEngine ai(PlayActivity activity) {
        PlayState state = state(activity);
        return state.config.mIsHumanBlack ? state.whiteEngine : state.blackEngine;
    }

    private static List<Pair<String, Integer>> log(GtpEngine engine) {
        // Engine threads append to the queue, so it is copied under its own lock for the failure
        // message.
        synchronized (engine.getLogQueue()) {
            return new ArrayList<>(engine.getLogQueue());
        }
    }

    private static boolean logged(GtpEngine engine, String command) {
        synchronized (engine.getLogQueue()) {
            // An exact match on the logged text; the Integer half of each pair is not looked at.
            for (Pair<String, Integer> line : engine.getLogQueue()) {
                if (line.first.equals(command)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void touch(PlayActivity activity, int x, int y, int... actions) {
        BoardView board = activity.gameState.boardView;
        // Zero-based intersections map to pixels as origin plus index times cell size on each
        // axis; e.g. (3,3) lands at origin + 3·cell, which the game records as row 4, column 4.
        float cell = BoardView.getCellSize(board.getWidth(), board.getHeight(), board.isDisplayCoordinate());
        float origin = BoardView.getOrigin(cell, board.isDisplayCoordinate());
        // Every event of one call shares this timestamp.
        long t = SystemClock.uptimeMillis();
        for (int action : actions) {
            MotionEvent e = MotionEvent.obtain(t, t, action, origin + x * cell, origin + y * cell, 0);
            board.dispatchTouchEvent(e);
            // Each event is recycled after dispatch, since it came from the obtain pool.
            e.recycle();
        }
    }

    /**
     * Touches an intersection twice, as touch mode 0 plays it (the first free one from x along the
     * row, should the engine have taken it), and waits for the engine's answer.
     */
    private static void play(PlayActivity activity, int x, int y) throws InterruptedException {
        // The count is taken only once the turn is the human's, so the reply to a previous move
        // cannot slip into it.
        await("the human's turn", () -> humanToPlay(activity));
        int before = moves(activity);
        // The feature board is a flat row-major array, with index x + 19·y and nonzero for a
        // stone. If (3,3) is taken, (4,3) is tried next, and so on along the row.
        while (activity.gameState.featureBoard.getBoard()[x + y * 19] != 0) {
            x++;
        }
        // Two taps, down-up twice, the way touch mode 0 plays a point.
        touch(activity, x, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        try {
            // Two more moves, the human's and the engine's reply, and the turn back with the
            // human.
            await("the engine's answer", () -> moves(activity) == before + 2 && humanToPlay(activity));
        } catch (AssertionError e) {
            // The failure message is extended with the point touched, the move count, the pending
            // flag and both engines' logs.
            PlayState state = state(activity);
            throw new AssertionError(e.getMessage() + " at " + x + "," + y + ": moves " + moves(activity)
                    + ", pending " + state.hasPendingMove + ", black " + log(state.blackEngine) + ", white " + log(state.whiteEngine));
        }
    }

    /** The title, once the throttled refresh has run. */
    private static String title(PlayActivity activity) {
        // Advancing the looper clock by 600 ms passes the 500 ms throttle, so the pending title
        // refresh has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /**
     * Idles so the dialog is showing before its button is fetched, then again so the click's
     * posted work runs.
     */
    private static void confirm(int button) {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachEngineOfTheDialogAnswersAHumanMove() throws Exception {
        // endGames after each engine, so only one game's engine programs run at a time.
        for (int engine : new int[]{LEELA, AQ, RAY, PACHI}) {
            PlayActivity activity = startFromDialog(engine).get();
            play(activity, 3, 3);
            MoveFactory human = activity.gameState.goBoard.getMoves().get(0);
            assertTrue(human.isBlack());
            // Touch (3,3) is recorded one-based as row 4, column 4, and the engine hears it as
            // D16.
            assertEquals(4, human.getRow());
            assertEquals(4, human.getColumn());
            MoveFactory answer = activity.gameState.goBoard.getMoves().get(1);
            assertFalse(answer.isBlack());
            // After two moves, the title names the next one, move 3.
            assertEquals("Move 3 Your turn", title(activity));
            assertTrue(logged(ai(activity), "play black D16"));
            endGames();
        }
    }

    @Test
    public void confirmButtonAndFingerUpTouchModesPlay() throws Exception {
        // mode 2: a touch only marks the point, the confirm button plays it
        AppSettings.setMoveWay(2);
        PlayActivity activity = startFromDialog(RAY).get();
        View confirm = activity.findViewById(R.id.ok);
        await("the human's turn", () -> humanToPlay(activity));
        // In mode 2 the confirm button is shown on the human's turn.
        assertEquals(View.VISIBLE, confirm.getVisibility());
        touch(activity, 3, 3, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        touch(activity, 3, 3, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // Even two taps leave the board empty in this mode; only the button plays.
        assertEquals(0, moves(activity));
        confirm.performClick();
        await("the engine's answer", () -> moves(activity) == 2 && humanToPlay(activity));
        // It stays shown for the human's next turn.
        assertEquals(View.VISIBLE, confirm.getVisibility());

        // mode 1: lifting the finger plays
        AppSettings.setMoveWay(1);
        // 15,15 is used unless the engine's first reply took it, in which case 16,15 is used.
        int x = activity.gameState.featureBoard.getBoard()[15 + 15 * 19] == 0 ? 15 : 16;
        // Down, move, up: the lift plays the point, so a single touch makes the move.
        touch(activity, x, 15, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        await("the engine's answer", () -> moves(activity) == 4 && humanToPlay(activity));
        MoveFactory human = activity.gameState.goBoard.getMoves().get(2);
        // Zero-based y 15 is row 16, and x becomes column x + 1.
        assertEquals(16, human.getRow());
        assertEquals(x + 1, human.getColumn());
    }

    @Test
    public void twoPassesEndWithTheCountedResult() throws Exception {
        PlayActivity activity = startFromDialog(LEELA).get();
        play(activity, 3, 3);
        await("the human's turn", () -> humanToPlay(activity));
        // Passing asks for confirmation first; the positive button sends it.
        activity.findViewById(R.id.pass).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Leela, ahead by the komi, passes too and counts
        await("the end", () -> !state(activity).gtpClient.isRunning());
        assertTrue(logged(ai(activity), "final_score"));
        // D16, Leela's reply, and the two passes.
        assertEquals(4, moves(activity));
        assertTrue(activity.gameState.goBoard.getMoves().get(2).isPassMove());
        assertTrue(activity.gameState.goBoard.getMoves().get(3).isPassMove());
        String result = title(activity);
        // A winner and a whole or half-point margin, e.g. "White wins by 6.5".
        assertTrue(result, result.matches("(Black|White) wins by [0-9]+(\\.5)?"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The result dialog shows the same text as the title.
        assertEquals(result, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void passThenResignEndWithTheResultAndOpenReview() throws Exception {
        PlayActivity activity = startFromDialog(RAY).get();
        play(activity, 3, 3);

        activity.findViewById(R.id.pass).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Ray answers the pass with a move rather than a second pass, so there are four moves and
        // the game is not over.
        await("the answer to the pass", () -> moves(activity) == 4 && humanToPlay(activity));
        MoveFactory pass = activity.gameState.goBoard.getMoves().get(2);
        assertTrue(pass.isPassMove());
        assertFalse(pass.isResignation());
        assertFalse(activity.gameState.featureBoard.getGame().isFinished());
        // The human's pass was forwarded to the engine as black's pass.
        assertTrue(logged(ai(activity), "play black pass"));

        activity.findViewById(R.id.resign).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        await("the end", () -> !state(activity).gtpClient.isRunning());
        // The fifth entry, index 4, is the human's resignation.
        assertTrue(activity.gameState.goBoard.getMoves().get(4).isResignation());
        assertEquals("White wins by resignation", title(activity));
        // With the game over, the pass button is disabled.
        assertFalse(activity.findViewById(R.id.pass).isEnabled());

        // the resign dialog's review button, then the review dialog's engine (Leela)
        confirm(AlertDialog.BUTTON_POSITIVE);
        confirm(AlertDialog.BUTTON_POSITIVE);
        Intent review = null;
        // Up to 10 s of polling for the review screen to start.
        for (long end = System.currentTimeMillis() + 10_000; review == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            review = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        // The record handed to review uses zero-based points with (-1,-1) for the pass, and W+R
        // since the human, black, resigned.
        SGF sgf = (SGF) review.getSerializableExtra("KEY_SGF");
        assertEquals(new cn.garlavik.lib.sgf.Point(3, 3), sgf.mMoves.get(0).mPosition);
        assertEquals(new cn.garlavik.lib.sgf.Point(-1, -1), sgf.mMoves.get(2).mPosition);
        assertEquals("W+R", sgf.mResult);
    }

    @Test
    public void undoRedoAndTheMoveSliderGoByWholeRounds() throws Exception {
        PlayActivity activity = startFromDialog(LEELA).get();
        play(activity, 3, 3);
        play(activity, 15, 15);
        IndicatorSeekBar slider = activity.findViewById(R.id.progress);
        // The slider counts moves: four after two rounds.
        assertEquals(4, slider.getProgress());

        // One step back takes back a whole round, the engine's move and the human's, so 4 becomes
        // 2, and the engine is told to undo.
        activity.findViewById(R.id.prev).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.gameState.featureBoard.getCurrentMoveNumber());
        assertEquals(2, moves(activity));
        assertEquals(2, slider.getProgress());
        assertTrue(logged(ai(activity), "undo"));

        // Forward redoes the round, back to 4.
        activity.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, activity.gameState.featureBoard.getCurrentMoveNumber());
        assertEquals(4, slider.getProgress());

        // dragged back three moves: one whole round is taken back, and the bar shows where the board is
        slider.setProgress(1);
        // setProgress alone does not end a drag, so the listener's stop-tracking callback is
        // called by hand. A drop at 1 ends at 2, the start of the human's turn.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        await("the seek", () -> activity.gameState.featureBoard.getCurrentMoveNumber() == 2 && slider.getProgress() == 2);
        assertEquals(2, moves(activity));

        // the game goes on from there: the engine answers on the shortened record
        play(activity, 15, 3);
        // The human move and the engine's answer bring the record from 2 back to 4.
        assertEquals(4, moves(activity));
        assertEquals(4, slider.getProgress());
    }

    @Test
    public void moyoShowsTheAreaInTheSubtitle() throws Exception {
        PlayActivity activity = startFromDialog(RAY).get();
        play(activity, 3, 3);
        activity.findViewById(R.id.moyo).performClick();
        // A full second of looper time lets the throttled subtitle refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String subtitle = String.valueOf(activity.getSupportActionBar().getSubtitle());
        // Black's and white's areas, with white's total ending in .5 and shown in brackets as area
        // plus the 6.5 komi.
        assertTrue(subtitle, subtitle.matches("Moyo B:[1-9][0-9]* - W:[1-9][0-9]*\\.5\\([1-9][0-9]*\\+6\\.5\\)"));
        activity.findViewById(R.id.moyo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second press switches back to the capture counts.
        assertEquals("Captures B:0 - W:0", String.valueOf(activity.getSupportActionBar().getSubtitle()));
    }

    @Test
    public void colourAndTimeSettingsHandTheEngineTheOtherSide() throws Exception {
        PlayActivity activity = startFromDialog(RAY).get();
        play(activity, 3, 3);
        GtpEngine engine = ai(activity);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_game_setting));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.color)).setSelection(1);
        ((PlusMinusEditText) dialog.findViewById(R.id.time_edit)).setNumber(3);
        // Colour position 1 and a time of 3 are applied by the dialog's positive button.
        confirm(AlertDialog.BUTTON_POSITIVE);

        // the engine now plays black: it makes the third move, and the human plays white
        await("the engine's black move", () -> moves(activity) == 3 && humanToPlay(activity));
        // The same engine object now sits in the black slot rather than a new one.
        assertTrue(engine == activity.gameState.blackEngine);
        assertTrue(activity.gameState.goBoard.getMoves().get(2).isBlack());
        assertEquals(3, activity.gameState.config.mBlackTime);
        // The new time of 3 reaches the engine through the time_settings command.
        assertTrue(logged(engine, "time_settings 0 3 1"));
        // Three moves are on the board, so the title names move 4.
        assertEquals("Move 4 Your turn", title(activity));
        play(activity, 15, 15);
        assertFalse(activity.gameState.goBoard.getMoves().get(3).isBlack());
    }

    @Test
    public void aRecordLoadedThroughThePickerGoesOnFromItsLastMove() throws Exception {
        File record = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.sgf");
        // Three moves: black dd, white pp, black dp, with 6.5 komi.
        Files.write(record.toPath(), "(;GM[1]FF[4]SZ[19]KM[6.5];B[dd];W[pp];B[dp])".getBytes());
        PlayActivity activity = startFromDialog(RAY, record, 0).get();

        // white, the engine, is to move after the record's three moves
        await("the engine's move", () -> moves(activity) == 4 && humanToPlay(activity));
        MoveFactory third = activity.gameState.goBoard.getMoves().get(2);
        assertEquals(16, third.getRow());
        // SGF dp is column d (4) and row p (16th from the top), sent to the engine as D4, the
        // fourth row from the bottom.
        assertEquals(4, third.getColumn());
        assertFalse(activity.gameState.goBoard.getMoves().get(3).isBlack());
        assertTrue(logged(ai(activity), "play black D4"));
        // Four moves on the board, so the title names move 5.
        assertEquals("Move 5 Your turn", title(activity));
    }

    @Test
    public void withTwoHandicapStonesTheEngineMovesFirst() throws Exception {
        PlayActivity activity = startFromDialog(RAY, null, 1).get();
        // Two black handicap stones, then the engine's white move.
        await("the engine's move", () -> moves(activity) == 3 && humanToPlay(activity));
        List<MoveFactory> moves = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            moves.add(activity.gameState.goBoard.getMoves().get(i));
        }
        assertTrue(moves.get(0).isBlack() && moves.get(1).isBlack() && !moves.get(2).isBlack());
        // Row 16 column 4 is D4 and row 4 column 16 is Q16, and both were played to the engine as
        // black stones.
        assertEquals(16, moves.get(0).getRow());
        assertEquals(4, moves.get(0).getColumn());
        assertEquals(4, moves.get(1).getRow());
        assertEquals(16, moves.get(1).getColumn());
        assertTrue(logged(ai(activity), "play black D4"));
        assertTrue(logged(ai(activity), "play black Q16"));
        assertEquals("Move 4 Your turn", title(activity));
        // The human can still play on after the handicap start.
        play(activity, 9, 9);
    }

    @Test
    public void aRestartRestoresTheGame() throws Exception {
        ActivityController<PlayActivity> game = startFromDialog(LEELA);
        play(game.get(), 3, 3);

        // recreate destroys and rebuilds the activity, which must restore the game and replay it
        // to a fresh engine.
        game.recreate();
        PlayActivity restored = game.get();
        await("the replayed game", () -> moves(restored) == 2 && humanToPlay(restored));
        assertEquals(4, restored.gameState.goBoard.getMoves().get(0).getRow());
        assertEquals("Move 3 Your turn", title(restored));
        // The restored game accepts the next move and gets an answer.
        play(restored, 15, 15);
    }

    @Test
    public void titleRefreshWaitsWhatIsLeftOf500Ms() throws Exception {
        PlayActivity activity = startFromDialog(RAY).get();
        await("the human's turn", () -> humanToPlay(activity));
        // With the timer stopped, only the scheduleUpdate calls below refresh the title.
        activity.stopTimer();
        // More than 500 ms have passed since the last refresh, so the next one runs without
        // waiting.
        Thread.sleep(600);
        activity.scheduleUpdate();
        ShadowLooper.idleMainLooper();
        assertEquals("Move 1 Your turn", activity.getSupportActionBar().getTitle());

        // 100 ms or so after that refresh, the next one comes about 400 ms later
        Thread.sleep(100);
        // The title is cleared, so the next refresh shows when it puts the text back.
        activity.getSupportActionBar().setTitle("");
        activity.scheduleUpdate();
        // About 100 ms in, a wait of roughly 400 ms remains: 300 ms is too soon, and another 200
        // ms, 500 in total, is past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("", activity.getSupportActionBar().getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Move 1 Your turn", activity.getSupportActionBar().getTitle());
    }
}
