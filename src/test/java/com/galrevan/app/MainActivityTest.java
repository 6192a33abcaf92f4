/*
 * Drives MainActivity under Robolectric through DartSide. Each test starts the activity with both
 * Bluetooth permissions granted and the adapter on, and listens on the events and status channels.
 * It then calls methods on the ble and power channels and checks the events sent back, the bytes
 * written to the GATT connection and the activity's public fields. Work that the activity posts to
 * the main looper runs only when the test idles it, which is how the delays of the scan stop, the
 * start-up writes, the query spacing and the reconnect are measured. Helpers build the expected
 * device service and deliver connections, notifications and permission answers through the
 * shadows.
 */
package com.galrevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galrevan.app.DartSide.map;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.text.ChannelCall;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BLE = "galrevan/ble";
    private static final String POWER = "galrevan/power";
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private MainActivity activity;
    private DartSide dart;
    private BluetoothGattCharacteristic notify;

    @Before
    public void start() {
        // Permissions are granted before the activity is built, and listening starts before any
        // test call, so events from later calls have a sink to reach.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.bluetoothAdapter).setEnabled(true);
        dart = new DartSide(activity);
        dart.call("galrevan/events", "listen");
        dart.call("galrevan/status", "listen");
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then. idle(0) runs
        // only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Object lastEvent() {
        // Idles first so that any event still queued on the main looper is delivered before the
        // last one is read.
        idle(0);
        return dart.events.get(dart.events.size() - 1);
    }

    private static Map<String, Object> error(String message) {
        return map("type", "error", "message", message);
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        // Narrows each int to a byte, so values from 0x80 to 0xFF can be written as plain numbers.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    /** The system's answer to the permission request, as the host delivers it. */
    private void answerPermissions(int... results) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The result goes through the activity-result path with request code 7301, which must
        // match the code the activity asked with (checked in the permissions test).
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 7301, Activity.RESULT_OK, data);
    }

    private byte[] written() {
        // Returns only the most recent write recorded by the shadow GATT, so a test that checks a
        // sequence must read it between idles.
        return shadowOf(activity.gatt).getLatestWrittenBytes();
    }

    /** Connects through the channel; the peripheral offers the given service and accepts the connection. */
    private BluetoothGatt connect(BluetoothGattService service) {
        // connect answers null at once. The connection itself is reported later through the GATT
        // callback.
        assertNull(dart.call(BLE, "connect", "id", ADDRESS));
        BluetoothGatt gatt = activity.gatt;
        // The service is added before the connection is signalled, because a connection makes the
        // activity discover services.
        if (service != null) shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    private BluetoothGattService deviceService(boolean withNotify) {
        // A primary service with a write-without-response characteristic and, when asked, a notify
        // characteristic with the descriptor that notifications are switched on through. notify is
        // kept so notification() can name it.
        BluetoothGattService service = new BluetoothGattService(MainActivity.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(MainActivity.WRITE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(MainActivity.NOTIFY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(MainActivity.NOTIFY_DESC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        if (withNotify) service.addCharacteristic(notify);
        return service;
    }

    /** A connection with its services found and its start-up writes done. */
    private BluetoothGatt connected() {
        BluetoothGatt gatt = connect(deviceService(true));
        // 800 ms covers the whole start-up sequence traced in the connection test: 350 + 240 + 210
        // ms after the connection.
        idle(800);
        return gatt;
    }

    private void notification(int... values) {
        // Calls the activity's GATT callback directly, on the calling thread, as if the
        // characteristic had changed.
        activity.gattCallback.onCharacteristicChanged(activity.gatt, notify, bytes(values));
    }

    @Test
    public void startRegistersTheFourChannels() {
        assertNotNull(activity.bluetoothAdapter);
        // Each channel answers a known method with null: the ble and power channels through their
        // handlers, and the two event channels on cancel.
        assertNull(dart.call(BLE, "queryAll"));
        assertNull(dart.call(POWER, "getLastA3Status"));
        assertNull(dart.call("galrevan/events", "cancel"));
        assertNull(dart.call("galrevan/status", "cancel"));
    }

    @Test
    public void startScanReportsAdvertisingDevicesAndStopsAfterTenSeconds() {
        // Advertising bytes from which ScanRecord parses the device name that the scan event must
        // carry.
        byte[] advertising = {5, 0x09, 'G', 'a', 'l', 'r'};
        shadowOf(activity.bluetoothAdapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                ShadowBluetoothDevice.newInstance(ADDRESS), ScanRecord.parseFromBytes(advertising), -58, 0));
        assertNull(dart.call(BLE, "startScan"));
        // At 9999 ms the scan is still running. One more millisecond reaches the ten-second stop,
        // which sends scanning false.
        idle(9999);
        assertEquals(Arrays.asList(map("type", "scanState", "scanning", true),
                map("type", "scanResult", "", ADDRESS, "name", "Galr", "rssi", -58)), dart.events);
        assertTrue(activity.scanning);
        idle(1);
        assertEquals(map("type", "scanState", "scanning", false), lastEvent());
        // Devices found during the scan stay in discoveredDevices after it stops.
        assertTrue(activity.discoveredDevices.containsKey(ADDRESS));
    }

    @Test
    public void startScanFailsWithTheAdapterOffOrTheScanFailing() {
        dart.call(BLE, "startScan");
        // A scan failure with code 2 makes the activity send scanning false and then an error
        // carrying that code.
        activity.scanCallback.onScanFailed(2);
        idle(0);
        assertEquals(Arrays.asList(map("type", "scanState", "scanning", true), map("type", "scanState", "scanning", false),
                error("蓝牙搜索失败：2")), dart.events);
        assertTrue(!activity.scanning);
        // With the adapter off, startScan fails at once with an error event.
        shadowOf(activity.bluetoothAdapter).setEnabled(false);
        dart.call(BLE, "startScan");
        assertEquals(error("请先打开手机蓝牙"), lastEvent());
    }

    @Test
    public void missingPermissionsAreRequestedThenDeniedOrGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // With the permissions denied, startScan asks for them and holds its reply, so the call
        // returns with no answer yet.
        assertEquals(DartSide.NO_ANSWER, dart.call(BLE, "startScan"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7301, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // One denial is enough: the held call is answered with the error code permission_denied,
        // and an error event is also sent.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("permission_denied", dart.answer);
        assertEquals(error("需要蓝牙权限后才能搜索和连接设备"), lastEvent());

        dart.call(BLE, "startScan");
        // Grants the permissions in the platform as well, so its state matches the granted
        // results. The held call then succeeds with null and the scan starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertNull(dart.answer);
        assertEquals(map("type", "scanState", "scanning", true), lastEvent());
    }

    @Test
    public void connectOpensTheDevicesGatt() {
        // Without a service only the connection is checked, and connectedAddress is set from the
        // id.
        BluetoothGatt gatt = connect(null);
        assertEquals(ADDRESS, gatt.getDevice().getAddress());
        assertEquals(ADDRESS, activity.connectedAddress);
    }

    @Test
    public void connectRejectsAnEmptyIdAnInvalidAddressAndTheAdapterOff() {
        // Each rejected connect sends its own error event and opens no GATT: an empty id, a string
        // that is not a Bluetooth address, and an adapter that is off.
        dart.call(BLE, "connect", "id", "");
        assertEquals(error("设备地址为空"), lastEvent());
        dart.call(BLE, "connect", "id", "nonsense");
        assertEquals(error("蓝牙地址无效：nonsense"), lastEvent());
        shadowOf(activity.bluetoothAdapter).setEnabled(false);
        dart.call(BLE, "connect", "id", ADDRESS);
        assertEquals(error("请先打开手机蓝牙"), lastEvent());
        assertNull(activity.gatt);
    }

    @Test
    public void connectionSwitchesNotificationsOnQueriesAndWritesEmpty() {
        BluetoothGatt gatt = connect(deviceService(true));
        assertEquals(map("type", "connection", "connected", true, "", ADDRESS), lastEvent());
        // The address is saved under last_address in the galrevan_ble preferences, which
        // reconnectLast reads.
        assertEquals(ADDRESS, activity.getSharedPreferences("galrevan_ble", 0).getString("last_address", null));
        // Start-up writes are timed from the connection. By 349 ms the descriptor write has
        // switched notifications on, at 350 ms the first query frame is written, at 590 ms the
        // next one, and at 800 ms an empty write.
        idle(349);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());
        idle(1);
        assertArrayEquals(bytes(0xAA, 0xA1, 0x01, 0xE1, 0x2D, 0xFE), written());
        idle(240);
        assertArrayEquals(bytes(0xAA, 0xA3, 0x01, 0xE1, 0x2F, 0xFE), written());
        idle(210);
        assertArrayEquals(new byte[0], written());
        assertEquals(gatt, activity.gatt);
    }

    @Test
    public void serviceDiscoveryErrorsAreReported() {
        // A service with the wrong UUID makes discovery report the service as not found.
        BluetoothGatt gatt = connect(new BluetoothGattService(MainActivity.WRITE_CHAR_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertEquals(error("未找到服务 FB00"), lastEvent());
        // Discovering again with the right service but no notify characteristic gives a different
        // error.
        shadowOf(gatt).addDiscoverableService(deviceService(false));
        gatt.discoverServices();
        assertEquals(error("未找到写入或通知特征"), lastEvent());
        // A discovery status of 129 is reported as a failure carrying that code.
        activity.gattCallback.onServicesDiscovered(gatt, 129);
        assertEquals(error("发现蓝牙服务失败：129"), lastEvent());
    }

    @Test
    public void disconnectionReconnectsWhileTheConnectionIsWanted() {
        BluetoothGatt first = connected();
        // An unrequested loss of connection: the activity sends connected false, closes this GATT
        // and clears its field.
        shadowOf(first).notifyDisconnection(ADDRESS);
        assertEquals(map("type", "connection", "connected", false, "", ADDRESS), lastEvent());
        assertTrue(shadowOf(first).isClosed());
        assertNull(activity.gatt);
        // Reconnecting waits 1800 ms, so there is nothing at 1799 ms and a new GATT to the same
        // address at 1800 ms.
        idle(1799);
        assertNull(activity.gatt);
        idle(1);
        assertNotSame(first, activity.gatt);
        assertEquals(ADDRESS, activity.gatt.getDevice().getAddress());

        shadowOf(activity.gatt).notifyConnection(ADDRESS);
        // After an explicit disconnect the connection is no longer wanted, so 1800 ms later no
        // GATT has been reopened and the address is cleared.
        assertNull(dart.call(BLE, "disconnect"));
        idle(1800);
        assertNull(activity.gatt);
        assertNull(activity.connectedAddress);
    }

    @Test
    public void reconnectLastConnectsToTheSavedAddressOnly() {
        // With no saved address reconnectLast does nothing. Once an address is saved, it opens a
        // GATT to that address.
        dart.call(BLE, "reconnectLast");
        assertNull(activity.gatt);
        activity.getSharedPreferences("galrevan_ble", 0).edit().putString("last_address", ADDRESS).apply();
        dart.call(BLE, "reconnectLast");
        assertEquals(ADDRESS, activity.gatt.getDevice().getAddress());
    }

    @Test
    public void disposeStopsScanningAndClosesTheConnection() {
        BluetoothGatt gatt = connected();
        dart.call(BLE, "startScan");
        // dispose ends a running scan, which sends scanning false, and closes and forgets the
        // connection.
        assertNull(dart.call(BLE, "dispose"));
        idle(0);
        assertTrue(dart.events.contains(map("type", "scanState", "scanning", false)));
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(activity.gatt);
        assertNull(activity.connectedAddress);
    }

    @Test
    public void queryAllSendsTheThreeQueriesApart() {
        connected();
        // queryAll writes three frames 120 ms apart: the first at once, the second at 120 ms and
        // the third at 240 ms.
        assertNull(dart.call(BLE, "queryAll"));
        idle(0);
        assertArrayEquals(bytes(0xAA, 0xA1, 0x01, 0xE1, 0x2D, 0xFE), written());
        idle(119);
        assertArrayEquals(bytes(0xAA, 0xA1, 0x01, 0xE1, 0x2D, 0xFE), written());
        idle(1);
        assertArrayEquals(bytes(0xAA, 0xA2, 0x01, 0xE1, 0x2E, 0xFE), written());
        idle(120);
        assertArrayEquals(bytes(0xAA, 0xA3, 0x01, 0xE1, 0x2F, 0xFE), written());
    }

    @Test
    public void setModeAndSetIntensityWriteTheirFrames() {
        connected();
        // setMode writes target, mode and intensity into one frame in that order. setIntensity
        // with no arguments writes 0 for both of its values.
        assertNull(dart.call(BLE, "setMode", "target", 1, "mode", 2, "intensity", 3));
        assertArrayEquals(bytes(0xAA, 0xA4, 0x03, 0x01, 0x02, 0x03, 0x57, 0xFE), written());
        assertNull(dart.call(BLE, "setIntensity"));
        assertArrayEquals(bytes(0xAA, 0xA5, 0x02, 0x00, 0x00, 0x51, 0xFE), written());
    }

    @Test
    public void setPowerWritesOnEitherChannel() {
        connected();
        // setPower is served on both the ble and power channels, and enabled true and false change
        // one byte of the frame.
        assertNull(dart.call(BLE, "setPower", "enabled", true));
        assertArrayEquals(bytes(0xAA, 0xA6, 0x01, 0x01, 0x52, 0xFE), written());
        assertNull(dart.call(POWER, "setPower", "enabled", false));
        assertArrayEquals(bytes(0xAA, 0xA6, 0x01, 0x00, 0x51, 0xFE), written());
    }

    @Test
    public void framesBecomeEventsWhenWhole() {
        connected();
        // Drops the connection and start-up events so that only notification events are compared.
        dart.events.clear();
        notification(0xBB, 0xA2, 0x02, 0x50, 0xFF, 0xAE, 0xED);
        notification(0xBB, 0xA3, 0x02, 0x01, 0xFF, 0x60, 0xED);
        notification(0xBB, 0xA1, 0x01, 0x07, 0x64, 0xED);
        // Only the first three notifications give events. This one and the next differ from the
        // first in a single byte, and the last lacks the final byte, so all three are dropped.
        notification(0xBB, 0xA2, 0x02, 0x50, 0xFF, 0xAF, 0xED);
        notification(0xBB, 0xA2, 0x02, 0x50, 0xFF, 0xAE, 0xEE);
        notification(0xBB, 0xA2, 0x02, 0x50, 0xFF, 0xAE);
        idle(0);
        // The 0xFF bytes come out as -1 in the event fields.
        assertEquals(Arrays.asList(map("type", "battery", "battery1", 0x50, "battery2", -1),
                map("type", "status", "mode1", 1, "mode2", -1, "", false),
                map("type", "product", "productType", 7)), dart.events);
    }

    @Test
    public void a3StatusReachesEveryListenerAndGetLastA3Status() throws InterruptedException {
        connected();
        dart.events.clear();
        // Before any status has arrived, getLastA3Status answers null.
        assertNull(dart.call(POWER, "getLastA3Status"));
        notification(0xBB, 0xA3, 0x05, 0x01, 0x02, 0x01, 0x03);
        notification(0xBB, 0xA3, 0x06, 0x01, 0x02, 0x01, 0x03, 0x40);
        // Neither of the two notifications above gives an event. The next one, which starts with
        // an extra 0x00, does.
        idle(0);
        assertTrue(dart.events.isEmpty());
        notification(0x00, 0xBB, 0xA3, 0x05, 0x01, 0x02, 0x01, 0x03, 0x40);
        // One status reaches all three listeners: the status channel, an a3Status call on the
        // power channel with the same map, and the events channel. It is also kept for
        // getLastA3Status.
        Map<String, Object> status = map("type", "a3Status", "data", Arrays.asList(1, 2, 1, 3, 0x40),
                "", true, "power", 1, "mode", 3, "intensity", 0x40);
        assertEquals(List.of(status), dart.status);
        ChannelCall call = (ChannelCall) dart.powerCalls.get(0);
        assertEquals("a3Status", call.method);
        assertEquals(status, call.arguments);
        assertEquals(status, lastEvent());
        assertEquals(status, dart.call(POWER, "getLastA3Status"));

        // A status from the Bluetooth thread that arrives after the listener left is dropped.
        Thread device = new Thread(() -> notification(0xBB, 0xA3, 0x05, 0x01, 0x02, 0x01, 0x03, 0x40));
        device.start();
        device.join();
        // The other thread's status waits for the looper, and the cancel comes before idling, so
        // dart.status still holds only the earlier status.
        dart.call("galrevan/status", "cancel");
        idle(0);
        assertEquals(List.of(status), dart.status);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // A method a channel does not know, including a ble method called on the power channel,
        // gets notImplemented.
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(BLE, "fly"));
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(POWER, "startScan"));
    }

    @Test
    public void eventsReachOnlyAListeningSide() {
        activity.sendError("a");
        idle(0);
        // Cancelling sets eventSink to null, so "b" is lost. Listening again restores the sink and
        // "c" arrives.
        dart.call("galrevan/events", "cancel");
        activity.sendError("b");
        assertNull(activity.eventSink);
        idle(0);
        // Cancelling the status channel clears statusSink the same way.
        dart.call("galrevan/status", "cancel");
        assertNull(activity.statusSink);
        dart.call("galrevan/events", "listen");
        activity.sendError("c");
        idle(0);
        assertEquals(Arrays.asList(error("a"), error("c")), dart.events);
        assertNotNull(activity.eventSink);
    }
}
