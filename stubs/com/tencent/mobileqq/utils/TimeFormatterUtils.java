package com.tencent.mobileqq.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Stand-in for the chat app (it can't be had here): an older build's time formatter. The short
 * form is "HH:mm" today, "昨天 HH:mm" yesterday and "M月d日" before; the full form is
 * "yyyy-MM-dd HH:mm:ss" with "今天", "昨天" or "前天" ahead of it for the last three days.
 */
public final class TimeFormatterUtils {
    private TimeFormatterUtils() {
    }

    public static CharSequence formatTime(long millis, boolean full) {
        LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        long daysAgo = ChronoUnit.DAYS.between(at.toLocalDate(), LocalDate.now());
        if (full) {
            String prefix = daysAgo == 0 ? "今天 " : daysAgo == 1 ? "昨天 " : daysAgo == 2 ? "前天 " : "";
            return prefix + at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
        String hourMinute = at.format(DateTimeFormatter.ofPattern("HH:mm"));
        if (daysAgo == 0) return hourMinute;
        if (daysAgo == 1) return "昨天 " + hourMinute;
        return at.format(DateTimeFormatter.ofPattern("M月d日"));
    }
}
