package com.dalravel.fitness.dfu;

import android.app.Activity;

import com.dalravel.fitness.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's Nordic DFU service that DfuModule.startDFU starts; the library runs the whole update and opens
 * the app's main screen when its progress notification is tapped.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
