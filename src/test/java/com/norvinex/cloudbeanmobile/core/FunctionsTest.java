/*
 * Robolectric tests of the Functions helpers: time formatting, toasts, the alert dialog, the
 * checked cast and the dp factor.
 */
package com.norvinex.cloudbeanmobile.core;

import android.app.*;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    @Test
    public void timeTexts() {
        // 3725 s is 1 h 2 min 5 s; negative input clamps to zero.
        assertEquals("01:02:05", Functions.secondsToTimeStr(3725));
        assertEquals("00:00:00", Functions.secondsToTimeStr(-5));
        // The mm:ss form drops the hours: 3725 gives 02:05, not 62:05.
        assertEquals("02:05", Functions.secondsTommssStr(3725));
        assertEquals("00:00", Functions.secondsTommssStr(-1));
    }

    @Test
    public void toastAlertCastAndDpFactor() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty message shows no toast at all.
        Functions.toast(app, "");
        assertEquals(0, ShadowToast.shownToastCount());
        Functions.toast(app, "Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        // The alert is built with an AppCompat theme on the context, so one is set first.
        app.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        Functions.alert(app, "Title", "Message");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Message", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        assertEquals(Integer.valueOf(3), Functions.as(3, Integer.class));
        // as gives null rather than throwing, both for a wrong type and for null.
        assertNull(Functions.as("3", Integer.class));
        assertNull(Functions.as(null, Integer.class));
        // The factor equals the display density, for example 1.0 at mdpi.
        assertEquals(app.getResources().getDisplayMetrics().density, Functions.getDpToPixel(app), 1e-6f);
    }
}
