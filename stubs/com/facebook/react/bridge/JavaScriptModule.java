// Stand-in for React Native 0.60's JavaScriptModule marker interface.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
