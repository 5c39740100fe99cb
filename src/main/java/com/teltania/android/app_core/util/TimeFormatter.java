/*
 * Turns epoch-millisecond timestamps into display strings relative to the current time in the
 * device's default time zone. Each method builds a Calendar for the timestamp. formatDayTime and
 * formatShortDate also work out local midnight for today and yesterday and choose a label by the
 * range the timestamp falls in. formatRelativeTime and formatFullDateTime instead sort the seconds
 * elapsed since now into buckets. Most labels come from inline Chinese literals, while
 * formatFullDateTime takes its suffix text from string resources through AppContext.
 */
package com.teltania.android.app_core.util;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;

import java.util.Calendar;

public class TimeFormatter {
    /**
     * Gives a 12-hour time with an AM/PM word and a zero-padded minute. Timestamps after today's
     * midnight, future ones included, count as today, and anything before yesterday's midnight
     * gets the full year-month-day form.
     */
    public static String formatDayTime(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);

        Calendar c_the_day_start = Calendar.getInstance();
        c_the_day_start.set(Calendar.HOUR_OF_DAY, 0);
        c_the_day_start.set(Calendar.MINUTE, 0);
        c_the_day_start.set(Calendar.SECOND, 0);
        c_the_day_start.set(Calendar.MILLISECOND, 0);
        // Cloned before stepping back a day so today's boundary stays intact; subtracting from
        // DAY_OF_YEAR carries across month and year starts.
        Calendar c_yesterday_day_start = (Calendar) c_the_day_start.clone();
        c_yesterday_day_start.add(Calendar.DAY_OF_YEAR, -1);

        String time_string = "";
        long delta = ts - c_the_day_start.getTimeInMillis();
        if (delta >= 0) {
            //今天，显示时间
            if (c.get(Calendar.AM_PM) == Calendar.AM)  {
                time_string = "今天上午" + c.get(Calendar.HOUR) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE));
            }
            else {
                int hour = c.get(Calendar.HOUR);
                // Noon reads as HOUR 0 in the PM half, so 12:30 is shown as 12:30, not 0:30.
                if (hour == 0) {
                    hour = 12;
                }
                time_string = "今天下午" + hour + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE));
            }
        } else if ((ts - c_yesterday_day_start.getTimeInMillis()) >= 0) {
            //昨天，显示昨天
            if (c.get(Calendar.AM_PM) == Calendar.AM)  {
                time_string = "昨天上午" + c.get(Calendar.HOUR) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE));
            }
            else {
                int hour = c.get(Calendar.HOUR);
                if (hour == 0) {
                    hour = 12;
                }
                time_string = "昨天下午" + hour + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE));
            }
        } else {
            //其它，显示日期
            if (c.get(Calendar.AM_PM) == Calendar.AM)  {
                // MONTH is zero-based, hence the +1.
                time_string = c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日 上午 " + c.get(Calendar.HOUR) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE));
            }
            else {
                int hour = c.get(Calendar.HOUR);
                if (hour == 0) {
                    hour = 12;
                }
                time_string = c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日 下午 " + hour + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE));
            }
        }
        return time_string;
    }

    /**
     * Sorts whole seconds elapsed into buckets using integer division, e.g. 150 s gives 2 minutes
     * and 7199 s gives 1 hour. Anything under 48 hours gets the yesterday label whatever the
     * calendar day, and a future timestamp gives a negative delta and the just-now label.
     */
    public static String formatRelativeTime(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        Calendar c_now = Calendar.getInstance();
        long delta = (System.currentTimeMillis() - ts) / 1000;
        if (delta < 60) {
            return "刚刚";
        }else if (delta < 3600) {
            return (delta / 60) + "分钟前";
        }else if (delta < 3600 * 24) {
            return (delta / 3600) + "小时前";
        } else if (delta < 3600 * 24 * 2) {
            return "昨天";
        } else {
            // Older timestamps show year/month/day with no time and no padding.
            return c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Uses the same today and yesterday boundaries as formatDayTime, but only today keeps a time;
     * yesterday is a single word and older dates use year/month/day.
     */
    public static String formatShortDate(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);

        Calendar c_the_day_start = Calendar.getInstance();
        c_the_day_start.set(Calendar.HOUR_OF_DAY, 0);
        c_the_day_start.set(Calendar.MINUTE, 0);
        c_the_day_start.set(Calendar.SECOND, 0);
        c_the_day_start.set(Calendar.MILLISECOND, 0);
        Calendar c_yesterday_day_start = (Calendar) c_the_day_start.clone();
        c_yesterday_day_start.add(Calendar.DAY_OF_YEAR, -1);

        String time_string = "";
        long delta = ts - c_the_day_start.getTimeInMillis();
        if (delta >= 0) {
            //今天，显示时间
            if (c.get(Calendar.AM_PM) == Calendar.AM)  {
                time_string = "上午" + c.get(Calendar.HOUR) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE));
            }
            else {
                int hour = c.get(Calendar.HOUR);
                if (hour == 0) {
                    hour = 12;
                }
                time_string = "下午" + hour + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE));
            }
        } else if ((ts - c_yesterday_day_start.getTimeInMillis()) >= 0) {
            time_string = "昨天";
        } else {
            time_string = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
        }
        return time_string;
    }

    public static String formatFullDateTime(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);

        // Uses a 24-hour clock; the suffix below is appended only for timestamps less than a day
        // old.
        String time_string = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + " " +
                c.get(Calendar.HOUR_OF_DAY) + ":" +  c.get(Calendar.MINUTE);

        Calendar c_now = Calendar.getInstance();
        // Same second buckets as formatRelativeTime but with no yesterday step; a future ts also
        // falls into the first bucket.
        long delta = (System.currentTimeMillis() - ts) / 1000;
        if (delta < 60) {
            return time_string + " (" + AppContext.getInstance().getApp().getString(R.string.title_just_now) + ")";
        }else if (delta < 3600) {
            return time_string + " (" + (delta / 60) + AppContext.getInstance().getApp().getString(R.string.title_minuts_ago) +")" ;
        }else if (delta < 3600 * 24) {
            return time_string + " (" + (delta / 3600) + AppContext.getInstance().getApp().getString(R.string.title_hours_ago) + ")";
        }

        return time_string;
    }

}
