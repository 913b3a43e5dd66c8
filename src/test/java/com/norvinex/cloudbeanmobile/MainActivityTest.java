/*
 * Robolectric tests that drive MainActivity with ACTION_BLE_NOTIFY broadcasts. They check the
 * labels, the ticks in Profile.getCurrent() and the WriteCmd commands started on BleService.
 * Profile's static auto-play and warm-up are cleared after each test.
 */
package com.norvinex.cloudbeanmobile;

import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.*;

import com.norvinex.cloudbeanmobile.core.BleService;
import com.norvinex.cloudbeanmobile.data.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearState() {
        // Stops a warm-up or auto-play profile from one test from setting a target in the next.
        Profile.clearState();
    }

    /** A reading as BleService or BleFakeService broadcasts it. */
    private void reading(double temp, double fan, double heat) {
        app.sendBroadcast(new Intent(BleService.ACTION_BLE_NOTIFY).putExtra("temp", temp).putExtra("fan", fan).putExtra("heat", heat));
        // Delivers the broadcast on the main looper before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** The command of the next WriteCmd that the screen started BleService with, or null. */
    private String sentCommand() {
        // Each call takes one started intent off the queue, so null means no command was sent
        // since the last check.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        assertEquals(BleService.class.getName(), intent.getComponent().getClassName());
        assertEquals(BleService.Actions.WriteCmd, intent.getSerializableExtra(BleService.CMD_ACTION));
        return intent.getStringExtra(BleService.CMD_SEND_CMD);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsReadingsAndSendsStepCommands() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        reading(23.5, 3.5, 6.0);
        assertEquals("23.5 °C", text(activity, R.id.txtTemp));
        assertEquals("6.0", text(activity, R.id.txtHeat));
        // Fan 3.5 shows as 3.5 - 2.5 = 1.0; fan 2.0 would give -0.5 and is shown as 0.0.
        assertEquals("1.0", text(activity, R.id.txtFan));
        reading(23.5, 2.0, 6.0);
        assertEquals("0.0", text(activity, R.id.txtFan));

        int[] buttons = {R.id.btnHeatUp, R.id.btnHeatDown, R.id.btnFanUp, R.id.btnFanDown};
        String[] commands = {":H1!", ":H0!", ":F1!", ":F0!"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(commands[i], sentCommand());
        }
    }

    @Test
    public void roastRecordsTicksThatTheRoastLogLists() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btnRoast).performClick();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        reading(25.0, 3.5, 6.0);
        // Advancing the main looper also moves SystemClock.elapsedRealtime, so the next two
        // readings fall at 5 s.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        reading(26.0, 3.5, 6.0);
        reading(27.0, 4.0, 6.0);
        assertEquals("00:00:05", text(activity, R.id.txtTime));
        List<Tick> ticks = Profile.getCurrent().getProfileList();
        // The 26.0 reading repeats heat and fan, so only the first reading and the fan change to
        // 4.0 are kept.
        assertEquals(2, ticks.size());
        assertEquals(0, ticks.get(0).getTime());
        assertEquals(5, ticks.get(1).getTime());
        assertEquals(27.0, ticks.get(1).getTemp(), 1e-9);
        assertEquals(4.0, ticks.get(1).getFan(), 1e-9);

        // Stopping ends the roast and the kept-on screen; readings add no more ticks.
        activity.findViewById(R.id.btnRoast).performClick();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        reading(28.0, 5.0, 6.0);
        assertEquals(2, Profile.getCurrent().getProfileList().size());

        activity.findViewById(R.id.btnLog).performClick();
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoastLogActivity.class.getName(), log.getComponent().getClassName());
        RoastLogActivity roastLog = Robolectric.buildActivity(RoastLogActivity.class, log).setup().get();
        // One header row plus one row per recorded tick.
        assertEquals(1 + 2, ((TableLayout) roastLog.findViewById(R.id.tableLogs)).getChildCount());
    }

    @Test
    public void autoPlayStepsTowardEachTickOnceItsTimeOrTemperatureIsReached() {
        // Tick 0 is the target at once, tick 1 follows at 10 s, and tick 2 follows once the
        // temperature reaches 30.
        Profile saved = new Profile();
        saved.addProfile(new Tick(0, 20.0, 1.0, 3.0));
        Tick byTime = new Tick(10, 99.0, 2.0, 3.0);
        byTime.setAutoBy(2);
        saved.addProfile(byTime);
        Tick byTemp = new Tick(999, 30.0, 2.0, 3.5);
        byTemp.setAutoBy(1);
        saved.addProfile(byTemp);
        Profile.setAutoPlay(saved);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btnRoast).performClick();
        reading(20.0, 3.0, 0.5);
        // Target heat 1.0 against a reading of 0.5 gives one heat-up step.
        assertEquals(":H1!", sentCommand());
        reading(20.0, 3.0, 1.0);
        assertNull(sentCommand());

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // At 10 s the time tick becomes the target (heat 2.0), and the temperature tick waits
        // because 20 < 30.
        reading(20.0, 3.0, 1.0);
        assertEquals(":H1!", sentCommand());
        reading(29.0, 3.0, 2.0);
        // Heat 2.0 and fan 3.0 now match the time tick, and 29 is still below 30, so nothing is
        // sent.
        assertNull(sentCommand());
        reading(30.0, 3.0, 2.0);
        // The temperature tick is reached, heat already matches, and fan 3.0 < 3.5 gives a fan-up
        // step.
        assertEquals(":F1!", sentCommand());
    }

    @Test
    public void warmUpStepsTowardItsLevelsWithoutARoast() {
        Profile warmUp = new Profile();
        warmUp.addProfile(new Tick(0, 0.0, 7.0, 7.0));
        Profile.setWarmUp(warmUp);

        Robolectric.setupActivity(MainActivity.class);
        // The warm-up target comes from onCreate with no roast started; heat 6.5 < 7.0 steps heat
        // first, before the fan.
        reading(20.0, 7.5, 6.5);
        assertEquals(":H1!", sentCommand());
        reading(20.0, 7.5, 7.0);
        assertEquals(":F0!", sentCommand());
        reading(20.0, 7.0, 7.0);
        assertNull(sentCommand());
    }
}
