/*
 * Passes BLE scan callbacks on to the activity. Single and batched results each go through
 * handleScanResult one at a time. A failure clears the scanning flag, reports that scanning
 * stopped and sends an error with the code.
 */
package app.galrevan.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.galrevan.app.MainActivity;

import java.util.Iterator;
import java.util.List;

public final class ScanResultCallback extends ScanCallback {
    public final MainActivity activity;

    public ScanResultCallback(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
        final Iterator<ScanResult> iterator = results.iterator();
        while (iterator.hasNext()) {
            MainActivity.handleScanResult(this.activity, iterator.next());
        }
    }

    @Override
    public void onScanFailed(final int errorCode) {
        // The scan state is reset before the error, so listeners see scanning stop first.
        this.activity.scanning = false;
        this.activity.sendScanState(false);
        this.activity.sendError("\u84dd\u7259\u641c\u7d22\u5931\u8d25\uff1a" + errorCode);
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult scanResult) {
        MainActivity.handleScanResult(this.activity, scanResult);
    }
}
