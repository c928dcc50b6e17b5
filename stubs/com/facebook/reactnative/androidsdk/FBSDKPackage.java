// Stand-in for react-native-fbsdk's FBSDKPackage (a sign-in service): registers no modules.
package com.facebook.reactnative.androidsdk;

import com.facebook.CallbackManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class FBSDKPackage implements ReactPackage {
    /**
     * Drops the callback manager; the library hands it to its modules.
     */
    public FBSDKPackage(CallbackManager callbackManager) {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
