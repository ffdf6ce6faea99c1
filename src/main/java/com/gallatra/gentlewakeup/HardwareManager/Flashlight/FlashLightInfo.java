package com.gallatra.gentlewakeup.HardwareManager.Flashlight;

/**
 * A camera with a flash unit.
 */
public class FlashLightInfo {
    public String cameraId;
    public int lensFacing;
    public String cameraName = "";
}
