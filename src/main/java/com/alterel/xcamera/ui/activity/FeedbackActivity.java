/*
 * Every tap is reported before its action runs, so the click report goes out even when the action
 * then stops for lack of network or QQ. Submit checks connectivity first and finishes the screen
 * right after handing both texts to FeedbackReport, without waiting for any result. The QQ path
 * also checks the network first and shows a separate message when the group cannot be opened.
 */
package com.alterel.xcamera.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.FeedbackClickReport;
import com.alterel.xcamera.analytics.event.FeedbackReport;
import com.alterel.xcamera.ui.widget.GroupInviteDialog;
import com.alterel.xcamera.util2.NetworkUtils;

/**
 * Sends the feedback text and contact as a feedback report, or opens the QQ group. Each tap is
 * reported as a feedback click: 1 send, 2 QQ group, 3 back.
 */
public class FeedbackActivity extends BaseCameraActivity implements View.OnClickListener {
    private EditText contentEdit;
    private EditText contactEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        contentEdit = (EditText) findViewById(R.id.feedback_content_et);
        contactEdit = (EditText) findViewById(R.id.feedback_contact_et);
        findViewById(R.id.feedback_submit_btn).setOnClickListener(this);
        findViewById(R.id.feedback_qq_tv).setOnClickListener(this);
        findViewById(R.id.feedback_back_iv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_submit_btn:
                new FeedbackClickReport().reportFeedbackClick((byte) 1);
                submit();
                break;
            case R.id.feedback_qq_tv:
                new FeedbackClickReport().reportFeedbackClick((byte) 2);
                // The network is checked before trying QQ; only when online does a false return
                // from openQqGroup show the no-QQ message.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.feedback_no_network, Toast.LENGTH_SHORT).show();
                } else if (!GroupInviteDialog.openQqGroup("QQ_GROUP_KEY_PLACEHOLDER")) {
                    Toast.makeText(this, R.string.feedback_no_qq, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.feedback_back_iv:
                new FeedbackClickReport().reportFeedbackClick((byte) 3);
                finish();
                break;
        }
    }

    // Without a network the screen stays open with its text, for a later try.
    private void submit() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.feedback_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both fields go as typed; empty content is not rejected here.
        new FeedbackReport().reportFeedback(contentEdit.getText().toString(), contactEdit.getText().toString());
        // Finishes right after the report call, whose outcome this screen does not see.
        finish();
    }
}
