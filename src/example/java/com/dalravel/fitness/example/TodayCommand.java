package com.dalravel.fitness.example;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;

/**
 * "today yyyy-MM-dd": the phone's date becomes that day at noon for the code that reads Joda's clock (the watch
 * modules' "last seven days"), so that a watch file's dated records line up; "today" alone goes back to the real date.
 */
public class TodayCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) {
        if (rest.trim().isEmpty()) {
            DateTimeUtils.setCurrentMillisSystem();
        } else {
            DateTimeUtils.setCurrentMillisFixed(LocalDate.parse(rest.trim()).toDateTimeAtStartOfDay().plusHours(12).getMillis());
        }
    }
}
