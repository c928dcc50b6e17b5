// Stands in for the FunDo SDK's map from an app package to the watch's notification type (-1: no type of its own).
package com.obvelio.fundo;

import java.util.HashMap;
import java.util.Map;

public class FunDoTypeMapper {
    private static final Map<String, Integer> TYPES = new HashMap<>();

    static {
        TYPES.put("com.android.dialer", 0);
        TYPES.put("com.google.android.dialer", 0);
        TYPES.put("com.android.mms", 1);
        TYPES.put("com.google.android.apps.messaging", 1);
        TYPES.put("com.google.android.gm", 2);
        TYPES.put("com.whatsapp", 3);
        TYPES.put("com.facebook.orca", 4);
    }

    public static int typeOf(String packageName) {
        Integer type = packageName == null ? null : TYPES.get(packageName);
        return type == null ? -1 : type;
    }
}
