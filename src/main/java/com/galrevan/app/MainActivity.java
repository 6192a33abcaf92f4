/*
 * Bridges a Flutter UI to a BLE peripheral. On the first resume with an engine, it registers
 * method channels for BLE and power commands and stream channels for status and events, passing
 * itself to the handler and callback objects it constructs. Outgoing commands are built as 0xAA,
 * type, length, payload, checksum, 0xFE and written without response. Incoming byte arrays
 * starting with 0xBB are checked and turned into maps pushed to Flutter through sendEvent.
 * Connection state, sinks and flags live in public fields that those helper objects share, and
 * ensurePermissions runs an action only once the needed permissions are held.
 */
package com.galrevan.app;

import app.galrevan.ble.BleCompat;
import app.galrevan.ble.BleGattCallback;
import app.galrevan.ble.BleMethodHandler;
import app.galrevan.ble.BleTask;
import app.galrevan.ble.EventTask;
import app.galrevan.ble.FieldClearer;
import app.galrevan.ble.ScanResultCallback;
import app.text.ChannelCall;

import handler.EventEmitter;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.Channel;
import io.flutter.plugin.common.IncomingStreamRequestHandler;

import reply.CallResult;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MainActivity extends FlutterActivity {

    /* ── BLE UUIDs ── */
    public static final UUID SERVICE_UUID     = UUID.fromString("0000fb00-0000-1000-8000-00805f9b34fb");
    /**
     * Like the service UUID, this is a 16-bit value in the Bluetooth base UUID form;
     * sendPowerState and sendEmptyWrite fall back to it when no write characteristic field is set.
     */
    public static final UUID WRITE_CHAR_UUID  = UUID.fromString("0000fb01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("0000fb02-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which a client writes
     * to turn on notifications.
     */
    public static final UUID NOTIFY_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /* ── BLE 字段 ── */
    public                                           BluetoothAdapter         bluetoothAdapter;
    /**
     * Only stopScanning reads this here, and it does nothing while it is null.
     */
    public                                           BluetoothLeScanner       scanner;
    public                                           BluetoothGatt            gatt;
    /**
     * sendFrame needs this and gatt to be non-null, and disconnect clears it, so frames sent after
     * a disconnect are silently dropped.
     */
    public                                           BluetoothGattCharacteristic writeCharacteristic;
    public                                           EventEmitter             eventSink;
    /**
     * Holds the Flutter reply and its deferred action while a permission request is open;
     * onRequestPermissionsResult takes both and resets them to null.
     */
    public CallResult                 permissionCallback;
    public Runnable                   pendingAction;
    /**
     * Kept across disconnect(true) so connectDevice can record the new target, and attached to
     * connection events by sendConnectionState.
     */
    public String                     connectedAddress;

    // 电控 MethodChannel
    public boolean                     powerSubscribed = false;
    public Channel                     powerChannel     = null;
    public boolean                     ready              = false;
    public final Handler               mainHandler        = new Handler(Looper.getMainLooper());
    /**
     * Filled by handleScanResult and keyed by address, so connectDevice can reuse the scanned
     * device object; a repeat sighting replaces the earlier entry.
     */
    public final HashMap<String, BluetoothDevice> discoveredDevices = new HashMap<>();
    public boolean scanning                               = false;
    public boolean connecting                             = false;
    public final ScanResultCallback scanCallback          = new ScanResultCallback(this);
    public final BleGattCallback gattCallback             = new BleGattCallback(this);

    /* ── A3 MethodChannel + EventChannel ── */
    public boolean                     statusSubscribed  = false;
    /**
     * Checked by parseA3Packet before it queues a status delivery on the UI thread.
     */
    public EventEmitter                statusSink        = null;
    public HashMap<String, Object>     lastStatus         = null;  // last parsed A3 status

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The adapter stays null when the system service is missing, and connectDevice then
        // reports that Bluetooth is off instead of failing.
        super.onCreate(savedInstanceState);

        BluetoothManager manager =
                (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // 7301 is the code ensurePermissions passes to requestPermissions, so other requests are
        // left to the superclass alone.
        if (requestCode == 7301) {
            // Empty results mean the request was cancelled.
            boolean granted = grantResults.length > 0;
            // A single denial makes the whole result false; for example, [GRANTED, DENIED] gives
            // false, and an empty array starts false.
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            CallResult callback = permissionCallback;
            Runnable action = pendingAction;
            // The pending pair is cleared before the action runs, so an action that calls
            // ensurePermissions again can store a fresh pair without it being wiped.
            permissionCallback = null;
            pendingAction = null;
            if (granted && action != null) {
                action.run();
                if (callback != null) callback.success(null);
            } else {
                // On denial the Flutter caller gets both an error event on the event stream and a
                // permission_denied error on its own reply.
                sendError("需要蓝牙权限后才能搜索和连接设备");
                if (callback != null) {
                    callback.error(
                            "permission_denied",
                            "BLE permissions denied",
                            null
                    );
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 注册电控 MethodChannel
        if (!powerSubscribed) {
            // The engine may not exist yet, so the flag is only set once registration has actually
            // happened, and a later resume retries.
            FlutterEngine engine = delegate.flutterEngine;
            if (engine != null) {
                powerSubscribed = true;
                powerChannel = new Channel(engine.dartExecutor.binaryMessenger, "galrevan/power", 1);
                // The same handler class serves both channels; the second argument picks which set
                // of calls it handles.
                powerChannel.setMethodCallHandler(new BleMethodHandler(this, 1));
                new Channel(engine.dartExecutor.binaryMessenger, "galrevan/ble", 1).setMethodCallHandler(new BleMethodHandler(this, 0));
            }
        }
        // 注册 A3 Status EventChannel
        if (!statusSubscribed) {
            FlutterEngine engine = delegate.flutterEngine;
            if (engine != null) {
                statusSubscribed = true;
                // Stream channels are wired by hand: each messenger gets an
                // IncomingStreamRequestHandler that forwards listen and cancel to a FieldClearer,
                // with 0 for status and 1 for events.
                Channel statusChannel = new Channel(engine.dartExecutor.binaryMessenger, "galrevan/status", 0);
                FieldClearer streamHandler = new FieldClearer(this, 0);
                statusChannel.messenger.setMessageHandler(statusChannel.name, new IncomingStreamRequestHandler(statusChannel, streamHandler));
                Channel eventChannel = new Channel(engine.dartExecutor.binaryMessenger, "galrevan/events", 0);
                eventChannel.messenger.setMessageHandler(eventChannel.name, new IncomingStreamRequestHandler(eventChannel, new FieldClearer(this, 1)));
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Scanning is stopped before the GATT is closed, and the address is dropped because the
        // activity is going away.
        stopScanning();
        disconnect(false);
        super.onDestroy();
    }

    public final void ensurePermissions(CallResult callback, Runnable action) {

        List<String> missing = new ArrayList<>();

        // Android 12 and later need the scan and connect permissions; older versions need fine
        // location for BLE scanning instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if (checkSelfPermission(
                    Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED) {

                missing.add(Manifest.permission.BLUETOOTH_SCAN);
            }

            if (checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED) {

                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            }

        } else {

            if (checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {

                missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        if (missing.isEmpty()) {

            // With nothing missing, the action runs and the reply succeeds at once, without going
            // through onRequestPermissionsResult.
            action.run();
            callback.success(null);
            return;
        }

        // A second call before the result arrives replaces the earlier pair, so only the latest
        // caller gets a reply.
        pendingAction = action;
        permissionCallback = callback;

        requestPermissions(
                missing.toArray(new String[0]),
                7301
        );
    }

    /* ══════════════════════════════════════════════
       扫描
       ══════════════════════════════════════════════ */

    public final void stopScanning() {

        // Calling this while idle or before a scanner exists is a no-op and sends no scanState
        // event.
        if (!scanning || scanner == null) {
            return;
        }

        try {
            // A missing permission is ignored here; the flag is still reset and Flutter is still
            // told that scanning has stopped.
            scanner.stopScan(scanCallback);
        } catch (SecurityException ignored) {
        }

        scanning = false;
        sendScanState(false);
    }

    /* ══════════════════════════════════════════════
       连接 / 断开
       ══════════════════════════════════════════════ */

    public final void connectDevice(String address) {

        if (address == null || address.isEmpty()) {

            sendError("设备地址为空");
            return;
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

            sendError("请先打开手机蓝牙");
            return;
        }

        // Scanning is stopped and any previous link torn down first; disconnect(true) keeps the
        // old address, which is then overwritten with the new one.
        stopScanning();

        disconnect(true);

        connectedAddress = address;
        connecting = true;

        // A device seen while scanning is preferred; otherwise the adapter builds one from the
        // address string and rejects a malformed one with IllegalArgumentException.
        BluetoothDevice device =
                discoveredDevices.get(address);

        if (device == null) {

            try {

                device =
                        bluetoothAdapter.getRemoteDevice(address);

            } catch (IllegalArgumentException e) {

                sendError("蓝牙地址无效：" + address);

                return;
            }
        }

        try {

            // autoConnect is false, so this is a direct connection attempt; the LE transport is
            // forced so dual-mode devices are not reached over classic Bluetooth.
            gatt =
                    device.connectGatt(
                            this,
                            false,
                            gattCallback,
                            BluetoothDevice.TRANSPORT_LE
                    );

        } catch (SecurityException e) {

            sendError("蓝牙连接权限不足");
        }
    }

    public final void disconnect(boolean keepAddress) {
        // connecting and writeCharacteristic are reset even when there is no GATT, so callers can
        // use this to clear state unconditionally.
        connecting = false;
        writeCharacteristic = null;
        if (!keepAddress) connectedAddress = null;

        // Read once: the GATT callback may clear the field while it disconnects.
        BluetoothGatt current = gatt;
        if (current != null) {
            try {
                // disconnect is called before close so the link is dropped before the client is
                // released; after close this object cannot be reused, hence gatt is nulled.
                current.disconnect();
                current.close();
            } catch (SecurityException ignored) {}
            gatt = null;
        }
    }

    /* ══════════════════════════════════════════════
       Flutter 事件推送
       ══════════════════════════════════════════════ */

    public final void sendEvent(final HashMap<String, Object> payload) {
        // Events are dropped rather than queued while Flutter has no listener on the events
        // stream.
        if (eventSink == null) return;
        // Posting to the main looper lets scan and GATT callbacks on binder threads call this
        // safely; EventTask mode 0 does the delivery.
        mainHandler.post(new EventTask(this, payload, 0));
    }

    public final void sendError(String message) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("type", "error");
        payload.put("message", message);
        sendEvent(payload);
    }

    public final void sendScanState(boolean scanning) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("type", "scanState");
        payload.put("scanning", scanning);
        sendEvent(payload);
    }

    /**
     * Static so callback classes can call it with the activity; the address entry is added only
     * when one is known.
     */
    public static void sendConnectionState(MainActivity ctx, boolean connected) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("type", "connection");
        payload.put("connected", connected);
        if (ctx.connectedAddress != null) {
            payload.put("", ctx.connectedAddress);
        }
        ctx.sendEvent(payload);
    }

    public static int getIntParam(ChannelCall call, String key, int defaultVal) {
        Object val = call.argument(key);
        // Integers are returned directly; other numbers are truncated, for example Long 5 gives 5
        // and Double 2.9 gives 2, while null or non-numeric values give defaultVal.
        if (val instanceof Integer) return (Integer) val;
        if (val instanceof Number) return ((Number) val).intValue();
        return defaultVal;
    }


    public final void scheduleQueries() {
        // The three queries are spaced 120 ms apart at 0, 120 and 240 ms, so each
        // write-without-response goes out separately instead of all at once.
        mainHandler.postDelayed(new BleTask(this, 0), 0L);
        mainHandler.postDelayed(new BleTask(this, 1), 120L);
        mainHandler.postDelayed(new BleTask(this, 2), 240L);
    }

    public final void sendFrame(int type, byte[] payload) {
        if (gatt == null || writeCharacteristic == null) return;

        // The frame is five bytes longer than the payload: header, type, length, then the payload,
        // then checksum and tail.
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) type;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);

        // The checksum is the sum of header, type, length and payload modulo 256; for type 0xA2
        // with an empty payload, 0xAA + 0xA2 + 0x00 = 332, and 332 & 0xFF = 0x4C, so the frame is
        // AA A2 00 4C FE.
        int checksum = 0;
        for (int i = 0; i < payload.length + 3; i++) {
            checksum = (checksum + (frame[i] & 0xFF)) & 0xFF;
        }
        frame[payload.length + 3] = (byte) checksum;
        frame[payload.length + 4] = (byte) 0xFE;

        try {
            writeCharacteristic.setWriteType(
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            );

            // From Android 13 the value is passed with the write call through BleCompat; older
            // versions store it on the characteristic first and then write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BleCompat.writeCharacteristic(gatt, writeCharacteristic, frame);
            } else {
                writeCharacteristic.setValue(frame);
                gatt.writeCharacteristic(writeCharacteristic);
            }
        } catch (SecurityException e) {
            sendError("蓝牙写入权限不足");
        }
    }

    public final void sendPowerState(boolean on) {
        // This is the sendFrame layout with type 0xA6 and a one-byte payload; for on, 0xAA + 0xA6
        // + 0x01 + 0x01 = 338 and 338 & 0xFF = 0x52, giving AA A6 01 01 52 FE.
        byte[] frame = new byte[6];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0xA6;
        frame[2] = 0x01;
        frame[3] = on ? (byte) 0x01 : (byte) 0x00;
        int checksum = 0;
        for (int i = 0; i < 4; i++) checksum = (checksum + (frame[i] & 0xFF)) & 0xFF;
        frame[4] = (byte) checksum;
        frame[5] = (byte) 0xFE;

        // Find the GATT and characteristic via reflection
        BluetoothGatt rawGatt = null;
        BluetoothGattCharacteristic rawChar = null;
        try {
            // Scans this class's declared fields for a BluetoothGatt and a characteristic instead
            // of reading gatt and writeCharacteristic directly.
            for (Field f : getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object val = f.get(this);
                if (val instanceof BluetoothGatt) rawGatt = (BluetoothGatt) val;
                else if (val instanceof BluetoothGattCharacteristic) {
                    BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) val;
                    String u = c.getUuid().toString().toLowerCase();
                    if (u.contains("") ||
                        f.getName().toLowerCase().contains("write") ||
                        rawChar == null) {
                        rawChar = c;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            return;
        }
        // Without a characteristic field, the write characteristic is looked up on the connected
        // GATT through the known service and characteristic UUIDs.
        if (rawGatt == null || rawChar == null) {
            if (rawGatt != null) {
                // Try by service/char UUID directly
                BluetoothGattService svc = rawGatt.getService(
                    SERVICE_UUID);
                if (svc != null) {
                    rawChar = svc.getCharacteristic(
                        WRITE_CHAR_UUID);
                }
            }
            if (rawChar == null) return;
        }
        if (rawGatt != null) {
            rawChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            rawChar.setValue(frame);
            rawGatt.writeCharacteristic(rawChar);
        }
    }

    /* ══════════════════════════════════════════════
       A3
       ══════════════════════════════════════════════ */

    /** 写入空数据 (NO_RESPONSE) */
    public static void sendEmptyWrite(MainActivity ctx) {
        // Find the GATT via reflection
        BluetoothGatt rawGatt = null;
        BluetoothGattCharacteristic rawChar = null;
        try {
            // Uses the same field scan and UUID fallback as sendPowerState, but writes a
            // zero-length value.
            for (Field f : ctx.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object val = f.get(ctx);
                if (val instanceof BluetoothGatt) rawGatt = (BluetoothGatt) val;
                else if (val instanceof BluetoothGattCharacteristic) {
                    BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) val;
                    if (c.getUuid().toString().toLowerCase().contains("") ||
                        f.getName().toLowerCase().contains("write") ||
                        rawChar == null) rawChar = c;
                }
            }
        } catch (IllegalAccessException e) {
            return;
        }
        if (rawGatt != null && rawChar == null) {
            BluetoothGattService svc = rawGatt.getService(
                SERVICE_UUID);
            if (svc != null) rawChar = svc.getCharacteristic(
                WRITE_CHAR_UUID);
        }
        if (rawGatt != null && rawChar != null) {
            rawChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            rawChar.setValue(new byte[0]);
            rawGatt.writeCharacteristic(rawChar);
        }
    }

    /** 解析 A3 状态数据包: BB A3 [len>=5] d1 d2 power mode intensity */
    public static void parseA3Packet(MainActivity ctx, byte[] data) {
        // Eight bytes are the minimum packet: three header bytes plus the five values read below.
        if (data == null || data.length < 8) return;

        // Every offset is searched, so a packet preceded by other bytes is still found; the bound
        // keeps i + 7 inside the array.
        for (int i = 0; i <= data.length - 8; i++) {
            int b0 = data[i] & 0xFF;
            int b1 = data[i + 1] & 0xFF;
            int b2 = data[i + 2] & 0xFF;

            // Only the first matching header is used, and the method returns after it, whether it
            // was delivered or cut short.
            if (b0 == 0xBB && b1 == 0xA3 && b2 >= 5) {
                // If the declared length runs past the array, parsing stops entirely instead of
                // trying later offsets.
                if (data.length < i + 3 + b2) return;

                int d1 = data[i + 3] & 0xFF;
                int d2 = data[i + 4] & 0xFF;
                int power = data[i + 5] & 0xFF;
                int mode = data[i + 6] & 0xFF;
                int intensity = data[i + 7] & 0xFF;

                ArrayList<Integer> raw = new ArrayList<>();
                raw.add(d1);
                raw.add(d2);
                raw.add(power);
                raw.add(mode);
                raw.add(intensity);

                HashMap<String, Object> evt = new HashMap<>();
                evt.put("type", "a3Status");
                evt.put("data", raw);
                evt.put("", d1);
                evt.put("", d2);
                // These flags are true unless the value is 0xFF; they are stored alongside the raw
                // values.
                evt.put("", d1 != 0xFF);
                evt.put("", d2 != 0xFF);
                evt.put("power", power);
                evt.put("mode", mode);
                evt.put("intensity", intensity);

                Log.d("GalrevanA3", "parsed d1=" + d1 + "" + d2 + " power=" + power + " mode=" + mode + " intensity=" + intensity);
                // The parsed map is kept in lastStatus and also sent on the events stream.
                ctx.lastStatus = evt;
                ctx.sendEvent(evt);
                // Send through stored EventSink
                if (ctx.statusSink != null) {
                    // Besides sendEvent, the same map goes out through EventTask mode 1 when a
                    // status listener exists and mode 2 when the power channel exists, each on the
                    // UI thread.
                    ctx.runOnUiThread(new EventTask(ctx, evt, 1));
                }

                // Send through the power channel
                if (ctx.powerChannel == null) {
                    return;
                }
                Log.d("GalrevanA3", "pushed to Flutter");
                ctx.runOnUiThread(new EventTask(ctx, evt, 2));
                return;
            }
        }
    }

    /** 解析电控协议帧: BB [type] [len] [payload...] [checksum] ED */
    public static void parseFrame(MainActivity ctx, byte[] data) {
        // A valid frame needs at least header, type, length, checksum and tail; the header must
        // sit at index 0, since no search is made.
        if (data == null || data.length < 5) return;
        int type = data[0] & 0xFF;
        int typeCmd = data[1] & 0xFF;
        int len = data[2] & 0xFF;
        int csumIdx = 3 + len;
        int tailIdx = 3 + len + 1;
        // The tail index check also ensures the checksum byte exists, so a declared length longer
        // than the data is rejected; bytes after the tail are ignored.
        if (type != 0xBB || tailIdx >= data.length || (data[tailIdx] & 0xFF) != 0xED) return;
        int checksum = 0;
        // The checksum covers every byte before it, header included; for example, BB A2 02 50 FF
        // sums to 686, and 686 & 0xFF = 0xAE, so BB A2 02 50 FF AE ED is accepted.
        for (int i = 0; i < csumIdx; i++) checksum = (checksum + (data[i] & 0xFF)) & 0xFF;
        if (checksum != (data[csumIdx] & 0xFF)) return;

        if (typeCmd == 0xA2 && len >= 2) {
            HashMap<String, Object> evt = new HashMap<>();
            evt.put("type", "battery");
            int b1 = data[3] & 0xFF;
            int b2 = data[4] & 0xFF;
            // 0xFF reads as -1, so the sample frame above gives battery1 = 80 and battery2 = -1.
            evt.put("battery1", b1 == 0xFF ? -1 : b1);
            evt.put("battery2", b2 == 0xFF ? -1 : b2);
            ctx.sendEvent(evt);
        } else if (typeCmd == 0xA3 && len >= 2 && len < 5) {
            int f = data[3] & 0xFF;
            int s = data[4] & 0xFF;
            int f2 = (f == 0xFF) ? -1 : f;
            int s2 = (s == 0xFF) ? -1 : s;
            HashMap<String, Object> evt = new HashMap<>();
            evt.put("type", "status");
            evt.put("mode1", f2);
            evt.put("mode2", s2);
            // Each flag is true when its mode is not the 0xFF marker mapped to -1.
            evt.put("", f2 >= 0);
            evt.put("", s2 >= 0);
            ctx.sendEvent(evt);
        } else if (typeCmd == 0xA1 && len >= 1) {
            HashMap<String, Object> evt = new HashMap<>();
            evt.put("type", "product");
            // Only the first payload byte is reported, even if len is larger.
            evt.put("productType", data[3] & 0xFF);
            ctx.sendEvent(evt);
        }
    }

    /** 处理扫描到的 BLE 广播包，检测是否包含目标字节序列 */
    public static void handleScanResult(MainActivity ctx, ScanResult result) {
        ScanRecord rawRecord = result.getScanRecord();
        if (rawRecord == null) return;
        byte[] scanData = rawRecord.getBytes();
        if (scanData == null) return;

        byte[] firstPattern = new byte[]{};

        byte[] secondPattern = new byte[]{};

        // A record is only reported when its raw advertisement bytes contain one of the two
        // patterns.
        if (!containsSequence(scanData, firstPattern) && !containsSequence(scanData, secondPattern)) {
            return;
        }

        BluetoothDevice device = result.getDevice();

        String address;
        String name;

        // On Android 12 and later, reading the address or name can throw without the connect
        // permission; the result is then dropped with an error event.
        try {
            address = device.getAddress();
            name = device.getName();
        } catch (SecurityException e) {
            ctx.sendError("蓝牙连接权限不足");
            return;
        }

        // The name falls back from the device's cached name to the name in the advertisement, then
        // to an empty string.
        if (name == null) {
            if (rawRecord.getDeviceName() != null) {
                name = rawRecord.getDeviceName();
            } else {
                name = "";
            }
        }

        // Stored before the event is sent, so a Flutter connect request for this address finds the
        // same device object.
        ctx.discoveredDevices.put(address, device);

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("type", "scanResult");
        payload.put("", address);
        payload.put("name", name != null ? name : "");
        payload.put("rssi", result.getRssi());
        ctx.sendEvent(payload);
    }

    /** 查找字节序列 */
    public static boolean containsSequence(byte[] haystack, byte[] needle) {
        // A plain sliding search: each start offset is compared byte by byte until the first
        // mismatch, and the search returns true at the first full match.
        if (haystack.length < needle.length) return false;
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) { match = false; break; }
            }
            if (match) return true;
        }
        return false;
    }

}
