/*
 * Pairs a date with its programmes and formats the date in the Slovak locale as weekday, day and
 * month, with a trailing space.
 */
package sk.quavebex.smartiptv.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Day {

    public Date date;
    public ArrayList<Programme> programmes;

    public String getFormattedDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE d.MMM ", new Locale("sk"));
        return formatter.format(date);
    }
}
