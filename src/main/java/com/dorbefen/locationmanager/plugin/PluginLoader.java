/*
 * Decides whether an optional plugin may run and starts plugin classes by reflection. The check
 * reads a hash from the app's manifest meta-data and compares it with a digest of the meta-data
 * key and the package name. If that fails, it retries with a recognized last package segment
 * removed, and then falls back to an ApplicationInfo flag. A lazily created singleton keeps the
 * cached results. enablePlugin records a plugin id in TSConfig and runs the check; loadPlugins
 * maps JSON values to class names and calls two methods on each class.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoader {

    /**
     * The only id handled by enablePlugin, isPluginAvailable and pluginClassNames.
     */
    public static final int EVENT_PLUGIN_ID = 1;

    /**
     * Cached result of isPluginAvailable. Once true, later calls skip every check; while false,
     * the checks run again on each call.
     */
    private Boolean active = false;
    /**
     * Null means not yet computed. hasApplicationFlag stores its first result, true or false, and
     * reuses it from then on.
     */
    private Boolean applicationFlagSet = null;
    private static PluginLoader instance;

    private static final String lookupKeyA = Application.Fz("");
    private static final String lookupKeyB = Application.Fz("");
    private static final String lookupKeyC = Application.Fz("");

    /**
     * Maps plugin ids read by loadPlugins to class names; it holds a single entry.
     */
    private static final Map<Integer, String> pluginClassNames = new HashMap<>();
    static {
        pluginClassNames.put(EVENT_PLUGIN_ID, Application.Fz(""));
    }

    /**
     * Last package-name segments that verifyPluginSignature may drop before its second hash
     * attempt.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.Fz(""),
            Application.Fz(""),
            Application.Fz(""),
            Application.Fz(""),
            Application.Fz(""),
            Application.Fz(""),
            Application.Fz("")
    );

    /**
     * The first null check runs without a lock; createInstance repeats it under the class lock, so
     * racing threads still get one instance.
     */
    public static PluginLoader getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }
    /**
     * Returns null when the package is not found, the manifest has no meta-data, or the key is
     * absent or its value is not a string.
     */
    private String getMetaDataString(Context context, String key) {
        String name = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        Bundle md;
        try {
            md = pm.getApplicationInfo(name, PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        // No <meta-data> entries at all in the manifest
        if (md == null) {
            return null;
        }

        String value = md.getString(key);

        if (value == null) {
            return null;
        }

        return value;
    }

    /**
     * Puts delim only between items, so [a, b, c] with "-" gives "a-b-c" and an empty list gives
     * "".
     */
    private static String join(List<String> list, String delim) {
        StringBuilder sb = new StringBuilder();

        boolean loopOnce = false;
        for (String s : list) {
            if (loopOnce) {
                sb.append(delim);
            } else {
                loopOnce = true;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private void logError(String key, String message) {
        TSLog.logger.error(TSLog.error(key + Application.Fz("") + message));
    }

    /**
     * Digests the key, the package name and constant strings, then formats the digest as a number
     * padded to twice its byte count. A 32-byte digest, for example, is padded to 64 characters.
     * The match ignores case, and any exception yields false.
     */
    private boolean verifyHash(String packageName, String key, String hash) {
        MessageDigest m;
        try {
            m = MessageDigest.getInstance(Application.Fz(""));
        } catch (Exception e) {
            logError(Application.Fz("") + key, packageName);
            return false;
        }

        try {

            byte[] digest = m.digest(
                    (key + Application.Fz("") + packageName + Application.Fz("") + Application.Fz("")).getBytes(Application.Fz(""))
            );
            // Signum 1 reads the bytes as unsigned, so a set top bit does not add a minus sign to
            // the formatted value.
            BigInteger bigInt = new BigInteger(1, digest);
            String computedHash = String.format(Application.Fz("") + (digest.length * 2) + Application.Fz(""), bigInt);

            if (computedHash.equalsIgnoreCase(hash)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.Fz("")));
        }
        return false;
    }

    private static synchronized PluginLoader createInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    /**
     * Both methods are looked up before either is called, so a missing method stops the plugin
     * before any of its code runs. The first method gets the Class object as receiver and the
     * Context as argument; the second is called on whatever the first returns. Every failure,
     * including a null class name, is logged and swallowed.
     */
    private void invokePluginClass(Context context, String className) {
        try {
            Class cls = Class.forName(className);
            Method factoryMethod = cls.getMethod(Application.Fz(""), new Class[]{Context.class});
            Method instanceMethod = cls.getMethod(Application.Fz(""));
            Object instance = factoryMethod.invoke(cls, context);
            instanceMethod.invoke(instance);
        } catch (ClassNotFoundException e) {
            String message = e.toString();
            Log.e(Application.Fz(""), message);
        } catch (NoSuchMethodException e) {
            String message = e.toString();
            Log.e(Application.Fz(""), message);
        } catch (IllegalAccessException e) {
            String message = e.toString();
            Log.e(Application.Fz(""), message);
        } catch (InvocationTargetException e) {
            String message = e.toString();
            Log.e(Application.Fz(""), message);
        } catch (Exception e) {
            String message = e.toString();
            Log.e(Application.Fz(""), message);
        }
    }
    private boolean hasApplicationFlag(Context context) {
        if (applicationFlagSet != null) {
            return applicationFlagSet;
        }
        String packageName = context.getPackageName();

        boolean flagSet = false;
        try {
            // getInt(field) passes the Field as receiver, so the mask is read as a static field; a
            // non-zero AND with the app's flags sets the result.
            Field field = ApplicationInfo.class.getDeclaredField(Application.Fz(""));
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            isFlagSet:
            flagSet = (applicationInfo.flags & field.getInt(field)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // Package not found, flagSet remains false
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        // A false left by a failed lookup is cached too, so the lookup is never retried.
        applicationFlagSet = flagSet;
        return applicationFlagSet;
    }


    /**
     * The expected hash is stored under the meta-data entry named by key. If segments [x, y, z]
     * fail and z is in knownSuffixes, the check retries with x and y joined. The final error then
     * reports the shortened name.
     */
    private boolean verifyPluginSignature(Context context, String key) {
        String packageName   = context.getPackageName();
        String hash = getMetaDataString(context, key);
        if (hash == null) {
            logError(Application.Fz("") + key, Application.Fz("") + key + Application.Fz(""));
            return false;
        }

        try {
            if (verifyHash(packageName, key, hash)) {
                return true;
            } else {
                String[] parts = packageName.split(Application.Fz(""));
                String last = parts[parts.length - 1];

                if (knownSuffixes.contains(last)) {
                    // With a single segment, the shortened package name becomes the empty string.
                    packageName = join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.Fz(""));
                    if (verifyHash(packageName, key, hash)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.Fz("")));
        }
        logError(Application.Fz("") + key, packageName);
        return false;
    }

    /**
     * Other ids are ignored. Calling isPluginAvailable right away caches the activation state.
     */
    public void enablePlugin(Context context, int pluginId) {
        if (pluginId == EVENT_PLUGIN_ID) {
            TSConfig.getInstance(context).setPluginForEvent(EVENT_PLUGIN_ID, Application.Fz(""));
            isPluginAvailable(context);
        }
    }

    /**
     * Only the values are used, and each must be an int. A non-int value is logged and skipped. An
     * id missing from the map gives a null class name, which invokePluginClass logs.
     */
    public void loadPlugins(Context context, JSONObject plugins) {
        Iterator<String> keyIterator = plugins.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            try {
                Integer pluginId = plugins.getInt(key);
                String pluginClassName = pluginClassNames.get(pluginId);
                invokePluginClass(context, pluginClassName);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isPluginAvailable(Context context) {
        if (!active) {
            TSConfig config = TSConfig.getInstance(context);

            // Only EVENT_PLUGIN_ID maps to a meta-data key; zero, negative or other ids skip the
            // signature check and go straight to the flag fallback.
            int plugin = config.getPluginForEvent(Application.Fz(""));
            String pluginName = null;
            if (plugin > 0) {
                if (plugin == EVENT_PLUGIN_ID) {
                    pluginName = Application.Fz("");
                }
                if (pluginName != null) {
                    active = verifyPluginSignature(context, pluginName);
                }
            }
            if (!active) {
                if (hasApplicationFlag(context)) {
                    active = true;
                }
            }
        }
        return active;
    }
}
