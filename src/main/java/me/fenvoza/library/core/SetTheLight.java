/*
 * Turns the device flash into a light, choosing the route by manufacturer: one manufacturer goes
 * through the reflective DroidLED service, all others through the Camera passed in or opened on
 * demand. turnOnLight opens the camera if needed, resets the flash and starts the preview while
 * count is 0, then sets torch mode, or flash-on plus an autofocus when torch is absent.
 * turnOFFLight either releases the camera and zeroes count, or, for one package, only switches the
 * flash off. The camera field is shared by both calls, so turnOFFLight must run on the same
 * instance as turnOnLight.
 */
package me.fenvoza.library.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Switches the torch either through a hidden hardware service reached by reflection or through
 * camera flash modes.
 */
@SuppressLint("NewApi")
public class SetTheLight {
    /**
     * May be null at first; turnOnLight opens one on demand, and the release branch of
     * turnOFFLight sets it back to null.
     */
    private Camera camera;
    /**
     * While 0, turnOnLight resets the flash to off and starts the preview on each call; the
     * release branch of turnOFFLight zeroes it again.
     */
    private int count = 0;
    /**
     * Read only for its package name, which picks the branch in turnOFFLight.
     */
    private Context context;
    /**
     * Manufacturer name is lowercased once, at construction.
     */
    private String manuName = Build.MANUFACTURER.toLowerCase(Locale.getDefault());

    public SetTheLight(Camera camera, Context context) {
        this.camera = camera;
        this.context = context;
    }

