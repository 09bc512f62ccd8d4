package com.selrodor.live.camera;

/**
 * Interface to control the camera flash, if there is one.
 */
public interface Flashlight {

    /**
     * Turns on the flashlight.
     */
    void turnOn();

    /**
     * Turns off the flashlight.
     */
    void turnOff();
}
