/*
 * Holds the Bluetooth LE link to one device and is driven by startService intents whose CMD_ACTION
 * extra is an Actions value. Connect saves the address and opens a GATT client. The callbacks go
 * from connection to service discovery to enabling notifications on one characteristic, then
 * broadcast ACTION_BLE_CONNECTED. Each notification frame is parsed on a dedicated HandlerThread
 * and rebroadcast as ACTION_BLE_NOTIFY with temp, fan and heat extras, and WriteCmd writes are
 * queued on that same thread. PrepareStopSvc arms a five-minute shutdown that any other action
 * cancels, and Disconnect or onDestroy tears the link down.
 */
package com.norvinex.cloudbeanmobile.core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 与 bluetoothLe 保持连接的服务
 */
public class BleService extends Service {
    public static final String CMD_ACTION = "ble-action";

    public static final String CMD_BLE_NAME = "ble-device-name";
    public static final String CMD_BLE_ADDR = "ble-device-address";
    public static final String CMD_SEND_CMD = "ble-send-cmd";

    public static final String ACTION_BLE_CONNECTED = "com.norvinex.cloudbeanmobile.ble-connected";
    public static final String ACTION_BLE_NOTIFY = "com.norvinex.cloudbeanmobile.ble-notification";

    /**
     * Each constant carries the string that toString returns; intents carry the enum itself as a
     * Serializable extra under CMD_ACTION.
     */
    public enum Actions {
        Connect("ble-connect"),
        Disconnect("ble-disconnect"),
        WriteCmd("ble-write-cmd"),
        PrepareStopSvc("ble-stop-svc"),
        Alive("ble-activity-alive");

        private final String command;
        Actions(String command) {
            this.command = command;
        }

        /**
         * Compares by command string: the argument's toString is its own command text, so this
         * holds only when both constants carry the same text.
         */
        public boolean isEqual(Actions command) {  return this.command.equals(command.toString()); }

        @Override
        public String toString() {
            return this.command;
        }
    }

    /**
     * The value passed to format fills the first eight hex digits, e.g. 0xffe0 gives
     * 0000ffe0-0000-1000-8000-00805f9b34fb.
     */
    final String uuidFormat = "%08x-0000-1000-8000-00805f9b34fb";
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic characteristic = null;
    private HandlerThread gattThread = null;
    private Handler gattHandler = null;

