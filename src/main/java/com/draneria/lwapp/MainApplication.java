/*
 * Gives React Native its host, whose one package is AppReactPackage, and sets up logging and push
 * once at process start. onCreate adds a file log sink, then initialises the push service and
 * registers with it. The registration callback only logs the outcome through LogModule.
 * getPushDeviceId asks the same push service for its device id.
 */
package com.draneria.lwapp;

import android.app.Application;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.draneria.lwapp.logger.FileLogSink;
import com.draneria.lwapp.logger.LogModule;
import com.draneria.lwapp.logger.core.Logger;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Built once with the application and returned by getReactNativeHost, so React Native always
     * reads the same package list.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new AppReactPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.addSink(new FileLogSink(this));
        // The factory is initialised before getCloudPushService is used, as the registration below
        // needs.
        PushServiceFactory.init(this);
        PushServiceFactory.getCloudPushService().register(this, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                LogModule.LogInfo("push service registered");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                LogModule.LogError("push service registration failed: " + errorCode + " " + errorMessage);
            }
        });
    }

    /**
     * The id the push service assigned when the app registered with it.
     */
    public String getPushDeviceId() {
        return PushServiceFactory.getCloudPushService().getDeviceId();
    }
}
