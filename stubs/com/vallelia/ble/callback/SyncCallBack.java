// Stand-in for the Idoo watch SDK's sync callbacks (vendor SDK, not served).
package com.vallelia.ble.callback;

import com.vallelia.ble.data.manage.database.HealthActivity;
import com.vallelia.ble.data.manage.database.HealthBloodPressed;
import com.vallelia.ble.data.manage.database.HealthBloodPressedItem;
import com.vallelia.ble.data.manage.database.HealthHeartRate;
import com.vallelia.ble.data.manage.database.HealthHeartRateItem;
import com.vallelia.ble.data.manage.database.HealthSleep;
import com.vallelia.ble.data.manage.database.HealthSleepItem;
import com.vallelia.ble.data.manage.database.HealthSport;
import com.vallelia.ble.data.manage.database.HealthSportItem;

import java.util.List;

public class SyncCallBack {
    public interface IConfigCallBack {
        void onStart();

        void onStop();

        void onSuccess();

        void onFailed();
    }

    public interface IActivityCallBack extends IConfigCallBack {
        void onGetActivityData(HealthActivity healthActivity);
    }

    public interface IHealthCallBack extends IConfigCallBack {
        void onProgress(int progress);

        void onGetSportData(HealthSport healthSport, List<HealthSportItem> items, boolean isLast);

        void onGetSleepData(HealthSleep healthSleep, List<HealthSleepItem> items);

        void onGetHeartRateData(HealthHeartRate healthHeartRate, List<HealthHeartRateItem> items, boolean isLast);

        void onGetBloodPressureData(HealthBloodPressed bloodPressed, List<HealthBloodPressedItem> items, boolean isLast);
    }
}