    /**
     * 构造方法
     */
    public BleService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        disconnectGatt();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts this START_STICKY service, so the last
        // address saved by connectDevice is reconnected.
        if (intent == null) {
            String svcAddr = AppPrefs.get("bleSvcAddress");

            if (!TextUtils.isEmpty(svcAddr)) {
                connectDevice(svcAddr);
            }
        } else {
            BleService.Actions action = (BleService.Actions) intent.getSerializableExtra(CMD_ACTION);

            // Any action other than PrepareStopSvc cancels a pending stop; a repeated
            // PrepareStopSvc leaves the first timer running because scheduleStop arms only one.
            if (stopHandler != null && BleService.Actions.PrepareStopSvc != action) {
                stopHandler.removeCallbacksAndMessages(null);
                stopHandler = null;
            }

            switch (action) {
                case Connect:
                    connectFromIntent(intent);
                    break;

                case Disconnect:
                    disconnectGatt();
                    break;

                case WriteCmd:
                    writeCommand(intent);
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

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Only the connected state is handled; the gatt is kept for later steps, and the
            // discovery started here leads to onServicesDiscovered.
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    BleService.this.gatt = gatt;
                    BleService.this.gatt.discoverServices();
                    break;

                default:
                    break;
            }
        }    // onConnectionStateChange

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Callbacks for a gatt other than the current one are ignored.
            if (BleService.this.gatt.equals(gatt)) {
                UUID serviceUUID = UUID.fromString(String.format(uuidFormat, 0xffe0));
                BluetoothGattService service = BleService.this.gatt.getService(serviceUUID);

                if (service == null) {
                    throw new NullPointerException("No BluetoothLe Service [ffe0] found");
                }

                UUID characteristicUUID = UUID.fromString(String.format(uuidFormat, 0xffe1));
                characteristic = service.getCharacteristic(characteristicUUID);

                if (characteristic == null) {
                    throw new NullPointerException("No Bluetooth Characteristic [ffe1] found");
                }

                // Enabling notifications lets onCharacteristicChanged fire, and the characteristic
                // set just above is what lets writeCommand proceed; only then is
                // ACTION_BLE_CONNECTED broadcast.
                BleService.this.gatt.setCharacteristicNotification(characteristic, true);

                // Notify connection is established
                Intent intentBc = new Intent();
                intentBc.setAction(ACTION_BLE_CONNECTED);
                sendBroadcast(intentBc);
            }
        }    // onServicesDiscovered

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // The value is read here, before a later frame or a command write replaces it.
            // Parsing runs on gattThread, away from the binder callback thread.
            final String readStr = characteristic.getStringValue(0);    // 读取到的数据
            gattHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Only 11-character frames are parsed. Characters 2–5 give tenths of a degree,
                    // and 6–7 and 8–9 give half-steps, e.g. "2315", "07", "12" yield temp 231.5,
                    // fan 3.5 and heat 6.0.
                    if (readStr.length() == 11) {
                        Intent intentBc = new Intent();
                        intentBc.setAction(ACTION_BLE_NOTIFY);

                        String tempStr = readStr.substring(2, 6);   // 温度值，以 C 为单位
                        double temp = Double.valueOf(tempStr) / 10;
                        double fan = Double.valueOf(readStr.substring(6, 8)) / 2;
                        double heat = Double.valueOf(readStr.substring(8, 10)) / 2;
                        intentBc.putExtra("temp", temp);
                        intentBc.putExtra("fan", fan);
                        intentBc.putExtra("heat", heat);
                        sendBroadcast(intentBc);
                    }
                }
            });
        }   // onCharacteristicChanged

    };  // gatt callback

    private void connectDevice(String address) {
        if (TextUtils.isEmpty(address)) return;

        // The address is saved before connecting so a sticky restart with a null intent can
        // reconnect to it.
        AppPrefs.set("bleSvcAddress", address);

        BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

            if (bluetoothDevice == null) {
                throw new NullPointerException(String.format("No BluetoothLe device [%s] found...", address));
            }

            // Notification parsing and command writes are posted to this thread's looper. The
            // thread of an earlier connection is quit first.
            if (gattThread != null) {
                gattThread.quit();
            }
            // gattHandler is created before connectGatt so it exists when the first notification
            // or write is posted to it.
            gattThread = new HandlerThread("RoasterThread");
            gattThread.start();
            gattHandler = new Handler(gattThread.getLooper());
            // autoConnect false asks for a direct connection; the outcome arrives in
            // gattCallback.onConnectionStateChange.
            bluetoothDevice.connectGatt(getApplicationContext(), false, gattCallback);
        } else {
            throw new NullPointerException("BluetoothLe not found");
        }
    }

    private void connectFromIntent(Intent intent) {
        String bleAddr = intent.getStringExtra(CMD_BLE_ADDR);

        if (!TextUtils.isEmpty(bleAddr)) {
            connectDevice(bleAddr);
        }
    }

    private void disconnectGatt() {
        // With characteristic cleared first, writeCommand returns early for any WriteCmd handled
        // after this point.
        characteristic = null;

        if (gatt != null) {
            // The gatt is disconnected, closed and then nulled, so a later Disconnect or onDestroy
            // skips this block.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }

        if (gattThread != null) {
            // Quitting the looper discards writes and parsing tasks still queued on it.
            gattThread.quit();
            gattThread = null;
        }

        bluetoothDevice = null;
        bluetoothAdapter = null;
    }

    private void writeCommand(Intent intent) {
        // Until onServicesDiscovered sets characteristic, no write is possible, so commands sent
        // before then are dropped.
        if (characteristic == null) return;

        final String command = intent.getStringExtra(CMD_SEND_CMD);

        if (TextUtils.isEmpty(command)) return;

        // Taken now, so a Disconnect handled before the write runs does not clear them under it.
        final BluetoothGattCharacteristic writeCharacteristic = characteristic;
        final BluetoothGatt writeGatt = gatt;
        gattHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each write is without response and carries the command's text; running all
                // writes on gattThread keeps them in posting order.
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                writeCharacteristic.setValue(command);
                writeGatt.writeCharacteristic(writeCharacteristic);
            }
        });
    }

    private void scheduleStop() {
        if (stopHandler == null) {
            // myLooper is the main looper because onStartCommand runs on the main thread; after 60
            // × 5 × 1000 ms, five minutes, the link is closed and the service stops itself.
            stopHandler = new Handler(Looper.myLooper());
            stopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnectGatt();
                    stopSelf();
                }
            }, (long) 60 * 5 * 1000);
        }
    }

    // If timeout, shutdown bluetoothLe
    private Handler stopHandler = null;

}
