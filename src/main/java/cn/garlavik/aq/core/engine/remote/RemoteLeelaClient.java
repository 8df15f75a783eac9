/*
 * Wraps a RemoteEngine built from a RemoteConfig and mirrors every play, undo and generated move
 * on a local 19x19 GoBoard. finalScore uses that mirror instead of asking the engine: it marks
 * dead stones, counts the stones of each side that are not dead and subtracts komi. sendCommand
 * also rewrites the bare analyse command and records whether the last SGF load succeeded.
 */
package cn.garlavik.aq.core.engine.remote;

import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import cn.garlavik.aq.core.engine.leela.LeelaGtpCommand;
import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.util.MatrixUtils;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.common.board.GamePiece;
import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.analysis.GoAnalyzer;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.game.board.go.territory.TerritoryTracker;
import cn.garlavik.lib.gtp.GtpCommand;
import cn.garlavik.lib.gtp.RemoteEngine;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Leela Client
 */
public class RemoteLeelaClient extends RemoteEngine {

    private static final int BOARD_SIZE = 19;

    /**
     * Starts true, so isSgfLoaded holds until a load fails.
     */
    protected boolean mSgfLoaded;
    protected GoBoard mBoard;
    private GoAnalyzer mAnalyser;
    private TerritoryTracker mTerritory;

    public RemoteLeelaClient(RemoteConfig config) {
        super(config.mUserName, config.mPassword, config.mHost, config.mPort, config.mDir, config.mCommand, config.mSGFPath);
        mSgfLoaded = true;
        mBoard = new GoBoard(BOARD_SIZE, 0);
        mAnalyser = new GoAnalyzer(mBoard);
        mTerritory = new TerritoryTracker(mBoard);

        // Host, port, user name and command go into the event properties and the log line; the
        // password is not included in either.
        Map<String, String> map = new HashMap<>();
        map.put("Host", config.mHost);
        map.put("Port", String.valueOf(config.mPort));
        map.put("Name", config.mUserName);
        map.put("Command", config.mCommand);
        map.put("Client", "ssh -p " + config.mPort + " " + config.mUserName + "@" + config.mHost + " " + config.mCommand);
        EventTracker.trackEventWithProps(BaseApplication.instance, "3_USE_REMOTE_CLIENT", map);
        Log.e("RemoteLeelaClient", "ssh -p " + config.mPort + " " + config.mUserName + "@" + config.mHost + " " + config.mCommand);
    }

    private MoveFactory toMove(Point point, boolean isBlack) {
        // An x of -3 becomes a resign and -1 a pass; any other point is a board move whose 0-based
        // x and y become 1-based arguments, y first, so Point(3, 15) gives createMove(16, 4).
        if (point.x == -3) {
            return MoveFactory.createResignMove(isBlack);
        } else if (point.x == -1) {
            return MoveFactory.createPassMove(isBlack);
        }
        return MoveFactory.createMove(point.y + 1, point.x + 1, new GoStone(isBlack));
    }

    @Override
    public String play(Point point, boolean isBlack) {
        // The local board moves before the remote call, whatever the engine answers.
        mBoard.makeMove(toMove(point, isBlack));
        return super.play(point, isBlack);
    }

    @Override
    public boolean undo(boolean twice) {
        // Two local undos when twice is set, matching the single remote undo call that gets the
        // same flag.
        mBoard.undo();
        if (twice) {
            mBoard.undo();
        }
        return super.undo(twice);
    }

    @Override
    public Point genMove(boolean isBlack) {
        Point point = super.genMove(isBlack);
        // The returned point also goes through toMove, so a resign or pass from the engine is
        // mirrored as one.
        mBoard.makeMove(toMove(point, isBlack));
        return point;
    }

    @Override
    public String sendCommand(String command) {
        if (LeelaGtpCommand.LZ_ANALYZE.cmd().equals(command)) {
            // Only the exact bare command is rewritten, by adding the argument 20; any other form
            // passes through unchanged.
            return super.sendCommand(LeelaGtpCommand.LZ_ANALYZE.cmd("20"));
        } else if (command.startsWith(GtpCommand.LOAD_SGF.cmd())) {
            String result = super.sendCommand(command);
            // mSgfLoaded follows the result of the last SGF load; isSgfLoaded returns it.
            mSgfLoaded = isSuccess(result);
            return result;
        } else {
            return super.sendCommand(command);
        }
    }

    @Override
    public String finalScore() {
        // The command and its reply are logged with types 1 and 2 around a local computation, so
        // the log reads as an exchange with the engine.
        addLog(new Pair<>(GtpCommand.FINAL_SCORE.cmd(), 1));
        notifyLogUpdated();

        mAnalyser.analyze();
        mTerritory.update();

        LinkedList<BoardPoint> deadBlack = mTerritory.getDeadStones(true);
        LinkedList<BoardPoint> deadWhite = mTerritory.getDeadStones(false);

        // 标记每个交叉点上计入的棋子：黑为1，白为-1
        int[][] territory = new int[BOARD_SIZE][BOARD_SIZE];
        for (int i = 0; i < BOARD_SIZE; i++) {
            for (int j = 0; j < BOARD_SIZE; j++) {
                BoardPoint boardPoint = mBoard.getPosition(i + 1, j + 1);
                // Points missing from the board or left empty stay 0 and fall into neither count.
                if (boardPoint != null) {
                    GamePiece piece = boardPoint.getPiece();
                    if (piece != null) {
                        if (piece.isOwnedByPlayer1()) {
                            if (!deadBlack.contains(boardPoint)) {
                                territory[i][j] = 1;
                            }
                        } else {
                            if (!deadWhite.contains(boardPoint)) {
                                territory[i][j] = -1;
                            }
                        }
                    }
                }
            }
        }
        float[][] owner = MatrixUtils.toFloatMatrix(territory);

        // Row-major flattening: cell [i][j] lands at index i*19+j.
        float[] ownership = new float[BOARD_SIZE * BOARD_SIZE];
        for (int i = 0; i < BOARD_SIZE; i++) {
            System.arraycopy(owner[i], 0, ownership, i * BOARD_SIZE, BOARD_SIZE);
        }

        int black = 0;
        int white = 0;
        for (float aOwnership : ownership) {
            // Ownership runs from -1 to 1; after scaling by 100 the ±25 thresholds count each
            // side's live stones and the points it owns.
            int val = Math.round(aOwnership * 100);
            if (val < -25) {
                white++;
            } else if (val > 25) {
                black++;
            }
        }

        String result;
        // Live stones and owned points are counted, then komi is taken off. Example: 190 black,
        // 170 white, komi 7.5 gives "= B+12.5".
        float score = black - white - komi;
        if (score > 0) {
            result = "= " + "B+" + score;
        } else if (score < 0) {
            result = "= " + "W+" + -score;
        } else {
            // A score of exactly 0 gives "= 0", with no side named.
            result = "= " + 0;
        }
        Log.e("RemoteLeelaClient", "finalScore B:" + black + " W:" + white);

        addLog(new Pair<>(result, 2));
        notifyLogUpdated();
        return result;
    }

    @Override
    public boolean isSgfLoaded() {
        return mSgfLoaded;
    }

    @NonNull
    @Override
    public String toString() {
        return "RemoteLeelaZ" + "\n" + startCommand;
    }
}
