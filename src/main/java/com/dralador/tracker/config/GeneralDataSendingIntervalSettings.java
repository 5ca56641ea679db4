/*
 * Maps a video length in seconds to a data-sending interval in seconds, using a fixed table of
 * duration ceilings filled in by the constructor. getInterval sorts the ceilings ascending and
 * returns the interval of the first ceiling at or above the length. A length longer than every
 * ceiling gets the interval of the largest one. The table lives only in this instance's map, and
 * no public method changes it.
 */
package com.dralador.tracker.config;

import com.dralador.tracker.util.TrackerLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 通用数据发送时间间隔设置类。根据视频片长，设置不同的发送间隔时间
 */
public class GeneralDataSendingIntervalSettings {
    private HashMap intervals = null;

    public GeneralDataSendingIntervalSettings() {
        intervals = new HashMap();
        try {
            addInterval(30, 5);
            addInterval(60, 10);
            addInterval(150, 15);
            addInterval(300, 20);
            addInterval(600, 30);
            addInterval(900, 60);
        } catch (Exception x) {
            TrackerLog.error("error", x.getLocalizedMessage());
        }
    }


    private void addInterval(int duration, int interval) throws Exception {
        if (duration <= 0 && interval <= 0)
            throw new Exception("Interval must > 0");

        // A duration that is already present has its interval replaced, so each duration maps to
        // one interval.
        intervals.put(duration, interval);
    }

    private void removeInterval(int duration) {
        if (intervals.containsKey(duration)) {
            intervals.remove(duration);
        }
    }


    /**
     * With the constructor's table, 100 seconds passes 30 and 60 and stops at 150, returning 15.
     * Exactly 30 returns 5, and 1200 falls past 900 and returns 60.
     */
    public int getInterval(int videoDurationSeconds) {
        if (videoDurationSeconds < 0) {
            // A negative length is only logged and is still looked up, so it returns the smallest
            // ceiling's interval, 5.
            TrackerLog.error("Error", "videoDurationSeconds must be bigger than 0.");
        }

        ArrayList sortedKeys = getSortedKeys(true);
        int keyCount = sortedKeys.size();

        for (int i = 0; i < keyCount; i++) {

            if (videoDurationSeconds <= (int) sortedKeys.get(i)) {
                return (int) this.intervals.get(sortedKeys.get(i));
            }
        }

        // If the map were empty, keyCount - 1 is -1 and get throws IndexOutOfBoundsException.
        return (int) this.intervals.get(sortedKeys.get(keyCount - 1));
    }

    private ArrayList getSortedKeys(Boolean ascending) {
        ArrayList keys = new ArrayList();

        Set keyset = intervals.keySet();
        Iterator iterKey = keyset.iterator();
        while (iterKey.hasNext()) {
            int key = (int) iterKey.next();
            keys.add(key);
        }
        // Within this class, getSortedKeys is only ever called with true.
        if (ascending) {
            Collections.sort(keys);
        } else {
            Collections.sort(keys, new IntComparator());
        }

        return keys;
    }

    private class IntComparator implements Comparator {
        public int compareIntegers(Integer arg1, Integer arg2) {
            return arg1 <= arg2 ? (arg1 == arg2 ? 0 : -1) : 1;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            Integer i1 = (Integer) arg0;
            Integer i2 = (Integer) arg1;
            return compareIntegers(i1, i2);
        }
    }

    private HashMap getIntervals() {
        return intervals;
    }

}
