/*
 * Formats Unix timestamps, given as strings of seconds, and the current day as text or a number in
 * the device's default time zone and locale. Each method builds its own SimpleDateFormat and
 * Calendar per call, so no formatter is shared between threads.
 */
package com.evterex.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ConvertTime {


    public static String formatDate(String timestamp) {
        String date = "";
        // An empty string returns an empty string. A null argument throws at equals, and a
        // non-numeric string throws NumberFormatException from Long.valueOf.
        if (!timestamp.equals("")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());// обьект принимающий ДатуВремя
            Calendar calendar = Calendar.getInstance();// создаем календарь

            // Seconds are scaled to milliseconds. For example, "86400" becomes 86,400,000 ms,
            // which formats as 02.01.1970 in UTC.
            long millis = Long.valueOf(timestamp) * 1000;
            calendar.setTimeInMillis(millis);

            date = simpleDateFormat.format(calendar.getTime());

        }
        return date;
    }

    public static String formatTime(String timestamp) {
        String time = "";
        if (!timestamp.equals("")) {
            // HH is the 24-hour pattern, so a quarter past one in the afternoon shows as 13:15.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());// обьект принимающий ДатуВремя
            Calendar calendar = Calendar.getInstance();// создаем календарь

            long millis = Long.valueOf(timestamp) * 1000;
            calendar.setTimeInMillis(millis);

            time = simpleDateFormat.format(calendar.getTime());

        }
        return time;
    }

    public static String getToday() {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());// обьект принимающий ДатуВремя
        Calendar calendar = Calendar.getInstance();// создаем календарь

        return simpleDateFormat.format(calendar.getTime());
    }

    public static String getYesterday() {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());// обьект принимающий ДатуВремя
        Calendar calendar = Calendar.getInstance();// создаем календарь
        // получаем текущие цифровые данные о времени

        long currentTime = calendar.getTimeInMillis();

        // All the factors are int, and 86,400,000 fits in an int, so nothing overflows before the
        // value widens to long.
        long twentyFourHoursInMillis = 1000 * 60 * 60 * 24;

        // Steps back exactly 24 hours from now rather than one calendar day.
        calendar.setTimeInMillis(currentTime - twentyFourHoursInMillis);

        return simpleDateFormat.format(calendar.getTime());
    }

    public static long toDateNumber(String timestamp) {
        // Stays 0 for an empty string.
        long date = 0;
        if (!timestamp.equals("")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());// обьект принимающий ДатуВремя
            Calendar calendar = Calendar.getInstance();// создаем календарь

            long millis = Long.valueOf(timestamp) * 1000;
            calendar.setTimeInMillis(millis);

            // The ddMMyyyy text is read as a number, so a leading zero is dropped: 02.01.1970
            // gives "02011970" and then 2011970.
            date = Long.valueOf(simpleDateFormat.format(calendar.getTime()));

        }
        return date;
    }

}
