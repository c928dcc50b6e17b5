/*
 * Checks that a batch of JSON commands queued with CommandTask runs in array order, and that an
 * unknown or empty command logs an error without stopping the rest. It also checks that the queue
 * still accepts work afterwards. Results are read back from Robolectric's captured log under
 * TSLog.TAG.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {

    /**
     * Polls every 20 ms, for at most 5 s, until count messages of the given level exist, then
     * returns whatever it has, because the commands may finish after enqueue returns; a short list
     * then fails the caller's assertEquals.
     */
    private static List<String> logs(int type, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        List<String> lines;
        do {
            Thread.sleep(20);
            lines = ShadowLog.getLogsForTag(TSLog.TAG).stream().filter(l -> l.type == type)
                    .map(l -> l.msg).collect(Collectors.toList());
        } while (lines.size() < count && System.currentTimeMillis() < deadline);
        return lines;
    }

    @Test
    public void runsQueuedCommandsInOrderAndGoesOnPastBadOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("enabled", true));

        // The command names are hidden, so "" is the first command the code checks for (stop); others are unknown.
        CommandTask.enqueue(context, new JSONArray("[[\"\", \"first\"], [\"bogus\", 2], [], [\"\", \"last\"]]"));
        assertEquals(List.of("first", "bogus2", "last"), logs(Log.INFO, 3));
        // The empty-named command is the one that clears enabled, which was set true above so the
        // change shows.
        assertFalse(TSConfig.getInstance(context).getEnabled());
        List<String> errors = logs(Log.ERROR, 2);
        assertEquals(2, errors.size());
        assertEquals(TSLog.error("bogus"), errors.get(1));

        // A flat array is taken as one command, and its line lands after the earlier three because
        // the captured log keeps growing within a test.
        CommandTask.enqueue(context, new JSONArray("[\"\", \"solo\"]"));
        assertEquals(List.of("first", "bogus2", "last", "solo"), logs(Log.INFO, 4));
    }
}
