package com.norterix.tracmo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class TracMoApplicationTest {
    @Test
    public void theManifestsApplicationStartsItsServices() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof TracMoApplication);
        assertSame(context, TracMoApp.getInstance());
        assertNotNull(TracMoApp.getInstance().cloudService);
        assertTrue(TracMoApp.getInstance().dataStore.isTableExists("table_tracker"));
        assertNotNull(TracMoApplication.Companion.getRxBleClient());
        Paper.book().write("probe", "value");
        assertTrue(Paper.book().contains("probe"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("channel1"));
        assertNotNull(manager.getNotificationChannel("channel_service"));
    }
}
