// Stands in for MediaTek's wearable SDK data sync controller (it syncs nothing with the simulated watch).
package com.mediatek.ctrl.sync;

import android.content.Context;

import com.mediatek.wearable.Controller;

public class DataSyncController extends Controller {
    private static DataSyncController instance;

    private DataSyncController() {
        super("DataSyncController");
    }

    public static synchronized DataSyncController getInstance(Context context) {
        if (instance == null) {
            instance = new DataSyncController();
        }
        return instance;
    }
}
