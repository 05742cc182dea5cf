/*
 * Checks that the permission dialog's open button starts the system permission editor when the OS
 * version property reads V8. The test registers the editor activity and an intent filter for its
 * action in the shadow package manager, so the app's lookup finds a match. It then reads the
 * started intent off the host activity and checks its component, its action and its package extra.
 */
package com.alterel.xcamera.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.widget.PermissionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * MiuiPermissionUtil reads the MIUI version once, when it loads; the different config gives this
 * class a sandbox of its own, where it loads after the property is set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alterel.xcamera.permission")
public class MiuiPermissionGuideTest {

    @Test
    public void openOnMiuiV8StartsTheMiuiPermissionEditor() {
        // Set before any permission class is touched, so the version read at load time sees V8.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V8");
        Application app = RuntimeEnvironment.getApplication();
        ComponentName editor = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(editor);
        IntentFilter filter = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
        // Started activity intents are resolved with the default category, so a filter without it
        // would not match the editor intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(editor, filter);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionDialog dialog = new PermissionDialog(host);
        dialog.setPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        dialog.showPermissionRequest(1);
        // The tip names both requested permissions in the order they were passed, camera first and
        // then storage.
        assertEquals("请开启 相机、读写手机存储 权限，以保障相机正常运行",
                ((TextView) dialog.findViewById(R.id.mainpage_permission_open_tip_tv)).getText().toString());

        dialog.findViewById(R.id.mainpage_permission_open_imm_btn).performClick();

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(editor, intent.getComponent());
        assertEquals("miui.intent.action.APP_PERM_EDITOR", intent.getAction());
        // The editor learns which app to show from the extra_pkgname string, here the test app's
        // own package.
        assertEquals(app.getPackageName(), intent.getStringExtra("extra_pkgname"));
    }
}
