/*
 * Monitors the roaster and drives it. Readings arrive as ACTION_BLE_NOTIFY broadcasts, but only
 * between onResume and onPause, and each one goes to onReading. onReading updates the labels,
 * appends ticks to Profile.getCurrent() while a roast runs, advances the auto-play target, and
 * sends at most one step command. The roast button starts and stops recording and picks the first
 * auto-play tick, while onCreate picks up a warm-up target. Both roast and warm-up share the
 * single target field.
 */
package com.norvinex.cloudbeanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvinex.cloudbeanmobile.core.BaseActivity;
import com.norvinex.cloudbeanmobile.core.BleService;
import com.norvinex.cloudbeanmobile.core.Functions;
import com.norvinex.cloudbeanmobile.data.Profile;
import com.norvinex.cloudbeanmobile.data.Tick;

import java.util.List;

/**
 * The monitor: shows the roaster's readings, sends its fan/heat steps, records a roast into
 * Profile.getCurrent(), and steps the roaster toward the levels of an auto-played profile or of
 * the warm-up profile.
 */
public class MainActivity extends BaseActivity {

    private TextView tempText;
    private TextView heatText;
    private TextView fanText;
    private TextView timeText;
    private Button roastButton;
    private BroadcastReceiver notifyReceiver;
    /**
     * Flipped only by the roast button; while false, readings record nothing and auto-play does
     * not advance.
     */
    private boolean roasting = false;
    /**
     * Uses SystemClock.elapsedRealtime, so changes to the wall clock do not shift the elapsed
     * times.
     */
    private long roastStartMs;
    /**
     * The heat and fan levels that each reading steps toward; null for none.
     */
    private Tick target;
    /**
     * Index of the auto-play tick that becomes the target next.
     */
    private int nextAutoTick;

    // region Listeners

    private View.OnClickListener stepListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each step button's tag is its command.
            sendBleCommand(v.getTag().toString());
        }
    };

    private View.OnClickListener roastListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The target is cleared on both start and stop. Stopping therefore ends all stepping,
            // and starting without auto-play drops a warm-up target set in onCreate.
            roasting = !roasting;
            target = null;
            if (roasting) {
                // Replaces the earlier recording, so Profile.getCurrent() holds only the newest
                // roast.
                Profile.newCurrent();
                roastStartMs = SystemClock.elapsedRealtime();
                if (Profile.isLoadFromProfile()) {
                    // The first tick becomes the target at once, whatever its autoBy; a saved
                    // profile with no ticks would throw IndexOutOfBoundsException here.
                    target = Profile.getAutoPlay().getProfileList().get(0);
                    // Set to 1 so that onReading's loop begins with the second tick.
                    nextAutoTick = 1;
                }
                timeText.setText(Functions.secondsToTimeStr(0));
            }
            roastButton.setText(roasting ? R.string.main_roast_stop : R.string.main_roast_start);
            // The tests show this sets FLAG_KEEP_SCREEN_ON on the window while roasting and clears
            // it after.
            doWakeLock(roasting);
        }
    };

    private View.OnClickListener logListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, RoastLogActivity.class));
        }
    };

    // endregion

    private void onReading(double temp, double fan, double heat) {
        tempText.setText(String.format(getResources().getString(R.string.format_sign_c), temp));
        heatText.setText(String.valueOf(heat));
        // Shown as RoastLogActivity shows it: the stored value minus 2.5, never below zero.
        fanText.setText(String.valueOf(Math.max(fan - 2.5, 0)));

        if (roasting) {
            // Truncated to whole seconds, so 5999 ms gives 5.
            int elapsed = (int) ((SystemClock.elapsedRealtime() - roastStartMs) / 1000);
            timeText.setText(Functions.secondsToTimeStr(elapsed));

            // A tick is recorded first, then on each change of heat or fan.
            Profile current = Profile.getCurrent();
            List<Tick> ticks = current.getProfileList();
            Tick last = ticks.isEmpty() ? null : ticks.get(ticks.size() - 1);
            // getHeat() and getFan() return Double, which is unboxed here so != compares values.
            // For readings (25, 3.5, 6), (26, 3.5, 6) and (27, 4.0, 6), two ticks are kept,
            // because a change of temperature alone adds none.
            if (last == null || last.getHeat() != heat || last.getFan() != fan) {
                current.addProfile(new Tick(elapsed, temp, heat, fan));
            }

            if (Profile.isLoadFromProfile()) {
                // The next tick becomes the target once its temperature (autoBy 1) or its time is
                // reached.
                List<Tick> autoTicks = Profile.getAutoPlay().getProfileList();
                // One reading can pass several ticks, and the target ends on the last one reached.
                // Any autoBy other than 1, including 0, is judged by time.
                while (nextAutoTick < autoTicks.size()) {
                    Tick tick = autoTicks.get(nextAutoTick);
                    // Stops at the first tick not yet reached, so later ticks wait even if their
                    // own condition already holds, and the saved order is kept.
                    if (tick.getAutoBy() == 1 ? temp < tick.getTemp() : elapsed < tick.getTime()) {
                        break;
                    }
                    target = tick;
                    nextAutoTick++;
                }
            }
        }

        // One step a reading toward the target, heat first.
        if (target != null) {
            // Runs whether or not a roast is on, which is how the warm-up target works. Only an
            // exact match counts: with target heat 7 and fan 7, a reading of heat 6.5 sends :H1!,
            // and then heat 7 with fan 7.5 sends :F0!.
            if (heat != target.getHeat()) {
                sendBleCommand(heat < target.getHeat() ? ":H1!" : ":H0!");
            } else if (fan != target.getFan()) {
                sendBleCommand(fan < target.getFan() ? ":F1!" : ":F0!");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tempText = (TextView) findViewById(R.id.txtTemp);
        heatText = (TextView) findViewById(R.id.txtHeat);
        fanText = (TextView) findViewById(R.id.txtFan);
        timeText = (TextView) findViewById(R.id.txtTime);

        // The roaster's step commands: heat up, heat down, fan up, fan down.
        String[] stepCommands = {":H1!", ":H0!", ":F1!", ":F0!"};
        // Paired by index with stepCommands, so both arrays must keep the same order.
        int[] stepIds = {R.id.btnHeatUp, R.id.btnHeatDown, R.id.btnFanUp, R.id.btnFanDown};
        for (int i = 0; i < stepIds.length; i++) {
            View button = findViewById(stepIds[i]);
            button.setTag(stepCommands[i]);
            button.setOnClickListener(stepListener);
        }

        roastButton = (Button) findViewById(R.id.btnRoast);
        roastButton.setOnClickListener(roastListener);
        findViewById(R.id.btnLog).setOnClickListener(logListener);

        // A warm-up picked in ProfileActivity: its single tick's levels are the target at once.
        if (Profile.getWarmUp() != null) {
            // This warm-up target lasts until a roast button click clears it.
            target = Profile.getWarmUp().getProfileList().get(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (notifyReceiver != null) {
            unregisterReceiver(notifyReceiver);
            // Setting it to null lets onResume register a new receiver.
            notifyReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (notifyReceiver == null) {
            notifyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra reads as 0.
                    onReading(intent.getDoubleExtra("temp", 0), intent.getDoubleExtra("fan", 0),
                            intent.getDoubleExtra("heat", 0));
                }
            };
            // Nothing is registered while the screen is paused, so readings sent then record no
            // tick and send no step.
            registerReceiver(notifyReceiver, new IntentFilter(BleService.ACTION_BLE_NOTIFY));
        }
    }
}
