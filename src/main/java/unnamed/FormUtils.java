/*
 * Small display helpers: a 24-hour time formatter and a routine that empties a Form.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Form;

public final class FormUtils {
    /**
     * Produces 24-hour "HH:MM:SS" in the default time zone. Example: 9:05:07 pm gives "21:05:07".
     */
    public static String formatTime(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeMillis));
        StringBuffer sb = new StringBuffer();
        // One int is reused for the hour, minute and second, and the check before each append pads
        // the field to two digits.
        int value = calendar.get(Calendar.HOUR_OF_DAY);
        if (value < 10) {
        	sb.append("0");
        }
        sb.append(value).append(':');
        if ((value = calendar.get(Calendar.MINUTE)) < 10) {
        	sb.append("0");
        }
        sb.append(value).append(':');
        if ((value = calendar.get(Calendar.SECOND)) < 10) {
        	sb.append("0");
        }
        sb.append(value);
        return sb.toString();
    }

    public static void clearForm(Form form) {
        // Deleting index 0 repeatedly works because the remaining items shift down after each
        // delete.
        while (form.size() > 0) {
        	form.delete(0);
        }
    }
}
