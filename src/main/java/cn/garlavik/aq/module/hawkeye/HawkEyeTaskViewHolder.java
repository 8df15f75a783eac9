/*
 * Binds one analysis task to a list row and handles its delete, rename and state buttons. bindData
 * stores the task and wires the listeners. updateState then maps the task's state to the progress
 * text and the button. onStateClick checks the states in the same order: it opens a finished
 * analysis, asks the host to configure an analyser when there is none, or toggles pause and resume
 * when one is connected. Rename and delete go through dialogs and end in the shared task manager,
 * which persists the list.
 */
package cn.garlavik.aq.module.hawkeye;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.adapter.DelegateResolver;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.adapter.ItemHolder;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.base.util.ViewInflater;

public class HawkEyeTaskViewHolder implements ItemDelegate<HawkEyeTask> {

    private BaseActivity context;
    /**
     * Called when the state button is tapped on a task that has no analyser, leaving analyser
     * setup to the host.
     */
    private ConfigAnalyserListener listener;

    private ImageView deleteButton;
    private TextView nameView;
    private ImageView editButton;
    private TextView progressView;
    private Button stateButton;

    private HawkEyeTask task;

    public HawkEyeTaskViewHolder(BaseActivity context, ConfigAnalyserListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void saveGameName(EditText textInput, HawkEyeTask task, AlertDialog dialog, View v) {
        // An empty entry returns without dismissing, so the dialog stays open for another try.
        if (TextUtils.isEmpty(textInput.getText())) {
            return;
        }

        // The new name is written to the field and then read back through getGameName for the row.
        task.mSGF.mGameName = textInput.getText().toString();
        nameView.setText(task.mSGF.getGameName());

        EventTracker.trackEvent(context, "3_CHANGE_SGF_NAME");

        dialog.dismiss();

        // The rename is persisted by saving the manager's whole task list, not just this task.
        HawkEyeTaskManager.getInstance().saveTasks();
    }

    private void confirmDelete(HawkEyeTask task) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(R.string.dialog_do_you_delete_message);
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> deleteTask(task, dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    private void deleteTask(HawkEyeTask task, DialogInterface dialog, int which) {
        // removeTask, including stopping and destroying the analyser, runs on this background
        // thread, so the manager's change callback also fires there.
        new Thread() {
            @Override
            public void run() {
                HawkEyeTaskManager.getInstance().removeTask(task);
            }
        }.start();
    }

    private void onStateClick(HawkEyeTask task, View v) {
        // Order matters: a finished task always opens. A task whose analyser exists but is not
        // connected falls through every branch and gets no action, matching the disabled button in
        // updateState.
        if (task.isAnalysed()) {
            HawkEyeActivity.start(context, task.mSGF);
            EventTracker.trackEvent(context, "3_AI_HAWK_EYE_SGF");
        } else if (task.isAnalyserNull()) {
            listener.onConfigAnalyser(task);
        } else if (task.isAnalyserConnected()) {
            if (task.isAnalysing()) {
                task.pauseAnalyse();
            } else {
                task.resumeAnalyse();
            }
        }
    }

    private void updateState() {
        // Progress is scaled by 100 before being formatted to one decimal place, so a progress of
        // 0.25 shows as 25 percent.
        progressView.setText(NumberUtil.format(task.getProgress() * 100, 1) + "%");
        if (task.isAnalysed()) {
            stateButton.setEnabled(true);
            stateButton.setText(R.string.open);
            // The name is marked selected only in the finished and no-analyser states.
            nameView.setSelected(true);
        } else if (task.isAnalyserNull()) {
            stateButton.setEnabled(true);
            stateButton.setText(R.string.analyse);
            nameView.setSelected(true);
        } else if (task.isAnalyserConnected()) {
            stateButton.setEnabled(true);
            stateButton.setText(task.isAnalysing() ? R.string.pause : R.string.analyse);
            nameView.setSelected(false);
        } else {
            // Other analyser states disable the button without setting its text, so it keeps
            // whatever label it last had.
            stateButton.setEnabled(false);
            nameView.setSelected(false);
        }
    }

    private void showRenameDialog(HawkEyeTask task) {
        // Renaming needs a game record; without one the edit tap does nothing.
        if (task.mSGF == null) {
            return;
        }

        String name = task.mSGF.getGameName();

        View content = ViewInflater.inflate(context, R.layout.dialog_edit);
        EditText textInput = content.findViewById(R.id.input);
        textInput.append(name);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.sgf_name);
        builder.setView(content);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.setNeutralButton(R.string.dialog_cancel, null);

        AlertDialog dialog = builder.show();
        // The positive button is given a null listener in the builder and its click handler is
        // replaced after show. Because of this, a click runs saveGameName instead of the default
        // dismiss, and the dialog closes only when a non-empty name is saved.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(v -> saveGameName(textInput, task, dialog, v));
    }

    private void onEditClick(HawkEyeTask task, View v) {
        showRenameDialog(task);
    }

    private void onDeleteClick(HawkEyeTask task, View v) {
        confirmDelete(task);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_hawk_eye;
    }

    @Override
    public void initViewWithHolder(View convertView, DelegateResolver<HawkEyeTask> resolver,
                                   ItemHolder holder) {
        // The row opts out of recycling. The views found below are kept in fields of this delegate
        // and read later by updateState.
        holder.setIsRecyclable(false);

        deleteButton = convertView.findViewById(R.id.delete);
        nameView = convertView.findViewById(R.id.name);
        editButton = convertView.findViewById(R.id.edit);
        progressView = convertView.findViewById(R.id.progress);
        stateButton = convertView.findViewById(R.id.state);
    }

    @Override
    public void bindData(HawkEyeTask data, int position) {
        // updateState reads this field rather than the parameter, so it must be set before
        // updateState runs.
        task = data;

        // Delete and edit are wired before the null-record check, so a task without a game record
        // can still be deleted. Its name, state button and progress are left unset.
        deleteButton.setOnClickListener(v -> onDeleteClick(data, v));
        editButton.setOnClickListener(v -> onEditClick(data, v));
        if (data.mSGF == null) {
            return;
        }

        nameView.setText(data.mSGF.getGameName());
        stateButton.setOnClickListener(v -> onStateClick(data, v));
        updateState();
    }

    public interface ConfigAnalyserListener {
        void onConfigAnalyser(HawkEyeTask data);
    }
}