    public void turnOFFLight() {
        // A matching manufacturer uses the reflective hardware service and never touches the
        // camera.
        if (manuName.contains("motorola")) {
            try {
                // A new DroidLED is built on every call; if the reflective lookup fails, its
                // constructor throws and the catch only prints, so the light is left as it was.
                new DroidLED().enable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (camera != null) {
                // Other packages release the camera fully; the package checked here keeps the
                // camera open and only switches the flash off.
                if (!context.getPackageName().equals("me.fenvoza.magnifier")) {
                    count = 0;
                    // The preview is stopped and the callback cleared before release, because the
                    // camera object must not be used once released.
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    // Cleared so the next turnOnLight opens a new camera, and count is zeroed so
                    // that the preview is started again.
                    camera = null;
                } else {
                    try {
                        Camera.Parameters parameters = camera.getParameters();
                        if (parameters != null) {
                            List<String> flashModes = parameters
                                    .getSupportedFlashModes();
                            // This branch only lowers the flash; the camera stays open and the
                            // preview keeps running, so a later turnOnLight skips the reset step
                            // if count is already 1.
                            String flashMode = parameters.getFlashMode();
                            // check if flash mode is on or off
                            if (flashModes != null
                                    && !Parameters.FLASH_MODE_OFF
                                    .equals(flashMode)) {
                                // Turn off the flash!
                                if (flashModes
                                        .contains(Parameters.FLASH_MODE_OFF)) {
                                    parameters
                                            .setFlashMode(Parameters.FLASH_MODE_OFF);
                                    // getParameters returns a copy, so the change reaches the
                                    // camera only through setParameters.
                                    camera.setParameters(parameters);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

        }

    }

    @SuppressLint("NewApi")
    public boolean turnOnLight() {
        // Motorola
        if (manuName.contains("motorola")) {
            try {
                new DroidLED().enable(true);
                // Reports success at once, since enable swallows its own errors.
                return true;
            } catch (Exception e) {
                // Only a failed lookup lands here; control falls to the final check, which answers
                // by whether a camera is held.
                e.printStackTrace();
            }
        } else {
            // get the camera
            if (camera == null) {
                try {
                    // Open can throw if another client holds the camera; the camera then stays
                    // null and the null check below skips the light.
                    camera = Camera.open();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> flashModes = parameters
                        .getSupportedFlashModes();
                // A null list means the camera has no flash modes at all.
                if (flashModes == null) {
                    // Returns before any preview starts, but the camera just opened stays held;
                    // only the release branch of turnOFFLight frees it.
                    return false;
                }
                // on first use reset the flash and start the preview
                if (count == 0) {
                    // Setting off first puts the flash in a known state; because getFlashMode
                    // reads this same object, the torch check below then sees off.
                    parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.startPreview();

                }
                // When torch is already set, nothing is written and the final check returns true.
                String flashMode = parameters.getFlashMode();
                if (!Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                    // Turn on the flash!
                    if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {

                        // turn on flash
                        parameters
                                .setFlashMode(Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                            // some devices need a preview texture for the torch
                            try {
                                // SurfaceTexture(0) only gives the preview a target; no reference
                                // is kept, so its frames are never read here.
                                camera.setPreviewTexture(new SurfaceTexture(0));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.e("torch", "Flash mode (torch) supported");
                    } else {

                        Log.e("torch", "Flash mode (torch) not supported");
                        // Torch is not supported: fall back to flash mode "on"
                        // and trigger autofocus.
                        try {
                            // Flash mode on is written before the autofocus starts, so the focus
                            // run happens with that mode set.
                            parameters.setFlashMode(Parameters.FLASH_MODE_ON);
                            camera.setParameters(parameters);

                            // true is returned without waiting for the callback, so a quick second
                            // call still sees count 0 and repeats the reset.
                            camera.autoFocus(new AutoFocusCallback() {

                                @Override
                                public void onAutoFocus(boolean success,
                                                        Camera camera) {

                                    // count is only set here, after autofocus, so the
                                    // reset-and-preview step runs only until the first autofocus
                                    // callback.
                                    count = 1;
                                }
                            });
                            return true;

                        } catch (Exception e) {

                            e.printStackTrace();
                            // Returns false with the camera still open and its flash mode possibly
                            // already changed.
                            return false;

                        }
                    }
                }
            }
        }

        // Reached on the torch path, on an already-torch camera, or after a failed reflective
        // call; the result tells only whether a camera is held, not whether any light came on.
        if (camera == null)
            return false;
        else
            return true;
    }

    /**
     * Looks up android.os.ServiceManager and IHardwareService by reflection; any lookup failure
     * makes the constructor throw, and the callers catch it.
     */
    class DroidLED {
        /**
         * All three are set together by the constructor, which throws on any failure, so a built
         * instance never has them null.
         */
        private Object svc = null;
        private Method getFlashlightEnabled = null;
        private Method setFlashlightEnabled = null;

        public DroidLED() throws Exception {
            try {
                // get the service manager class
                Object serviceManager = Class.forName("android.os.ServiceManager")
                        .getMethod("getService", String.class)
                        .invoke(null, "hardware");

                // get the hardware as a service
                this.svc = Class
                        .forName("android.os.IHardwareService$Stub")
                        .getMethod("asInterface", IBinder.class)
                        .invoke(null, serviceManager);

                // get the hardware service functions
                Class<? extends Object> svcCls = this.svc.getClass();
                this.getFlashlightEnabled = svcCls
                        .getMethod("getFlashlightEnabled");
                this.setFlashlightEnabled = svcCls.getMethod(
                        "setFlashlightEnabled",
                        boolean.class);
            } catch (Exception e) {
                // The caught cause is not attached, so callers only see this message.
                throw new Exception("LED could not be initialized");
            }
        }

        public boolean isEnabled() {
            boolean result = false;
            try {
                // The result stays false when the call fails.
                result = this.getFlashlightEnabled.invoke(this.svc).equals(true);
            } catch (Exception e) {
            }
            return result;
        }

        public void enable(boolean enabled) {
            try {
                // Failures are ignored, so the caller gets no sign that the light did not change.
                this.setFlashlightEnabled.invoke(this.svc, enabled);
            } catch (Exception e) {
            }
        }
    }
}
