/*
 * Receives GATT events for a connection and drives the activity's state from them. Each
 * notification is handed to two parsers. On connect it stores the gatt handle, saves the address,
 * reports the state, starts service discovery and schedules delayed writes. On disconnect it
 * closes and clears the handle and, while a connection is still wanted, retries after 1.8 s. After
 * discovery succeeds it looks up the service and both characteristics, enables notifications, then
 * queues the queries through BleTask code 7.
 */
package app.galrevan.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galrevan.app.MainActivity;

public final class BleGattCallback extends BluetoothGattCallback {
    public final MainActivity activity;

    public BleGattCallback(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Newer callback form that receives the notified bytes directly. Each notification goes to the
     * A3-packet parser and then to the frame parser.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final byte[] value) {
        MainActivity.parseA3Packet(this.activity, value);
        MainActivity.parseFrame(this.activity, value);
    }

    /**
     * Older form that reads the value from the characteristic, once for each parser, so both
     * parsers see the characteristic's current value.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        MainActivity.parseA3Packet(this.activity, bluetoothGattCharacteristic.getValue());
        MainActivity.parseFrame(this.activity, bluetoothGattCharacteristic.getValue());
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // The ready flag ensures the delayed empty write is scheduled only once per connection.
        if (newState == BluetoothProfile.STATE_CONNECTED && !activity.ready) {
            activity.ready = true;
            new Handler(Looper.getMainLooper()).postDelayed(new BleTask(activity, 6), 800L);
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            activity.ready = false;
        }
        // The gatt handle is stored first so that later writes and queries have a target. The
        // address is saved under last_address, which BleTask code 4 reads back for reconnectLast.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            activity.gatt = gatt;
            if (activity.connectedAddress != null) {
                activity.getSharedPreferences("galrevan_ble", Context.MODE_PRIVATE).edit().putString("last_address", activity.connectedAddress).apply();
            }
            MainActivity.sendConnectionState(activity, true);
            // Discovery runs asynchronously and ends in onServicesDiscovered. A SecurityException
            // here only leads to an error being reported to the Flutter side.
            try {
                gatt.discoverServices();
                if (!activity.ready) {
                    activity.ready = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(activity), 1200L);
                }
            }
            catch (SecurityException ex) {
                activity.sendError("蓝牙连接权限不足");
            }
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            MainActivity.sendConnectionState(activity, false);
            // The activity's gatt is cleared only if it is this same object, so a handle from a
            // newer connection is kept. The write characteristic is cleared so that sends stop
            // until discovery finds it again.
            if (gatt != null) {
                try {
                    gatt.close();
                }
                catch (SecurityException ex2) {}
                if (activity.gatt == gatt) {
                    activity.gatt = null;
                }
                activity.writeCharacteristic = null;
            }
            // While connecting is still set, DispatchTask kind 0 calls connectDevice again with
            // the same address after 1800 ms.
            if (activity.connecting && activity.connectedAddress != null) {
                activity.mainHandler.postDelayed(new DispatchTask(0, this), 1800L);
            }
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        // Any status but success is reported with its code.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            activity.sendError("\u53d1\u73b0\u84dd\u7259\u670d\u52a1\u5931\u8d25\uff1a" + status);
            return;
        }
        // Each missing piece stops the setup with its own error: first the service, then either of
        // the two characteristics.
        final BluetoothGattService service = gatt.getService(MainActivity.SERVICE_UUID);
        if (service == null) {
            activity.sendError("\u672a\u627e\u5230\u670d\u52a1 FB00");
            return;
        }
        activity.writeCharacteristic = service.getCharacteristic(MainActivity.WRITE_CHAR_UUID);
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(MainActivity.NOTIFY_CHAR_UUID);
        if (activity.writeCharacteristic == null || characteristic == null) {
            activity.sendError("\u672a\u627e\u5230\u5199\u5165\u6216\u901a\u77e5\u7279\u5f81");
            return;
        }
        try {
            gatt.setCharacteristicNotification(characteristic, true);
            // Notifications also need the client configuration descriptor to be written. If the
            // descriptor is absent, only the local notification flag gets set.
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(MainActivity.NOTIFY_DESC_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
        catch (SecurityException ex) {
            activity.sendError("\u84dd\u7259\u901a\u77e5\u6743\u9650\u4e0d\u8db3");
        }
        // Schedules the queries 350 ms later even when enabling notifications failed.
        activity.mainHandler.postDelayed(new BleTask(activity, 7), 350L);
    }
}
