/*
 * Robolectric tests of BleService against a shadowed GATT connection, and of BleFakeService, the
 * simulated roaster. Commands reach a service as onStartCommand intents carrying a
 * BleService.Actions value and an optional command string, and results come back as application
 * broadcasts. Readings and writes arrive in real time rather than through the looper, so the
 * helpers poll on the real clock while draining the main looper; timers such as the five-minute
 * stop are checked by advancing the looper clock instead.
 */
package com.norvinex.cloudbeanmobile.core;

import android.app.Application;
import android.bluetooth.*;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * Used both for the Connect command and to fetch the shadow device whose GATT objects gatts()
     * lists.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent command(BleService.Actions action, String cmd) {
        // The command string may be null; the tests pass null for actions that take no command.
        return new Intent().putExtra(BleService.CMD_ACTION, action).putExtra(BleService.CMD_SEND_CMD, cmd);
    }

    /** Waits up to 3 s, on the real clock, until at least count broadcasts of action were sent. */
    private List<Intent> waitForBroadcasts(String action, int count) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        for (int i = 0; i < 60 && found.size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // The list is rebuilt from the whole log on each pass, so it counts every matching
            // broadcast since the test began, not only new ones.
            found.clear();
            // Copies the log before iterating, since the service may add to it from another
            // thread.
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (action.equals(intent.getAction())) {
                    found.add(intent);
                }
            }
        }
        // After 60 passes it returns what it has, possibly fewer than count, and leaves the
        // caller's assert to fail.
        return found;
    }

    /** The simulator's reading sent after all that came before this call. */
    private Intent nextReading() throws InterruptedException {
        // Waits for at least one reading and notes how many exist, then waits for one more and
        // returns it; with 3 seen it returns the fourth, at index 3.
        int seen = waitForBroadcasts(BleService.ACTION_BLE_NOTIFY, 1).size();
        return waitForBroadcasts(BleService.ACTION_BLE_NOTIFY, seen + 1).get(seen);
    }

    private List<BluetoothGatt> gatts() {
        // Each connect attempt adds a GATT object to the shadow device, so the size of this list
        // counts the attempts.
        return shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
    }

    private static UUID uuid(int id) {
        // Puts a 16-bit id into the Bluetooth base UUID: uuid(0xffe0) gives
        // 0000ffe0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    @Test
    public void connectsNotifiesWritesAndReconnects() throws Exception {
        BleService service = Robolectric.buildService(BleService.class).create().get();
        // Connect saves the address under bleSvcAddress, which a later restart with no intent
        // reuses.
        service.onStartCommand(command(BleService.Actions.Connect, null).putExtra(BleService.CMD_BLE_ADDR, ADDRESS), 0, 1);
        assertEquals(ADDRESS, AppPrefs.get("bleSvcAddress"));

        // The roaster: service ffe0 with characteristic ffe1, then the connection.
        BluetoothGatt gatt = gatts().get(0);
        BluetoothGattService roaster = new BluetoothGattService(uuid(0xffe0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(0xffe1),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        roaster.addCharacteristic(characteristic);
        // Sets up what discovery will find and lets notification be enabled before the connection
        // is reported.
        shadowOf(gatt).addDiscoverableService(roaster);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(ADDRESS);
        assertEquals(1, waitForBroadcasts(BleService.ACTION_BLE_CONNECTED, 1).size());

        // A frame of another length gives no reading; an 11-char frame gives one.
        for (String frame : new String[]{"xx0235", "xx02350712y"}) {
            // Only the 11-character frame yields a reading, with the values asserted below.
            characteristic.setValue(frame);
            // Calls the GATT callback directly, as the peripheral would on a notification.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
        List<Intent> readings = waitForBroadcasts(BleService.ACTION_BLE_NOTIFY, 1);
        // Exactly one reading shows that the 6-character frame produced none.
        assertEquals(1, readings.size());
        assertEquals(23.5, readings.get(0).getDoubleExtra("temp", 0), 1e-9);
        assertEquals(3.5, readings.get(0).getDoubleExtra("fan", 0), 1e-9);
        assertEquals(6.0, readings.get(0).getDoubleExtra("heat", 0), 1e-9);

        // The write arrives off the calling thread, so the loop below polls for up to 3 s for the
        // written bytes.
        service.onStartCommand(command(BleService.Actions.WriteCmd, ":H1!"), 0, 2);
        for (int i = 0; i < 60 && shadowOf(gatt).getLatestWrittenBytes() == null; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(":H1!".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isConnected());
        // Disconnect both disconnects and closes the GATT within this one call, with no waiting.
        service.onStartCommand(command(BleService.Actions.Disconnect, null), 0, 3);
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());

        // A sticky restart gets a null intent and connects to the saved address again.
        Robolectric.buildService(BleService.class).create().get().onStartCommand(null, 0, 1);
        // A second GATT on the same device shows that the restart opened a new connection.
        assertEquals(2, gatts().size());
    }

    @Test
    public void prepareStopStopsAfterFiveMinutesUnlessAnotherActionComes() {
        BleService service = Robolectric.buildService(BleService.class).create().get();
        service.onStartCommand(command(BleService.Actions.PrepareStopSvc, null), 0, 1);
        // Any other action after PrepareStopSvc cancels the pending stop, so six minutes pass
        // without a stop.
        service.onStartCommand(command(BleService.Actions.Alive, null), 0, 2);
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A new PrepareStopSvc arms five minutes again: at 4 minutes the service still runs, and
        // at 5 it stops itself.
        service.onStartCommand(command(BleService.Actions.PrepareStopSvc, null), 0, 3);
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fakeRoasterSendsReadingsAndStepsWithinRange() throws Exception {
        // The German locale writes decimals with a comma, so the readings must come through
        // whatever the default locale.
        Locale.setDefault(Locale.GERMANY);
        BleFakeService fake = Robolectric.buildService(BleFakeService.class).create().get();
        // 21 fan-up steps of 0.5 would give 10.5, yet the reading shows 10.0, so fan is capped at
        // 10; one heat-up gives 0.5.
        for (int i = 0; i < 21; i++) {
            fake.onStartCommand(command(BleService.Actions.WriteCmd, ":F1!"), 0, 1);
        }
        fake.onStartCommand(command(BleService.Actions.WriteCmd, ":H1!"), 0, 1);
        Intent reading = nextReading();
        assertEquals(10.0, reading.getDoubleExtra("fan", -1), 1e-9);
        assertEquals(0.5, reading.getDoubleExtra("heat", -1), 1e-9);
        double temp = reading.getDoubleExtra("temp", -1);
        // The temperature is only checked to lie between 22.0 and 31.9.
        assertTrue(temp >= 22.0 && temp <= 31.9);

        // One fan-down and two heat-downs: fan goes from 10.0 to 9.5, and heat from 0.5 to 0.0 and
        // no lower.
        for (String cmd : ":F0! :H0! :H0!".split(" ")) {
            fake.onStartCommand(command(BleService.Actions.WriteCmd, cmd), 0, 2);
        }
        reading = nextReading();
        assertEquals(9.5, reading.getDoubleExtra("fan", -1), 1e-9);
        assertEquals(0.0, reading.getDoubleExtra("heat", -1), 1e-9);

        fake.onStartCommand(command(BleService.Actions.PrepareStopSvc, null), 0, 3);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertTrue(shadowOf(fake).isStoppedBySelf());
        // Robolectric's stopSelf only records the stop, so onDestroy is called directly to end the
        // fake service.
        fake.onDestroy();
    }
}
