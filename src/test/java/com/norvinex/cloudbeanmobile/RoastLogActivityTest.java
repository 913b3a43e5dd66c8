/*
 * Robolectric tests of RoastLogActivity. They check how it lists the current roast or the
 * auto-play profile, and that the per-tick choice buttons set autoBy. They also cover naming and
 * saving to a slot, the warning shown for an empty roast, and the Auto and Load buttons.
 */
package com.norvinex.cloudbeanmobile;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.norvinex.cloudbeanmobile.core.AppPrefs;
import com.norvinex.cloudbeanmobile.data.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoastLogActivityTest {

    @After
    public void clearState() {
        Profile.clearState();
    }

    /**
     * Tick i is at i*30 s with temperature 20+i, heat 5.0 and fan 4.0+i, so profileOf(3) gives
     * times 0, 30, 60 and fans 4, 5, 6.
     */
    static Profile profileOf(int ticks) {
        Profile profile = new Profile();
        for (int i = 0; i < ticks; i++) {
            profile.addProfile(new Tick(i * 30, 20.0 + i, 5.0, 4.0 + i));
        }
        return profile;
    }

    /** The temperature (0) or time (1) button of a table row. */
    private static View choice(TableLayout table, int row, int which) {
        TableRow tableRow = (TableRow) table.getChildAt(row);
        // The row's last child is the group holding the temperature choice (index 0) and the time
        // choice (index 1).
        return ((ViewGroup) tableRow.getChildAt(tableRow.getChildCount() - 1)).getChildAt(which);
    }

    @Test
    public void listsTheRoastAndSetsAutoByNameAndSlot() {
        Profile current = Profile.newCurrent();
        for (Tick tick : profileOf(3).getProfileList()) {
            // The current roast shares these Tick objects, so changes through the screen show up
            // in current.
            current.addProfile(tick);
        }
        RoastLogActivity activity = Robolectric.setupActivity(RoastLogActivity.class);
        TableLayout table = (TableLayout) activity.findViewById(R.id.tableLogs);
        assertEquals(1 + 3, table.getChildCount());
        // Row 2 is tick 1: 30 s shows as "00:30", and fan 5.0 shows as 5.0 - 2.5 = 2.5.
        assertEquals("00:30", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(1)).getText().toString());
        assertEquals("2.5", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(4)).getText().toString());
        // The first tick has no choice buttons, since MainActivity makes it the target at once
        // whatever its autoBy.
        assertEquals(View.GONE, choice(table, 1, 0).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnAuto).getVisibility());

        // Changes the shared Tick itself, which getProfileList hands back unchanged.
        choice(table, 2, 0).performClick();
        assertEquals(1, current.getProfileList().get(1).getAutoBy());
        choice(table, 3, 0).performClick();
        // A later choice replaces an earlier one: temperature and then time leave autoBy at 2.
        choice(table, 3, 1).performClick();
        assertEquals(2, current.getProfileList().get(2).getAutoBy());

        activity.findViewById(R.id.btnProfileName).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Kenya AA");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Kenya AA", current.getName());

        activity.findViewById(R.id.btnSave).performClick();
        AlertDialog saveDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The save dialog's ScrollView wraps six slot views, and child 2 is the third slot, stored
        // as "profile_3".
        ViewGroup slots = (ViewGroup) ((ScrollView) shadowOf(saveDialog).getView()).getChildAt(0);
        assertEquals(6, slots.getChildCount());
        slots.getChildAt(2).performClick();
        assertTrue(!saveDialog.isShowing());
        Profile stored = AppPrefs.getObject("profile_3", Profile.class);
        assertEquals("Kenya AA", stored.getName());
        assertEquals(3, stored.getProfileList().size());
        assertEquals(1, stored.getProfileList().get(1).getAutoBy());
        assertEquals(2, stored.getProfileList().get(2).getAutoBy());
    }

    @Test
    public void emptyRoastWarnsInsteadOfNamingOrSaving() {
        Profile.newCurrent();
        RoastLogActivity activity = Robolectric.setupActivity(RoastLogActivity.class);
        for (int button : new int[]{R.id.btnProfileName, R.id.btnSave}) {
            activity.findViewById(button).performClick();
            Dialog warning = ShadowDialog.getLatestDialog();
            // Both the name and save buttons show the same support-library warning instead of
            // their own dialogs.
            assertTrue(warning instanceof android.support.v7.app.AlertDialog);
            assertEquals(activity.getString(R.string.roast_alert_warning_save_desc),
                    ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
            warning.dismiss();
        }
        // The empty roast was not saved to any slot, slot 1 included.
        assertEquals(null, AppPrefs.get("profile_1"));
    }

    @Test
    public void loadedProfileShowsAutoWhichOpensTheMonitor() {
        Profile.setAutoPlay(profileOf(2));
        RoastLogActivity activity = Robolectric.setupActivity(RoastLogActivity.class);
        // With auto-play set, the table lists that profile's two ticks and the Auto button is
        // shown.
        assertEquals(1 + 2, ((TableLayout) activity.findViewById(R.id.tableLogs)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAuto).getVisibility());

        activity.findViewById(R.id.btnAuto).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());

        activity.findViewById(R.id.btnLoad).performClick();
        // The Load button opens ProfileActivity.
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
