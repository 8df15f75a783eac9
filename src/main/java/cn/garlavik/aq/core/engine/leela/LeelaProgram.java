/*
 * Runs the LeelaZ engine over GTP and copies each played or generated move onto a local 19x19
 * GoBoard, which finalScore then counts by itself instead of asking the engine. If the config
 * turns on the ladder patch and the AQ cache is valid, a second engine is kept in step with Leela.
 * play, undo, connect and release are passed on to it, and genMove asks it whether Leela's move
 * loses a ladder; if so, its own move is used instead. getEngineFile copies the right binary for
 * the device from raw resources while the stored version marker is below the current one.
 * sendCommand also records whether the last loaded SGF counts as loaded.
 */
package cn.garlavik.aq.core.engine.leela;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import cn.garlavik.aq.core.engine.BaseEngine;
import cn.garlavik.aq.core.engine.aq.AQConfig;
import cn.garlavik.aq.core.engine.aq.AQFileHelper;
import cn.garlavik.aq.core.engine.aq.AQGtpEngine;
import cn.garlavik.aq.resources.R;
import cn.garlavik.aq.util.MatrixUtils;
import cn.garlavik.aq.util.TextUtil;
import cn.garlavik.lib.base.util.DeviceUtil;
import cn.garlavik.lib.base.util.FileUtil;
import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.common.board.GamePiece;
import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.analysis.GoAnalyzer;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.game.board.go.territory.TerritoryTracker;
import cn.garlavik.lib.gtp.GtpCommand;
import cn.garlavik.lib.gtp.GtpCoordinates;
import cn.garlavik.lib.gtp.GtpProgram;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

/**
 * LeelaZ 程序
 */
public class LeelaProgram extends GtpProgram {

    /**
     * Used to find the private engines directory and to read the default shared preferences.
     */
    private Context context;
    private LeelaConfig config;
    /**
     * The two-argument constructor sets this to true, and each load-SGF command overwrites it;
     * isSgfLoaded returns it.
     */
    protected boolean sgfLoaded;
    private File engineDir; // 引擎目录
    private File engineFile; // 引擎文件

    // 用于追踪当前局面
    protected GoBoard board; // 棋盘状态
    /**
     * Reads the shared board; finalScore runs it before the territory tracker.
     */
    private GoAnalyzer analyzer; // 分析器
    private TerritoryTracker territory; // 领土分析器

    /**
     * Stays null unless the ladder patch was created in the constructor, so each forwarding call
     * checks for null first.
     */
    private BaseEngine ladderPatch; // 征子补丁

    public LeelaProgram(Context context, LeelaConfig config) {
        this(context, config, true);
    }

    public LeelaProgram(Context context, LeelaConfig config, boolean sgfLoaded) {
        super();
        this.context = context;
        this.config = config;
        this.sgfLoaded = sgfLoaded;
        engineDir = this.context.getDir("engines", Context.MODE_PRIVATE);
        engineFile = new File(engineDir, "LeelaZ");
        // The size is fixed at 19, which matches the 19x19 loop in finalScore.
        board = new GoBoard(19, 0);
        analyzer = new GoAnalyzer(board);
        territory = new TerritoryTracker(board);

        // The patch engine is created only when both the config flag is set and AQFileHelper
        // reports a valid cache.
        if (config.mLadderPatch && AQFileHelper.isCacheValid()) {
            ladderPatch = new AQGtpEngine(this.context, new AQConfig(), 0);
        }
    }

    /**
     * 坐标点转棋盘走子
     */
    private MoveFactory toBoardMove(Point point, boolean isBlack) {
        MoveFactory move;
        // Point x of -1 means pass and -3 means resign; any other point is 0-based and is shifted
        // to the board's 1-based row and column.
        if (point.x == -1) {
            move = MoveFactory.createPassMove(isBlack);
        } else if (point.x == -3) {
            move = MoveFactory.createResignMove(isBlack);
        } else {
            // Example: Point(3, 15) becomes createMove(16, 4), because the row comes from y and
            // the column from x, each plus one.
            move = MoveFactory.createMove(point.y + 1, point.x + 1, new GoStone(isBlack));
        }
        return move;
    }

    @Override
    public String play(Point point, boolean isBlack) {
        // The patch gets the move before Leela does, so both engines hold the same position.
        if (ladderPatch != null) {
            ladderPatch.play(point, isBlack);
        }

        // The local board copy is updated before the command goes to Leela.
        board.makeMove(toBoardMove(point, isBlack));

        return super.play(point, isBlack);
    }

