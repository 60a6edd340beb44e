package com.mivorio.dev245803.app672575;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the RFC 822 dates of feeds ("Tue, 03 Jun 2008 11:05:30 GMT", day name and seconds optional). */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm z"};

    private DateParser() {
    }

    /** The date, or null if the text is no RFC 822 date. */
    public static Date parse(String text) {
        for (String pattern : PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
