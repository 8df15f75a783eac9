/*
 * Collects free-text feedback and reports it as a tracking event instead of sending it anywhere
 * directly. onCreate inflates the layout, and initViews wires up two pieces. A text watcher
 * enables the send button only while the box holds text. A click handler prefixes the text with
 * app and device details, hands it to EventTracker, clears the box and shows a thank-you toast.
 * The window also switches fullscreen with orientation, both at start and on each configuration
 * change.
 */
package cn.garlavik.aq.module.feedback;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import cn.garlavik.aq.R;
import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.util.TextUtil;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.DeviceInfo;
import cn.garlavik.lib.base.util.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {

    /**
     * Assigned in initViews after the text watcher is added. The watcher reads this field on every
     * text change, so it must be set before the user can type.
     */
    private Button sendButton;

    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_feedback);

        final EditText contentText = findViewById(R.id.content);
        contentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box after a send also passes through here, so the button is
                // disabled again until new text is typed.
                sendButton.setEnabled(!TextUtils.isEmpty(s));
            }
        });
        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(v -> sendFeedback(contentText, v));
        // Applies the starting orientation. Later changes arrive through onConfigurationChanged.
        applyFullscreenForOrientation(getResources().getConfiguration());
    }

    // Fullscreen in landscape, normal window in portrait
    private void applyFullscreenForOrientation(Configuration config) {
        // Orientations other than landscape and portrait leave the window flags as they are.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
    }

    private void sendFeedback(EditText contentText, View button) {
        Editable content = contentText.getText();
        // Emptiness is checked again even though the button is disabled for empty text, so a send
        // with nothing typed does nothing.
        if (!TextUtils.isEmpty(content)) {
            Map<String, String> params = new HashMap<>();
            // Fields are joined with " ; " in this order: version, a fixed store name, timestamp,
            // model, brand, OS version, then the user's text. They all go as one string under the
            // Content key.
            String info = AppInfo.getVersionName()
                    + " ; GooglePlay ; " + TextUtil.currentTimestamp()
                    + " ; " + DeviceInfo.getModel()
                    + " ; " + DeviceInfo.getBrand()
                    + " ; " + DeviceInfo.getSystemVersion()
                    + " ; " + content.toString();
            params.put("Content", info);
            EventTracker.trackEventWithProps(this, "3_FEED_BACK_CONTENT", params);

            contentText.setText("");
            ToastUtil.showResource(R.string.thanks);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyFullscreenForOrientation(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
