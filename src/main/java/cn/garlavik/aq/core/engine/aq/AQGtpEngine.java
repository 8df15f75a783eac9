/*
 * Drives a Go engine by keeping two board models in step: a FeatureBoard that feeds the shared
 * AQNetworkCache, and a 19x19 GoBoard used for territory counting. Both sit on top of the GTP
 * bookkeeping in BaseEngine. Opponent moves enter through play, and engine moves come from
 * genMove, which reads the network's policy and value and then applies its chosen point to both
 * boards. undo rolls both boards back together. Points use x == -1 for a pass and x == -3 for
 * resignation, and the board-touching methods branch on those markers.
 */
package cn.garlavik.aq.core.engine.aq;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import cn.garlavik.aq.core.engine.BaseEngine;
import cn.garlavik.aq.core.model.Chain;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.util.BoardPrinter;
import cn.garlavik.aq.util.MatrixUtils;
import cn.garlavik.lib.base.util.RandomUtils;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.Stone;
import cn.garlavik.lib.board.StoneColor;
import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.common.board.GamePiece;
import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.analysis.GoAnalyzer;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.game.board.go.territory.TerritoryTracker;
import cn.garlavik.lib.gtp.GtpCommand;
import cn.garlavik.lib.gtp.GtpCoordinates;

import java.util.HashSet;
import java.util.LinkedList;

public class AQGtpEngine extends BaseEngine {

    private Context context;
    /**
     * Selects how genMove picks a move: 0 plays the top policy move outright, while 1 may sample
     * among the top candidates and may resign.
     */
    private int analysisMode;

    protected AQConfig config;
    /**
     * Shared singleton whose pools are set up in connect and whose cache is cleared in release.
     */
    protected AQNetworkCache network;

    protected FeatureBoard featureBoard;
    protected GoBoard goBoard;
    /**
     * Last and second-to-last points applied to the boards, from either side; both are null until
     * moves are played.
     */
    protected Point lastPoint;
    protected Point previousPoint;

    /**
     * Both analysers are bound to goBoard at construction, so they read whatever moves it holds
     * when finalScore runs.
     */
    private GoAnalyzer territoryAnalysis;
    private TerritoryTracker territoryTracker;

    public AQGtpEngine(Context context, AQConfig config, int analysisMode) {
        this.context = context;
        this.config = config;
        this.analysisMode = analysisMode;

        network = AQNetworkCache.getInstance();

        featureBoard = new FeatureBoard(6.5f);
        goBoard = new GoBoard(19, 0);

        // 初始化领地分析器
        territoryAnalysis = new GoAnalyzer(goBoard);
        territoryTracker = new TerritoryTracker(goBoard);
    }

    @Override
    public String play(Point point, boolean isBlack) {
        return playMove(point, isBlack, false);
    }

    /**
     * Applies an externally supplied move to both boards before BaseEngine sees it, with black
     * encoded as byte 1 and white as -1. The fast flag is passed on negated to the FeatureBoard
     * internal methods. A resign marker records the resignation in the feature board's Game
     * instead of placing a stone.
     */
    public String playMove(Point point, boolean isBlack, boolean fast) {
        if (point.x == -3) {
            featureBoard.getGame().resign(isBlack ? StoneColor.BLACK : StoneColor.WHITE);
        } else if (point.x == -1) {
            featureBoard.playPassMoveInternal(isBlack ? (byte) 1 : (byte) -1, !fast);
        } else {
            HashSet<Chain> changedGroups = new HashSet<>();
            featureBoard.playMoveInternal(point.x, point.y, isBlack ? (byte) 1 : (byte) -1, changedGroups, !fast);
        }

        // Runs for every move kind, so goBoard gets one record per call and stays the same depth
        // as featureBoard for undo.
        goBoard.makeMove(toMoveRecord(point, isBlack));

        // The last two moves (genMove records the engine's own) are kept so genMove can tell when
        // both players have just passed.
        previousPoint = lastPoint;
        lastPoint = point;

        return super.play(point, isBlack);
    }

    @Override
    public void release() {
        super.release();
        network.clearCache();
    }

    @Override
    public boolean undo(boolean twice) {
        featureBoard.undo();
        goBoard.undo();
        if (twice) {
            featureBoard.undo();
            goBoard.undo();
        }
        return super.undo(twice);
    }

