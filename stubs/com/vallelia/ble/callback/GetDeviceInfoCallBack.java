// Stand-in for the Idoo watch SDK's device information callback (vendor SDK, not served).
package com.vallelia.ble.callback;

import com.vallelia.ble.protocol.model.ActivityDataCount;
import com.vallelia.ble.protocol.model.BasicInfo;
import com.vallelia.ble.protocol.model.BatteryInfo;
import com.vallelia.ble.protocol.model.CanDownLangInfo;
import com.vallelia.ble.protocol.model.DeviceSummarySoftVersionInfo;
import com.vallelia.ble.protocol.model.FlashBinInfo;
import com.vallelia.ble.protocol.model.HIDInfo;
import com.vallelia.ble.protocol.model.LiveData;
import com.vallelia.ble.protocol.model.NoticeSwitchInfo;
import com.vallelia.ble.protocol.model.SNInfo;
import com.vallelia.ble.protocol.model.SupportFunctionInfo;
import com.vallelia.ble.protocol.model.SystemTime;

public class GetDeviceInfoCallBack {
    public interface ICallBack {
        void onGetFunctionTable(SupportFunctionInfo info);

        void onGetTime(SystemTime time);

        void onGetActivityCount(ActivityDataCount count);

        void onGetMacAddress(String macAddress);

        void onGetLiveData(LiveData data);

        void onGetHIDInfo(HIDInfo info);

        void onGetSNInfo(SNInfo info);

        void onGetBasicInfo(BasicInfo info);

        void onGetBatteryInfo(BatteryInfo info);

        void onGetNoticeCenterSwitchStatus(NoticeSwitchInfo info);

        void onGetFlashBinInfo(FlashBinInfo info);

        void onGetCanDownloadLangInfo(CanDownLangInfo info);

        void onGetDeviceSummarySoftVersionInfo(DeviceSummarySoftVersionInfo info);
    }
}
