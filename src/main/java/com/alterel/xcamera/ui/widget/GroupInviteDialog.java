/*
 * A bottom-anchored, full-screen, undimmed dialog that invites the user to join a group in an
 * external app. Attaching to the window sends a UserInviteReport action of 1, pressing join sends
 * 2, and closing sends 3. Join first checks connectivity, then fires the intent built by
 * openQqGroup. If the intent starts, the dialog is dismissed. If there is no network or the intent
 * fails, an inline message appears in the invite_toast view instead of a system toast.
 */
package com.alterel.xcamera.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.UserInviteReport;
import com.alterel.xcamera.util2.NetworkUtils;

import jp.co.cyberagent.app.context.AppContextHolder;

public class GroupInviteDialog extends Dialog {
    public GroupInviteDialog(Activity activity)
    {
        super(activity, R.style.PermissionDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainpage_test_group_dialog);

        Button joinBtn = (Button)findViewById(R.id.add_group_dialog_add_btn);
        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The join action is reported before the network check, so it is counted even when
                // the device is offline.
                new UserInviteReport().reportInviteAction(2);
                if(!checkNetwork()){
                    return;
                }
                joinGroup();
            }
        });

        ImageView closeBtn = (ImageView)findViewById(R.id.invite_close_iv);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon goes through onBackPressed, so it reports action 3 exactly like
                // the back key and then closes through the default Dialog back handling.
                onBackPressed();
            }
        });
    }

    private void joinGroup(){
        // On failure the dialog stays open so the user can read the message; it is dismissed only
        // when the intent started.
        if(!openQqGroup("QQ_GROUP_KEY_PLACEHOLDER")){
            String str = AppContextHolder.context.getString(R.string.feedback_no_qq);
            showToast(str);
        }else{
            dismiss();
        }
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
        // This is reported from onAttachedToWindow rather than show, so it fires each time the
        // dialog window is attached.
        new UserInviteReport().reportInviteAction(1);
    }

    /**
     * The key is appended to a fixed deep-link URI. Any exception, such as no app handling the
     * scheme, becomes false; true only means that startActivity returned.
     */
    public static boolean openQqGroup(String key) {
        Intent intent = new Intent();
        // The application context is used, not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to
        // launch from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String data = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key;
        intent.setData(Uri.parse(data));
        boolean ret = false;
        try {
            AppContextHolder.context.startActivity(intent);
            ret = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    private boolean checkNetwork() {
        // When NetworkUtils reports no connection, this shows the no-network message and returns
        // false, so callers stop before launching anything.
        if ( !NetworkUtils.isNetworkAvailable( AppContextHolder.context ) ) {
            String str = AppContextHolder.context.getString( R.string.feedback_no_network );
            showToast( str );
            return false;
        }

        return true;
    }

    @Override
    public void show() {
        // The window attributes are applied after super.show(), once the dialog exists, so they
        // override the theme: bottom gravity, full width and height, drawn in the screen area, no
        // dimming and no decor padding.
        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.FILL_PARENT;
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setAttributes(lp);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        new UserInviteReport().reportInviteAction(3);
    }

    private void showToast(String text){
        final TextView toast = (TextView) findViewById( R.id.invite_toast );
        // While the message is visible, further calls are dropped rather than replacing the text,
        // so the first message keeps its full 2000 ms.
        if(toast.getVisibility() != View.VISIBLE){
            toast.setVisibility(View.VISIBLE);
            toast.setText(text);
            // new Handler() binds to the calling thread's looper; the click handlers run on the
            // main thread, so the hide runs there too.
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    toast.setVisibility(View.GONE);
                }
            }, 2000 );
        }
    }
}
