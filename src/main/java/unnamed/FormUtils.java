package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Form;

public final class FormUtils {
    /**
     * Produces 24-hour "HH:MM:SS" in the default time zone. Calendar fields 11, 12 and 13 are
     * HOUR_OF_DAY, MINUTE and SECOND. Example: 9:05:07 pm gives "21:05:07".
     */
    public static String formatTime(long timeMillis) {
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(new Date(timeMillis));
        StringBuffer sb;
        sb = new StringBuffer();
        int value = calendar.get(11);
        if (value < 10) {
        	sb.append("0");
        }
        sb.append(value).append(':');
        if ((value = calendar.get(12)) < 10) {
        	sb.append("0");
        }
        sb.append(value).append(':');
        if ((value = calendar.get(13)) < 10) {
        	sb.append("0");
        }
        sb.append(value);
        return sb.toString();
    }

    public static void clearForm(Form form) {
        // Always deletes index 0, because the remaining items shift down after each delete.
        while (form.size() > 0) {
        	form.delete(0);
        }
    }
}
