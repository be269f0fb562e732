/*
 * Reports whether the system has a next alarm clock scheduled, asking AlarmManager through the
 * context given at construction.
 */
package com.talvelor.Controllers;

import android.app.AlarmManager;
import android.content.Context;

public class AlarmsController {
    private final Context context;

    public AlarmsController(Context context) {
        this.context = context;
    }

    /** True while an alarm clock is set. */
    public boolean getState() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A missing alarm service counts as no alarm set, so the method returns false instead of
        // throwing.
        return alarmManager != null && alarmManager.getNextAlarmClock() != null;
    }
}
