/*
 * Alerts the user by trying three Vibrator pulses, then three DeviceControl vibrations, then a
 * DeviceControl backlight flash.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.siemens.mp.game.Vibrator;

public final class VibrationTask implements Runnable {
    public final void run() {
    	try {
    		// Class.forName probes for the class first, so a device without it lands in the
    		// ClassNotFoundException catch before the class is touched.
    		Class.forName("com.siemens.mp.game.Vibrator");
    		Vibrator.triggerVibrator(500);
    		Thread.sleep(600L);
    		Vibrator.triggerVibrator(500);
    		Thread.sleep(600L);
    		Vibrator.triggerVibrator(500);
    		return;
    	} catch (ClassNotFoundException e) {
    	} catch (Throwable e) {
    	}
    	// An interruption or a missing class ends the task here; only other errors fall through to
    	// the backlight flash.
    	try {
    		Class.forName("com.nokia.mid.ui.DeviceControl");
    		DeviceControl.startVibra(100, 500L);
    		Thread.sleep(100L);
    		DeviceControl.startVibra(100, 500L);
    		Thread.sleep(100L);
    		DeviceControl.startVibra(100, 500L);
    		return;
    	} catch (InterruptedException e) {
    		return;
    	} catch (ClassNotFoundException e) {
    		return;
    	} catch (Throwable e) {
    	} 
		// Vibration failed: flash the backlight instead
		try {
			Class.forName("com.nokia.mid.ui.DeviceControl");
			DeviceControl.setLights(0, 100);
			Thread.sleep(500L);
			DeviceControl.setLights(0, 0);
			Thread.sleep(100L);
			DeviceControl.setLights(0, 100);
		} catch (ClassNotFoundException e) {
		} catch (Throwable e) {
		}
    }
}
