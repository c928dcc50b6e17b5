// Stand-in for React Native 0.60's ReactApplication (the real runtime is native code built for devices).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
