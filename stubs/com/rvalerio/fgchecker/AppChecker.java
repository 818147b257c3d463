// Stand-in for the foreground app checker library: reports the package most recently
// moved to the foreground, read from UsageStatsManager events of the last hour.
package com.rvalerio.fgchecker;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

public class AppChecker {

    private static final long WINDOW_MILLIS = 60L * 60L * 1000L;

    public AppChecker() {
    }

    public String getForegroundApp(Context context) {
        Object service = context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (!(service instanceof UsageStatsManager)) {
            return null;
        }
        UsageStatsManager manager = (UsageStatsManager) service;
        long now = System.currentTimeMillis();
        UsageEvents events;
        try {
            events = manager.queryEvents(now - WINDOW_MILLIS, now + 1);
        } catch (SecurityException e) {
            return null;
        }
        if (events == null) {
            return null;
        }
        String latestPackage = null;
        long latestTime = Long.MIN_VALUE;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                    && event.getTimeStamp() >= latestTime) {
                latestTime = event.getTimeStamp();
                latestPackage = event.getPackageName();
            }
        }
        return latestPackage;
    }
}
