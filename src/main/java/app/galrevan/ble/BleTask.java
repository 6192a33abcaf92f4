/*
 * Runnable that is posted to the main handler or passed to ensurePermissions, and that performs
 * one activity action for each code. The scan action ends any earlier scan, clears the found
 * devices, starts a new scan and schedules its own stop ten seconds later through code 5. The
 * reconnect action reads the address that BleGattCallback saved on connect.
 */
package app.galrevan.ble;

import android.content.Context;

import com.galrevan.app.MainActivity;

// Runs one of the activity's BLE actions, chosen by the action code.
public final class BleTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public BleTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Codes 0 to 2 send one-byte commands, 3 scans, 4 reconnects, 5 stops scanning, 6 sends an
        // empty write; any other code schedules the queries.
        switch (action) {
            case 0:
                // The three one-byte commands share payload byte -31 and differ only in their
                // frame code: 161, 162 or 163.
                activity.sendFrame(161, new byte[]{-31});
                return;
            case 1:
                activity.sendFrame(162, new byte[]{-31});
                return;
            case 2:
                activity.sendFrame(163, new byte[]{-31});
                return;
            case 3:
                // A null or disabled adapter ends with an error before any scan state changes.
                if (activity.bluetoothAdapter != null && activity.bluetoothAdapter.isEnabled()) {
                    // Any scan already running on the same callback is ended before the new one
                    // starts.
                    activity.stopScanning();
                    activity.scanner = activity.bluetoothAdapter.getBluetoothLeScanner();
                    if (activity.scanner == null) {
                        activity.sendError("当前设备不支持 BLE 扫描");
                        return;
                    }
                    // Results from earlier scans are dropped before the scanning flag and state
                    // are reported.
                    activity.discoveredDevices.clear();
                    activity.scanning = true;
                    activity.sendScanState(true);
                    try {
                        activity.scanner.startScan(activity.scanCallback);
                        // The scan stops itself after 10000 ms through code 5. If startScan throws
                        // for a missing permission, the flag and the reported state are rolled
                        // back.
                        activity.mainHandler.postDelayed(new BleTask(activity, 5), 10000L);
                    } catch (SecurityException error) {
                        activity.sendError("蓝牙扫描权限不足");
                        activity.scanning = false;
                        activity.sendScanState(false);
                        return;
                    }
                } else {
                    activity.sendError("请先打开手机蓝牙");
                    return;
                }
                return;
            case 4: {
                String lastAddress = activity.getSharedPreferences("galrevan_ble", Context.MODE_PRIVATE)
                    .getString("last_address", null);
                // With no saved address, or an empty one, reconnecting does nothing.
                if (lastAddress == null || lastAddress.isEmpty()) {
                    return;
                }
                activity.connectDevice(lastAddress);
                return;
            }
            case 5:
                activity.stopScanning();
                return;
            case 6:
                MainActivity.sendEmptyWrite(activity);
                return;
            default:
                activity.scheduleQueries();
                return;
        }
    }
}
