package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the emulator has no
 * backlight, so setting the lights does nothing.
 */
public class DeviceControl {
    /**
     * Checks no arguments, unlike Nokia's, which rejects a level outside 0 to 100.
     */
    public static void setLights(int num, int level) {
    }
}
