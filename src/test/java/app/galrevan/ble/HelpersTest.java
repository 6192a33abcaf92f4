/*
 * Checks two app helpers under Robolectric. DispatchTask takes a number and a target, and each
 * number does different work on its target. BleCompat is a set of static wrappers that set builder
 * fields and view state, which the test then reads back from the platform objects. Each test
 * builds its own objects, so nothing is shared between tests.
 */
package app.galrevan.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import engine.FlutterLoader;
import engine.LoaderTask;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.platform.PlatformViewHolder;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void dispatchTaskPrefetchesFontsAndHidesViews() {
        // A one-element array lets the anonymous subclass set a flag that the test reads after
        // run() returns, because a local boolean could not be assigned from inside it.
        boolean[] prefetched = {false};
        FlutterJNI jni = new FlutterJNI() {
            @Override
            public void prefetchDefaultFontManager() {
                prefetched[0] = true;
            }
        };
        // Kind 1 reaches the JNI only through the loader task and its loader, so the overridden
        // method above is the only sign that it ran.
        new DispatchTask(1, new LoaderTask(new FlutterLoader(jni))).run();
        assertTrue(prefetched[0]);

        View view = new View(RuntimeEnvironment.getApplication());
        // Kind 3, given a platform view holder, leaves the wrapped view with visibility GONE.
        new DispatchTask(3, new PlatformViewHolder(view)).run();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void dispatchTaskPausesWhenNothingResumedAndStopsOnceNothingStarted() {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        // One activity started and one resumed, so the first run must neither send pause nor hand
        // any event to the registry.
        owner.startedCounter = 1;
        owner.resumedCounter = 1;
        DispatchTask task = new DispatchTask(2, owner);
        task.run();
        assertFalse(owner.pauseSent);
        assertNull(owner.registry.last);
        // With nothing resumed, a run marks pauseSent and sends ON_PAUSE. Stop still waits while
        // startedCounter is 1.
        owner.resumedCounter = 0;
        task.run();
        assertTrue(owner.pauseSent);
        assertFalse(owner.stopSent);
        assertEquals(Lifecycle.Event.ON_PAUSE, owner.registry.last);
        // Once nothing is started either, the same task sends ON_STOP. The three runs show that
        // the counters are read on each run, not once.
        owner.startedCounter = 0;
        task.run();
        assertTrue(owner.stopSent);
        assertEquals(Lifecycle.Event.ON_STOP, owner.registry.last);
    }

    @Test
    public void bleCompatWrappersReachThePlatform() throws Exception {
        assertEquals(0, BleCompat.defaultResolveFlags().getValue());

        // Starts at -1 so that a registration with any real priority shows up.
        int[] priority = {-1};
        OnBackInvokedDispatcher dispatcher = new OnBackInvokedDispatcher() {
            @Override
            public void registerOnBackInvokedCallback(int p, OnBackInvokedCallback callback) {
                priority[0] = p;
            }

            @Override
            public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
            }
        };
        // registerBackCallback must pass PRIORITY_DEFAULT to the dispatcher.
        BleCompat.registerBackCallback(dispatcher, () -> { });
        assertEquals(OnBackInvokedDispatcher.PRIORITY_DEFAULT, priority[0]);

        // The three setters are applied to one builder, and build() carries their values into the
        // reader. Each assertion below therefore checks one wrapper, while width and height come
        // from the constructor arguments 640 and 480.
        ImageReader.Builder builder = BleCompat.newImageReaderBuilder(640, 480);
        BleCompat.setPrivateFormat(builder);
        BleCompat.setUsageFlags(builder);
        BleCompat.limitImages(builder);
        ImageReader reader = builder.build();
        assertEquals(640, reader.getWidth());
        assertEquals(480, reader.getHeight());
        assertEquals(34, reader.getImageFormat());
        assertEquals(256L, reader.getUsage());
        assertEquals(7, reader.getMaxImages());

        Application application = RuntimeEnvironment.getApplication();
        View view = new View(application);
        BleCompat.disableAutoHandwriting(view);
        assertFalse(view.isAutoHandwritingEnabled());

        // The builder starts hidden so that setSurfaceVisible has a flag to clear.
        SurfaceControl.Builder surface = new SurfaceControl.Builder().setHidden(true);
        BleCompat.setSurfaceVisible(surface);
        // The builder has no getter for its flags, so the private mFlags field is read by
        // reflection and masked with HIDDEN, which must give 0.
        Field flags = SurfaceControl.Builder.class.getDeclaredField("mFlags");
        flags.setAccessible(true);
        assertEquals(0, flags.getInt(surface) & SurfaceControl.HIDDEN);

        // These two calls have no result to check. The test only needs them to return without
        // throwing.
        BleCompat.awaitFence(android.hardware.SyncFence.createEmpty());
        BleCompat.noOp();
    }
}
