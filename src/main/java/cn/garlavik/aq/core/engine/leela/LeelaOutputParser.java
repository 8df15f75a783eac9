/*
 * Consumes Leela's console output one line at a time, after the parent listener has had a chance
 * to reject each line, and keeps a win-ratio estimate for the current position. A "Thinking at
 * most" line arms the parser. The next eval line sets a provisional score and starts a new batch
 * of move summaries. A "visits, nodes" line closes the batch, publishes it and takes the value of
 * its top-scoring move. A nan eval line instead marks the load as failed and shows a blocking
 * dialog.
 */
package cn.garlavik.aq.core.engine.leela;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.NumberUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Leela's output lines to track the evaluation of the current position.
 */
public class LeelaOutputParser extends LeelaWeightErrorListener {

    // 0: idle, 1: eval read, 2: reading move summaries, 3: summaries done
    private volatile int state = 0;

    /**
     * Eval taken from the line after "Thinking at most"; getWinRatio falls back to it while
     * bestValue is not positive.
     */
    private float bestScore;

    /**
     * Value of the highest-scoring move in a closed batch; starts at 0 and changes only when a
     * batch yields a positive value.
     */
    private float bestValue;

    /**
     * Moves from the last completed batch; replaced as a whole when a batch closes.
     */
    private Map<String, AnalyseMove> publishedMoves = new ConcurrentHashMap<>();

    /**
     * Moves parsed since the last accepted eval line, keyed by coordinate so a repeated coordinate
     * overwrites the earlier summary.
     */
    private Map<String, AnalyseMove> pendingMoves = new ConcurrentHashMap<>();

    private boolean expectingEval = false;

    @Override
    public boolean handleLine(String line) {
        // A false from the parent stops processing of this line.
        if (!super.handleLine(line)) {
            return false;
        }
        // The dialog goes through runOnUiThread, so it is shown on the UI thread whichever thread
        // delivers the line.
        if (line.startsWith("NN eval=nan") || line.startsWith("root eval=nan")) {
            MobclickAgent.reportError(BaseApplication.instance, "Load leela weight exception:" + line);
            loadFailed = true;
            BaseActivity activity = BaseApplication.instance.getTopActivity();
            if (activity != null) {
                if (!activity.isActivityDestroyed()) {
                    activity.runOnUiThread(() -> showLoadFailedDialog(activity));
                }
            }
            return false;
        }
        if (line.startsWith("Thinking at most")) {
            expectingEval = true;
        } else if (line.startsWith("NN eval=") || line.startsWith("root eval=")) {
            // Only the first eval line after "Thinking at most" counts; later ones are ignored
            // until the flag is armed again.
            if (expectingEval) {
                expectingEval = false;
                float score = -1;
                String scoreStr = "";
                if (line.startsWith("NN eval=")) {
                    // Cuts the prefix: "NN eval=" is 8 characters and "root eval=" is 10, so "root
                    // eval=0.47" yields "0.47".
                    scoreStr = line.substring(8);
                } else if (line.startsWith("root eval=")) {
                    scoreStr = line.substring(10);
                }
                score = NumberUtil.parseFloat(scoreStr);
                bestScore = score;

                // Starts a new batch; the published moves stay visible until this batch closes.
                pendingMoves.clear();
                state = 1;
            }
        } else if (state == 1 || state == 2) {
            Pattern pattern = Pattern.compile("(.*?) visits, (.*?) nodes", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(line);
            // A "visits, nodes" line ends the summary list.
            if (matcher.find()) {
                publishedMoves.clear();
                publishedMoves.putAll(pendingMoves);

                // Picks the highest score, e.g. D4 with score 0.6 and value 0.55 beats Q16 with
                // 0.4 and 0.48, giving 0.55. Scores not above -1 are never picked, and an empty
                // batch leaves value at -1.
                float maxScore = -1;
                float value = -1f;
                for (Map.Entry<String, AnalyseMove> entry : publishedMoves.entrySet()) {
                    AnalyseMove move = entry.getValue();
                    float score = move.getScore();
                    if (score > maxScore) {
                        maxScore = score;
                        value = move.mValue;
                    }
                }

                // A non-positive value keeps the previous bestValue.
                if (value > 0) {
                    bestValue = value;
                }

                state = 3;
            } else {
                // Any other line in this phase is tried as a move summary; lines that fromSummary
                // returns null for are dropped.
                state = 2;
                LeelaAnalyseMove move = LeelaAnalyseMove.fromSummary(line);
                if (move != null) {
                    pendingMoves.put(move.mCoordinate, move);
                }
            }
        }
        return true;
    }

    @Override
    public float getWinRatio() {
        // Example: with bestValue 0 and bestScore 0.52 this returns 0.52; once a batch sets
        // bestValue to 0.55, that value wins.
        return bestValue <= 0 ? bestScore : bestValue;
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, which only dismisses it.
     */
    private static void showLoadFailedDialog(BaseActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(activity.getString(R.string.run_leela_weight_failed));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.show();
    }
}
