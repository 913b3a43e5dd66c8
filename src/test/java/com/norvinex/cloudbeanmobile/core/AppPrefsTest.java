/*
 * Robolectric tests of the static AppPrefs store: typed values are written, read back and removed,
 * the recycled state gives defaults and drops writes until init, and Profile objects are saved as
 * JSON and read back tick by tick.
 */
package com.norvinex.cloudbeanmobile.core;

import android.util.SparseArray;

import com.norvinex.cloudbeanmobile.data.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void storesValuesAndRemovesThem() {
        AppPrefs.set("name", "roaster");
        AppPrefs.setInt("count", 3);
        AppPrefs.setFloat("level", 7.5f);
        AppPrefs.setBoolean("on", true);
        assertEquals("roaster", AppPrefs.get("name"));
        assertEquals(3, AppPrefs.getInt("count", 0));
        assertEquals(7.5f, AppPrefs.getFloat("level", 0f), 0f);
        assertTrue(AppPrefs.getBoolean("on", false));
        AppPrefs.remove("name");
        assertNull(AppPrefs.get("name"));

        // Recycled, every getter gives its default and setters do nothing, until init again.
        AppPrefs.recycle();
        assertNull(AppPrefs.get("count"));
        assertEquals(5, AppPrefs.getInt("count", 5));
        // This write happens while recycled, so after init the key is still absent.
        AppPrefs.setObject("profile", new Profile());
        // Values written before recycle, like count, are there again after init.
        AppPrefs.init(RuntimeEnvironment.getApplication());
        assertNull(AppPrefs.get("profile"));
        assertEquals(3, AppPrefs.getInt("count", 0));
    }

    @Test
    public void profileSurvivesAsJsonThroughTheSparseArrayAdapter() {
        Profile profile = new Profile();
        profile.setName("Guatemala");
        for (int i = 0; i < 4; i++) {
            // Each tick gets distinct time, temp, heat and fan values, so a swapped field fails
            // the checks below; autoBy cycles 0, 1, 2, 0.
            Tick tick = new Tick(i * 15, 180.5 + i, 6.0 + i / 2.0, 3.0 + i);
            tick.setAutoBy(i % 3);
            profile.addProfile(tick);
        }
        AppPrefs.setObject("profile_1", profile);
        // Ticks are stored as a JSON object keyed by index, so the fourth tick shows up under key
        // "3".
        assertTrue(AppPrefs.get("profile_1").contains("\"3\":{"));

        Profile read = AppPrefs.getObject("profile_1", Profile.class);
        assertEquals("Guatemala", read.getName());
        List<Tick> ticks = read.getProfileList();
        assertEquals(4, ticks.size());
        for (int i = 0; i < 4; i++) {
            Tick tick = ticks.get(i);
            assertEquals(i * 15, tick.getTime());
            assertEquals(180.5 + i, tick.getTemp(), 1e-9);
            assertEquals(6.0 + i / 2.0, tick.getHeat(), 1e-9);
            assertEquals(3.0 + i, tick.getFan(), 1e-9);
            assertEquals(i % 3, tick.getAutoBy());
        }

        AppPrefs.setObject("empty", new Profile());
        // An empty profile reads back with an empty, non-null tick list, while a key never written
        // gives null.
        assertEquals(0, AppPrefs.getObject("empty", Profile.class).getProfileList().size());
        assertNull(AppPrefs.getObject("missing", Profile.class));
    }
}
