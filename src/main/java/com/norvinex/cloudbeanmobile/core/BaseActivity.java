/*
 * Gives every activity shared helpers for the Bluetooth LE link and for a blocking loading
 * overlay. Commands and disconnects reach BleService only as startService intents tagged with a
 * BleService.Actions value. Pausing any subclass schedules a full BLE shutdown five minutes later
 * on a handler held in a static field, so all activities share it; resuming any activity,
 * including a different one, cancels that pending shutdown. The loading overlay is a full-screen
 * popup, and showing it arms a ten-second timer that hides it again.
 */
package com.norvinex.cloudbeanmobile.core;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvinex.cloudbeanmobile.R;

/**
 * Base functions of activities
 */
public class BaseActivity extends AppCompatActivity {
    static {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    /**
     * Send command to Ble device
     * @param cmd command string
     */
    protected void sendBleCommand(String cmd) {
        // Empty or null commands are dropped before any intent is built.
        if (!TextUtils.isEmpty(cmd)) {
            final Intent cmdIntent = new Intent(this, BleService.class);
            cmdIntent.putExtra(BleService.CMD_ACTION, BleService.Actions.WriteCmd);
            cmdIntent.putExtra(BleService.CMD_SEND_CMD, cmd);
            startService(cmdIntent);
        }
    }

    /**
     * Check if specified serviceClass is running
     * @param serviceClass Service class
     * @return true / false
     */
    protected boolean isServiceRunning(Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service, and the match is on the fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ble service is about to stop.
     */
    protected void onBleStopping() {

    }

    /**
     * Stop ble service if it is running
     */
    protected void stopBleIfRunning() {
        // The Disconnect intent is sent only when the service already runs, so this never starts a
        // stopped service just to disconnect it.
        if (isServiceRunning(BleService.class)) {
            final Intent cmdIntent = new Intent(this, BleService.class);
            cmdIntent.putExtra(BleService.CMD_ACTION, BleService.Actions.Disconnect);
            startService(cmdIntent);
        }
    }

    /**
     * Open or close wakelock
     * @param opened true for open, false for close
     */
    public void doWakeLock(boolean opened) {
        if (opened) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The popup is dismissed, and its pending timeout removed, before the activity is torn
        // down.
        hideLoadingView();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Because the handler is static, a delayed task posted by a later pause joins the same
        // queue, and the next onResume of any activity removes them all.
        if (stopHandler == null) {
            stopHandler = new Handler(Looper.getMainLooper());
        }

        // After 300 × 1000 ms, five minutes, with no resume in between, the subclass hook runs,
        // the service gets a Disconnect intent, and then it is stopped outright.
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onBleStopping();
                stopBleIfRunning();
                stopService(new Intent(BaseActivity.this, BleService.class));
                stopHandler = null;

                Log.d("RoasterApp", "BluetoothLe stopped");
            }
        }, (long) 300 * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passing null removes every pending shutdown task, including ones posted when other
        // activities paused.
        if (stopHandler != null) {
            stopHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private PopupWindow loadingPopup;
    private Handler uiHandler;
    private Runnable hideLoadingRunnable;

    /**
     * Show loading view
     */
    public void showLoadingView(String hint) {
        // Only one overlay exists at a time; an earlier one and its timer are removed before the
        // new one is built.
        if (loadingPopup != null) {
            hideLoadingView();
        }

        @SuppressLint("InflateParams")
        final View popLayout = LayoutInflater.from(this).inflate(R.layout.layout_popup_loading, new FrameLayout(this), false);
        final FrameLayout container = (FrameLayout) popLayout.findViewById(R.id.loadingContainer);
        // avoid touch event
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        final TextView txtTitle = (TextView) popLayout.findViewById(R.id.txtLoadingTitle);
        if (TextUtils.isEmpty(hint)) {
            txtTitle.setVisibility(View.GONE);
        }
        else {
            txtTitle.setText(hint);
        }

        // The last argument makes the popup focusable, so at full-screen size it takes input away
        // from the activity beneath.
        loadingPopup = new PopupWindow(popLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Showing happens on the UI thread; the null check covers a hide that ran between this
        // call and the posted task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingPopup != null) {
                    loadingPopup.showAtLocation(popLayout, Gravity.CENTER, 0, 0);
                }
            }
        });

        if (uiHandler == null) {
            uiHandler = new Handler(getMainLooper());
        }

        final int timeout = 10 * 1000;  // 10 seconds

        hideLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                hideLoadingView();
            }
        };
        // After 10 000 ms the overlay hides itself even if no caller ever calls hideLoadingView.
        uiHandler.postDelayed(hideLoadingRunnable, timeout);
    }

    /**
     * Hide loading view
     */
    public void hideLoadingView() {
        if (loadingPopup != null) {
            if (hideLoadingRunnable != null) {
                // The timeout task is removed first; otherwise it would fire later and hide
                // whatever overlay is showing by then.
                uiHandler.removeCallbacks(hideLoadingRunnable);
                hideLoadingRunnable = null;
            }

            try {
                loadingPopup.dismiss();
                loadingPopup = null;
            } catch(Exception e) {
                // just in case it has been dismissed already!
            }
        }
    }

    // If timeout, shutdown bluetoothLe
    private static Handler stopHandler = null;

}
