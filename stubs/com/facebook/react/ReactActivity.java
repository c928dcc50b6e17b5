// Stand-in for React Native 0.60's ReactActivity: shows no JS view; hands its lifecycle and results to the host.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

/**
 * Extends plain Activity, whereas React Native's ReactActivity extends AppCompatActivity and also
 * handles the back button and permission results.
 */
public abstract class ReactActivity extends Activity {

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactNativeHost().getReactInstanceManager().onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactNativeHost().getReactInstanceManager().onHostDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactNativeHost().getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
    }
}
