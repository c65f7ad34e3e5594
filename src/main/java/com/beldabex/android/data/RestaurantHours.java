package com.beldabex.android.data;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.R;
import com.beldabex.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weekly opening ranges indexed by day, 0 being Sunday. Hours from 0000 to 0359 are counted as the
 * previous day, with 24 added to the hour.
 */
public class RestaurantHours {

    private ArrayList<TimeChunk>[] validHours = new ArrayList[7]; // array of days of the week

    /**
     * Expects a JSON array of groups, each with "open" start/end pairs as HHMM strings and a
     * "days" array. Throws on malformed JSON or non-numeric times.
     */
    public RestaurantHours(String hoursFromServerString) throws JSONException {

        JSONArray parsedJson = new JSONArray(hoursFromServerString);

        for (int i = 0; i < validHours.length; i++) {
            validHours[i] = new ArrayList<TimeChunk>();
        }

        // iterate through all the times returned from the server
        for (int i = 0; i < parsedJson.length(); i++) {
            JSONObject openingGroup = parsedJson.getJSONObject(i);
            ArrayList<TimeChunk> dayHours = new ArrayList<TimeChunk>();
            ArrayList<TimeChunk> overflow = new ArrayList<TimeChunk>();

            // collect the time ranges of this group
            JSONArray openingHoursArray = openingGroup.getJSONArray("open");
            for (int j = 0; j < openingHoursArray.length(); j++) {
                JSONObject hoursPair = openingHoursArray.getJSONObject(j);
                String startString = hoursPair.getString("start");
                int start_24_time = Integer.parseInt(startString);
                String endString = hoursPair.getString("end");
                int end_24_time = 0;

                // add extra time to the next day if it goes overnight
                if (endString.startsWith("+")) {
                    endString = endString.substring(1); // remove the +
                    int past_midnight_time = Integer.parseInt(endString);
                    end_24_time = 2400 + past_midnight_time; // correct for the next day
                    if (past_midnight_time > 0) {
                        overflow.add(new TimeChunk(new Time(0), new Time(past_midnight_time)));
                    }
                } else {
                    end_24_time = Integer.parseInt(endString);
                }

                // add this in-day time range for all days
                dayHours.add(new TimeChunk(new Time(start_24_time), new Time(end_24_time)));
            }

            // iterate over the days in the json doc
            JSONArray daysArray = openingGroup.getJSONArray("days");
            for (int k = 0; k < daysArray.length(); k++) {
                int dayInt = daysArray.getInt(k);
                // a day index of 7 or more is treated as Sunday
                if (dayInt >= 7) {
                    dayInt = 0;
                }

                // add the chunks to this day of the week
                validHours[dayInt].addAll(dayHours);
                int tomorrowsDayInt = dayInt + 1;
                // Saturday's overnight range wraps to Sunday.
                if (tomorrowsDayInt >= 7) {
                    tomorrowsDayInt = 0;
                }
                validHours[tomorrowsDayInt].addAll(overflow);
            }
        }
    }

    /**
     * Lists today's ranges that have not yet ended. Whether the open-at prefix is added depends
     * only on the first remaining range, so chunk order from the server matters.
     */
    public String getTodaysHoursString() {
        // find the current date and time
        DateTime today = currentDateTime();

        // try to search for a period from now until close
        ArrayList<String> hourRanges = new ArrayList<String>();
        // today.time can reach hour 27, which matches ends stored above 2400.
        for (TimeChunk tc : validHours[today.dayOfWeek]) {
            // if closed, skip this tc
            if (!today.time.isBefore(tc.endTime)) {
                continue;
            }
            if (tc.containsTime(today.time)) {
                // if open, tell when the restaurant closes
                hourRanges.add(tc.untilString());
            } else {
                // if not open, output this time range
                hourRanges.add(tc.timeRangeString());
            }
        }
        String todaysHours = "";
        if (hourRanges.isEmpty()) {
            // if there are no open hours left today
            String closed = CoverApplication.getContext().getString(R.string.restaurant_detail_hours_closed);
            todaysHours = closed;
        } else {
            // A leading until entry means the restaurant is open now.
            if (hourRanges.get(0).startsWith(CoverApplication.getContext().getString(R.string.restaurant_detail_hours_until))) {
                // open now so no need to tell us we're open
                todaysHours = "";
            } else {
                // not open currently
                String open = CoverApplication.getContext().getString(R.string.restaurant_detail_hours_open_at);
                todaysHours = open + " ";
            }
        }
        todaysHours += StringUtils.join(hourRanges, ", ");

        return todaysHours;
    }

    /**
     * Returns null when open, and an opening-in label when a range starts within 60 minutes.
     * Otherwise returns the upper-cased closed text. The first matching range in list order wins.
     */
    public String getHoursLabelText() {
        DateTime today = currentDateTime();

        // try to find if we're open, or opening soon
        for (TimeChunk tc : validHours[today.dayOfWeek]) {
            // check if open
            if (tc.containsTime(today.time)) {
                // open so no label
                return null;
            // check if opening an hour or less from now
            } else if (tc.opensSoon(today.time)) {
                return tc.timeToOpenString(today.time);
            }
        }
        // we found the restaurant closed, say so
        return CoverApplication.getContext().getString(R.string.restaurant_detail_hours_closed).toUpperCase();
    }