    @Override
    public String sendCommand(String cmd) {
        // Only a bare analyze command, equal to the command name with no arguments, is rewritten
        // to carry "20". One that already has arguments does not match and passes through
        // unchanged.
        if (LeelaGtpCommand.LZ_ANALYZE.cmd().equals(cmd)) {
            // 通用分析指令
            cmd = LeelaGtpCommand.LZ_ANALYZE.cmd("20");

        } else if (cmd.startsWith(GtpCommand.LOAD_SGF.cmd())) {
            // 加载SGF
            String response = super.sendCommand(cmd);

            // 判断SGF加载是否正确
            boolean sgfLoaded = false;
            if (isSuccess(response)) {
                // The path is everything after the command name and one separating space. For
                // example, "<name> /sdcard/a.sgf" gives "/sdcard/a.sgf".
                String filePath = cmd.substring(GtpCommand.LOAD_SGF.cmd().length() + 1);
                File file = new File(filePath);
                // A load counts only when the engine replied with success, the file exists and its
                // parent directory path has no CJK characters. Otherwise the flag ends up false
                // even though the engine accepted the file.
                if (file.exists() && !TextUtil.containsCjk(file.getParent())) {
                    sgfLoaded = true;
                }
            }
            // Every load-SGF command resets the field, so a failed load clears an earlier success.
            this.sgfLoaded = sgfLoaded;

            return response;
        }
        return super.sendCommand(cmd);
    }

    @Override
    public void release() {
        // The patch engine is shut down before Leela itself.
        if (ladderPatch != null) {
            ladderPatch.release();
            Log.e("LeelaZeroProgram", "征子补丁关闭");
        }
        super.release();
    }

    @Override
    public boolean undo(boolean complete) {
        if (ladderPatch != null) {
            // The patch undoes with the same flag, so it stays aligned with Leela.
            ladderPatch.undo(complete);
        }

        // One move is always taken back on the local board, and a complete undo takes back a
        // second one.
        board.undo();
        if (complete) {
            board.undo();
        }

        return super.undo(complete);
    }

    @Override
    public boolean connect(String... params) {
        // Without a config nothing is started, including the ladder patch.
        if (config == null) {
            return false;
        }

        if (ladderPatch != null) {
            ladderPatch.connect();
            Log.e("LeelaZeroProgram", "征子补丁启动");
        }

        // A positive mPo adds "-p" with that limit; otherwise the flag is left out. In both
        // branches the thread count is at least 1, so mThread 0 gives "-t 1".
        if (config.mPo > 0) {
            return super.connect("-g", "--noponder", "-p", String.valueOf(config.mPo),
                    "-r", String.valueOf(config.mResignRatio),
                    "-w", config.mWeight, "-m", String.valueOf(4),
                    "-b", String.valueOf(config.mMarginTime),
                    "-t", String.valueOf(Math.max(1, config.mThread)));
        } else {
            return super.connect("-g", "--noponder",
                    "-r", String.valueOf(config.mResignRatio),
                    "-w", config.mWeight, "-m", String.valueOf(4),
                    "-b", String.valueOf(config.mMarginTime),
                    "-t", String.valueOf(Math.max(1, config.mThread)));
        }
    }

    @Override
    public Point genMove(boolean isBlack) {
        // Leela has already recorded its own move by the time this returns. That is why a
        // replacement below must undo it first.
        Point point = super.genMove(isBlack);

        if (ladderPatch != null) {
            // The patch checks Leela's move against its own position, on which this move has not
            // been played yet.
            boolean fixEscape = ladderPatch.isLadderEscapeFail(isBlack, point);
            boolean fixAtari = ladderPatch.isLadderCaptureFail(isBlack, point);
            if (fixEscape || fixAtari) {
                Point newPoint = ladderPatch.genMove(isBlack);
                Log.e("LeelaZeroProgram", "征子补丁修复:" + GtpCoordinates.toVertex(point, boardSize) + "->" + GtpCoordinates.toVertex(newPoint, boardSize));
                // Leela's recorded move is undone and the patch's move is played in its place, so
                // Leela, the local board and the returned point all agree.
                super.undo(false); // 先悔棋一步再填新点
                super.play(newPoint, isBlack);
                point = newPoint;
            } else {
                // When no fix is needed, the patch still has to receive Leela's move to stay in
                // step.
                ladderPatch.play(point, isBlack);
            }

            ladderPatch.showBoard();
        }

        // The local board receives whichever move was finally chosen, either Leela's or the
        // patch's.
        board.makeMove(toBoardMove(point, isBlack));

        return point;
    }

