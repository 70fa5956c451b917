/*
 * Routes uncaught coroutine exceptions to the platform's uncaught-exception pre-handler, but only
 * on API levels 26 and 27; on other levels handleException does nothing. The accessor on Thread is
 * found once by reflection in findPreHandler, and the result is kept in a volatile field that
 * later calls share.
 */
package app.exception;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement
        implements CoroutineExceptionHandler {
    /**
     * Holding this object means the lookup has not run yet. Afterwards the field holds the found
     * Method or null, so a failed or rejected lookup is also cached and never retried.
     */
    private volatile Object _preHandler = this;

    // Looks up Thread.getUncaughtExceptionPreHandler reflectively and caches the result
    private final Method findPreHandler() {
        Object preHandler = this._preHandler;
        // Any value other than the sentinel is a finished lookup, so the value is either a Method
        // or null.
        if (preHandler != this) {
            return (Method)preHandler;
        }
        try {
            Method method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // A non-public or instance method is rejected because invoke is later called with a
            // null receiver.
            if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                method = null;
            }
            this._preHandler = method;
            return method;
        }
        catch (Throwable t) {
            this._preHandler = null;
            return null;
        }
    }

    @Override
    public void handleException(CoroutineContext context, Throwable throwable) {
        int n = Build.VERSION.SDK_INT;
        // On API 26 and 27 the exception is passed to the platform's pre-handler
        if (Build.VERSION_CODES.O <= n && n < Build.VERSION_CODES.P) {
            Object returnValue;
            Method method = this.findPreHandler();
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
            try {
                // The receiver is null because the method must be static. With no method the value
                // stays null and nothing is forwarded.
                returnValue = method != null ? method.invoke(null, new Object[0]) : null;
            } catch (ReflectiveOperationException e) {
                return;
            }
            // Any return value that is not an UncaughtExceptionHandler, including null, is
            // ignored.
            if (returnValue instanceof Thread.UncaughtExceptionHandler) {
                uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler)returnValue;
            }
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), throwable);
            }
        }
    }

    public PreHandlerExceptionHandler() {
        // Registering under the CoroutineExceptionHandler key is what lets a coroutine context
        // find this element as its exception handler.
        super(CoroutineExceptionHandler.Key);
    }
}
