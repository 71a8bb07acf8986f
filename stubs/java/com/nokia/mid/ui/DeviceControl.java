// Stand-in for the Nokia device API (served nowhere): reports what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl: vibra " + frequency + "% for " + duration + " ms");
    }

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: lights " + num + " at " + level + "%");
    }
}
