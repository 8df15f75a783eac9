/*
 * Drives the AQ engine classes with networks that are installed again before each test. The tests
 * cover a genmove from the play client, a pass when no move is legal, pause and resume, the play
 * panel's config, rounds from the review analyser, the connect that fails without a value network,
 * and the download of missing networks. playMoves plays MOVES on an engine, black first, and can
 * repeat them on a FeatureBoard so that the answer is checked against the same position.
 */
package cn.garlavik.aq.core.engine.aq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.util.Pair;
import android.view.View;

import cn.garlavik.aq.R;
import cn.garlavik.aq.core.engine.AQEngineLauncher;
import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.core.engine.AnalyseListener;
import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.engine.AnalyseMoveListener;
import cn.garlavik.aq.core.engine.Analyser;
import cn.garlavik.aq.core.engine.aq.strategy.SearchStrategy;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.testing.StandInWeb;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.GtpCoordinates;
import cn.garlavik.aq.testing.EngineFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * AQ plays and analyses with the generated networks of stubs/, through its own GTP classes.
 */
@RunWith(RobolectricTestRunner.class)
public class AQEngineTest {

    /**
     * The served copy of the networks; the download test compares the value file with it.
     */
    private static final File NETWORKS = new File("stubs/www/files.example/resources/AQ");

    // A position of twelve moves, past the opening moves AQ picks at random, so genmove searches.
    private static final String[] MOVES = {"Q16", "D4", "Q4", "D16", "C14", "R6", "F17", "O3", "R14", "C6", "E3", "P17"};

    @Before
    public void installNetworks() throws Exception {
        // Runs before each test, since some tests delete or unload the networks.
        EngineFiles.installAqNetworks();
    }

    private static void playMoves(AQGtpEngine engine, FeatureBoard board) {
        boolean black = true;
        for (String vertex : MOVES) {
            Point p = GtpCoordinates.toPoint(vertex, 19);
            engine.play(p, black);
            if (board != null) {
                // Each move gets its own new set, which the test never reads.
                board.playMove(p.x, p.y, black ? FeatureBoard.BLACK : FeatureBoard.WHITE, new HashSet<>());
            }
            black = !black;
        }
    }

    @Test
    public void genMoveAnswersALegalMove() {
        AQConfig config = new AQConfig();
        config.mPo = 50;
        AQPlayClient engine = new AQPlayClient(RuntimeEnvironment.getApplication(), config);
        assertTrue(engine.connect());
        engine.setBoardSize(19);
        engine.setKomi(6.5f);
        engine.setTimeSettings(1);
        FeatureBoard board = new FeatureBoard(6.5f);
        playMoves(engine, board);

        Point move = engine.genMove(true);
        engine.release();

        // Each move is logged once, and the move is answered with candidate lines.
        int plays = 0;
        int candidates = 0;
        for (Pair<String, Integer> line : engine.getLogQueue()) {
            plays += line.first.equals("play black Q16") ? 1 : 0;
            // fromSummary returns null for lines that are not candidate summaries.
            candidates += AQAnalyseMove.fromSummary(line.first) != null ? 1 : 0;
        }
        assertEquals(1, plays);
        assertTrue(candidates > 0);

        assertTrue("on the board: " + move, move.x >= 0 && move.x < 19 && move.y >= 0 && move.y < 19);
        // FeatureBoard takes a point as the index x + 19 * y.
        assertTrue("legal: " + move, board.isLegal(move.x + 19 * move.y, FeatureBoard.BLACK));
    }

    /** Black has no legal point on a white board with two eyes, so the search passes. */
    @Test
    public void searchPassesWhenNoCandidateIsLegal() {
        // The network pools are set up first, since the search runs without a client.
        AQNetworkCache.getInstance().initPools();
        FeatureBoard board = new FeatureBoard(6.5f);
        // White fills points 1 to 359, leaving 0 and 360 empty as the two eyes.
        for (int p = 1; p < 360; p++) {
            board.playMoveInternal(p, FeatureBoard.WHITE, new HashSet<>(), p == 359);
        }
        // (-1, -1) is the pass.
        assertEquals(new Point(-1, -1), new SearchStrategy(board).generateMove(true));
    }

    @Test
    public void resumeWakesEveryPausedThread() throws Exception {
        SearchStrategy search = new SearchStrategy(new FeatureBoard(6.5f));
        search.pause();
        List<Thread> waiters = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each thread blocks in waitIfPaused until the search is resumed.
            Thread waiter = new Thread(search::waitIfPaused);
            waiter.setDaemon(true);
            waiter.start();
            waiters.add(waiter);
        }
        for (Thread waiter : waiters) {
            // Both threads must already be waiting before resume; otherwise they could pass
            // without ever blocking.
            while (waiter.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        search.resume();
        for (Thread waiter : waiters) {
            // Joins with a 5 s timeout, so a thread left waiting fails the test instead of hanging
            // it.
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        }
    }

    @Test
    public void playPanelStartsAnAQPlayerForTheOtherColour() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        PlayPanel panel = new PlayPanel(activity);
        // The view is made with true, yet launch fills the white config and sets mIsBlack to
        // false.
        View view = panel.createView(true);
        ((PlusMinusEditText) view.findViewById(R.id.po_edit)).setNumber(200);
        ((PlusMinusEditText) view.findViewById(R.id.time_edit)).setNumber(3);
        GameConfig config = new GameConfig();

        // launch reads the two fields into mPo and mWhiteTime.
        assertTrue(panel.launch(config));

        AQConfig aqConfig = (AQConfig) config.mWhiteConfig;
        assertEquals(200, aqConfig.mPo);
        assertFalse(aqConfig.mIsBlack);
        assertEquals(3, config.mWhiteTime);
        assertTrue(AQEngineLauncher.getClient(aqConfig) instanceof AQPlayClient);
    }

