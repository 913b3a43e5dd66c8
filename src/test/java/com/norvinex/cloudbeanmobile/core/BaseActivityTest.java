/*
 * Robolectric tests of behaviour shared by the app's activities, exercised through MainActivity:
 * the loading popup with its optional title and 10 s auto-close, the BLE shutdown that a pause
 * arms five minutes ahead and a resume cancels, and the guard against empty BLE commands. Service
 * and popup effects are read from the shadow application, and timers are driven by advancing the
 * main looper's clock.
 */
package com.norvinex.cloudbeanmobile.core;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.*;

import com.norvinex.cloudbeanmobile.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadingPopupShowsHidesAndGoesAfterTenSeconds() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.showLoadingView("Connecting");
        // Drains the looper so any posted show has run before the latest window is read.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Connecting", ((TextView) popup.getContentView().findViewById(R.id.txtLoadingTitle)).getText().toString());
        activity.hideLoadingView();
        assertFalse(popup.isShowing());

        // A null title hides the title view instead of showing empty text.
        activity.showLoadingView(null);
        ShadowLooper.idleMainLooper();
        popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.txtLoadingTitle).getVisibility());
        // At 9 s the popup is still up; one more second reaches the 10 s timeout.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(popup.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(popup.isShowing());
    }

    @Test
    public void bleStopsFiveMinutesAfterTheLastPauseUnlessResumed() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BleService.class);
        // Reports BleService as running to the activity manager, so the activity sees a live
        // service to shut down.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.pause();
        // Four paused minutes followed by a resume must cancel the timer: six minutes pass in all
        // without a stop.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        controller.resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertNull(shadowOf(app).getNextStoppedService());

        // A new pause starts the full five minutes over; at that mark a Disconnect command is sent
        // and the service is stopped.
        controller.pause();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        Intent disconnect = shadowOf(app).getNextStartedService();
        assertEquals(BleService.Actions.Disconnect, disconnect.getSerializableExtra(BleService.CMD_ACTION));
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sendBleCommandDropsEmptyCommands() {
        // An empty command starts no service at all.
        Robolectric.setupActivity(MainActivity.class).sendBleCommand("");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
