/*
 * Simulates the roaster link without hardware by answering the same intents as BleService and
 * broadcasting ACTION_BLE_NOTIFY readings with temp, fan and heat extras. A background thread
 * started in onCreate sends a random temperature every 500 ms together with the current fan and
 * heat levels, which WriteCmd intents step up or down. PrepareStopSvc arms a five-minute stop that
 * any other action cancels, and onDestroy interrupts the thread.
 */
package com.norvinex.cloudbeanmobile.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Fake bluetoothLe service
 */
public class BleFakeService extends Service {
    public BleFakeService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (simulatorThread == null) {
            simulatorThread = new Thread(dataRunnable);
            simulatorThread.start();
        }
    }

    @Override
    public void onDestroy() {
        if (simulatorThread != null) {
            // Interrupting ends the sleep with InterruptedException, which is what breaks the loop
            // in dataRunnable.
            simulatorThread.interrupt();
            simulatorThread = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            BleService.Actions action = (BleService.Actions) intent.getSerializableExtra(BleService.CMD_ACTION);

            // Every intent except another PrepareStopSvc cancels a pending stop; a repeated
            // PrepareStopSvc keeps the first timer, since scheduleStop arms only one.
            if (stopHandler != null && BleService.Actions.PrepareStopSvc != action) {
                stopHandler.removeCallbacksAndMessages(null);
                stopHandler = null;
            }

            switch (action) {
                case WriteCmd:
                    handleCommand(intent);
                    break;

                case PrepareStopSvc:
                    scheduleStop();
                    break;

                default:
                    break;
            }
        }

        return START_STICKY;
    }

    /**
     * Handle command from intent
     * @param intent intent
     */
    private void handleCommand(Intent intent) {
        String command = intent.getStringExtra(BleService.CMD_SEND_CMD);
        if (TextUtils.isEmpty(command)) return;

        switch (command) {
            case ":F1!":    // fan level increases
                // Levels move in 0.5 steps and stay within 0 to 10; at 10.0 a further increase
                // would give 10.5, so it is ignored.
                if (fanLevel + 0.5f <= 10.0f) {
                    fanLevel += 0.5f;
                }
                break;

            case ":F0!":    // fan level decreases
                if (fanLevel - 0.5f >= 0.0f) {
                    fanLevel -= 0.5f;
                }
                break;

            case ":H1!":    // heat level increases
                if (heatLevel + 0.5f <= 10.0f) {
                    heatLevel += 0.5f;
                }
                break;

            case ":H0!":    // heat level decreases
                if (heatLevel - 0.5f >= 0.0f) {
                    heatLevel -= 0.5f;
                }
                break;
        }
    }

    private Runnable dataRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (true) {
                    Random r = new Random(Calendar.getInstance().getTimeInMillis());
                    // nextInt(100) gives 0 to 99, so tempVal is 220 to 319 and temp 22.0 to 31.9;
                    // Locale.US keeps a dot as the separator so Double.valueOf can parse the text
                    // back.
                    int tempVal = r.nextInt(100) + (22 * 10);
                    float temp = tempVal / 10f;
                    String tempStr = String.format(Locale.US, "%.1f", temp);   // 温度值，以 C 为单位
                    Intent intentBc = new Intent();
                    intentBc.setAction(BleService.ACTION_BLE_NOTIFY);
                    intentBc.putExtra("temp", Double.valueOf(tempStr));
                    intentBc.putExtra("fan", Double.valueOf(fanLevel));
                    intentBc.putExtra("heat", Double.valueOf(heatLevel));
                    sendBroadcast(intentBc);

                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                // interrupted: stop simulating
            }
        }
    };

    private void scheduleStop() {
        if (stopHandler == null) {
            // Looper.myLooper() is the main looper here because onStartCommand runs on the main
            // thread, so the stop task runs there too.
            stopHandler = new Handler(Looper.myLooper());
            stopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (simulatorThread != null) {
                        simulatorThread.interrupt();
                        simulatorThread = null;
                    }

                    stopHandler = null;
                    stopSelf();
                }
            }, (long) 60 * 5 * 1000);
        }
    }

    private Thread simulatorThread;

    /**
     * These are volatile because handleCommand writes them on the main thread while the simulator
     * thread reads them for each broadcast.
     */
    private volatile float fanLevel = 0f;   // 风速
    private volatile float heatLevel = 0f;  // 加热档位

    private Handler stopHandler = null;
}
