/*
 * A bottom-anchored, full-screen dialog that tells the user which permissions the camera needs and
 * sends them to grant them. The caller sets a listener and the permission list, then calls
 * showPermissionRequest. That method shows the dialog, stores the requested names as the tag of
 * the tip text, builds a highlighted message and wires the open button. The button picks a path by
 * device: a runtime request on Funtouch OS, requestPermissionsCompat on Oppo, and the settings
 * page elsewhere. Runtime results come back through onRequestPermissionsResult and are rechecked
 * against the camera and audio recorder. They end either in onGranted plus dismiss, or in showing
 * the dialog again.
 */
package com.alterel.xcamera.ui.widget;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.AuthorityClickReport;
import com.alterel.xcamera.analytics.event.AuthorityGuideReport;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.media.AudioRecordChecker;
import com.alterel.xcamera.permission.EmuiUtils;
import com.alterel.xcamera.permission.OppoPermissionUtil;
import com.alterel.xcamera.permission.PermissionChecker;
import com.alterel.xcamera.permission.PermissionGuideHelper;
import com.alterel.xcamera.permission.VivoPermissionUtil;
import com.alterel.xcamera.permission2.PermissionCallback;
import com.alterel.xcamera.util2.PermissionConfig;

import java.util.Arrays;
import java.util.List;

public class PermissionDialog extends Dialog implements View.OnClickListener {
    private ImageView closeIcon;
    private TextView  tipText;
    private Button    openButton;

    /**
     * Gets onGranted after a full grant, or on the open button for an audio-only prompt. Gets
     * onCancelled on back press for other prompts.
     */
    private PermissionDialogListener listener;
    /**
     * Set by setPermissions before showPermissionRequest, which reads it without a null check. The
     * compat result handler replaces it with the list just answered.
     */
    private String[] permissions;

    /**
     * Both helpers are built from the host activity in the constructor.
     */
    private PermissionChecker permissionRequester;
    private PermissionGuideHelper permissionHelper;

    public void setListener(PermissionDialogListener listener) {
        this.listener = listener;
    }

    public interface PermissionDialogListener {
        public void onGranted();
        public void onCancelled();
    }

    /**
     * dismiss does not release the guide helper, so the host must call this when it is done with
     * the dialog.
     */
    public void releaseHelper() {
        if (permissionHelper != null) {
            permissionHelper.release();
        }
    }

    public PermissionDialog(Activity activity)
    {
        super(activity, R.style.PermissionDialogStyle);
        permissionRequester = new PermissionChecker(activity);
        permissionHelper = new PermissionGuideHelper(activity);
    }

