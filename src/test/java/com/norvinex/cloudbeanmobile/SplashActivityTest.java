/*
 * Robolectric tests drive SplashActivity through its connect flow with shadowed Bluetooth,
 * location and permissions. connect() puts the app in the all-granted, GPS-on, Bluetooth-on state,
 * builds the activity and taps Connect, which leaves a scan running and the device popup open.
 * found() then feeds fake scan results to every callback the LE scanner holds. Outcomes are read
 * from shadow records: the latest popup window, the next started activity or service, the latest
 * toast and the remaining scan callbacks. Timeouts are checked by advancing the main looper's
 * clock with ShadowLooper rather than by waiting.
 */
package com.norvinex.cloudbeanmobile;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.*;

import com.norvinex.cloudbeanmobile.core.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.concurrent.TimeUnit;

import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The test application, which the first test checks is a CloudBeanApp.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed default adapter; its LE scanner holds the callbacks that found() reaches and
     * that the tests expect to be empty once the scan stops.
     */
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();

    /** Permissions granted, GPS and Bluetooth on: Connect opens the device popup and scans. */
    private ActivityController<SplashActivity> connect() {
        // With all three permissions already granted, the tap skips the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(adapter).setEnabled(true);
        // setup() runs create, start, resume and visible, so the button exists and the activity is
        // registered before the click.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.get().findViewById(R.id.btnConnect).performClick();
        return controller;
    }

    /**
     * Simulates the scanner seeing one device: a device is taken from the adapter by address,
     * named, and sent in one result to every registered callback. Calling it twice with one
     * address repeats the same device, and a null name is kept as null.
     */
    private void found(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // The ScanResult constructor takes device, scan record, RSSI and timestamp; a null
            // record means no advertised data.
            callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
    }

    @Test
    public void startShowsLogoAndConnect() throws InterruptedException {
        // Robolectric builds the application class from the manifest, so CloudBeanApp's setup has
        // run before the activity starts.
        assertTrue(app instanceof CloudBeanApp);
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        ImageView logo = (ImageView) activity.findViewById(R.id.imgLogo);
        // Glide decodes the logo on its own threads, then sets it on the main thread.
        for (int i = 0; i < 100 && logo.getDrawable() == null; i++) {
            // Real sleeps give the decode threads time, and each pass drains the main looper so
            // the posted drawable lands; after 100 passes, about 5 s, the loop gives up and the
            // assert below fails.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(logo.getDrawable());
        assertEquals("Connect", ((Button) activity.findViewById(R.id.btnConnect)).getText().toString());
        // Prefs are set up, and the default bus knows SplashActivity through BeanEventIndex.
        AppPrefs.set("k", "v");
        assertEquals("v", AppPrefs.get("k"));
        assertTrue(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void connectAsksPermissionsThenOpensLocationAndAsksForBluetooth() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        // Nothing is granted yet, so the tap only asks for the three permissions.
        activity.findViewById(R.id.btnConnect).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        // Drains any activity start queued so far, so the checks below see only starts caused by
        // the permission results.
        shadowOf(activity).getNextStartedActivity();

        // A partial grant does nothing; all three go on: GPS off, then Bluetooth off.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(adapter).setEnabled(false);
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED; a single denial is enough to start
        // nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, 0});
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Grants them on the shadow application as well, so any permission check through the
        // context agrees with the all-granted result below.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        // The latest start comes first.
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Refusing Bluetooth in the enable dialog ends the flow with the failure toast.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.splash_connect_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanListsEachDeviceOnceAndPickingOneConnectsThenOpensMain() {
        // Keeps the popup opened by the first tap; the checks below follow this one window.
        SplashActivity activity = connect().get();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // A second tap while scanning leaves one timeout, which the first device cancels.
        activity.findViewById(R.id.btnConnect).performClick();
        // Address 01 is sent twice, yet only two rows must result, so a repeated device adds no
        // row.
        found("AA:BB:CC:DD:EE:01", "Roaster");
        found("AA:BB:CC:DD:EE:02", null);
        found("AA:BB:CC:DD:EE:01", "Roaster");
        // Drains anything the scan callbacks posted before the rows are read.
        ShadowLooper.idleMainLooper();

        LinearLayout rows = (LinearLayout) popup.getContentView().findViewById(R.id.listDevices);
        assertEquals(2, rows.getChildCount());
        assertEquals("Roaster", ((TextView) rows.getChildAt(0)).getText().toString());
        // A device with no name is listed by its address.
        assertEquals("AA:BB:CC:DD:EE:02", ((TextView) rows.getChildAt(1)).getText().toString());
        // A found device cancels the scan timeout.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(popup.isShowing());

        // Picking the second row must close the popup, stop the scan and start BleService with a
        // Connect command for that row's address.
        rows.getChildAt(1).performClick();
        assertFalse(popup.isShowing());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals(BleService.Actions.Connect, connect.getSerializableExtra(BleService.CMD_ACTION));
        assertEquals("AA:BB:CC:DD:EE:02", connect.getStringExtra(BleService.CMD_BLE_ADDR));

        // Simulates BleService reporting the link; the receiver runs once the looper is drained,
        // and the extra 50 ms covers any start the activity schedules within that time.
        app.sendBroadcast(new Intent(BleService.ACTION_BLE_CONNECTED));
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanWithNoDeviceClosesAfterTenSeconds() {
        connect();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // No device was found, so the 10 s timeout fires, closes the popup and toasts the scan
        // failure.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(popup.isShowing());
        assertEquals(app.getString(R.string.splash_scan_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingBeforeAPickStopsTheScanAndClosesThePopup() {
        ActivityController<SplashActivity> controller = connect();
        found("AA:BB:CC:DD:EE:01", "Roaster");
        // Tearing down mid-scan, after a device is listed, must dismiss the popup and remove the
        // scan callback so that neither outlives the activity.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
