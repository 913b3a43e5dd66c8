/*
 * Robolectric tests of ProfileActivity's saved-profile slots, warm-up dialog and navigation
 * buttons. The results are checked through AppPrefs, toasts, started intents and Profile's static
 * state, which is cleared after each test.
 */
package com.norvinex.cloudbeanmobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.*;

import com.norvinex.cloudbeanmobile.core.AppPrefs;
import com.norvinex.cloudbeanmobile.data.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @After
    public void clearState() {
        Profile.clearState();
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertStarted(ProfileActivity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Compares the flags exactly, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    /** Opens the warm-up dialog, enters heat and fan (null keeps the shown fan), and presses OK. */
    private static void warmUpDialog(ProfileActivity activity, String heat, String fan) {
        activity.findViewById(R.id.btnWarmUpCfg).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editHeat)).setText(heat);
        if (fan != null) {
            ((EditText) dialog.findViewById(R.id.editFan)).setText(fan);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void slotsShowNamesOpenForAutoPlayAndDelete() {
        // Two ticks stored under "profile_2", so it appears in the second slot.
        Profile saved = RoastLogActivityTest.profileOf(2);
        saved.setName("Ethiopia");
        AppPrefs.setObject("profile_2", saved);
        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        assertEquals("Ethiopia", text(activity, R.id.txtProfile2));

        activity.findViewById(R.id.btnProfile1).performClick();
        // An empty slot starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btnProfile2).performClick();
        assertStarted(activity, RoastLogActivity.class);
        assertTrue(Profile.isLoadFromProfile());
        assertEquals("Ethiopia", Profile.getAutoPlay().getName());
        assertEquals(2, Profile.getAutoPlay().getProfileList().size());

        // Deleting removes the stored key and empties the slot's label.
        activity.findViewById(R.id.btnDelete2).performClick();
        assertNull(AppPrefs.get("profile_2"));
        assertEquals("", text(activity, R.id.txtProfile2));
    }

    @Test
    public void warmUpDialogStoresGoodLevelsAndToastsEachError() {
        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        // Nothing stored: the default heat 7.0 and stored fan 7.0, shown as 4.5.
        assertEquals("Heat 7.0, fan 4.5", text(activity, R.id.txtWarmUp));

        warmUpDialog(activity, "7.3", "4.0");
        assertEquals(activity.getString(R.string.profile_alert_warm_up_error), ShadowToast.getTextOfLatestToast());
        warmUpDialog(activity, "10.5", "4.0");
        assertEquals(activity.getString(R.string.profile_alert_warm_up_error2), ShadowToast.getTextOfLatestToast());
        warmUpDialog(activity, "8.0", "8.0");
        assertEquals(activity.getString(R.string.profile_alert_warm_up_error3), ShadowToast.getTextOfLatestToast());
        // None of the three rejected inputs replaced the stored heat of 7.0.
        assertEquals(7.0, AppPrefs.getObject("warm_up", Profile.class).getProfileList().get(0).getHeat(), 1e-9);

        warmUpDialog(activity, "7.5", "5.0");
        Tick stored = AppPrefs.getObject("warm_up", Profile.class).getProfileList().get(0);
        assertEquals(7.5, stored.getHeat(), 1e-9);
        // The stored fan is 7.5 while the label shows 5.0, since the shown fan is the stored value
        // minus 2.5.
        assertEquals(7.5, stored.getFan(), 1e-9);
        assertEquals("Heat 7.5, fan 5.0", text(activity, R.id.txtWarmUp));

        // With a decimal comma in the locale, the shown fan still reads back.
        Locale.setDefault(Locale.GERMANY);
        warmUpDialog(activity, "8.0", null);
        // Only a dialog that accepted the prefilled fan would store the new heat of 8.0.
        assertEquals(8.0, AppPrefs.getObject("warm_up", Profile.class).getProfileList().get(0).getHeat(), 1e-9);
    }

    @Test
    public void warmUpMonitorAndBackButtons() {
        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        activity.findViewById(R.id.btnWarmUp).performClick();
        assertStarted(activity, MainActivity.class);
        // The warm-up button makes the stored levels the warm-up profile before opening the
        // monitor.
        assertEquals(7.0, Profile.getWarmUp().getProfileList().get(0).getFan(), 1e-9);

        Profile.setAutoPlay(RoastLogActivityTest.profileOf(1));
        activity.findViewById(R.id.btnGoMain).performClick();
        assertStarted(activity, MainActivity.class);
        // The monitor button clears both auto-play and warm-up, so the monitor opens with no
        // target.
        assertFalse(Profile.isLoadFromProfile());
        assertNull(Profile.getWarmUp());

        activity.findViewById(R.id.btnGoRoast).performClick();
        // The back-to-roast button finishes this screen instead of starting another.
        assertTrue(activity.isFinishing());
    }
}