    @Override
    public boolean isLadderEscapeFail(boolean isBlack, Point pos) {
        if (pos != null && pos.x != -1 && pos.x != -3) {
            Game game = featureBoard.getGame();
            Stone stone = new Stone();
            stone.color = isBlack ? StoneColor.BLACK : StoneColor.WHITE;
            stone.intersection = new Intersection(pos.x, pos.y);
            if (featureBoard.getKOPos() == -1 && game.isLadderEscapeFail(stone)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean connect(String... commands) {
        // Short-circuits: if the network pools fail to initialise, BaseEngine.connect is never
        // called and false is returned.
        return network.initPools() && super.connect(commands);
    }

    @Override
    public Point genMove(boolean isBlack) {
        addLog(new Pair(GtpCommand.GEN_MOVE.cmd(toColor(isBlack)), 1));
        notifyLogUpdated();

        // Stats are reset here and logged just before returning, so they cover only this call.
        network.resetStats();

        Point result = null;
        try {
            if (analysisMode == 0) {
                int p = topMoves().second[0];
                result = new Point(p % boardSize, p / boardSize);
            } else {
                // 思考中
                String thinking = "Thinking at most " + timeSetting + " seconds...";
                addLog(new Pair(thinking, 3));
                notifyLogUpdated();
                notifyResponse(thinking);
                // 评估胜率
                float nnEval = 1.0f - (1.0f - network.getValue(featureBoard, isBlack ? 1 : 0)) / 2.0f;
                String msg = "NN eval=" + nnEval + "\n";
                addLog(new Pair(msg, 3));
                notifyLogUpdated();
                notifyResponse(msg);

                if (lastPoint != null) {
                    // 最近两步都是PASS且已超过120手，则直接PASS
                    if (lastPoint.x == -1 && previousPoint != null && previousPoint.x == -1 && featureBoard.getCurrentMoveNumber() > 120) {
                        result = new Point(-1, -1);
                    }
                }
                if (result == null) {
                    if (analysisMode == 0) {
                        int p = topMoves().second[0];
                        result = new Point(p % boardSize, p / boardSize);
                    } else if (analysisMode == 1) {
                        Pair<float[], int[]> moves = topMoves();
                        float[] policy = moves.first;
                        int[] top = moves.second;
                        int p = top[0];
                        // Sampling only happens when the best move's policy is at most 0.5; a more
                        // confident top move is played directly.
                        if (policy[top[0]] <= 0.5f) {
                            // Sums the candidates' policies in whole percent, truncating after
                            // each addition, so policies 0.4, 0.3 and 0.2 give a total of about
                            // 90.
                            int totalCount = 0;
                            for (int t : top) {
                                if (t != -1) {
                                    totalCount = (int) (totalCount + policy[t] * 100.0f);
                                }
                            }
                            float draw = RandomUtils.nextInt(1, totalCount) / 100.0f;
                            float totalProb = 0.0f;
                            // Walks from the lowest-ranked candidate upward, adding policies until
                            // the running total passes the draw. With 0.4, 0.3, 0.2 and a draw of
                            // 0.25, the 0.2 alone is not enough but 0.2 + 0.3 = 0.5 is, so the
                            // second-ranked move is played. If no total passes the draw, p stays
                            // at the top move.
                            for (int m = top.length - 1; m >= 0; m--) {
                                if (top[m] != -1) {
                                    totalProb += policy[top[m]];
                                    if (totalProb > draw) {
                                        p = top[m];
                                        break;
                                    }
                                }
                            }
                        }
                        result = new Point(p % boardSize, p / boardSize);
                        // Resigns instead when the rescaled eval is at or below mResignRatio
                        // percent and more than 120 moves have been played; a ratio of 10 means
                        // eval <= 0.1.
                        if (nnEval <= config.mResignRatio / 100.0f && featureBoard.getCurrentMoveNumber() > 120) {
                            result = new Point(-3, -3);
                        }
                    }
                }
            }

            // The engine's own move goes through playPassMove or playMove rather than the Internal
            // variants used by playMove, and every branch mirrors it onto goBoard.
            if (result.x == -3) {
                featureBoard.getGame().resign(isBlack ? StoneColor.BLACK : StoneColor.WHITE);
                goBoard.makeMove(toMoveRecord(result, isBlack));
            } else if (result.x == -1) {
                featureBoard.playPassMove(isBlack ? (byte) 1 : (byte) -1);
                goBoard.makeMove(toMoveRecord(result, isBlack));
            } else {
                HashSet<Chain> changedGroups = new HashSet<>();
                featureBoard.playMove(result.x, result.y, isBlack ? (byte) 1 : (byte) -1, changedGroups);
                goBoard.makeMove(toMoveRecord(result, isBlack));
            }
            previousPoint = lastPoint;
            lastPoint = result;
            String msg = "= " + GtpCoordinates.toVertex(result, boardSize);
            addLog(new Pair(msg, 2));
            notifyLogUpdated();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        network.logStats();
        return result;
    }

    @Override
    public boolean isLadderCaptureFail(boolean isBlack, Point pos) {
        if (pos != null && pos.x != -1 && pos.x != -3) {
            Game game = featureBoard.getGame();
            Stone stone = new Stone();
            stone.color = isBlack ? StoneColor.BLACK : StoneColor.WHITE;
            stone.intersection = new Intersection(pos.x, pos.y);
            if (featureBoard.getKOPos() == -1 && game.isLadderCaptureFail(stone)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String finalScore() {
        addLog(new Pair(GtpCommand.FINAL_SCORE.cmd(), 1));
        notifyLogUpdated();

        String result;
        // 对弈结束后进行领地分析
        territoryAnalysis.analyze();
        // 行棋组分析
        territoryTracker.update();
        LinkedList<BoardPoint> blackDeadStones = territoryTracker.getDeadStones(true);
        LinkedList<BoardPoint> whiteDeadStones = territoryTracker.getDeadStones(false);
        // i and j run 0..18 while getPosition is called 1-based with i + 1 and j + 1; a null
        // position, an empty point or a dead stone leaves 0.
        int[][] ownership = new int[19][19];
        for (int i = 0; i < 19; i++) {
            for (int j = 0; j < 19; j++) {
                BoardPoint boardPoint = goBoard.getPosition(i + 1, j + 1);
                if (boardPoint != null) {
                    GamePiece piece = boardPoint.getPiece();
                    if (piece != null) {
                        if (piece.isOwnedByPlayer1() && !blackDeadStones.contains(boardPoint)) {
                            ownership[i][j] = 1;
                        } else if (!piece.isOwnedByPlayer1() && !whiteDeadStones.contains(boardPoint)) {
                            ownership[i][j] = -1;
                        }
                    }
                }
            }
        }

        // Flattens the matrix row by row into 361 entries, with row y starting at index y * 19.
        float[][] oldMatrix = MatrixUtils.toFloatMatrix(ownership);
        float[] matrix = new float[361];

        for (int y = 0; y < 19; y++) {
            System.arraycopy(oldMatrix[y], 0, matrix, y * 19, 19);
        }
        int countB = 0;
        int countW = 0;
        // Entries are only -1, 0 or 1, so the ±25 thresholds on the value times 100 count exactly
        // the 1s for black and the -1s for white.
        for (float f : matrix) {
            if (Math.round(100.0f * f) < -25) {
                countW++;
            } else {
                if (Math.round(100.0f * f) > 25) {
                    countB++;
                }
            }
        }
        // For example, 184 black and 170 white points with komi 6.5 give 7.5, reported as "=
        // B+7.5". A negative score is reported under W with its sign flipped.
        float score = (float) countB - (float) countW - (float) featureBoard.getGame().getKomi();
        if (score > 0.0f) {
            result = "= " + "B+" + score;
        } else if (score < 0.0f) {
            result = "= " + "W+" + (-score);
        } else {
            result = "= " + "0";
        }
        Log.e("AQClient", "finalScore B:" + countB + " W:" + countW);

        addLog(new Pair(result, 2));
        notifyLogUpdated();

        return result;
    }

    /**
     * Returns the full policy array together with the indices of up to eight highest-policy
     * points, best first, skipping any policy below 0.002770083; unused slots stay -1. The network
     * is given a clone of featureBoard, not the live object.
     */
    private Pair<float[], int[]> topMoves() throws CloneNotSupportedException {
        FeatureBoard deepCopy = (FeatureBoard) featureBoard.clone();
        float[] policy = network.getPolicy(deepCopy);
        // 按策略值从高到低保留前8个落子点的下标
        int[] top = new int[8];
        for (int k = 0; k < top.length; ++k) {
            top[k] = -1;
        }
        for (int k = 0; k < policy.length; k++) {
            float v = policy[k];
            if (v < 0.002770083f) {
                continue;
            }
            // A point enters only if the last slot is free or it beats the current eighth. The
            // loop finds the first slot it outranks, arraycopy shifts the tail down by one and
            // drops the last entry, and k is written there. Ties go after existing entries, so
            // equal policies keep index order.
            if (top[top.length - 1] == -1 || v > policy[top[top.length - 1]]) {
                int i;
                for (i = 0; i < top.length; i++) {
                    if (top[i] == -1 || v > policy[top[i]]) {
                        break;
                    }
                }
                System.arraycopy(top, i, top, i + 1, top.length - 1 - i);
                top[i] = k;
            }
        }
        return new Pair<float[], int[]>(policy, top);
    }

    @Override
    @NonNull
    public String toString() {
        return "AQ\n" + config.mPo + "Po";
    }

    @Override
    public String showBoard() {
        BoardPrinter.printBoard(featureBoard.getBoard());
        System.out.println(goBoard.toString());
        return super.showBoard();
    }

    /**
     * Builds the GoBoard move record: -3 and -1 become resign and pass, and other points go to
     * createMove as y + 1 then x + 1, so (3, 15) becomes 16, 4.
     */
    MoveFactory toMoveRecord(Point p, boolean isBlack) {
        if (p.x == -3) {
            return MoveFactory.createResignMove(isBlack);
        } else if (p.x == -1) {
            return MoveFactory.createPassMove(isBlack);
        } else {
            return MoveFactory.createMove(
                    p.y + 1,
                    p.x + 1,
                    new GoStone(isBlack));
        }
    }

}
