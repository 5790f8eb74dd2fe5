/*
 * Holds a daily time window as two "HH:mm" strings and answers whether a clock time falls inside
 * it. Only the strings are parcelled; contains parses them into calendars on first use and caches
 * the result.
 */
package com.rentevio.smartclass.student;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class TimeRange implements Parcelable {

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm", Locale.US);
    private Calendar startCal, endCal;
    private String startText, endText;

    public TimeRange() {
    }

    /**
     * Restores only the text; contains rebuilds the calendars lazily.
     */
    private TimeRange(Parcel in) {
        startText = in.readString();
        endText = in.readString();
    }

    public TimeRange(String startText, String endText) {
        this.startText = startText;
        this.endText = endText;
    }

    /**
     * Start is inclusive and end exclusive: for 08:00-08:45, 8:00 and 8:44 are inside and 8:45 is
     * not. A range whose end is not after its start, such as 23:00-01:00, contains no time.
     */
    public boolean contains(int hours, int minutes) {
        if (startCal == null || endCal == null) {
            // If either string fails to parse, the error is printed and false is returned, and
            // parsing is retried on the next call because a calendar is still null.
            try {
                Date date = FORMAT.parse(startText);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                startCal = cal;
                date = FORMAT.parse(endText);
                cal = Calendar.getInstance();
                cal.setTime(date);
                endCal = cal;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (startCal != null && endCal != null) {
            // 开始时间
            int sHour = startCal.get(Calendar.HOUR_OF_DAY);
            int sMin = startCal.get(Calendar.MINUTE);
            //结束时间
            int eHour = endCal.get(Calendar.HOUR_OF_DAY);
            int eMin = endCal.get(Calendar.MINUTE);
            return (hours > sHour || (hours == sHour && minutes >= sMin)) && (hours < eHour || (hours == eHour && minutes < eMin));
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return startText + "-" + endText;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startText);
        dest.writeString(endText);
    }

    public static final Creator<TimeRange> CREATOR = new Creator<TimeRange>() {
        @Override
        public TimeRange createFromParcel(Parcel in) {
            return new TimeRange(in);
        }

        @Override
        public TimeRange[] newArray(int size) {
            return new TimeRange[size];
        }
    };

}