    @Override
    public String finalScore() {
        // The score command is written to the log as if it had been sent, tagged 1, and the
        // computed reply is tagged 2 further down.
        addLog(new Pair<>(GtpCommand.FINAL_SCORE.cmd(), 1));
        notifyLogUpdated();

        // 这里直接强行分析得出结果，不走Leela
        {
            // Dead stones are analysed before the territory update, and the dead-stone lists below
            // are read after both.
            analyzer.analyze(); // 分析死子
            territory.update(); // 计算领土

            LinkedList<BoardPoint> black = territory.getDeadStones(true);
            LinkedList<BoardPoint> white = territory.getDeadStones(false);

            int height = 19, width = 19;
            // This local array hides the territory field for the rest of the block.
            int[][] territory = new int[height][width];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // Board positions are 1-based, so the array cell (i, j) maps to position (i +
                    // 1, j + 1).
                    BoardPoint boardPoint = this.board.getPosition(i + 1, j + 1);
                    if (boardPoint != null) {
                        GamePiece piece = boardPoint.getPiece();
                        if (piece != null) {
                            // Only stones are marked: a living black stone is +1 and a living
                            // white stone is -1. Dead stones and empty points stay 0.
                            if (piece.isOwnedByPlayer1() && !black.contains(boardPoint)) {
                                territory[i][j] = 1;
                            } else if (!piece.isOwnedByPlayer1() && !white.contains(boardPoint)) {
                                territory[i][j] = -1;
                            }
                        }
                    }
                }
            }

            // 得到领地图后直接统计领地子数
            float[][] floats = MatrixUtils.toFloatMatrix(territory);
            // The map is flattened row by row, so cell (i, j) lands at index i * 19 + j.
            float[] weights = new float[height * width];
            for (int i = 0; i < height; i++) {
                System.arraycopy(floats[i], 0, weights, i * width, width);
            }

            // 计算领地估值
            String cmd;
            int nb = 0;
            int nw = 0;
            for (float w : weights) {
                // Values are scaled by 100 and only those above 25 or below -25 are counted: living
                // stones and the points each side owns.
                int i = Math.round(w * 100);
                // A cell of +1 scales to 100 and counts for black, -1 gives -100 and counts for
                // white, and 0 counts for neither.
                if (i < -25) { // 白子
                    nw++;
                } else if (i > 25) { // 黑子
                    nb++;
                }
            }
            // Example: nb 185, nw 176 and komi 7.5 give 1.5, so the result is "= B+1.5". A diff of
            // -0.5 gives "= W+0.5".
            float diff = nb - nw - komi;
            if (diff > 0) {
                cmd = "= " + "B+" + diff;
            } else if (diff < 0) {
                cmd = "= " + "W+" + -diff;
            } else {
                // The "= 0" result appears only when the difference is exactly zero.
                cmd = "= " + "0";
            }
            Log.e("LeelaZeroProgram", "finalScore B:" + nb + " W:" + nw);
            addLog(new Pair<>(cmd, 2));
            notifyLogUpdated();
            return cmd;
        }
    }

    @Override
    public boolean isSgfLoaded() {
        return sgfLoaded;
    }

    @Override
    public File getEngineFile() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0 and also triggers the copy. Once 190404 is stored, later calls
        // return the existing file without copying it again.
        if (preference.getInt("leelaz_version", 0) < 190404) {
            if (DeviceUtil.isArm64()) {
                FileUtil.copyRawResource(context, engineFile, R.raw.leelaz_v8a);
            } else {
                FileUtil.copyRawResource(context, engineFile, R.raw.leelaz_v7a);
            }

            try {
                // chmod runs as a child process, and waitFor makes sure the mode is set before the
                // file is returned. Errors are only printed, and the version marker is still
                // written afterwards.
                Process process = new ProcessBuilder("chmod", "777", engineFile.getAbsolutePath()).start();
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = preference.edit();
            editor.putInt("leelaz_version", 190404);
            editor.apply();
        }
        return engineFile;
    }

    @NonNull
    @Override
    public String toString() {
        // The result has two lines. For example, weight "/x/w.gz" with mPo 1600 gives "LeelaZ",
        // then "w.gz 1600Po".
        return "LeelaZ" + '\n' + new File(config.mWeight).getName() + " " + config.mPo + "Po";
    }
}
