/*
 * Static wrappers that each make one platform API call with fixed arguments, so callers reach
 * these APIs through one class. None of them keeps state. The ImageReader helpers each set one
 * option on a builder that newImageReaderBuilder creates, before that builder is built.
 */
package app.galrevan.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BleCompat {
    /**
     * Writes buf with the write-without-response type, so no acknowledgement is awaited. It uses
     * the overload that takes the bytes directly instead of a value stored on the characteristic.
     */
    public static void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] buf) {
        gatt.writeCharacteristic(characteristic, buf, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * Flags value 0 requests resolve info with no extra filtering flags.
     */
    public static PackageManager.ResolveInfoFlags defaultResolveFlags() {
        return PackageManager.ResolveInfoFlags.of(0);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void setPrivateFormat(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setUsageFlags(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    /**
     * Caps the reader at seven images that can be acquired at the same time.
     */
    public static void limitImages(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    /**
     * Blocks the calling thread, with no timeout, until the fence signals.
     */
    public static void awaitFence(SyncFence fence) {
        fence.awaitForever();
    }

    public static void setSurfaceVisible(SurfaceControl.Builder builder) {
        // Passing false to setHidden makes the built surface visible.
        builder.setHidden(false);
    }

    public static void noOp() {
    }
}
