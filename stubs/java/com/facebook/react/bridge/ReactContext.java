// Stand-in for React Native's bridge: the context modules live in; getJSModule hands out the
// JavaScript-side modules that the host installed.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, JavaScriptModule> mJSModules = new HashMap<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        // Unset interfaces give null here; React Native proxies any interface.
        return moduleInterface.cast(mJSModules.get(moduleInterface));
    }

    /** The host's part: what JavaScript offers under that interface. */
    public <T extends JavaScriptModule> void setJSModule(Class<T> moduleInterface, T module) {
        mJSModules.put(moduleInterface, module);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
