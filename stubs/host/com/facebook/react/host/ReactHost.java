// Stand-in for React Native's host (its bridge needs a phone's native libraries): creates the
// ReactApplicationContext on the running MainApplication with a current Activity, gets the
// modules from the app's React packages, calls @ReactMethods by "Module.method" with the arguments
// JavaScript would pass, and prints every event and promise answer. Runs inside Robolectric.
package com.facebook.react.host;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import lwprint.printer.BluetoothPrinterStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

public class ReactHost {

    /** An event emitted through RCTDeviceEventEmitter. */
    public static class Event {
        public final String name;
        public final Object payload;

        Event(String name, Object payload) {
            this.name = name;
            this.payload = payload;
        }

        public String json() {
            return Arguments.toJson(payload);
        }
    }

    /** The promise handed to a @ReactMethod. */
    public class HostPromise implements Promise {
        public volatile boolean resolved;
        public volatile boolean rejected;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            resolved = true;
            out.println("resolve " + Arguments.toJson(value));
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            rejected = true;
            out.println("reject " + JSONObject.quote(code) + " " + JSONObject.quote(message));
        }
    }

    private final Map<String, NativeModule> modules = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final List<Event> pending = new ArrayList<>();
    private final ReactApplicationContext context;
    private Activity activity;
    final PrintStream out;

    private ReactHost(PrintStream out) {
        this.out = out;
        Application application = RuntimeEnvironment.getApplication();
        setWifiAddress(application, "127.0.0.1");
        // An Activity is built on the main thread, which is this one unless the main looper runs
        // on its own thread (LooperMode INSTRUMENTATION_TEST).
        CountDownLatch built = new CountDownLatch(1);
        Runnable build = () -> {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            built.countDown();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            build.run();
        } else {
            new Handler(Looper.getMainLooper()).post(build);
        }
        try {
            built.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        context = new ReactApplicationContext(application);
        context.setCurrentActivity(activity);
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, this::emitted);
        for (ReactPackage reactPackage : ReactNativeHostAccess.packages((ReactApplication) application)) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
    }

    /** Starts the host on the running application, printing to standard output. */
    public static ReactHost start() {
        return new ReactHost(System.out);
    }

    public ReactApplicationContext context() {
        return context;
    }

    public Activity activity() {
        return activity;
    }

    private synchronized void emitted(String name, Object payload) {
        Event event = new Event(name, payload);
        events.add(event);
        pending.add(event);
        out.println("event " + name + " " + event.json());
        notifyAll();
    }

    /** Every event emitted so far. */
    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    /** The next event of that name not taken yet, or null after the timeout. */
    public synchronized Event waitFor(String name, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (int i = 0; i < pending.size(); i++) {
                if (pending.get(i).name.equals(name)) {
                    return pending.remove(i);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /**
     * Calls a @ReactMethod as JavaScript would: "Module.method" with the JavaScript values (a
     * JSON object or array for a String parameter arrives as its JSON text). Returns the promise
     * when the method takes one.
     */
    public HostPromise call(String target, Object... args) throws Exception {
        int dot = target.indexOf('.');
        NativeModule module = modules.get(target.substring(0, dot));
        if (module == null) {
            throw new IllegalArgumentException("no module " + target.substring(0, dot));
        }
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(target.substring(dot + 1)) && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @ReactMethod " + target);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        HostPromise promise = null;
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                values[i] = promise = new HostPromise();
            } else {
                values[i] = convert(next < args.length ? args[next] : null, types[i]);
                next++;
            }
        }
        method.invoke(module, values);
        return promise;
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            if (value instanceof Map) {
                return new JSONObject((Map<?, ?>) value).toString();
            }
            if (value instanceof List) {
                return new JSONArray((List<?>) value).toString();
            }
            return value == null ? null : value.toString();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return (Boolean) value;
        }
        return value;
    }

    /** Calls a line "Module.method arg, arg, ..." whose arguments are JSON values. */
    public HostPromise callLine(String line) throws Exception {
        String trimmed = line.trim();
        int space = trimmed.indexOf(' ');
        String target = space < 0 ? trimmed : trimmed.substring(0, space);
        List<Object> args = new ArrayList<>();
        if (space >= 0) {
            JSONArray array = (JSONArray) new JSONTokener("[" + trimmed.substring(space + 1) + "]").nextValue();
            for (int i = 0; i < array.length(); i++) {
                args.add(array.get(i));
            }
        }
        return call(target, args.toArray());
    }

    /** Turns the phone's Bluetooth adapter on or off. */
    public void setBluetoothEnabled(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
    }

    /** Pairs a Bluetooth printer stand-in that writes its pages to the folder. */
    public void pairPrinter(String name, String mac, String model, int tapeMm, String folder) {
        BluetoothPrinterStandIn.pair(name, mac, model, tapeMm, new File(folder));
    }

    /** Gives the phone's Wi-Fi this address. */
    static void setWifiAddress(Context context, String address) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(address));
            shadowOf(wifiManager).setConnectionInfo(info);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
