/*
 * Checks that the application, when created in GuardService's ":guard" process, switches to lite
 * mode, starts no service and logs an active report from a background thread. One JVM acts as that
 * process: the shadow ActivityManager maps the current pid to the guard process name, the cached
 * process answer in ProcessUtils is cleared, and app.onCreate() runs again. The @After method
 * clears the cache once more so later tests see the main process.
 */
package com.alterel.xcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.service.GuardService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GuardProcessTest {

    // ProcessUtils keeps its first answer for the process; here one JVM plays two processes.
    @After
    public void forgetProcess() {
        // Set by field name through reflection, so renaming configProviderProcess makes this
        // throw.
        ReflectionHelpers.setStaticField(ProcessUtils.class, "configProviderProcess", null);
    }

    @Test
    public void theGuardServiceProcessRunsInLiteModeAndSendsTheActiveReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String process = app.getPackageManager().getServiceInfo(new ComponentName(app, GuardService.class), 0).processName;
        // The rest of the test depends on the manifest putting GuardService in the ":guard"
        // process.
        assertEquals(app.getPackageName() + ":guard", process);

        // The application as the system creates it again in the service's process.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Maps the current pid to the guard name, so a lookup by pid through ActivityManager
        // returns that process.
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(process, Process.myPid(), null)));
        // Cleared here too, so onCreate asks again instead of reusing the answer cached when the
        // application was first created.
        forgetProcess();
        ConfigStore.setLastReportActiveTime(0);
        // Started services and logs are cleared so the asserts see only what this onCreate does.
        shadowOf(app).clearStartedServices();
        ShadowLog.clear();
        app.onCreate();

        assertTrue(AppMode.isLiteMode());
        // Null means onCreate started no service.
        assertNull(shadowOf(app).getNextStartedService());
        // Sent from a thread of its own.
        for (int i = 0; i < 100 && !activeReportSent(); i++) {
            Thread.sleep(50);
        }
        // The loop allows up to 100 × 50 ms = 5 s for the report before this fails.
        assertTrue(activeReportSent());
    }

    private static boolean activeReportSent() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KSupport")) {
            // Matched by tag and message prefix only; the rest of the message is not checked.
            if (item.msg.startsWith("xcamera_active: ")) {
                return true;
            }
        }
        return false;
    }
}
