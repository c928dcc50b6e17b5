// Stand-in for Google Play services' GoogleApiClient: connects when the phone's account has granted the client's scopes, otherwise fails with a consent screen as resolution; nothing leaves the phone.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {
    /** Action of the consent screen's intent; extra EXTRA_SCOPES lists the scopes asked for. */
    public static final String ACTION_CONSENT = "com.google.android.gms.fitness.CONSENT";
    public static final String EXTRA_SCOPES = "scopes";
    private static final String GRANTS = "google-play-services-grants";

    private final Context mContext;
    private final ArrayList<String> mScopes = new ArrayList<>();
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
    private boolean mConnected;
    private boolean mFailed;

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    GoogleApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** True when the last connect failed; calls made through the client then fail with SIGN_IN_REQUIRED. */
    public boolean hasFailed() {
        return mFailed;
    }

    /** Decides at once, as the service would in the background; the callbacks come on the main thread. */
    public void connect() {
        Set<String> granted = grants(mContext).getStringSet(GRANTS, new HashSet<String>());
        mConnected = granted.containsAll(mScopes);
        mFailed = !mConnected;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    Intent consent = new Intent(ACTION_CONSENT).putStringArrayListExtra(EXTRA_SCOPES, mScopes);
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, consent);
                    for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.remove(listener);
    }

    /**
     * The user's answer on the consent screen started from a resolution: allowing grants the asked
     * scopes to the phone's account. Returns the screen's result code.
     */
    public static int answerConsent(Context context, Intent consent, boolean allow) {
        if (!allow) {
            return Activity.RESULT_CANCELED;
        }
        Set<String> granted = new HashSet<>(grants(context).getStringSet(GRANTS, new HashSet<String>()));
        granted.addAll(consent.getStringArrayListExtra(EXTRA_SCOPES));
        grants(context).edit().putStringSet(GRANTS, granted).apply();
        return Activity.RESULT_OK;
    }

    private static SharedPreferences grants(Context context) {
        return context.getApplicationContext().getSharedPreferences(GRANTS, Context.MODE_PRIVATE);
    }

    public static final class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context) {
            mClient = new GoogleApiClient(context);
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            mClient.mScopes.add(scope.getScopeUri());
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }
}
