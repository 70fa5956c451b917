/*
 * Robolectric tests for parts reached through wiring rather than direct calls. The
 * package-replaced receiver is found among the registered receivers and handed an intent directly.
 * The Slide label is inflated from its layout so its text appearance applies. The coroutine
 * handler is found through ServiceLoader and then called with the SDK level faked.
 */
package velnelia.kittycatpasscodelockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import app.exception.PreHandlerExceptionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kotlinx.coroutines.CoroutineExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import prefs.LockPreferences;
import velnelia.kittycatpasscodelockscreen.pageradapter.Slide;
import velnelia.kittycatpasscodelockscreen.service.LockScreenService;

/** The update receiver, the themed text view and the coroutine exception handler. */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Hands the broadcast to the receiver that the manifest registers for it (Robolectric drops the
     * filter's data scheme, so sendBroadcast would not reach it).
     */
    private void replaced(String packageName) {
        // The replaced package travels in a package: URI. The test below expects a service start
        // only when the URI names this app and the service preference is on.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Every receiver whose filter has the action gets the intent synchronously, so the
            // started service can be checked straight after.
            if (receiver.intentFilter.hasAction(Intent.ACTION_PACKAGE_REPLACED)) {
                receiver.broadcastReceiver.onReceive(app, intent);
            }
        }
    }

    @Test
    public void updateOfThisAppRestartsTheEnabledService() {
        // Own package, but the service preference is still false by default, so nothing starts.
        replaced(app.getPackageName());
        assertNull(shadowOf(app).getNextStartedService());
        LockPreferences.setServiceEnabled(app, true);
        // Preference on, but another app was replaced, so still nothing starts.
        replaced("com.example.other");
        assertNull(shadowOf(app).getNextStartedService());
        replaced(app.getPackageName());
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void slideLabelTakesItsTextAppearancesLineHeight() {
        View slider = LayoutInflater.from(app).inflate(R.layout.slider_view, null);
        Slide slide = slider.findViewById(R.id.slide);
        // The text appearance is expected to give a 30sp line height, converted with the test
        // display's metrics and truncated to whole pixels. At a density and font scale of 1, this
        // is 30.
        int expected = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, app.getResources().getDisplayMetrics());
        assertEquals(expected, slide.getLineHeight());
    }

    @Test
    public void exceptionHandlerIsRegisteredForCoroutines() {
        List<CoroutineExceptionHandler> handlers = new ArrayList<>();
        // ServiceLoader reads the services entries on the test class path, and exactly one handler
        // must be listed.
        ServiceLoader.load(CoroutineExceptionHandler.class, getClass().getClassLoader()).forEach(handlers::add);
        assertEquals(1, handlers.size());
        assertTrue(handlers.get(0) instanceof PreHandlerExceptionHandler);
        // The handler must report the shared CoroutineExceptionHandler key to act as a coroutine
        // context element.
        assertSame(CoroutineExceptionHandler.Key, handlers.get(0).getKey());

        // On API 26 it looks for the platform's pre-handler; a JVM's Thread has none, so the
        // exception is left to the default handling.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static final, so it is set by reflection and restored in finally, so that
        // later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            // The handler is passed as its own context; the test only requires that the call
            // returns without throwing.
            handlers.get(0).handleException(handlers.get(0), new IllegalStateException("test"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
