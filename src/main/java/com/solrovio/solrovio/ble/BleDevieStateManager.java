/*
 * Holds process-wide device settings in public static mutable fields that any class reads and
 * writes without synchronization, plus string tags naming which setting changed.
 */
package com.solrovio.solrovio.ble;

public class BleDevieStateManager {

    public static final String CHANGE_INIT = "INIT";
    public static final String CHANGE_FIRE = "FIRE";
    public static final String CHANGE_BRIGHT = "BRIGHT";
    public static final String CHANGE_SPEED = "SPEED";
    public static final String CHANGE_TEMP_CHECK = "TEMP_CHECK";
    public static final String CHANGE_TEMP = "TEMP";
    public static final String CHANGE_POWER = "POWER";
    public static final String CHANGE_TIMER = "TIMER";

    /**
     * Startup values until changed: power, timer and temperature check off, fire level 6,
     * brightness 5, speed 1, isTempF true.
     */
    public static boolean isTempCheckOn = false;
    public static boolean isPowerOn =  false;
    public static boolean isTimerOn =  false;
    public static int fireLevel = 6 ;
    public static int brightnessLevel = 5;
    public static int speedLevel = 1;
    public static int minuteOfTimer =  0;
    public static int hourOfTimer =  0;
    public static boolean isTempF = true;
    public static int tempF  = 0;
    public static int tempC  = 0;

}
