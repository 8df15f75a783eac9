/*
 * Runs whole games and analyses through GameController and the analyser classes on a Robolectric
 * context, with local engine programs and their files. Board applies each move that an engine
 * reports to a GoBoard, which checks legality, and keeps the move list. Game sets each engine's
 * size and komi when it is ready, counts failures, keeps the score and releases a latch when the
 * controller stops, and the tests wait on that latch before they assert. Other tests feed analysis
 * lines straight into LeelaEngineState, make an engine fail to start, and use the Stones engine to
 * check the controller's move limit when a game is started again.
 */
package cn.garlavik.aq.core.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Pair;

import cn.garlavik.aq.R;
import cn.garlavik.aq.core.engine.leela.LeelaConfig;
import cn.garlavik.aq.core.engine.leela.LeelaEngineState;
import cn.garlavik.aq.core.engine.leela.LeelaHawkEyeGtpClient;
import cn.garlavik.aq.core.engine.leela.LeelaOutputParser;
import cn.garlavik.aq.core.engine.leela.LeelaProgram;
import cn.garlavik.aq.core.engine.pachi.PachiBattleSettings;
import cn.garlavik.aq.core.engine.pachi.PachiConfig;
import cn.garlavik.aq.core.engine.pachi.PachiEngine;
import cn.garlavik.aq.core.engine.ray.RayBattlePanel;
import cn.garlavik.aq.core.engine.ray.RayConfig;
import cn.garlavik.aq.core.engine.ray.RayEngine;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.util.FileUtil;
import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.gtp.GameController;
import cn.garlavik.lib.gtp.GameListener;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.MoveListener;
import cn.garlavik.aq.testing.EngineFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The local engines (their stand-in programs) driven by the app's own GameController and analyser.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineGamesTest {

    /**
     * One application context provides the files dir and preferences that the engine classes read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Plays the game's moves on a board, as the screens do, and records them. */
    private static class Board implements MoveListener {
        final GoBoard board;
        /**
         * Engine threads add moves while the test thread reads them, so a copy-on-write list is
         * used.
         */
        final List<Point> moves = new CopyOnWriteArrayList<>();
        volatile boolean allLegal = true;

        Board(int size) {
            board = new GoBoard(size, 0);
        }

        /**
         * Synchronized because both engines report to the same Board, so each makeMove and its
         * list entry stay paired in game order; a zero-based point (3, 15) becomes createMove(16,
         * 4).
         */
        @Override
        public synchronized void onMovePlayed(Point move, boolean isBlack) {
            MoveFactory m = move.x == -1 ? MoveFactory.createPassMove(isBlack)
                    : MoveFactory.createMove(move.y + 1, move.x + 1, new GoStone(isBlack));
            // The &= keeps false once any move is rejected.
            allLegal &= board.makeMove(m);
            moves.add(move);
        }
    }

    /** Runs a game to its end: each engine set up on a board of the given size when ready. */
    private static class Game implements GameListener {
        final GameController controller;
        final GtpEngine black;
        final GtpEngine white;
        final int size;
        /**
         * A count of one: the single onStopped call ends the wait.
         */
        final CountDownLatch stopped = new CountDownLatch(1);
        volatile String score;
        volatile int failed;

        Game(GtpEngine black, GtpEngine white, int size) {
            this.black = black;
            this.white = white;
            this.size = size;
            controller = new GameController(black, white);
            controller.addListener(this);
        }

        @Override
        public void onEngineReady(boolean isFirst) {
            GtpEngine engine = isFirst ? black : white;
            engine.setBoardSize(size);
            engine.setKomi(7.5f);
        }

        @Override
        public void onEngineFailed(boolean isFirst) {
            failed++;
        }

        @Override
        public void onScore(String score) {
            this.score = score;
        }

        @Override
        public void onStopped() {
            stopped.countDown();
        }
    }

    /**
     * Copies the bundled weight file into the files dir on each call and asks for one thread.
     */
    private LeelaConfig leelaConfig() throws Exception {
        File weight = new File(context.getFilesDir(), "weight.gz");
        FileUtil.copyRawResource(context, weight, R.raw.leelaz_default_weight);
        LeelaConfig config = new LeelaConfig();
        config.mWeight = weight.getAbsolutePath();
        config.mThread = 1;
        return config;
    }

    @Test
    public void pachiAndRayPlayAShortGameToAScore() throws Exception {
        // the panels register the engines once the book and Ray's files are in place
        EngineFiles.installPachiAndRayFiles();
        // The panels need a running activity to build their views.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        GameConfig config = new GameConfig();
        Engine pachiPanel = new PachiBattleSettings(activity);
        Engine rayPanel = new RayBattlePanel(activity);
        // The flag chooses the side: launch fills config.mBlackConfig for the first panel and
        // config.mWhiteConfig for the second, and getClient maps each config to its engine.
        pachiPanel.createView(true);
        rayPanel.createView(false);
        assertTrue(pachiPanel.launch(config));
        assertTrue(rayPanel.launch(config));
        GtpEngine pachi = AQEngineLauncher.getClient(config.mBlackConfig);
        GtpEngine ray = AQEngineLauncher.getClient(config.mWhiteConfig);
        assertTrue(pachi instanceof PachiEngine);
        assertTrue(ray instanceof RayEngine);

        // Both engines report to one Board, so its list holds the whole game in order.
        Board board = new Board(7);
        pachi.setMoveListener(board);
        ray.setMoveListener(board);
        Game game = new Game(pachi, ray, 7);

        game.controller.start();
        assertTrue(game.stopped.await(300, TimeUnit.SECONDS));

        assertTrue(board.allLegal);
        int n = board.moves.size();
        // The game must have gone past six moves and ended with two passes in a row.
        assertTrue(n > 6);
        assertEquals(-1, board.moves.get(n - 1).x);
        assertEquals(-1, board.moves.get(n - 2).x);
        // A score such as "B+3.5" matches; the score itself is the failure message.
        assertTrue(game.score, game.score.matches("[BW]\\+[0-9.]+"));
        assertFalse(game.controller.isRunning());
    }

    @Test
    public void leelaPlaysAgainstRayWithTheChosenWeight() throws Exception {
        LeelaConfig config = leelaConfig();
        config.mPo = 1;
        LeelaProgram leela = new LeelaProgram(context, config);
        // as the play panel sets it: the win rate kept with each move of the record
        LeelaOutputParser winRate = new LeelaOutputParser();
        leela.setResponseHandler(winRate);
        GtpEngine ray = new RayEngine(context, new RayConfig());
        Board board = new Board(19);
        leela.setMoveListener(board);
        ray.setMoveListener(board);
        // Only onTurn is overridden, to stop the game once enough moves are on the board.
        Game game = new Game(leela, ray, 19) {
            @Override
            public void onTurn(boolean isFirst) {
                // ends the game cleanly before Ray's fourth move
                if (!isFirst && board.moves.size() >= 7) {
                    controller.stop();
                }
            }
        };

        game.controller.start();
        assertTrue(game.stopped.await(300, TimeUnit.SECONDS));

        assertTrue(board.allLegal);
        assertTrue(board.moves.size() >= 7);
        for (Point p : board.moves) {
            // No pass is allowed here, since a pass would be (-1, -1).
            assertTrue(p.x >= 0 && p.x < 19 && p.y >= 0 && p.y < 19);
        }
        boolean weightRead = false;
        // Each log entry pairs an output line with an int; the weight counts as read if any line
        // names the network's shape.
        for (Pair<String, Integer> line : leela.getLogQueue()) {
            weightRead |= line.first.contains("8 channels...1 blocks");
        }
        assertTrue(weightRead);
        // the generated network gives the side to move 88%, so Leela's move rates 1 - 0.8808
        assertEquals(0.1192f, winRate.getWinRatio(), 0.0001f);
    }

    @Test
    public void leelaAnalysesAPosition() throws Exception {
        LeelaConfig config = leelaConfig();
        config.mPo = 0;
        File sgf = new File(context.getFilesDir(), "position.sgf");
        try (FileWriter w = new FileWriter(sgf)) {
            // Three stones: pd is read as Q16, dp as D4 and pp as Q4, which is why those points
            // are excluded below.
            w.write("(;GM[1]FF[4]SZ[19]KM[7.5];B[pd];W[dp];B[pp])");
        }
        config.mSGFPath = sgf.getAbsolutePath();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Analyser analyser = new LeelaHawkEyeGtpClient(activity, config);
        // Released after three parsed moves, so the position is analysed more than once.
        CountDownLatch parsed = new CountDownLatch(3);
        analyser.addClientListener(new AnalyseListener() {
            @Override
            public void onOpen(GtpEngine engine) {
                // The analysis is started from the open callback, so it only begins once the
                // engine is up.
                analyser.startAnalyse(0);
            }
        });
        analyser.insertListener(0, new AnalyseMoveListener() {
            @Override
            public void onMoveParsed() {
                parsed.countDown();
            }
        });

        // destroy in the finally block stops the engine even when an assertion fails.
        analyser.startAnalyser();
        try {
            assertTrue(parsed.await(120, TimeUnit.SECONDS));
            assertTrue(analyser.isReady());
            assertTrue(analyser.isAnalysing());
            assertTrue(((LeelaProgram) analyser.getClient()).isSgfLoaded());
            Map<String, AnalyseMove> moves = analyser.getMoves();
            assertFalse(moves.isEmpty());
            for (AnalyseMove move : moves.values()) {
                // white to move after the three stones: their points are taken
                assertFalse(move.mCoordinate, move.mCoordinate.matches("Q16|D4|Q4"));
                assertTrue(move.mPlayouts >= 1);
                assertTrue(move.mValue >= 0 && move.mValue <= 1);
                // Each move's line starts with the move itself.
                assertEquals(move.mCoordinate, move.mVariations[0]);
            }
        } finally {
            analyser.destroy();
        }
    }

    @Test
    public void analysisLinesBecomeAnalyseMoves() {
        // No engine runs here: lines are fed to the state by hand, in the order the engine would
        // print them.
        LeelaEngineState state = new LeelaEngineState();
        List<String> events = new CopyOnWriteArrayList<>();
        state.addListener(new AnalyseMoveListener() {
            @Override
            public void onEvalStart() {
                events.add("eval");
            }

            @Override
            public void onMoveParsed() {
                events.add("move");
            }

            @Override
            public void onAnalyseEnd() {
                events.add("end");
            }
        });
        state.startAnalysis();
        // This line comes before the eval line, and D4 is not among the three kept moves.
        state.handleLine("info move D4 visits 12 winrate 4321 prior 1000 lcb 4000 order 0 pv D4 Q16");
        state.handleLine("NN eval=0.543210");
        // Two info records on one line both count: Q16 and R4 are kept.
        state.handleLine("info move Q16 visits 120 winrate 5423 prior 1234 lcb 5100 order 0 pv Q16 D4 C3"
                + " info move R4 visits 80 winrate 4987 prior 2000 lcb 4800 order 1 pv R4");
        // A line in another format: 35 visits, V 47.50% becomes 0.475 and N 3.10% becomes 0.031.
        state.handleLine(" C3 ->      35 (V: 47.50%) (LCB: 44.25%) (N:  3.10%) PV: C3 D3");
        // The summary line closes the round, firing onAnalyseEnd.
        state.handleLine("235 visits, 240 nodes, 235 playouts, 900 n/s");
        // This line comes after the summary, and K10 is not kept.
        state.handleLine("info move K10 visits 1 winrate 1 prior 1 lcb 1 order 0 pv K10");

        // Each callback fired just once and in this order, although more than one line held moves.
        assertEquals("[eval, move, end]", events.toString());
        Map<String, AnalyseMove> moves = state.getAnalysedMoves();
        assertEquals(3, moves.size());
        AnalyseMove q16 = moves.get("Q16");
        assertEquals(120, q16.mPlayouts);
        // The winrate 5423 is read as 5423 / 10000 = 0.5423, and the prior 1234 as 0.1234.
        assertEquals(0.5423f, q16.mValue, 1e-6);
        assertEquals(0.1234f, q16.mPolicy, 1e-6);
        assertEquals("[Q16, D4, C3]", java.util.Arrays.toString(q16.mVariations));
        AnalyseMove c3 = moves.get("C3");
        assertEquals(35, c3.mPlayouts);
        assertEquals(0.475f, c3.mValue, 1e-6);
        assertEquals(0.031f, c3.mPolicy, 1e-6);
        // Q16 has more visits (120 to 80) and a higher winrate (5423 to 4987) than R4, and it must
        // score higher.
        assertTrue(q16.getScore() > moves.get("R4").getScore());
    }

    @Test
    public void anEngineThatCannotStartReachesTheFailureCallback() throws Exception {
        // the program was recorded as copied but is gone, so it cannot be started
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pachi_version", 181111).commit();
        // Deletes the program from the private engines dir while the preference still records it
        // as copied.
        new File(context.getDir("engines", Context.MODE_PRIVATE), "Pachi").delete();
        GtpEngine pachi = new PachiEngine(context, new PachiConfig());
        Game game = new Game(pachi, new RayEngine(context, new RayConfig()), 7);

        game.controller.start();
        assertTrue(game.stopped.await(60, TimeUnit.SECONDS));
        // The failure callback fired once, and no score was reported before the stop.
        assertEquals(1, game.failed);
        assertEquals(null, game.score);

        // Leela's analyser closes on each start, also when started again after the failed one
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("leelaz_version", 190404).commit();
        Analyser leela = new LeelaHawkEyeGtpClient(Robolectric.buildActivity(BaseActivity.class).setup().get(), leelaConfig());
        // Two starts must give two close callbacks.
        CountDownLatch closed = new CountDownLatch(2);
        leela.addClientListener(new AnalyseListener() {
            @Override
            public void onClose(GtpEngine engine) {
                closed.countDown();
            }
        });
        leela.startAnalyser();
        leela.startAnalyser();
        try {
            assertTrue(closed.await(60, TimeUnit.SECONDS));
        } finally {
            leela.destroy();
        }
    }

    /** An engine that plays A19 on each turn, or passes from the given turn on. */
    private static class Stones extends GtpEngine {
        /**
         * turns counts genMove calls; passFrom is the call number from which the engine passes.
         */
        volatile int turns;
        volatile int passFrom = Integer.MAX_VALUE;

        @Override
        public Point genMove(boolean isBlack) {
            // turns is raised before the compare, so with passFrom at 301 the 301st call is the
            // first pass.
            return ++turns >= passFrom ? new Point(-1, -1) : new Point(0, 0);
        }
    }

    @Test
    public void aSecondGameRunsToTheFullMoveLimit() throws Exception {
        Stones black = new Stones();
        Stones white = new Stones();
        Game game = new Game(black, white, 19);
        // the first game ends by two passes after 300 rounds
        black.passFrom = 301;
        white.passFrom = 301;
        game.controller.start();
        assertTrue(game.stopped.await(60, TimeUnit.SECONDS));
        // The black engine's 301st call passed and the white engine's answer ended the game, so no
        // later call was made.
        assertEquals(301, black.turns);

        // started again, the next game stops only at the limit of 361 rounds
        black.turns = 0;
        black.passFrom = Integer.MAX_VALUE;
        white.passFrom = Integer.MAX_VALUE;
        game.controller.start();
        // Polls for up to 600 × 100 ms = 60 s, since this run has no latch to wait on.
        for (int i = 0; i < 600 && game.controller.isRunning(); i++) {
            Thread.sleep(100);
        }
        // The black engine is asked 362 times before the controller stops the game.
        assertEquals(362, black.turns);
    }
}
