/*
 * Runs the scan start end to end and prints what the Dart side receives, with no assertions. The
 * scanner holds one scan result before startScan, so the scan reports it. The looper is then idled
 * past the scan's ten-second stop, and the printed events show the scan starting, the device and
 * the scan stopping, in that order.
 */
package com.galrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The start: MainActivity under Robolectric with Bluetooth on and the permissions granted; the Dart side
 * listens on galrevan/events and calls startScan while one device advertises. Run it with
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void scan() {
        // Granted before the activity is built, so startScan starts the scan at once instead of
        // asking for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.bluetoothAdapter).setEnabled(true);
        // Advertising bytes that ScanRecord parses into the record carrying the device's name.
        byte[] advertising = {2, 0x01, 0x06, 5, 0x09, 'G', 'a', 'l', 'r'};
        shadowOf(activity.bluetoothAdapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertising), -58, 0));

        // Built after setup(), once onCreate has made the delegate and its messenger.
        DartSide dart = new DartSide(activity);
        // Listening must come before startScan, or the scan events would have no sink to reach.
        System.out.println("listen galrevan/events -> " + dart.call("galrevan/events", "listen"));
        System.out.println("startScan -> " + dart.call("galrevan/ble", "startScan"));
        // Ten seconds of looper time reaches the scan's ten-second stop, so the last printed event
        // is scanning false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        dart.events.forEach(event -> System.out.println("event " + event));
    }
}
