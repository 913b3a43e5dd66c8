package com.norvinex.cloudbeanmobile.core;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();

    static Intent command(BleService.Actions action, String cmd) {
        return new Intent().putExtra(BleService.CMD_ACTION, action).putExtra(BleService.CMD_SEND_CMD, cmd);
    }

    /** Waits up to 3 s, on the real clock, until at least count broadcasts of action were sent. */
    private List<Intent> waitForBroadcasts(String action, int count) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        for (int i = 0; i < 60 && found.size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            found.clear();
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (action.equals(intent.getAction())) {
                    found.add(intent);
                }
            }
        }
        return found;
    }

    private List<BluetoothGatt> gattsOf(String address) {
        return shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address)).getBluetoothGatts();
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    @Test
    public void connectsNotifiesWritesAndReconnects() throws Exception {
        AppPrefs.init(app);
        BleService service = Robolectric.buildService(BleService.class).create().get();
        service.onStartCommand(new Intent().putExtra(BleService.CMD_ACTION, BleService.Actions.Connect)
                .putExtra(BleService.CMD_BLE_ADDR, ADDRESS), 0, 1);
        assertEquals(ADDRESS, AppPrefs.get("bleSvcAddress"));

        // The roaster: service ffe0 with characteristic ffe1, then the connection.
        BluetoothGatt gatt = gattsOf(ADDRESS).get(0);
        BluetoothGattService roaster = new BluetoothGattService(uuid(0xffe0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(0xffe1),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        roaster.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(roaster);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(ADDRESS);
        assertEquals(1, waitForBroadcasts(BleService.ACTION_BLE_CONNECTED, 1).size());

        // A frame of another length gives no reading; an 11-char frame gives one.
        characteristic.setValue("xx0235");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        characteristic.setValue("xx02350712y");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        List<Intent> readings = waitForBroadcasts(BleService.ACTION_BLE_NOTIFY, 1);
        assertEquals(1, readings.size());
        assertEquals(23.5, readings.get(0).getDoubleExtra("temp", 0), 1e-9);
        assertEquals(3.5, readings.get(0).getDoubleExtra("fan", 0), 1e-9);
        assertEquals(6.0, readings.get(0).getDoubleExtra("heat", 0), 1e-9);

        service.onStartCommand(command(BleService.Actions.WriteCmd, ":H1!"), 0, 2);
        for (int i = 0; i < 60 && shadowOf(gatt).getLatestWrittenBytes() == null; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(":H1!".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        // A sticky restart gets a null intent and connects to the saved address again.
        Robolectric.buildService(BleService.class).create().get().onStartCommand(null, 0, 1);
        assertEquals(2, gattsOf(ADDRESS).size());
    }

    @Test
    public void prepareStopStopsAfterFiveMinutesUnlessAnotherActionComes() {
        ServiceController<BleService> controller = Robolectric.buildService(BleService.class).create();
        controller.get().onStartCommand(command(BleService.Actions.PrepareStopSvc, null), 0, 1);
        controller.get().onStartCommand(command(BleService.Actions.Alive, null), 0, 2);
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        controller.get().onStartCommand(command(BleService.Actions.PrepareStopSvc, null), 0, 3);
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void fakeRoasterSendsReadingsAndStepsWithinRange() throws Exception {
        ServiceController<BleFakeService> controller = Robolectric.buildService(BleFakeService.class).create();
        BleFakeService fake = controller.get();
        for (int i = 0; i < 21; i++) {
            fake.onStartCommand(command(BleService.Actions.WriteCmd, ":F1!"), 0, i);
        }
        fake.onStartCommand(command(BleService.Actions.WriteCmd, ":H1!"), 0, 30);
        int seen = waitForBroadcasts(BleService.ACTION_BLE_NOTIFY, 1).size();
        Intent reading = waitForBroadcasts(BleService.ACTION_BLE_NOTIFY, seen + 1).get(seen);
        assertEquals(10.0, reading.getDoubleExtra("fan", -1), 1e-9);
        assertEquals(0.5, reading.getDoubleExtra("heat", -1), 1e-9);
        double temp = reading.getDoubleExtra("temp", -1);
        assertTrue(temp >= 22.0 && temp <= 31.9);

        fake.onStartCommand(command(BleService.Actions.WriteCmd, ":F0!"), 0, 31);
        for (int i = 0; i < 2; i++) {
            fake.onStartCommand(command(BleService.Actions.WriteCmd, ":H0!"), 0, 32 + i);
        }
        seen = waitForBroadcasts(BleService.ACTION_BLE_NOTIFY, 1).size();
        reading = waitForBroadcasts(BleService.ACTION_BLE_NOTIFY, seen + 1).get(seen);
        assertEquals(9.5, reading.getDoubleExtra("fan", -1), 1e-9);
        assertEquals(0.0, reading.getDoubleExtra("heat", -1), 1e-9);

        fake.onStartCommand(command(BleService.Actions.PrepareStopSvc, null), 0, 40);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertTrue(shadowOf(fake).isStoppedBySelf());
        controller.destroy();
    }
}
