/*
 * Checks that starting the application under Robolectric sets up the main process. The test
 * expects the app object to be MyApplication, held as AppContextHolder's context, with ImageLoader
 * initialised, guard mode on, a first-use timestamp other than -1 stored, and GuardService
 * started.
 */
package com.alterel.xcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.service.GuardService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void onCreateSetsUpTheMainProcess() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertSame(app, jp.co.cyberagent.app.context.AppContextHolder.context);
        assertTrue(ImageLoader.getInstance().isInited());
        // The main process is the guard mode: first-use time stored, guard service started.
        assertTrue(AppMode.isGuardMode());
        assertNotEquals(-1, ConfigStore.getFirstUseTimestamp());
        // getNextStartedService takes the oldest startService intent Robolectric recorded, so
        // GuardService must be the first service started during onCreate.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GuardService.class.getName(), service.getComponent().getClassName());
    }
}
