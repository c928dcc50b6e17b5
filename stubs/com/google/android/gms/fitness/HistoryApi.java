// Stand-in for the Google Fit History API: keeps the phone's fitness store in memory, per application.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataUpdateRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public final class HistoryApi {
    private final Map<Context, List<DataPoint>> mStores = new WeakHashMap<>();

    HistoryApi() {
    }

    /**
     * Clears the stored points of the set's data type that fall in the request's interval, then
     * stores the set's points. Runs when awaited; fails unless the client connected.
     */
    public PendingResult<Status> updateData(final GoogleApiClient client, final DataUpdateRequest request) {
        return new PendingResult<Status>() {
            @Override
            public Status await(long time, TimeUnit units) {
                if (!client.isConnected()) {
                    return new Status(client.hasFailed() ? Status.SIGN_IN_REQUIRED : Status.TIMEOUT);
                }
                long start = request.getStartTime(TimeUnit.MILLISECONDS);
                long end = request.getEndTime(TimeUnit.MILLISECONDS);
                DataType type = request.getDataSet().getDataType();
                List<DataPoint> store = getStore(client.getContext());
                for (Iterator<DataPoint> it = store.iterator(); it.hasNext(); ) {
                    DataPoint point = it.next();
                    if (point.getDataType() == type && point.getStartTime(TimeUnit.MILLISECONDS) >= start
                            && point.getEndTime(TimeUnit.MILLISECONDS) <= end) {
                        it.remove();
                    }
                }
                store.addAll(request.getDataSet().getDataPoints());
                return new Status(Status.SUCCESS);
            }
        };
    }

    /** What the store holds for this application, in the order it was saved. */
    public synchronized List<DataPoint> getStore(Context context) {
        Context app = context.getApplicationContext();
        List<DataPoint> store = mStores.get(app);
        if (store == null) {
            store = new ArrayList<>();
            mStores.put(app, store);
        }
        return store;
    }
}
