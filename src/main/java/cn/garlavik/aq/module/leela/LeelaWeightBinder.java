/*
 * Binds one downloadable network weight to a list row and drives its download from the row's state
 * button. bindData checks the downloader's task for the weight and whether the target file exists,
 * then picks one of three states: downloaded (use and delete), in progress or paused, or not
 * started. Each download event and each state change runs the refresh callback given to the
 * constructor, so the list rebinds from the new state. Choosing a downloaded weight sends its path
 * back to the calling activity and finishes it.
 */
package cn.garlavik.aq.module.leela;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.res.R;
import cn.garlavik.ezdownload.DownloadListener;
import cn.garlavik.ezdownload.DownloadStatus;
import cn.garlavik.ezdownload.task.DownloadTask;
import cn.garlavik.lib.base.adapter.DelegateResolver;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.DeviceUtil;
import cn.garlavik.lib.base.util.NumberUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LeelaWeightBinder implements ItemDelegate<LeelaWeight> {

    private ImageView ivDelete;

    private TextView nameView;

    private TextView authorView;

    private TextView blockView;

    private Button stateButton;

    private TextView descriptionView;

    private Activity activity;

    private LeelaWeight weight;

    private Runnable refreshCallback;

    /**
     * The activity shows dialogs, starts the homepage intent and receives the chosen path as its
     * result. The callback is run after each change that should redraw the list.
     */
    public LeelaWeightBinder(final Activity activity, Runnable callback) {
        this.activity = activity;
        this.refreshCallback = callback;
    }

    /**
     * This one listener is shared by every task this binder starts or attaches to. It does no UI
     * work itself and only asks the owner to refresh, so the progress text is read again from the
     * downloader on the next bind.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onStart() {
            refreshCallback.run();
        }

        @Override
        public void onProgress(float v) {
            refreshCallback.run();
        }

        @Override
        public void onComplete() {
            // LeelaWeightDownloader has renamed the finished file to the target path.
            refreshCallback.run();
        }
    };

    private void showDeleteDialog(final LeelaWeight weight) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(R.string.dialog_do_you_delete_message);
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> deleteWeight(weight, dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    /**
     * The return value of delete is ignored. The refresh then rebinds the row, and with the file
     * gone it shows the start state, or the task state if the downloader still holds a task.
     */
    private void deleteWeight(final LeelaWeight weight, DialogInterface dialog, int which) {
        new File(weight.getTargetPath()).delete();
        refreshCallback.run();
    }

    /**
     * Does nothing for an empty homepage. A failure to parse or start the view intent, such as no
     * app able to open it, is printed and otherwise ignored.
     */
    private void openHomepage(LeelaWeight weight, View view) {
        if (!TextUtils.isEmpty(weight.homepage)) {
            try {
                Uri uri = Uri.parse(weight.homepage);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * completeDownload and task are the values captured at bind time. With the file present, the
     * path goes back as RESULT_OK under KEY_WEIGHT_PATH, and a usage event is tracked with a label
     * built from source, name and blocks, such as LeelaZ-12-256x40. Otherwise a missing task
     * starts a download, a suspended task resumes and any other status pauses.
     */
    private void onStateClick(boolean completeDownload, LeelaWeight weight, DownloadTask task, View view) {
        if (completeDownload) {
            Intent data = new Intent();
            data.putExtra("KEY_WEIGHT_PATH", weight.getTargetPath());
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();

            Map<String, String> values = new HashMap<>();
            values.put("LeelaWeight", weight.source + "-" + weight.name + "-" + weight.blocks);
            EventTracker.trackEventWithProps(activity, "3_USE_LEELA_WEIGHT", values);
        } else {
            if (task != null) {
                if (task.getStatus() == DownloadStatus.SUSPEND) {
                    LeelaWeightDownloader.getInstance().resumeDownload(weight);
                } else {
                    LeelaWeightDownloader.getInstance().pauseDownload(weight);
                }
            } else {
                LeelaWeightDownloader.getInstance().startDownload(weight, downloadListener);
            }
            refreshCallback.run();
        }
    }

    private void onDeleteClick(LeelaWeight weight, View view) {
        showDeleteDialog(weight);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_leela_weight;
    }

    @Override
    public void initViewWithAdapter(View view, DelegateResolver<LeelaWeight> resolver) {
        this.ivDelete = view.findViewById(R.id.delete);
        this.nameView = view.findViewById(R.id.name);
        this.authorView = view.findViewById(R.id.author);
        this.blockView = view.findViewById(R.id.block);
        this.stateButton = view.findViewById(R.id.state);
        this.descriptionView = view.findViewById(R.id.description);
    }

    @Override
    public void bindData(LeelaWeight weight, int position) {
        // 绑定数据
        this.weight = weight;
        // 绑定事件
        ivDelete.setOnClickListener(v -> onDeleteClick(weight, v));
        nameView.setText(weight.name);
        authorView.setText(weight.source);
        // Only an item with a homepage gets the underline and the link click; a recycled row
        // loses those of the weight it showed before.
        if (!TextUtils.isEmpty(weight.homepage)) {
            authorView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            authorView.setOnClickListener(v -> openHomepage(weight, v));
        } else {
            authorView.getPaint().setUnderlineText(false);
            authorView.setOnClickListener(null);
        }
        blockView.setText(weight.blocks);
        // The task and the file's presence are read once per bind and captured by the click
        // listener below, so a click acts on the state the row showed.
        final DownloadTask task = LeelaWeightDownloader.getInstance().getTask(weight);
        final boolean exists = new File(weight.getTargetPath()).exists();
        if (exists) {
            ivDelete.setVisibility(View.VISIBLE);
            stateButton.setText(R.string.use);
        } else {
            ivDelete.setVisibility(View.GONE);
            if (task != null) {
                // Attaches the shared listener on every bind of an unfinished task, so events from
                // a task found in the downloader also refresh this list.
                task.addListener(downloadListener);
                if (task.getStatus() != DownloadStatus.SUSPEND) {
                    // Any status other than SUSPEND shows the progress. The value is formatted by
                    // NumberUtil.format with 2 and followed by a percent sign.
                    stateButton.setText(NumberUtil.format(LeelaWeightDownloader.getInstance().getProgress(weight), 2) + "%");
                } else {
                    stateButton.setText(R.string.resume_download);
                }
            } else {
                stateButton.setText(R.string.start_download);
            }
        }
        stateButton.setOnClickListener(v -> onStateClick(exists, weight, task, v));
        String description;
        // Chinese devices get description and all others get descriptionEn. An empty text hides
        // the view and a non-empty one shows it again, which a recycled row needs.
        if (DeviceUtil.isChinese()) {
            description = weight.description;
        } else {
            description = weight.descriptionEn;
        }
        if (TextUtils.isEmpty(description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }
    }
}
