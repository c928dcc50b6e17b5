/*
 * Checks FailLogManager through its singleton. Logs are saved, a save with an existing id replaces
 * that row, the listing gives id, time and content, and deletion is keyed by the log time string.
 */
package com.vallelia.ble.event.stat.one.faildata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FailLogManagerTest {

    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (FailLogInfo log : FailLogManager.getInstance().getAllFailLogs()) {
            rows.add(log.getId() + " " + log.getLogTime() + " " + log.getContent());
        }
        return rows;
    }

    @Test
    public void failLogsAreSavedReplacedListedAndDeletedByLogTime() {
        FailLogManager manager = FailLogManager.getInstance();
        // A null id is assigned on save, so the two new rows get ids 1 and 2 in order.
        manager.saveFailLog(new FailLogInfo(null, "2026-12-18 08:00:01", "bind timeout"));
        manager.saveFailLog(new FailLogInfo(null, "2026-12-18 09:30:00", "sync failed"));
        // Id 2 already exists, so this save replaces that row's content instead of adding a third
        // row.
        manager.saveFailLog(new FailLogInfo(2L, "2026-12-18 09:30:00", "sync failed twice"));
        assertEquals(List.of("1 2026-12-18 08:00:01 bind timeout", "2 2026-12-18 09:30:00 sync failed twice"), rows());

        // Only the row whose time matches this string is removed.
        manager.deleteFailLog("2026-12-18 08:00:01");
        assertEquals(List.of("2 2026-12-18 09:30:00 sync failed twice"), rows());
    }
}
