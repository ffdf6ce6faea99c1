/*
 * Flashlight backend built on the legacy android.hardware.Camera API. The constructor replaces the
 * shared static camera list with at most one entry, built only when the device reports the
 * camera-flash feature. setFlashLight opens a camera, puts it in torch mode and starts a preview
 * on a throwaway texture. Turning off stops the preview and releases the camera. The open camera
 * is kept in a static field, so the state is shared by every instance. Failures are reported
 * through sendCrash, which sends them only when Tools.notifyExceptionFixed() allows it.
 */
package com.gallatra.gentlewakeup.HardwareManager.Flashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.io.IOException;
import java.util.ArrayList;

public class FlashLightApi15  extends FlashLight{

    boolean torchModeOn = false;
    /**
     * Non-null while a torch session is open; the off branch releases it and resets it to null, so
     * the next on call opens the camera again.
     */
    public static Camera cam = null;


    public FlashLightApi15(Context context)
    {
        // Overwrites the static list inherited from FlashLight, replacing whatever an earlier
        // instance of any subclass put there.
        flashSupportingCameras = getFlashSupportingCameras(context);
    }

    /**
     * Builds zero or one entry: id "0", facing back, named by the generic camera string; no camera
     * is opened to check this.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private ArrayList<FlashLightInfo> getFlashSupportingCameras(Context context){
        ArrayList<FlashLightInfo> result = new ArrayList<>();

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            FlashLightInfo flashLightInfo = new FlashLightInfo();

            flashLightInfo.cameraId = "0";
            flashLightInfo.lensFacing = CameraCharacteristics.LENS_FACING_BACK;
            flashLightInfo.cameraName = context.getString(R.string.camera);
            result.add(flashLightInfo);
        }
        return result;
    }

    /**
     * cameraId appears only in the report text; the crash is forwarded only when
     * Tools.notifyExceptionFixed() returns true.
     */
    void sendCrash(Context context, Exception e, String cameraId, AlarmManagement alarmManagement, AppSettings settings, boolean alarmActive)
    {
        if (Tools.notifyExceptionFixed())
            Tools.sendExceptionWithAllInfos(context, e, "Crash setFlashLight15", "cameraId: " + cameraId, alarmManagement, settings, alarmActive);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public void setFlashLight(Context context, String cameraId, boolean on,
                              AlarmManagement alarmManagement, AppSettings settings, boolean alarmActive) {
        // An on call while cam is already non-null does nothing, so repeated on calls never open a
        // second camera.
        if (on)
        {
            // turn on

            if (cam == null)
            {
                try {
                    // The no-argument Camera.open() takes no id, so the cameraId parameter does
                    // not choose the camera here; on failure cam stays null and the method returns
                    // after reporting.
                    cam = Camera.open();
                }
                catch (Exception e){ sendCrash(context, e, cameraId, alarmManagement, settings, alarmActive); return; }

                if (cam != null){
                    Camera.Parameters p = cam.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                    // A null flash mode skips the torch and preview setup, but cam stays non-null
                    // until an off call releases it.
                    if(p.getFlashMode() != null) {

                        try {
                            // If applying the parameters fails, the method returns with cam still
                            // set, so a later off call still releases it.
                            cam.setParameters(p);
                        }
                        catch (Exception e){ sendCrash(context, e, cameraId, alarmManagement, settings, alarmActive); return; }

                        // The preview gets a SurfaceTexture as its target and is then started, so
                        // the torch parameters take effect.
                        SurfaceTexture previewTexture = new SurfaceTexture(0);
                        try {
                            cam.setPreviewTexture(previewTexture);
                        } catch (IOException ex) {
                        }
                        cam.startPreview();
                    }
                }
            }
        }
        else
        {
            // turn off
            if (cam != null)
            {
                // Preview is stopped before release, and cam is nulled last, so a later on call
                // takes the open path again.
                cam.stopPreview();
                cam.release();
                cam = null;
            }
        }
    }
}