    private void initViews() {
        RelativeLayout layout = (RelativeLayout) findViewById(
            R.id.mainpage_permission_dialog_layout);
        closeIcon = (ImageView) findViewById(R.id.mainpage_permission_open_close_iv);
        tipText = (TextView) findViewById(R.id.mainpage_permission_open_tip_tv);
        openButton = (Button) findViewById(R.id.mainpage_permission_open_imm_btn);

        // openButton gets this as its listener here, but onClick has no case for its id, so the
        // button does nothing until showPermissionRequest installs its own listener.
        openButton.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        // Taps on the root layout reach onClick, which dismisses only an audio-only prompt.
        layout.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainpage_permission_dialog_layout);
        initViews();
    }

    public void setTagObject(Object obj) {
        // Before onCreate has bound the views, tipText is null and the tag is neither stored nor
        // read.
        if (tipText != null) {
            tipText.setTag(obj);
        }
    }

    public Object getTagObject() {
        if (tipText != null) {
            return tipText.getTag();
        }
        return null;
    }

    @Override
    public void dismiss() {
        // reportPermission reads the tag before it is cleared, so these steps must stay in this
        // order.
        super.dismiss();
        reportPermission();
        setTagObject(null);
    }

    private void reportPermission(){
        if(getTagObject() != null) {
            String permissionName = (String) getTagObject();
            // The tag may be several names joined without a separator, so contains is used. A tag
            // holding both storage and camera reports 2 and then 1.
            if(permissionName.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AuthorityGuideReport().reportCameraRight(2);
            }
            if(permissionName.contains(Manifest.permission.CAMERA)) {
                new AuthorityGuideReport().reportCameraRight(1);
            }
        }
    }

    /**
     * Updates only the tip text and close icon of a dialog that already exists; it does not show
     * the dialog. It returns early when the views are not bound yet, and for an audio-only list
     * with action 1.
     */
    public void showPermissionTip(String[] permissions, int action) {
        if(closeIcon == null){
            return;
        }

        String message;
        boolean isAudioPermission = false;
        // A single RECORD_AUDIO entry is the audio case: the tag is that name alone, so back press
        // and outside taps can close the dialog, and the close icon is shown.
        if(1 == permissions.length && Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permissions[0])) {
            if(action == 1) {
                return;
            }
            setTagObject(Manifest.permission.RECORD_AUDIO);
            isAudioPermission = true;
            closeIcon.setVisibility(View.VISIBLE);
        } else {
            // Other lists are joined with no separator, e.g. CAMERA and WRITE_EXTERNAL_STORAGE
            // become android.permission.CAMERAandroid.permission.WRITE_EXTERNAL_STORAGE, and no
            // close icon is shown.
            StringBuilder builder = new StringBuilder();
            for (String permission : permissions) {
                builder.append(permission);
            }
            setTagObject(builder.toString());
            closeIcon.setVisibility(View.GONE);
        }

        // On Oppo or EMUI the prefix comes from the guide helper; elsewhere a fixed prefix is
        // used. The suffix differs between the audio and camera cases.
        if (OppoPermissionUtil.isOppoBrand() || EmuiUtils.isEmui()) {
            String guideMessage = permissionHelper.getGuideMessage();
            if (isAudioPermission) {
                message = guideMessage + permissionHelper.buildPermissionDescription(
                        permissions, action) + " 权限，以保障视频正常录制";
            } else {
                message = guideMessage + permissionHelper.buildPermissionDescription(
                        permissions, action) + " 权限，以保障相机正常运行";
            }

        } else {
            if(isAudioPermission) {
                message = "请开启 " + permissionHelper.buildPermissionDescription(
                        permissions, action) + " 权限，以保障视频正常录制";
            } else {
                message = "请开启 " + permissionHelper.buildPermissionDescription(
                        permissions, action) + " 权限，以保障相机正常运行";
            }

        }
        // The highlighted range runs from just after the first 开启 to the last 权限. With the fixed
        // prefix 请开启, 开启 starts at index 1, so start is 3 and the span covers the description with
        // its spaces. If the guide prefix lacks 开启, indexOf gives -1 and start becomes 1.
        int start = message.indexOf("开启") + 2;
        int end = message.lastIndexOf("权限");
        SpannableString ssb = new SpannableString(message);
        // The range is drawn 1.15 times larger, bold and white.
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.15f);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.WHITE);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        ssb.setSpan(colorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(sizeSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(styleSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tipText.setText(ssb);
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * Shows the dialog and fills it for the current permissions. An audio-only list with action 1
     * returns without showing anything.
     */
    public void showPermissionRequest(final int action) {
        if (action == 1 && 1 == permissions.length
                && Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permissions[0])) {
            return;
        }
        // super.show() comes first because it runs onCreate, which binds closeIcon, tipText and
        // openButton used below.
        super.show();
        // This is the same window setup as GroupInviteDialog.show: bottom gravity, full size,
        // in-screen layout, no dimming and no decor padding.
        Window window = getWindow();
        if ( window != null ) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.FILL_PARENT;
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setAttributes(lp);
        }

        String message;
        boolean isAudioPermission = false;
        if(1 == permissions.length && Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permissions[0])) {
            setTagObject(Manifest.permission.RECORD_AUDIO);
            isAudioPermission = true;
            closeIcon.setVisibility(View.VISIBLE);
        } else {
            StringBuilder builder = new StringBuilder();
            for (String permission : permissions) {
                builder.append(permission);
            }
            setTagObject(builder.toString());
            closeIcon.setVisibility(View.GONE);
        }

        // The request event is sent each time the dialog is shown, including re-shows after a
        // denied result.
        reportRequestPermissions(permissions);
        if (OppoPermissionUtil.isOppoBrand() || EmuiUtils.isEmui()) {
            String guideMessage = permissionHelper.getGuideMessage();
            if (isAudioPermission) {
                message = guideMessage + permissionHelper.buildPermissionDescription(permissions,
                        action) + " 权限，以保障视频正常录制";
            } else {
                message = guideMessage + permissionHelper.buildPermissionDescription(permissions,
                        action) + " 权限，以保障相机正常运行";
            }

        } else {
            if(isAudioPermission) {
                message = "请开启 " + permissionHelper.buildPermissionDescription(permissions,
                        action) + " 权限，以保障视频正常录制";
            } else {
                message = "请开启 " + permissionHelper.buildPermissionDescription(permissions,
                        action) + " 权限，以保障相机正常运行";
            }

        }
        int start = message.indexOf("开启") + 2;
        int end = message.lastIndexOf("权限");
        SpannableString ssb = new SpannableString(message);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.15f);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.WHITE);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        ssb.setSpan(colorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(sizeSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(styleSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tipText.setText(ssb);

        // A new listener is installed on every call; it captures this call's action and reads the
        // permissions field when clicked.
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissions.length == 1 && Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permissions[0])) {
                    if (listener != null) {
                        listener.onGranted();
                    }
                    dismiss();
                }

                // Funtouch OS is checked before Oppo. Only these two paths can make a runtime
                // request, and the compat path does so only on some Oppo builds.
                if(VivoPermissionUtil.isFuntouchOs()) {
                    requestPermissions(permissions, action);
                } else if (OppoPermissionUtil.isOppoBrand()) {
                    requestPermissionsCompat(permissions, action);
                } else {
                    try {
                        // Any exception from opening settings is ignored, and the dialog stays up.
                        permissionHelper.openSettings(permissions);
                    } catch (Exception e) {
                    }
                }

                // This runs right after the request or settings launch starts, before any result
                // is known.
                reportGrantedPermissions(permissions);
            }
        });
    }

    private void reportRequestPermissions(String[] checkReportPermissions){
        // Because of the else-if order, CAMERA with storage reports 901, CAMERA alone 701 and
        // storage alone 801. RECORD_AUDIO reports 111 only when neither camera nor storage is
        // present, and other lists report nothing.
        List<String> permissionList = Arrays.asList(checkReportPermissions);
        if (permissionList.contains(Manifest.permission.CAMERA) && permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AuthorityClickReport().reportAuthorityClick((short) 901);
        } else if (permissionList.contains(Manifest.permission.CAMERA)) {
            new AuthorityClickReport().reportAuthorityClick((short) 701);
        } else if (permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AuthorityClickReport().reportAuthorityClick((short) 801);
        } else if (permissionList.contains(Manifest.permission.RECORD_AUDIO)) {
            new AuthorityClickReport().reportAuthorityClick((short) 111);
        }
    }

    private void reportGrantedPermissions(String[] checkReportPermissions){
        List<String> permissionList = Arrays.asList(checkReportPermissions);
        // Same order as reportRequestPermissions, with 902, 702, 802 and 112 for the click on the
        // open button.
        if (permissionList.contains(Manifest.permission.CAMERA) && permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AuthorityClickReport().reportAuthorityClick((short) 902);
        } else if (permissionList.contains(Manifest.permission.CAMERA)) {
            new AuthorityClickReport().reportAuthorityClick((short) 702);
        } else if (permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AuthorityClickReport().reportAuthorityClick((short) 802);
        } else if (permissionList.contains(Manifest.permission.RECORD_AUDIO)) {
            new AuthorityClickReport().reportAuthorityClick((short) 112);
        }
    }

    @Override
    public void onBackPressed() {
        // Only the audio-only prompt closes on back press. For other lists the dialog stays up and
        // the listener gets onCancelled, leaving the host to react.
        if(getTagObject() != null && Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(getTagObject().toString())) {
            super.onBackPressed();
        } else {
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mainpage_permission_dialog_layout:{
                // Outside taps close only the audio-only prompt. The close icon always dismisses,
                // but it is visible only for that prompt.
                if(getTagObject() != null && Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(getTagObject().toString())){
                    dismiss();
                }
                break;
            }
            case R.id.mainpage_permission_open_close_iv:{
                dismiss();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The host activity's onRequestPermissionsResult must call this, so that the runtime request
     * made from the open button reaches its callback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The runtime request path for Funtouch OS. An audio-only list is probed through
     * AudioRecordChecker instead of a runtime request, and no callback follows.
     */
    private void requestPermissions(final String[] permissions, final int action) {
        if (permissions.length == 1 &&
                permissions[0].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
            AudioRecordChecker.checkRecordPermission();
        } else {
            permissionRequester.requestPermissions(permissions, new PermissionCallback() {
                @Override
                public void onResult(String[] permissions, int[] grantResult) {
                    // A null list from the checker dismisses the dialog without calling the
                    // listener.
                    if (permissions == null) {
                        dismiss();
                        return;
                    }

                    boolean request = false;
                    String[] requestPermission = new String[permissions.length];
                    System.arraycopy(permissions, 0, requestPermission, 0, permissions.length);
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        // 1 means granted, 0 means denied
                        if(grantResult[i] != 1) {
                            request = true;
                        } else {
                            if (permission.equals(Manifest.permission.CAMERA)) {
                                // A granted CAMERA still counts as denied unless CameraHelper can
                                // ensure the camera; a granted RECORD_AUDIO counts as denied
                                // unless AudioRecordChecker confirms recording. The result is
                                // rewritten to 0 so the stored count matches.
                                if(!CameraHelper.getInstance().ensureCamera()) {
                                    request = true;
                                    grantResult[i] = 0;
                                }
                            } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                                if(!AudioRecordChecker.checkRecordPermission()) {
                                    request = true;
                                    grantResult[i] = 0;
                                }
                            }
                        }
                        // Stores the possibly rewritten result for each permission before the
                        // final decision.
                        PermissionConfig.setPermissionRequestCount(permission, grantResult[i]);
                        // Decided once, after the last answer.
                        if (i < permissions.length - 1) {
                            continue;
                        }
                        // Example: CAMERA and storage answered 1 and 0 set request, so the dialog
                        // is filled and shown again. Both answered 1 with a working camera call
                        // onGranted and dismiss. An empty list runs no iteration, so neither
                        // happens.
                        if(request) {
                            showPermissionRequest(action);
                            permissions = requestPermission;
                        } else {
                            if (listener != null) {
                                listener.onGranted();
                            }
                            dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * The Oppo path makes a runtime request only on ROM V3 at exactly API level 23, with the same
     * result handling as requestPermissions. All other Oppo devices go to the settings page.
     */
    private void requestPermissionsCompat(final String[] permissions, final int action) {
        if (OppoPermissionUtil.isOppoRomV3()
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            if (permissions.length == 1 &&
                    permissions[0].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                AudioRecordChecker.checkRecordPermission();
            } else {
                permissionRequester.requestPermissions(permissions, new PermissionCallback() {
                    @Override
                    public void onResult(String[] permissions, int[] grantResult) {
                        if (permissions == null) {
                            dismiss();
                            return;
                        }

                        boolean request = false;
                        String[] requestPermission = new String[permissions.length];
                        System.arraycopy(permissions, 0, requestPermission, 0, permissions.length);
                        for (int i = 0; i < permissions.length; i++) {
                            String permission = permissions[i];
                            // 1 means granted, 0 means denied
                            if(grantResult[i] != 1) {
                                request = true;
                            } else {
                                if (permission.equals(Manifest.permission.CAMERA)) {
                                    if(!CameraHelper.getInstance().ensureCamera()) {
                                        request = true;
                                        grantResult[i] = 0;
                                    }
                                } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                                    if(!AudioRecordChecker.checkRecordPermission()) {
                                        request = true;
                                        grantResult[i] = 0;
                                    }
                                }
                            }
                            PermissionConfig.setPermissionRequestCount(permission, grantResult[i]);
                            if (i < permissions.length - 1) {
                                continue;
                            }
                            if(request) {
                                // The field is replaced before showPermissionRequest reads it, so
                                // the re-shown dialog and its open button use the answered list.
                                PermissionDialog.this.permissions = requestPermission;
                                showPermissionRequest(action);
                            } else {
                                if (listener != null) {
                                    listener.onGranted();
                                }
                                dismiss();
                            }
                        }
                    }
                });
            }

        } else {
            try {
                // Same as the settings fallback on the open button: exceptions are ignored.
                permissionHelper.openSettings(permissions);
            } catch (Exception e) {
            }
        }
    }
}
