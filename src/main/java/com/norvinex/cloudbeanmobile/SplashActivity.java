/*
 * Splash screen that checks permissions, location and Bluetooth, scans for BLE devices into a
 * BleDevicePopup, and starts BleService to connect to the chosen device. connectListener either
 * requests permissions, in which case onRequestPermissionsResult calls it again, or asks for
 * Bluetooth to be enabled, which leads to onActivityResult, or calls startScan. startScan shows
 * the popup, starts the scan and arms a timeout, which the first found device cancels. A
 * NotifySelectDevice arriving through EventBus stops the scan and starts the connection. The
 * "ble-connected" broadcast then opens MainActivity. EventBus and the receiver are registered only
 * between onResume and onPause.
 */
package com.norvinex.cloudbeanmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvinex.cloudbeanmobile.core.BaseActivity;
import com.norvinex.cloudbeanmobile.core.BleService;
import com.norvinex.cloudbeanmobile.core.Functions;
import com.norvinex.cloudbeanmobile.notify.NotifySelectDevice;
import com.norvinex.cloudbeanmobile.ui.BleDevicePopup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseActivity {

    /**
     * The two request codes differ so that onActivityResult and onRequestPermissionsResult can
     * each recognise their own request.
     */
    private final int requestEnableCode = 10;
    private final int permissionRequestCode = 11;
    /**
     * 10000 ms, so a scan that finds nothing ends after 10 seconds.
     */
    private final int scanTimeoutMs = 10000;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner leScanner = null;
    private BleDevicePopup devicePopup = null;
    /**
     * Non-null while a scan timeout is pending; onDeviceFound and the timeout runnable both reset
     * it to null.
     */
    private Handler timeoutHandler = null;
    private Runnable timeoutRunnable = null;
    private BroadcastReceiver connectedReceiver;
    private boolean scanning = false;

    // region Listeners

    private View.OnClickListener connectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // When the GPS provider is off, the location settings screen is opened, but the
                // code does not wait for the user and goes straight on to the Bluetooth step.
                if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Intent gpsSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsSettingIntent);
                }

                BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();

                // A missing or disabled adapter leads to a request to enable Bluetooth, whose
                // result comes back in onActivityResult under requestEnableCode.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, requestEnableCode);
                } else {
                    startScan();
                }
            } else {
                // The result comes back in onRequestPermissionsResult, which reruns this listener
                // only if all three permissions are granted.
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION},
                        permissionRequestCode);
            }
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(device);
        }
    };

    /**
     * ScanCallback exists only from API 21; it is used only in the Lollipop-and-later branch of
     * setScanning.
     */
    @SuppressLint("NewApi")
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // A failed scan is only logged; the pending timeout still fires later and reports that
            // the scan failed.
            Log.e("CloudBeanMobile", "ErrorCode: " + String.valueOf(errorCode));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceFound(result.getDevice());
            super.onScanResult(callbackType, result);
        }
    };

    private void onDeviceFound(final BluetoothDevice device) {
        // The first result cancels the timeout, so the popup stays open until a device is picked;
        // later results find timeoutHandler null and skip this step.
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
        }

        // Scan callbacks are not guaranteed to arrive on the UI thread, so the popup is updated
        // through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devicePopup.setBleDevice(device.getName(), device.getAddress());
            }
        });
    }

    //endregion

    private void setScanning(boolean start) {
        // The adapter is fetched here if connectListener has not stored one yet.
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (start) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (leScanner != null) {
                    leScanner.startScan(scanCallback);
                }
            }
            scanning = true;
        } else {
            // Stopping a scan can throw IllegalStateException once Bluetooth has been switched
            // off; the exception is caught so that scanning is still reset to false.
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (leScanner == null) {
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    if (leScanner != null) {
                        leScanner.stopScan(scanCallback);
                    }
                }
            } catch (IllegalStateException ex) {
                Log.e("Splash", "Ble is not turn on...");
            }

            scanning = false;
        }
    }

    private void startScan() {
        // The timeout is posted on the main looper and fires after scanTimeoutMs unless
        // onDeviceFound removes it first. One still pending from an earlier tap is removed here.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.postDelayed(timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // When the timeout fires, the popup is closed, a failure toast is shown and the
                // scan is stopped.
                if (devicePopup != null) {
                    devicePopup.dismiss();
                    devicePopup = null;
                }

                Functions.toast(SplashActivity.this, getResources().getString(R.string.splash_scan_failed));
                setScanning(false);
                timeoutHandler = null;
            }
        }, scanTimeoutMs);

        // A popup left open by an earlier tap is reused instead of a second one being shown.
        if (devicePopup == null) {
            devicePopup = new BleDevicePopup(this);
            devicePopup.showAtLocation(devicePopup.getContentView(), Gravity.CENTER, 0, 0);
        }

        setScanning(true);
    }

    private BroadcastReceiver createConnectedReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingView();

                        Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    }
                }, 50);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancel, only shows the failure toast.
        if (requestEnableCode == requestCode) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    startScan();
                    break;
                case Activity.RESULT_CANCELED:
                default:
                    Functions.toast(this, getResources().getString(R.string.splash_connect_failed));
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length check covers an interrupted request, which delivers empty arrays. The
        // listener is called with a null view, which is harmless because it never reads its
        // argument.
        if (permissionRequestCode == requestCode && grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            connectListener.onClick(null);
        }
    }

    /**
     * Delivered on the main thread, and only while this activity is registered with EventBus,
     * between onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleDeviceSelected(NotifySelectDevice device) {
        if (scanning) {
            setScanning(false);
        }

        if (devicePopup != null) {
            devicePopup.dismiss();
            devicePopup = null;
        }

        showLoadingView(getString(R.string.connect_ble_device));

        Intent bleService = new Intent(this, BleService.class);
        // These extra keys and the Connect action are what BleService receives for the connection
        // request.
        bleService.putExtra("ble-action", BleService.Actions.Connect);
        bleService.putExtra("ble-device-name", device.Name);
        bleService.putExtra("ble-device-address", device.Address);
        startService(bleService);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        ImageView logoView = (ImageView) findViewById(R.id.imgLogo);
        Glide.with(this).load(R.drawable.img_splash_logo).into(logoView);

        Button connectButton = (Button) findViewById(R.id.btnConnect);
        connectButton.setOnClickListener(connectListener);
    }

    @Override
    protected void onDestroy() {
        // Leaving before a device is picked stops the scan and closes the popup and its timeout.
        if (scanning) {
            setScanning(false);
        }

        if (devicePopup != null) {
            devicePopup.dismiss();
            devicePopup = null;
        }

        // Removes a pending timeout so its runnable cannot run after the activity is gone.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume; the receiver is also dropped, so a connect
        // broadcast arriving while paused is not handled here.
        EventBus.getDefault().unregister(this);

        if (connectedReceiver != null) {
            unregisterReceiver(connectedReceiver);
            connectedReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // The null check keeps the receiver from being registered twice; onPause clears the field
        // so the next resume registers a fresh one.
        if (connectedReceiver == null) {
            connectedReceiver = createConnectedReceiver();
            registerReceiver(connectedReceiver,
                    new IntentFilter("com.norvinex.cloudbeanmobile.ble-connected"));
        }
    }
}
