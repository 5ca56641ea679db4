/*
 * Turns recorded stall durations and stall times into a score where 100 means no stalls. Both
 * score methods compute round(100·playTime / (2·(2·count + seconds) + playTime)) with playTime
 * floored at 1. getFluencyScore uses all stalls, while getStickScore takes the caller's recent
 * count and sums only that many latest durations through sumRecent. countRecent trims stickDates
 * in place.
 */
package com.dralador.tracker.core;

import com.dralador.tracker.util.TrackerLog;

import java.util.ArrayList;
import java.util.Date;

public class FluencyInfoProvider {
  public static int getFluencyScore(final ArrayList<Double> stickArr, double playTime) {
    if (playTime < 1.0) {
      playTime = 1.0;
    }

    int stickCount = countEntries(stickArr);
    double stickTimes = sumValues(stickArr);
    double stickScore = 2 * stickCount + stickTimes * 1.0;
    stickScore *= 2;

    // Example: two stalls totalling 3 seconds give a score term of (4+3)·2 = 14, and with a
    // playTime of 100 the result is round(10000/114) = 88.
    return (int)Math.round(100 * playTime / (stickScore + playTime));
  }

  public static int countEntries(final ArrayList<Double> stickArr) {
    if (stickArr == null) {
      return 0;
    }

    return stickArr.size();
  }


  public static double sumValues(final ArrayList<Double> stickArr) {
    if (stickArr == null) {
      return 0.0;
    }

    double result = 0.0;
    for (int i = 0; i < stickArr.size(); i++) {
      result += stickArr.get(i);
    }

    return result;
  }

  public static int countRecent(final ArrayList<Date> stickDates, final int minute) {
    if (minute <= 0) {
      return 0;
    }

    int windowMs = minute * 60 * 1000;
    if (stickDates == null) {
      return 0;
    }

    Date now = new Date();
    while (true) {
      // Trimming stops at the first date inside the window, so the list must be in ascending order
      // for every old entry to be dropped.
      if (stickDates.size() <=0 || now.getTime() - stickDates.get(0).getTime() <= windowMs) {
        break;
      }

      stickDates.remove(0);
    }

    return stickDates.size();
  }

  public static int getStickScore(final ArrayList<Double> stickArr, final int recentCount, double playTime) {
    if (playTime < 1.0) {
      playTime = 1.0;
    }

    double recentSeconds = sumRecent(stickArr, recentCount);
    TrackerLog.info("Info","最近卡的时长为 " + recentSeconds);
    // The count term is the number of recent stalls passed in.
    double stickScore = 2 * recentCount + recentSeconds * 1.0;
    TrackerLog.info("Info","stickScore = " + stickScore);
    return (int)Math.round(100 * playTime / (stickScore * 2 + playTime));
  }

  public static double sumRecent(final ArrayList<Double> stickArr, int max) {
    if (stickArr == null) {
      return 0.0;
    }

    if (stickArr.size() < max) {
      max = stickArr.size();
    }

    double result = 0;
    for (int i = 0; i < max; i++) {
      // Sums from the end of the list, so only the latest max durations count.
      result += stickArr.get(stickArr.size() - 1 -i);
    }

    return result;
  }
}
