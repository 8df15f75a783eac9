/*
 * Handles the hawk-eye menu item by queueing a HawkEyeTask built from the current game, with the
 * work done on a new thread. If the game came from a loaded SGF record, that record is reused as
 * is. Otherwise the board is written to an SGF file in storage directory 2 and parsed back into
 * the task. Success is shown as a toast posted to the UI thread. IO and SGF parse failures are
 * only printed, so no toast appears for them.
 */
package cn.garlavik.aq.module.common;

import android.view.MenuItem;

import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.common.sgf.SgfWriter;
import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.GameResult;
import cn.garlavik.aq.module.hawkeye.HawkEyeTask;
import cn.garlavik.aq.module.hawkeye.HawkEyeTaskManager;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.aq.util.TextUtil;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.toast.ToastUtil;
import cn.garlavik.lib.sgf.SGFException;

import java.io.File;
import java.io.IOException;

public class HawkEyeTaskHelper extends ActivityLifecycleListener<GameContext> {

    public HawkEyeTaskHelper(BaseActivity activity, GameContext model) {
        super(activity, model);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_hawk_eye) {
            Thread th = new Thread() {
                @Override
                public void run() {
                    HawkEyeTask task = new HawkEyeTask();
                    if (model.sgf != null) { // 加载SGF直接添加到任务
                        task.mSGF = model.sgf;
                        HawkEyeTaskManager.getInstance().addTask(task);
                        runOnUiThread(this::showSuccessToastAgain);
                        return;
                    }
                    try {
                        Game game = model.featureBoard.getGame();
                        // This point is reached only when model.sgf is null, so each ternary here
                        // takes its second branch. Names come from the engines' toString, komi and
                        // result come from the Game, and the game name is empty.
                        String blackName = model.sgf != null ? model.sgf.mBlackPlayer : model.blackEngine.toString();
                        String whiteName = model.sgf != null ? model.sgf.mWhitePlayer : model.whiteEngine.toString();
                        float komi = model.sgf != null ? model.sgf.mKomi : game.getKomi();
                        GameResult result = game.getGameResult();
                        // A game that has no result yet gives an empty result string.
                        String resultString = model.sgf != null ? model.sgf.mResult : (result != null ? result.toString() : "");
                        String gameName = model.sgf != null ? model.sgf.getGameName() : "";
                        // 2: directory for SGF files
                        String baseFileName = StoragePaths.getDirectory(2) + AppInfo.getVersionName() + "-" + TextUtil.currentTimestamp();
                        // The file is written first and then read back from the path SgfWriter
                        // derives from the base name. As a result, the task holds a parsed record
                        // just like the loaded-SGF case.
                        SgfWriter.write(model.goBoard, blackName, whiteName, String.valueOf(komi), resultString, gameName, baseFileName);
                        task.mSGF = SgfParser.parse(new File(SgfWriter.getFilePath(baseFileName)));
                        HawkEyeTaskManager.getInstance().addTask(task);
                        runOnUiThread(this::showSuccessToast);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SGFException e) {
                        e.printStackTrace();
                    }
                }

                private void showSuccessToast() {
                    ToastUtil.showResource(R.string.import_success);
                }

                private void showSuccessToastAgain() {
                    ToastUtil.showResource(R.string.import_success);
                }
            };
            // The thread is started and true is returned at once, so the menu callback does not
            // wait for the write and parse.
            th.start();
            return true;
        }
        // Any other menu item is passed on to the parent listener.
        return super.onMenuItemSelected(item);
    }
}
