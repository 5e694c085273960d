/*
 * Base for the Robolectric tests. Before each test it clears process-wide static state that would
 * otherwise carry over from earlier tests: the cached CDN ads, the receiver's last package and
 * both Retrofit generator singletons. It also offers helpers to create services with a device-like
 * context, list the windows added through the WindowManager, wait on the serial executor and write
 * files.
 */
package com.mirino.appguidance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.mirino.appguidance.retrofit.AdStatsReporterServiceGenerator;
import com.mirino.appguidance.retrofit.AppSettingsServiceGenerator;
import com.mirino.appguidance.services.AdScreenIntentService;
import com.mirino.appguidance.util.SerialExecutor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does the host's part for the tests: process-wide state starts fresh, services get a context
 * whose outer context is the service (as on a device), and background work is waited for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    protected Application app;

    @Before
    public void resetProcessState() {
        // Subclass @Before methods run after this one, so they can already use app.
        app = RuntimeEnvironment.getApplication();
        AdScreenIntentService.cdnAds = null;
        // Set to empty so the first launch of a test is never treated as a repeat of an earlier
        // test's package.
        ReflectionHelpers.setStaticField(AppLaunchReceiver.class, "mPreviousPackageName", "");
        // The generators cache one instance each, so clearing them makes the next one read the
        // current properties, such as each test's content server URL.
        ReflectionHelpers.setStaticField(AppSettingsServiceGenerator.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AdStatsReporterServiceGenerator.class, "sInstance", null);
    }

    /** Creates the service as a device would, ready for startCommand. */
    protected <T extends Service> ServiceController<T> create(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        T service = controller.get();
        // A fresh configuration context from the app's base stands in for the service's own base.
        Context base = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
        // setOuterContext makes the context report the service as its outer context, as a device
        // does for a service.
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, service));
        // The service's mBase is swapped directly, so every Context call the service makes goes
        // through this context.
        ReflectionHelpers.setField(service, "mBase", base);
        return controller;
    }

    protected List<View> windows() {
        // Window changes may be posted to the main looper, so it is idled before reading.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists every view added and not removed, including hidden ones.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** Waits until every task handed to the serial executor so far has run. */
    protected static void drainSerialExecutor() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The executor runs tasks one at a time in order, so this latch task runs only after all
        // earlier ones.
        SerialExecutor.getInstance().execute(done::countDown);
        // The wait gives up after 10 seconds without failing; later assertions then catch
        // unfinished work.
        done.await(10, TimeUnit.SECONDS);
    }

    protected static File write(File file, String text) throws IOException {
        // Parent directories such as windows/InputMapper are created first.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    protected static File externalFile(String path) {
        // Paths are resolved against the root of external storage.
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}
