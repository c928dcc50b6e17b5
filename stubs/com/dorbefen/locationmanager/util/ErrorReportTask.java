// Stand-in for the background-geolocation SDK's error report: logs the report; the report server is not reached.
package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

public class ErrorReportTask implements Runnable {
    private final Context context;
    private final String title;
    private final String detail;

    public ErrorReportTask(Context context, String title, String detail) {
        this.context = context;
        this.title = title;
        this.detail = detail;
    }

    @Override
    public void run() {
        TSLog.logger.error(TSLog.header("ErrorReport " + title + " " + context.getPackageName()) + TSLog.boxRow(detail));
    }
}
