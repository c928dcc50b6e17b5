/*
 * Application entry point that hosts the React Native runtime and sets up process-wide services.
 * mReactNativeHost lists every native package exposed to JavaScript, names "index" as the JS entry
 * module and turns developer support on only when BuildConfig.DEBUG is true. onCreate loads native
 * libraries, stores the application as a static context and starts the BLE manager. It then
 * returns early inside LeakCanary's analysis process; otherwise it installs leak detection,
 * Stetho, the Facebook SDK and the log printer. The static getters give code without a Context
 * access to the application and to the live React context, so they depend on onCreate having run
 * first.
 */
package com.dalravel.fitness;

import android.app.Application;
import android.content.Context;

import br.com.classapp.RNSensitiveInfo.RNSensitiveInfoPackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.airbnb.android.react.maps.MapsPackage;
import com.devfd.RNGeocoder.RNGeocoderPackage;
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.facebook.soloader.SoLoader;
import com.facebook.stetho.Stetho;
import com.heanoria.library.reactnative.locationenabler.RNAndroidLocationEnablerPackage;
import com.horcrux.svg.SvgPackage;
import com.vallelia.ble.BLEManager;
import com.imagepicker.ImagePickerPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.lugg.ReactNativeConfig.ReactNativeConfigPackage;
import com.dalravel.fitness.googlefit.GoogleFitPackage;
import com.dalravel.fitness.helpers.FileLoggerPackage;
import com.dalravel.fitness.idoo.IdooPackage;
import com.dalravel.fitness.medialibrary.MediaLibraryPackage;
import com.dalravel.fitness.mediaplayer.MediaPlayerPackage;
import com.dalravel.fitness.pedometer.PedometerPackage;
import com.dalravel.fitness.providers.GpsProviderPackage;
import com.dalravel.fitness.smawatch.nordic.SmawatchNordicPackage;
import com.dalravel.fitness.synergy.nordic.SynergyNordicPackage;
import com.dalravel.fitness.tts.TextToSpeechPackage;
import com.ninty.system.setting.SystemSettingPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactcommunity.rnlocalize.RNLocalizePackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.cameraroll.CameraRollPackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.slider.ReactSliderPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.squareup.leakcanary.LeakCanary;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.rnscreens.RNScreensPackage;
import com.dorbefen.rnbackgroundfetch.RNBackgroundFetchPackage;
import com.dorbefen.rnbackgroundgeolocation.RNBackgroundGeolocation;
import com.zmxv.RNSound.RNSoundPackage;

import java.util.Arrays;
import java.util.List;

import org.reactnative.camera.RNCameraPackage;

import trikita.log.Log;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Assigned in onCreate and null until then, so getAppContext returns null and getReactContext
     * throws NullPointerException if either is called earlier.
     */
    private static Context appContext;
    /**
     * Created when the class loads, before onCreate. FBSDKPackage receives this same instance, so
     * callers of getCallbackManager share the manager that the Facebook package holds.
     */
    private static CallbackManager mCallbackManager = CallbackManager.Factory.create();

    /**
     * Protected static, so it is reachable only from this package and from subclasses.
     */
    protected static CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    /**
     * Built when the Application object is constructed. The host asks for getPackages and the
     * entry module later, when it builds the React instance manager.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support (dev menu and loading bundles from the packager) follows the build
            // flag, which is false in this build.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each package adds native modules or views to the JavaScript side. A native module
            // that is not listed here cannot be reached from JS. FBSDKPackage gets the shared
            // callback manager.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RNGeocoderPackage(),
                    new CameraRollPackage(),
                    new AsyncStoragePackage(),
                    new NetInfoPackage(),
                    new RNScreensPackage(),
                    new RNGestureHandlerPackage(),
                    new SystemSettingPackage(),
                    new RNBackgroundFetchPackage(),
                    new RNBackgroundGeolocation(),
                    new ImagePickerPackage(),
                    new RNSoundPackage(),
                    new RNSensitiveInfoPackage(),
                    new RNFetchBlobPackage(),
                    new RNCWebViewPackage(),
                    new RNAndroidLocationEnablerPackage(),
                    new RNLocalizePackage(),
                    new GoogleFitPackage(),
                    new ReactNativePushNotificationPackage(),
                    new FBSDKPackage(mCallbackManager),
                    new RNCameraPackage(),
                    new ReactSliderPackage(),
                    new LinearGradientPackage(),
                    new SvgPackage(),
                    new RNDeviceInfo(),
                    new MapsPackage(),
                    new VectorIconsPackage(),
                    new PedometerPackage(),
                    new TextToSpeechPackage(),
                    new IdooPackage(),
                    new SynergyNordicPackage(),
                    new SmawatchNordicPackage(),
                    new MediaLibraryPackage(),
                    new FileLoggerPackage(),
                    new GpsProviderPackage(),
                    new MediaPlayerPackage(),
                    new ReactNativeConfigPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            // Name of the JavaScript entry module that the host loads from the bundle.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public static ReactContext getReactContext(){
        // Walks from the stored context through this application's host to the instance manager.
        // Returns null while no React context has been created yet.
        return ((ReactApplication)getAppContext().getApplicationContext()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Native libraries must be loaded before any React Native code runs. The false argument
        // turns off native exopackage loading.
        SoLoader.init(this, false);

        // Stored right after super.onCreate so that the static getters work for the rest of the
        // process.
        appContext = this;

        // Runs before the LeakCanary check, so the BLE manager is also started inside the analysis
        // process.
        BLEManager.onApplicationCreate(this);
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);
        // Makes bridge arrays and maps read values through native accessors. This is set once
        // here, before any JS traffic.
        ReadableNativeArray.setUseNativeAccessor(true);
        ReadableNativeMap.setUseNativeAccessor(true);
        // Stetho is set up in every build type, since it is not gated on DEBUG.
        Stetho.initializeWithDefaults(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Selects the Android log printer for trikita.log and passes the DEBUG flag, which is
        // false in this build.
        Log.usePrinter(Log.ANDROID, BuildConfig.DEBUG);
    }

    public static Context getAppContext() {
        // Returns null before onCreate has run.
        return appContext;
    }
}
