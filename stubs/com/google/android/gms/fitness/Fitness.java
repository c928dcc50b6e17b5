// Stand-in for the Google Fit API entry points (Fitness): the APIs, scopes and the History API.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Fitness {
    public static final Api<Object> HISTORY_API = new Api<>("Fitness.HISTORY_API");
    public static final Api<Object> SESSIONS_API = new Api<>("Fitness.SESSIONS_API");
    public static final Scope SCOPE_ACTIVITY_READ_WRITE = new Scope("https://www.googleapis.com/auth/fitness.activity.write");
    public static final Scope SCOPE_BODY_READ_WRITE = new Scope("https://www.googleapis.com/auth/fitness.body.write");
    public static final Scope SCOPE_LOCATION_READ_WRITE = new Scope("https://www.googleapis.com/auth/fitness.location.write");
    /**
     * An interface in Play services; here it is one in-memory HistoryApi that all clients share.
     */
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }
}
