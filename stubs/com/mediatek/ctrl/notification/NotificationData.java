// Stand-in for MediaTek's wearable notification SDK (com.mediatek.ctrl.notification.NotificationData): one app notification for the watch.
package com.mediatek.ctrl.notification;

import java.util.List;

public class NotificationData {
    String[] textList;
    String packageName;
    String appID;
    String tickerText;
    String groupKey;
    String tag;
    long when;
    int msgId;
    List<?> actionsList;

    public void setTextList(String[] textList) { this.textList = textList; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setAppID(String appID) { this.appID = appID; }
    public void setTickerText(String tickerText) { this.tickerText = tickerText; }
    public void setGroupKey(String groupKey) { this.groupKey = groupKey; }
    public void setTag(String tag) { this.tag = tag; }
    public void setWhen(long when) { this.when = when; }
    public void setMsgId(int msgId) { this.msgId = msgId; }
    public void setActionsList(List<?> actionsList) { this.actionsList = actionsList; }
}
