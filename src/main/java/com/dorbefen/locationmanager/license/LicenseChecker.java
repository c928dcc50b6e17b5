/*
 * Decides whether the host app is licensed by hashing a build-variant key together with the app's
 * package name and comparing the hex result with a hash read from the manifest metadata. The
 * variant key comes from which marker classes can be loaded, and a second pass retries with a
 * shortened package name when the last segment is a known suffix. The static flags
 * verificationDone, verificationPassed and metaDataFound carry the outcome between calls, so
 * isLicensed skips the work once a check has passed. Failures are logged and posted as an error
 * report on the main thread, and debuggable apps are treated as licensed.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReportTask;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    /**
     * Set by markChecked inside verifyPackage and reset to false after a failure in a
     * non-debuggable app, so only a passed check (or any check in a debuggable app) is cached.
     */
    private static boolean verificationDone = false;
    /**
     * Set to true when readMetaData finds a value and never reset, so it stays true for the life
     * of the process.
     */
    private static boolean metaDataFound    = false;
    private static boolean verificationPassed = false;

    private static final String keyA = Application.decodeString("");
    private static final String keyB = Application.decodeString("");
    private static final String keyC = Application.decodeString("");
    private static final String keyD = Application.decodeString("");
    private static final String keyE = Application.decodeString("");
    private static final String keyF = Application.decodeString("");
    private static final String keyG = Application.decodeString("");
    private static final String keyH = Application.decodeString("");
    private static final String keyI = Application.decodeString("");
    private static final String keyJ = Application.decodeString("");
    private static final String keyK = Application.decodeString("");
    private static final String keyL = Application.decodeString("");
    private static final String keyM = Application.decodeString("");
    private static final String keyN = Application.decodeString("");
    private static final String keyO = Application.decodeString("");
    private static final String keyQ = Application.decodeString("");
    private static final String keyR = Application.decodeString("");
    private static final String keyS = Application.decodeString("");
    private static final String keyT = Application.decodeString("");

    // Last package name segments that may be stripped before retrying the check.
    private static final List<String> knownPackageSuffixes = Arrays.asList(
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString("")
    );

    // Handler with lazy initializer
    private static Handler mainHandler;
    /**
     * Created on first use and bound to the main looper, so tasks posted through it run on the
     * main thread whatever thread reportError is called from.
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // Variant detection based on which classes are present.
    private static boolean isTrialBuild() {
        return isClassPresent(Application.decodeString(""))
                || isClassPresent(Application.decodeString(""));
    }

    private static boolean isAltBuild() {
        return isClassPresent(Application.decodeString(""))
                || isClassPresent(Application.decodeString(""));
    }

    private static boolean isLegacyBuild() {
        return isClassPresent(Application.decodeString(""))
                || isClassPresent(Application.decodeString(""));
    }

    private static boolean isProBuild() {
        return isClassPresent(Application.decodeString(""));
    }
    /**
     * The ternary order sets the priority: if marker classes for more than one variant are
     * present, the alt variant wins, then legacy, trial and pro, with a default label when none is
     * found. verifyPackage repeats the same chain to pick its hash key.
     */
    public static String getVariantLabel() {
        return Application.decodeString(isAltBuild() ? ""
                : isLegacyBuild() ? ""
                : isTrialBuild() ? ""
                : isProBuild() ? ""
                : "");
    }
    /**
     * Returns null when the package lookup fails, when there is no metadata bundle, or when
     * neither key yields a value. Only a non-null value sets metaDataFound.
     */
    private static String readMetaData(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData == null) return null;
            // Try the first key, fall back to the second one.
            String value = null;
            if (metaData.containsKey(Application.decodeString(""))) {
                value = metaData.getString(Application.decodeString(""));
            } else if (metaData.containsKey(Application.decodeString(""))) {
                value = metaData.getString(Application.decodeString(""));
            }
            if (value == null) return null;
            metaDataFound = true;
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is reported, and the caller then sees null just as if the
            // metadata were missing.
            reportError(context, Application.decodeString(""),
                    e.getMessage());
            return null;
        }
    }
    /**
     * Puts the delimiter between items only, not before the first. For example, three segments x,
     * y and z with delimiter d give x d y d z, and an empty list gives an empty string.
     */
    private static String joinWith(List<String> values, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (first) {
                first = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(value);
        }
        return sb.toString();
    }
    /**
     * Writes a framed block to the error log and also posts an ErrorReportTask to the main thread,
     * so each failure is both logged and reported.
     */
    private static void reportError(Context context, String title, String detail) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();
        sb.append(TSLog.header(title + Application.decodeString("") + packageName));
        sb.append(TSLog.boxRow(detail));
        // Debuggable builds get an extra row in the report.
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decodeString("")));
        }
        String logMessage = sb
                .append(Application.decodeString("")).toString();

        Log.e(Application.decodeString(""), logMessage);
        // Post error report task to main thread
        getHandler().post(new ErrorReportTask(context, title, detail));
    }
    /**
     * Masks appInfo.flags with an int flag value read reflectively from ApplicationInfo. A missing
     * package or a failed field read both give false, so such apps are treated as not debuggable.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                Field debuggableField = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
                debuggableField.getInt(debuggableField);
                int debuggableFlag = debuggableField.getInt(debuggableField);
                return (appInfo.flags & debuggableFlag) != 0;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignored
        }
        return false;
    }

    /**
     * Only ClassNotFoundException maps to false. Other errors thrown while loading the class are
     * not caught here.
     */
    private static boolean isClassPresent(String qualifiedClassName) {
        try {
            Class.forName(qualifiedClassName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    /**
     * Hashes the seed through a reflectively resolved hashing class.
     *
     * @return The hash byte array, or {@code null} on failure.
     */
    private static byte[] computeHash(String seed) {
        try {
            // Resolves the hashing class by name, then looks up a factory method taking a String
            // and a hash method taking a byte array.
            Class<?> hasherClass = Class.forName(Application.decodeString(""));
            Class<?>[] factoryParameters = new Class[] { String.class };
            Method factoryMethod = hasherClass.getMethod(Application.decodeString(""), factoryParameters);
            Class<?>[] hashParameters = new Class[] { byte[].class };
            Method hashMethod = hasherClass.getMethod(Application.decodeString(""), hashParameters);
            // Builds a hasher from the factory, then hashes the seed's bytes encoded with a
            // charset looked up by name.
            Object hasherInstance = factoryMethod.invoke(hasherClass, Application.decodeString(""));
            return (byte[]) hashMethod.invoke(hasherInstance, seed.getBytes(Application.decodeString("")));
        } catch (ClassNotFoundException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
        } catch (NoSuchMethodException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
        } catch (IllegalAccessException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
        } catch (InvocationTargetException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
        } catch (Exception e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
        }
        return null;
    }

    /**
     * Formats a hash byte array as a hex string padded to twice the byte count.
     */
    private static String toHex(byte[] data) {
        // The width is twice the byte count. A 32-byte hash, for example, gives a width of 64, so
        // leading zero bytes, which BigInteger drops from its value, still appear as leading
        // digits.
        String fmt = Application.decodeString("") + (data.length * 2) + Application.decodeString("");
        // Signum 1 makes the bytes read as a non-negative magnitude, so a first byte of 0x80 or
        // more does not produce a minus sign.
        return String.format(fmt, new BigInteger(1, data));
    }
    private static boolean verifyHash(String packageName, String key, String expectedHash) {
        // The seed joins the variant key and the package name with fixed pieces, so the same
        // variant under a different package name yields a different hash.
        String seed = key + Application.decodeString("")
                + packageName
                + Application.decodeString("")
                + Application.decodeString("");
        byte[] certHash = computeHash(seed);
        if (certHash == null) return false;
        String localHash = toHex(certHash);
        // The comparison ignores case, so upper- and lower-case hex in the stored value both
        // match.
        return localHash.equalsIgnoreCase(expectedHash);
    }

    /**
     * Compares the hash stored in the manifest metadata with the hash of the
     * variant and package name. If that fails and the last package segment is
     * a known suffix, the check is retried without it. Failures are reported
     * and, unless the app is debuggable, the check runs again on the next call.
     */
    private static boolean verifyPackage(Context context) {
        String packageName = context.getPackageName();

        // Same precedence as getVariantLabel, so the key hashed here matches the label that
        // label-based reporting shows.
        String variant = Application.decodeString(isAltBuild() ? ""
                : isLegacyBuild() ? ""
                : isTrialBuild() ? ""
                : isProBuild() ? ""
                : "");

        String storedHash = readMetaData(context);

        boolean debug = isDebuggable(context);
        // Marked as done before any result is known. The failure branches below undo this only for
        // non-debuggable apps, so a debuggable app is checked once per process.
        markChecked();

        if (storedHash == null) {
            reportError(context, Application.decodeString(""),
                    Application.decodeString(""));
            if (!debug) {
                verificationDone = false; // Retry the check on the next call
            }
            return false;
        }

        // First pass: the full package name.
        try {
            // A match on the full package name returns at once and skips the suffix pass.
            if (verifyHash(packageName, variant, storedHash)) {
                return true;
            }

            // Second pass: strip a known last segment and retry with the base name.
            String[] segments = packageName.split(Application.decodeString(""));
            String lastSegment = segments[segments.length - 1];
            String strippedPkg = null;
            if (knownPackageSuffixes.contains(lastSegment)) {
                // Drops only the last segment. For a.b.c with c in the list, the base is a and b,
                // which joinWith rejoins to a.b.
                List<String> base = Arrays.asList(Arrays.copyOf(segments, segments.length - 1));
                strippedPkg = joinWith(base, Application.decodeString(""));
            }
            // strippedPkg stays null when the last segment is not a known suffix, so the second
            // hash is computed only for listed suffixes.
            if (strippedPkg != null && verifyHash(strippedPkg, variant, storedHash)) {
                return true;
            }

        } catch (Exception e) {
            String message = TSLog.error(Application.decodeString("") + e.getMessage());
            Log.e(Application.decodeString(""), message);
        }

        // Full failure: report the stored hash.
        String detail = Application.decodeString("") + storedHash;
        reportError(context, Application.decodeString(""), detail);
        if (!debug) {
            verificationDone = false; // Retry the check on the next call
        }
        return false;
    }
    private static void markChecked() {
        verificationDone = true;
    }

    // --------------------------------------------------------------------------

    /**
     * Runs the verification if it is not marked as done. Returns {@code true}
     * for debuggable apps, or when the verification is done, passed and the
     * metadata was found.
     */
    public static boolean isLicensed(Context context) {
        // On a first call in a non-debuggable app with no metadata, verifyPackage fails and clears
        // verificationDone, so isLicensed returns false and the next call runs the check again.
        if (!verificationDone) {
            verificationPassed = verifyPackage(context);
        }

        // Debuggable apps are always licensed.
        if (isDebuggable(context)) return true;

        // All three flags are needed. After a pass they stay true, so later calls return true
        // without hashing again.
        if (verificationDone && verificationPassed && metaDataFound) {
            return true;
        }

        return false;
    }

    /**
     * Runs {@link #isLicensed(Context)} and discards the result.
     */
    public static void checkLicense(Context context) {
        // Useful where the check and its logging and reporting should run but the result is not
        // needed.
        isLicensed(context);
    }
}
