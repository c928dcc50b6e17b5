package com.dalravel.fitness;

import android.content.Intent;

import com.facebook.react.ReactActivity;

/**
 * The launcher activity that hosts the React Native views. It keeps whether the app is in the
 * foreground for DeviceModule, and hands activity results both to React's activity listeners and
 * to the Facebook SDK's callback manager.
 */
public class MainActivity extends ReactActivity {

    private static boolean isInForeground = false;

    public static boolean isIsInForeground() {
        return isInForeground;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
