/*
 * Checks when MappingUpdater.UpdateChecker considers an update due, and which parsed configs
 * MappingUtils.isNewerVersion accepts. An update is not due at 23 hours, is due when the last
 * update time is 0, and is never due offline.
 */
package com.alterel.xcamera.mapping2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.alterel.xcamera.config.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MappingUpdaterTest {

    private static final long HOUR = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anUpdateIsDueOnlineOnlyAfter24HoursOrAForcedRefresh() {
        ConfigStore.setMappingLastUpdateTime(System.currentTimeMillis() - 23 * HOUR);
        assertFalse(MappingUpdater.UpdateChecker.isUpdateDue());
        ConfigStore.setMappingLastUpdateTime(0L); // the panel's refresh after a sticker failed to load
        assertTrue(MappingUpdater.UpdateChecker.isUpdateDue());
        // The time is still 0 here, so only the lost network makes the update not due.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(MappingUpdater.UpdateChecker.isUpdateDue());
    }

    @Test
    public void onlyAValidNewerVersionIsApplied() {
        // Stores 2 as the version the check compares against. Version 2 is not newer; version 3 is
        // newer only when it carries data.
        ConfigStore.setMappingConfigMd5(2);
        assertFalse(MappingUtils.isNewerVersion(MappingUtils.parseConfig("{\"v\":2,\"data\":[{\"name\":\"g\"}]}")));
        assertTrue(MappingUtils.isNewerVersion(MappingUtils.parseConfig("{\"v\":3,\"data\":[{\"name\":\"g\"}]}")));
        assertFalse(MappingUtils.isNewerVersion(MappingUtils.parseConfig("{\"v\":3}")));
    }
}
