/*
 * Flashlight backend built on the android.hardware.camera2 CameraManager torch API. The
 * constructor gets the CameraManager first and then lists every camera that reports a flash and a
 * lens facing. Front-facing cameras are placed at the head of the list, and the result replaces
 * the shared static list. setFlashLight switches the torch through CameraManager.setTorchMode
 * without opening the camera. Access errors reach the user only when no alarm is active, and other
 * exceptions go to the crash report.
 */
package com.gallatra.gentlewakeup.HardwareManager.Flashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.util.ArrayList;

public class FlashLightApi23 extends FlashLight{

    private CameraManager cameraManager;

    boolean torchModeOn = false;


    @TargetApi(23)
    public FlashLightApi23(Context context, AlarmManagement alarmManagement, AppSettings settings, boolean alarmActive)
    {
        // Must be set before getFlashSupportingCameras runs, because that method queries this
        // manager.
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        flashSupportingCameras = getFlashSupportingCameras(context, alarmManagement, settings, alarmActive);
    }

    @TargetApi(23)
    private ArrayList<FlashLightInfo> getFlashSupportingCameras(Context context, AlarmManagement alarmManagement, AppSettings settings, boolean alarmActive){
        ArrayList<FlashLightInfo> result = new ArrayList<>();
        try {
            // If an exception is thrown partway through the loop, the cameras collected so far are
            // still returned.
            String[] cameraIdList = cameraManager.getCameraIdList();
            Tools.debugLogger.addLog(context,"flash", "cameraIdList.length: " + cameraIdList.length);
            for (int i = 0; i <  cameraIdList.length; i++) {

                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIdList[i]);

                Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // A null FLASH_INFO_AVAILABLE counts as no flash, so the unboxing never sees null.
                if (flashAvailable != null && flashAvailable) {

                    FlashLightInfo flashLightInfo = new FlashLightInfo();

                    flashLightInfo.cameraId = cameraIdList[i];
                    Tools.debugLogger.addLog(context,"flash i:"+ i + " cameraId:", flashLightInfo.cameraId);


                    Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    // A camera with no reported lens facing is skipped entirely, even though it
                    // has a flash.
                    if (lensFacing != null)
                        flashLightInfo.lensFacing = lensFacing;
                    else
                        continue;

                    // Any facing value other than these three leaves cameraName as this switch
                    // found it; the entry is still added below.
                    switch (flashLightInfo.lensFacing)
                    {
                        case CameraCharacteristics.LENS_FACING_BACK:
                            flashLightInfo.cameraName = context.getString(R.string.Back);
                            break;
                        case CameraCharacteristics.LENS_FACING_EXTERNAL:
                            flashLightInfo.cameraName = context.getString(R.string.external);
                            break;
                        case CameraCharacteristics.LENS_FACING_FRONT:
                            flashLightInfo.cameraName = context.getString(R.string.front);
                            break;
                    }

                    Tools.debugLogger.addLog(context,"flash cameraName:", flashLightInfo.cameraName);

                    // Front cameras go to index 0, others are appended: ids "0" back and "1" front
                    // give ["1","0"], and two fronts "1","2" end up as ["2","1"].
                    if (flashLightInfo.lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
                        result.add(0, flashLightInfo);
                    else
                        result.add(flashLightInfo);

                }
            }
        } catch (CameraAccessException cae) {
            // Access errors are only logged, and the method returns the partial list.
            Tools.debugLogger.addLog(context, "flash CameraAccessException:", cae.getMessage());
        }
        catch (RuntimeException e){
            Tools.debugLogger.addLog(context, "flash RuntimeException:", e.getMessage());
            // Runtime errors are logged and then also reported, but only when
            // Tools.notifyExceptionFixed() returns true.
            if (Tools.notifyExceptionFixed())
                Tools.sendExceptionWithAllInfos(context, e, "Crash getFlashSupportingCameras", "cameraId: \n", alarmManagement, settings, alarmActive);
        }

        return result;
    }

    /**
     * Copies the enabled flag from each torch change it is notified of into the outer torchModeOn,
     * whichever cameraId sent it.
     */
    @TargetApi(23)
    class TorchModeCallback extends CameraManager.TorchCallback{

        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            torchModeOn = enabled;

        }
    }

    @TargetApi(23)
    @Override
    public void setFlashLight(Context context, String cameraId, boolean on,
                              AlarmManagement alarmManagement, AppSettings settings, boolean alarmActive) {


        try
        {
            Tools.debugLogger.addLog(context,"flash", " setFlashLight cameraId: " + cameraId);
            // The same call switches the torch on and off, and no camera session is opened or
            // kept.
            cameraManager.setTorchMode(cameraId, on);

        }
        catch (CameraAccessException e){
            // While an alarm is active, access errors are swallowed silently instead of being
            // shown as a message.
            if (!alarmActive)
                Tools.showMessage(e.getMessage(), context);
        }
        catch (Exception e){
            // Covers the remaining exceptions from the torch call, such as an id the CameraManager
            // does not know.
            if (Tools.notifyExceptionFixed())
                Tools.sendExceptionWithAllInfos(context, e, "Crash setFlashLight23", "cameraId: " + cameraId + "\n", alarmManagement, settings, alarmActive);
        }
    }
}
