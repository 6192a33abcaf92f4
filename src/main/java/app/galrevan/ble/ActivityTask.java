/*
 * Runnable that, when run, asks the activity to send an empty write; BleGattCallback posts it 1200
 * ms after a connection.
 */
package app.galrevan.ble;

import com.galrevan.app.MainActivity;

public final class ActivityTask implements Runnable {
    public final MainActivity activity;

    public ActivityTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.sendEmptyWrite(activity);
    }
}
