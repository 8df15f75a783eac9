/*
 * Holds one game under review and drives its analysis one move at a time. mAnalysingIndex is the
 * last move with recorded results: -1 before any, and at least the move count once done. Each call
 * to next skips a move that already has results, or stores the engine's suggestions in the move,
 * flags slips and tesuji, updates match rates and plays it. Past the last move it stores the final
 * suggestions on the SGF and shuts the engine. The analyser is transient, so startAnalyse replays
 * finished moves for a saved task.
 */
package cn.garlavik.aq.module.hawkeye;

import android.graphics.Point;
import android.util.Log;

import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.engine.Analyser;
import cn.garlavik.lib.gtp.GtpCoordinates;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HawkEyeTask implements Serializable {

    private static final long serialVersionUID = 42L;

    // 对局SGF
    public SGF mSGF;

    // 分析器
    public transient Analyser mAnalyser;

    // 正在分析着法的索引
    public int mAnalysingIndex = -1;

    // 上一手的最高建议着法
    public AnalyseMove mLastBestMove;

    /**
     * Starts the engine and replays moves 0..mAnalysingIndex (at most every move, for a finished
     * task) so a resumed task goes on from where it stopped. Does nothing without an analyser.
     */
    public void startAnalyse(int timePerMove) {
        if (mAnalyser != null) {
            // 开始分析
            mAnalyser.startAnalyse(timePerMove);

            // 已经分析过的手数就不用再分析了
            if (mAnalysingIndex >= 0) {
                // For example, mAnalysingIndex 4 replays moves 0 to 4, five moves, so the engine's
                // board matches where analysis stopped; the size bound caps a finished task.
                for (int i = 0; i < mAnalysingIndex + 1 && i < mSGF.getMovesWithoutPass().size(); i++) {
                    SGFMove move = mSGF.getMovesWithoutPass().get(i);
                    mAnalyser.playMove(new Point(move.mPosition.x, move.mPosition.y), move.mIsBlack);
                    Log.e("HawkEye", "跳过分析:" + (i + 1) + "/" + mSGF.getMovesWithoutPass().size());
                }
            }
        }
    }

    public void stopAnalyse() {
        if (mAnalyser != null) {
            mAnalyser.stopAnalyse();
        }
    }

    public void pauseAnalyse() {
        if (mAnalyser != null) {
            mAnalyser.pause();
        }
    }

    public void resumeAnalyse() {
        if (mAnalyser != null) {
            mAnalyser.resumeAnalyse();
        }
    }

    /**
     * Returns (index + 1) / moves; for example, index 9 of 40 moves gives 0.25 and index -1 gives
     * 0. With no SGF it returns 0, and for an empty game or an index at or past the end it returns
     * 1.
     */
    public float getProgress() {
        if (mSGF == null) {
            return 0;
        }
        List<SGFMove> moves = mSGF.getMovesWithoutPass();
        if (moves.isEmpty()) {
            return 1;
        }
        if (mAnalysingIndex >= moves.size()) {
            return 1;
        }
        return (mAnalysingIndex + 1) / (float) moves.size();
    }

    public boolean isAnalysing() {
        return mAnalyser != null && mAnalyser.isAnalysing();
    }

    /**
     * Requires mSGF to be set; becomes true once next has stepped past the last move.
     */
    public boolean isAnalysed() {
        return mAnalysingIndex >= mSGF.getMovesWithoutPass().size();
    }

    /**
     * The field is cleared even when no analyser existed, so isAnalyserNull is true afterwards.
     */
    public void destroyAnalyser() {
        if (mAnalyser != null) {
            mAnalyser.destroy();
        }
        mAnalyser = null;
    }

    public boolean isAnalyserNull() {
        return mAnalyser == null;
    }

    public boolean isAnalyserConnected() {
        return mAnalyser != null && mAnalyser.isReady();
    }

    /**
     * The activity's pacing listener calls this once the per-move time has passed. When the engine
     * has no suggestions yet, the index stays put and the same move is tried on the next call.
     */
    public void next() {
        if (mAnalyser == null) {
            return;
        }

        List<SGFMove> moves = mSGF.getMovesWithoutPass();
        if (moves.isEmpty()) {
            // Past the last move: the task counts as analysed
            mAnalysingIndex = 0;
            mAnalyser.stopAnalyse();
            mAnalyser.destroy();
            return;
        }

        // 获取当前着法已有的分析结果，如果不为空证明是之前分析过的，需要跳过
        Map<String, AnalyseMove> heatMap = new ConcurrentHashMap<>();
        SGFMove nextMove = null;
        // Past the last move the bounds check leaves heatMap as the empty new map, which sends
        // control on to the engine query.
        if (mAnalysingIndex + 1 >= 0 && mAnalysingIndex + 1 < moves.size()) {
            nextMove = moves.get(mAnalysingIndex + 1);
            heatMap = nextMove.mHeatMap;
        }
        // A move that already holds results, for example from a saved task, is only played on the
        // engine and takes no analysis time.
        if (!heatMap.isEmpty()) {
            mAnalysingIndex++;
            mAnalyser.playMove(new Point(nextMove.mPosition.x, nextMove.mPosition.y), nextMove.mIsBlack);
            Log.e("HawkEye", "跳过分析:" + (mAnalysingIndex + 1) + "/" + moves.size());
            return;
        }

        // 获取分析结果，如果不为空才更新分析的索引
        heatMap = mAnalyser.getMoves();
        if (heatMap.isEmpty()) {
            return;
        }
        mAnalysingIndex++;

        // An index equal to the move count means these suggestions come after the last move and
        // belong to the whole game.
        if (mAnalysingIndex >= 0 && mAnalysingIndex < moves.size()) {
            SGFMove move = moves.get(mAnalysingIndex);

            // 写入SGF
            move.mHeatMap.putAll(heatMap);

            // AnalyseMove最佳着法
            float max = -1;
            AnalyseMove bestMove = null;
            // Picks the suggestion with the highest getScore; on a tie, the first one met in map
            // order is kept.
            for (Map.Entry<String, AnalyseMove> entry : heatMap.entrySet()) {
                AnalyseMove currentMove = entry.getValue();
                float currentValue = currentMove.getScore();
                if (currentValue > max) {
                    max = currentValue;
                    bestMove = currentMove;
                }
            }
            move.mBestMove = bestMove;

            // 检测昏招
            AnalyseMove aiMove = heatMap.get(GtpCoordinates.toVertex(new Point(move.mPosition.x, move.mPosition.y), mSGF.mBoardSize));
            if (aiMove != null) {
                float value = aiMove.mValue - move.mBestMove.mValue;
                if (value < -0.1f) {
                    addSlipMove(value, mAnalysingIndex);
                }
            }

            // 检测妙手
            if (mLastBestMove != null) {
                // For example, a previous best of 0.30 and a current best of 0.40 give 1 - 0.40 -
                // 0.30 = 0.30 > 0.1, so the previous move, index - 1, is recorded.
                float value = 1.0f - bestMove.mValue - mLastBestMove.mValue;
                if (value > 0.1f) {
                    addTesujiMove(value, mAnalysingIndex - 1);
                }
            }
            mLastBestMove = bestMove;

            // Runs after mBestMove is set, so the current move counts toward its own rates.
            updateCoincidence(moves, move);

            // 下手
            mAnalyser.playMove(new Point(move.mPosition.x, move.mPosition.y), move.mIsBlack);
            Log.e("HawkEye", "正在分析:" + (mAnalysingIndex + 1) + "/" + moves.size());
        } else {
            // 分析完成
            mSGF.mHeatMap.putAll(heatMap);

            // 停止分析
            mAnalyser.stopAnalyse();
            mAnalyser.destroy();
        }
    }

    /**
     * 吻合度: the shares of the mover's checked moves so far that were the engine's first choice
     * and that were among its candidates, in 0..1, for the coincidence chart.
     */
    private void updateCoincidence(List<SGFMove> moves, SGFMove move) {
        int count = 0;
        int first = 0;
        int candidate = 0;
        // Only moves of the same colour that have a best move are counted. For example, 4 such
        // black moves, 1 played as first choice and 3 among the suggestions, give 0.25 and 0.75.
        for (int i = 0; i <= mAnalysingIndex; i++) {
            SGFMove checked = moves.get(i);
            if (checked.mIsBlack == move.mIsBlack && checked.mBestMove != null) {
                String coordinate = GtpCoordinates.toVertex(new Point(checked.mPosition.x, checked.mPosition.y), mSGF.mBoardSize);
                count++;
                first += coordinate.equals(checked.mBestMove.mCoordinate) ? 1 : 0;
                candidate += checked.mHeatMap.containsKey(coordinate) ? 1 : 0;
            }
        }
        if (move.mIsBlack) {
            move.mBlackFirstCoincidence = first / (float) count;
            move.mBlackCoincidence = candidate / (float) count;
        } else {
            move.mWhiteFirstCoincidence = first / (float) count;
            move.mWhiteCoincidence = candidate / (float) count;
        }
    }

    private void addSlipMove(float value, int index) {
        SGFMove move = mSGF.getMovesWithoutPass().get(index);
        String coordinate = GtpCoordinates.toVertex(new Point(move.mPosition.x, move.mPosition.y), mSGF.mBoardSize);

        SlipMove slipMove = new SlipMove();
        slipMove.mCoordinate = coordinate;
        // Colour is stored as 1 for black and -1 for white; the number is 1-based, so index 0 is
        // move 1.
        slipMove.mColor = move.mIsBlack ? (byte) 1 : (byte) -1;
        slipMove.mNumber = index + 1;
        slipMove.mValue = value;
        // contains uses SlipMove.equals, so a move analysed again after a resume is not listed
        // twice.
        if (!mSGF.mSlipMoves.contains(slipMove)) {
            mSGF.mSlipMoves.add(slipMove);
        }
    }

    private void addTesujiMove(float value, int index) {
        SGFMove move = mSGF.getMovesWithoutPass().get(index);
        String coordinate = GtpCoordinates.toVertex(new Point(move.mPosition.x, move.mPosition.y), mSGF.mBoardSize);

        TesujiMove tesujiMove = new TesujiMove();
        tesujiMove.mCoordinate = coordinate;
        tesujiMove.mColor = move.mIsBlack ? (byte) 1 : (byte) -1;
        tesujiMove.mNumber = index + 1;
        tesujiMove.mValue = value;
        // Same duplicate check, through TesujiMove.equals on number, colour and coordinate.
        if (!mSGF.mTesujiMoves.contains(tesujiMove)) {
            mSGF.mTesujiMoves.add(tesujiMove);
        }
    }
}
