// Stand-in for Google Play services' PendingResult: the outcome of a call made through a client.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R> {
    public abstract R await(long time, TimeUnit units);
}
