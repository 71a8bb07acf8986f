// Stand-in for the Siemens device API (served nowhere): reports what the phone would do.
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("Vibrator: vibrating for " + duration + " ms");
    }
}
