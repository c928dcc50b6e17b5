package com.dalravel.fitness.example;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.Field;

import java.util.concurrent.TimeUnit;

/**
 * "fit": prints what the phone's Google Fit store holds for the app, one line per point:
 * "fit <data type> <start ms> <end ms> <field>=<value>...".
 */
public class FitCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        for (DataPoint point : Fitness.HistoryApi.getStore(bridge.context())) {
            StringBuilder line = new StringBuilder("fit ").append(point.getDataType().getName())
                    .append(' ').append(point.getStartTime(TimeUnit.MILLISECONDS))
                    .append(' ').append(point.getEndTime(TimeUnit.MILLISECONDS));
            for (Field field : point.getDataType().getFields()) {
                line.append(' ').append(field.getName()).append('=').append(point.getValue(field));
            }
            System.out.println(line);
        }
    }
}