    @Test
    public void analysisGivesCandidateLinesItsParserReads() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AQReviewHandler analyser = new AQReviewHandler(activity, new AQConfig());
        CountDownLatch roundEnded = new CountDownLatch(1);
        Map<String, AnalyseMove> moves = new HashMap<>();
        analyser.insertListener(0, new AnalyseMoveListener() {
            @Override
            public void onAnalyseEnd() {
                // lines read before the analysis was switched on are not kept, so a first round can end empty
                if (roundEnded.getCount() > 0 && !analyser.getMoves().isEmpty()) {
                    moves.putAll(analyser.getMoves());
                    roundEnded.countDown();
                }
            }
        });
        analyser.startAnalyser();
        for (int i = 0; i < MOVES.length; i++) {
            // Even indexes are black moves, matching playMoves.
            analyser.playMove(GtpCoordinates.toPoint(MOVES[i], 19), i % 2 == 0);
        }
        analyser.startAnalyse(1);
        assertTrue(roundEnded.await(120, TimeUnit.SECONDS));
        // Analysis is stopped before destroy; the moves are checked after that, from the copy made
        // in the listener.
        analyser.stopAnalyse();
        analyser.destroy();

        for (AnalyseMove move : moves.values()) {
            // Each coordinate must parse as a point on a 19 board.
            assertNotNull(move.mCoordinate, GtpCoordinates.toPoint(move.mCoordinate, 19));
            assertTrue(move.mValue >= 0 && move.mValue <= 1);
            assertTrue(move.mPlayouts > 0);
        }
    }

    /** Without its value network the analyser's connect fails, and it connects once the network is back. */
    @Test
    @SuppressWarnings("unchecked")
    public void analyserWithoutAValueNetworkFailsToConnectAndCanRetry() throws Exception {
        AQNetworkCache.getInstance().initPools();
        // valueNets is static, so it is read through reflection with a null target.
        Field field = AQNetworkCache.class.getDeclaredField("valueNets");
        field.setAccessible(true);
        List<Object> valueNets = (List<Object>) field.get(null);
        // A copy of the loaded nets, used to restore them in the finally block.
        List<Object> loaded = new ArrayList<>(valueNets);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AQReviewHandler analyser = new AQReviewHandler(activity, new AQConfig());
        BlockingQueue<Boolean> connects = new LinkedBlockingQueue<>();
        analyser.addClientListener(new AnalyseListener() {
            @Override
            public void onOpen(GtpEngine engine) {
                connects.add(true);
            }

            @Override
            public void onClose(GtpEngine engine) {
                connects.add(false);
            }
        });
        // Both the cached nets and the file are removed, so connect has no value network from
        // either source.
        valueNets.clear();
        AQFileHelper.deleteValueFile();
        try {
            analyser.startAnalyser();
            // The first event must be a close, with no open before it.
            assertEquals(false, connects.poll(60, TimeUnit.SECONDS));
        } finally {
            // Restored in finally so the retry and later tests have their networks.
            valueNets.addAll(loaded);
            EngineFiles.installAqNetworks();
        }
        // The same analyser is started again and must now open.
        analyser.startAnalyser();
        assertEquals(true, connects.poll(60, TimeUnit.SECONDS));
        analyser.destroy();
    }

    @Test
    public void missingNetworksAreDownloadedBeforeTheEngineStarts() throws Exception {
        StandInWeb.ensureRunning();
        AQFileHelper.deletePolicyFile();
        AQFileHelper.deleteValueFile();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        GameConfig config = new GameConfig();

        // launch returns false while the networks are missing; config.mAnalyseConfig is only set
        // after the download completes.
        assertFalse(new AqAnalyseEngine(activity).launch(config));
        // Waits up to 300 × 50 ms = 15 s, idling the main looper so that posted callbacks run.
        for (int i = 0; i < 300 && config.mAnalyseConfig == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertTrue(AQFileHelper.isCacheValid());
        // The downloaded value file has the same length as the served one.
        assertEquals(new File(NETWORKS, "AQValue.pb").length(), new File(AQFileHelper.getValueFileName()).length());
        assertTrue(AQEngineStarter.getEngine(config.mAnalyseConfig) instanceof Analyser);
    }
}
