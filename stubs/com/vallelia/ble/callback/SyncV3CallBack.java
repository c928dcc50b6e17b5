// Stand-in for the Idoo watch SDK's V3 health sync callback (vendor SDK, not served).
package com.vallelia.ble.callback;

import com.vallelia.ble.data.manage.database.HealthActivity;
import com.vallelia.ble.data.manage.database.HealthHeartRateSecond;
import com.vallelia.ble.data.manage.database.HealthPressure;
import com.vallelia.ble.data.manage.database.HealthPressureItem;
import com.vallelia.ble.data.manage.database.HealthSpO2;
import com.vallelia.ble.data.manage.database.HealthSpO2Item;
import com.vallelia.ble.data.manage.database.HealthSwimming;

import java.util.List;

public class SyncV3CallBack {
    public interface ICallBack {
        void onProgress(int progress);

        void onStart();

        void onStop();

        void onSuccess();

        void onFailed();

        void onGetHealthSpO2Data(HealthSpO2 spO2, List<HealthSpO2Item> items, boolean isLast);

        void onGetHealthPressureData(HealthPressure pressure, List<HealthPressureItem> items, boolean isLast);

        void onGetHealthHeartRateSecondData(HealthHeartRateSecond heartRateSecond, boolean isLast);

        void onGetHealthSwimmingData(HealthSwimming swimming);

        void onGetHealthActivityV3Data(HealthActivity activity);
    }
}