    private DateTime currentDateTime() {
        // find the current date and time
        Calendar cal = Calendar.getInstance();

        // Calendar numbers Sunday as 1, so subtracting 1 makes Sunday index 0.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        int min = cal.get(Calendar.MINUTE);

        // because restaurant after-hours go overnight, we report midnight to 4am as still being
        // part of the day before
        if (hour < 4) {
            // E.g. Monday 01:30 becomes day 0 at 25:30, which lies inside a Sunday range ending at
            // 2600.
            hour += 24;
            day--;
            // Sunday's early hours roll back to Saturday.
            if (day < 0) {
                day = 6;
            }
        }

        return new DateTime(day, hour, min);
    }

    /**
     * Start is inclusive, end exclusive.
     */
    private class TimeChunk {
        private Time startTime;
        private Time endTime;

        private TimeChunk(Time startTime, Time endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public boolean containsTime(Time now) {
            return !now.isBefore(startTime) && now.isBefore(endTime);
        }

        public boolean opensSoon(Time now) {
            boolean retVal = false;

            // we're closed, so check if open in one hour or less
            int differenceInMinutes = now.minutesUntil(startTime);
            if (differenceInMinutes > 0 && differenceInMinutes <= 60) {
                retVal = true;
            }

            return retVal;
        }

        /**
         * From timeToOpenString the value is always 1-60 because opensSoon gates it, e.g. 45 gives
         * "45M".
         */
        public String durationToString(int minutes) {
            String retVal = "";
            if (minutes > 60) {
                retVal = "1HR";
            } else {
                retVal = minutes + "M";
            }
            return retVal;
        }

        public String timeToOpenString(Time now) {
            // find the abbreviated minutes string
            String opening = CoverApplication.getContext().getString(R.string.restaurant_detail_hours_opening_in);
            String untilOpening = durationToString(now.minutesUntil(startTime));
            return opening + " " + untilOpening;
        }

        public String untilString() {
            return CoverApplication.getContext().getString(R.string.restaurant_detail_hours_until) + " " + endTime.readableString();
        }

        public String timeRangeString() {
            return toString();
        }

        @Override
        public String toString() {
            return startTime + "-" + endTime;
        }
    }

    // 24 hour time
    private class Time {
        private int hour;
        private int minute;

        /**
         * Parses HHMM, e.g. 2630 becomes hour 26, minute 2630 % 2600 = 30. Below 100 the whole
         * value is the minute.
         */
        private Time(int _24_hour_minute_ints) {
            hour = _24_hour_minute_ints / 100;
            minute = _24_hour_minute_ints;
            if (hour > 0) {
                minute = minute % (hour * 100);
            }
        }

        private Time(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        /**
         * Plain hour then minute comparison with no wrap, so hours 24 and up sort after every
         * same-day time.
         */
        private boolean isBefore(Time otherTime) {
            return this.hour < otherTime.hour ||
                    (this.hour == otherTime.hour && this.minute < otherTime.minute);
        }

        // returns -1 if otherTime is before this time
        private int minutesUntil(Time otherTime) {
            // Equal times give 0. E.g. 17:30 until 18:00 gives 60 * 1 + (0 - 30) = 30.
            int minutes;
            if (otherTime.isBefore(this)) {
                minutes = -1;
            } else {
                int hours = otherTime.hour - this.hour;
                hours *= 60;
                int minutes2 = otherTime.minute - minute;
                minutes = hours + minutes2;
            }
            return minutes;
        }

        private int getDisplayHour() {
            // E.g. 26 shows as 2, 24 and 12 show as 12, 13 shows as 1, 0 shows as 12.
            int h = hour;
            if (h > 24) {
                h -= 24;
            } else if (h > 12) {
                h -= 12;
            } else if (h == 0) {
                h = 12;
            }
            return h;
        }

        private String getHoursString() {
            return Integer.toString(getDisplayHour());
        }

        private String getMinutesString() {
            String minutesString = "";
            // Zero minutes are omitted and single digits are padded, e.g. 5 gives ":05".
            if (minute > 0) {
                String minuteString = Integer.toString(minute);
                if (minute < 10) {
                    minuteString = "0" + minuteString;
                }
                minutesString = ":" + minuteString;
            }
            return minutesString;
        }

        private String getTimePeriod() {
            String timePeriod;
            // Hours 24 and above count as AM, so 2600 reads as 2 AM.
            if (hour >= 12 && hour < 24) {
                timePeriod = CoverApplication.getContext().getString(R.string.restaurant_detail_hours_time_pm);
            } else {
                timePeriod = CoverApplication.getContext().getString(R.string.restaurant_detail_hours_time_am);
            }
            return timePeriod;
        }

        public String readableString() {
            String timeString = "";

            boolean specialNoon = false;
            boolean specialMidnight = false;
            // Only exactly 12:00 and 24:00 get words. 00:00 falls through to the 12 AM form.
            if (minute == 0) {
                if (hour == 12) {
                    specialNoon = true;
                } else if (hour == 24) {
                    specialMidnight = true;
                }
            }
            if (specialNoon) {
                timeString = "noon";
            } else if (specialMidnight) {
                timeString ="midnight";
            } else {
                timeString = toString();
            }
            return timeString;
        }

        @Override
        public String toString() {
            return getHoursString() + getMinutesString() + getTimePeriod();
        }


    }

    private class DateTime {
        // dayOfWeek starts with 0 as Sunday for interop with java Calendar API
        private int dayOfWeek;
        private Time time;

        /**
         * hours may be 24-27 for after-midnight times.
         */
        private DateTime(int dayOfWeek, int hours, int minutes) {
            this.dayOfWeek = dayOfWeek;
            time = new Time(hours, minutes);
        }

    }
}
