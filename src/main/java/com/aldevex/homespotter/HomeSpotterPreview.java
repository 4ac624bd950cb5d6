/*
 * Shows the camera preview in a SurfaceView and reports the camera's viewing angles. When the
 * surface is created, the camera is opened on a background HandlerThread while the calling thread
 * waits. When the surface changes, the preview starts, its display orientation is matched to the
 * screen rotation, and the angles go to the listener. The Camera object is static, so every
 * instance shares the one camera; releaseCamera frees it, and surfaceDestroyed only stops the
 * preview.
 */
package com.aldevex.homespotter;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionUtil;

import timber.log.Timber;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class HomeSpotterPreview extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    protected final static String TAG = HomeSpotterPreview.class.getSimpleName();

    public interface PreviewListener {
        void onViewingAnglesChanged(float verticalAngle, float horizontalAngle);
        void onPermissionDenied();
        void onCameraError(String message);
    }

    // This manages our camera device
    static Camera camera;

    // our UI surface
    SurfaceHolder surfaceHolder;
    PreviewListener listener;

    /**
     * Access the camera in a proper thread.
     */
    class CameraThread extends HandlerThread {
        /**
         * Posted work runs on this thread's looper, which is ready as soon as start returns.
         */
        Handler handler = null;

        public CameraThread() {
            super("CameraHandlerThread");
            start();
            handler = new Handler(getLooper());
        }

        /**
         * Synchronized because notify needs the monitor. It can only get the monitor once
         * requestOpen's wait has released it, so the wake-up cannot arrive before the wait.
         */
        protected synchronized void wakeUp() {
            notify();
        }

        /**
         * Must be called while holding this thread's monitor, as openCamera does, because wait
         * requires it. The caller blocks until the posted open finishes, fails or is interrupted;
         * when permission is refused it returns at once without waiting.
         */
        public void requestOpen() {
            try {
                PermissionUtil.requirePermission(Manifest.permission.CAMERA);
            } catch (PermissionDeniedException e) {
                if (listener != null) {
                    listener.onPermissionDenied();
                }
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (camera != null) {
                            camera.reconnect();
                        } else {
                            // Camera.open returns null when there is no back-facing camera, and
                            // the next call then fails with a RuntimeException that is handled
                            // below.
                            camera = Camera.open();
                        }
                        camera.setPreviewDisplay(surfaceHolder);
                        setCameraDisplayOrientation(0);
                    } catch (RuntimeException ex) {
                        Timber.e(ex, "Error opening camera");
                        if (listener != null) {
                            listener.onCameraError("Error opening camera. Please ensure your device has a rear-facing camera.");
                        }

                    } catch (IOException ex) {
                        Timber.e(ex, "Error opening camera");
                        if (listener != null) {
                            listener.onCameraError("Error opening camera.");
                        }
                    }
                    // Runs after success and after both handled failures, so the waiting caller is
                    // released in each of those cases.
                    wakeUp();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {
                Timber.w("wait was interrupted");
            }
        }
    }
    /**
     * Created and started along with the view, and quit when the view is detached.
     */
    final CameraThread cameraThread = new CameraThread();

    /**
     * Scans every camera index and returns true as soon as one reports facing back.
     */
    public static boolean hasBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to 45 degrees, the overlay's default, when there is no camera or reading the
     * angle throws NullPointerException.
     */
    private float getHorizontalAngle(Camera camera) {
        if(camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            try {
                float angle = parameters.getHorizontalViewAngle();
                return angle;
            } catch (NullPointerException ex) {
                return 45.0f;
            }
        }
        return 45.0f;
    }

    private float getVerticalAngle(Camera camera) {
        if(camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            try {
                float angle = parameters.getVerticalViewAngle();
                return angle;
            } catch (NullPointerException ex) {
                return 45.0f;
            }
        }
        return 45.0f;
    }

    private void init(Context context) {
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.setZOrderMediaOverlay(true);
        addView(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        surfaceHolder.setKeepScreenOn(true);

        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public HomeSpotterPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cameraThread.quit();
    }

    public void openCamera() {
        synchronized (cameraThread) {
            cameraThread.requestOpen();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            Timber.d("Camera was release!");
        }
    }

    public void startPreview() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // Takes the first size in the supported list, whatever its dimensions.
            Camera.Size optimalSize = sizes.get(0);
            parameters.setPreviewSize(optimalSize.width, optimalSize.height);
            parameters.setPictureFormat(ImageFormat.JPEG);
            camera.setParameters(parameters);
            // With the buffered callback, frames arrive only in buffers handed back through
            // addCallbackBuffer, as onPreviewFrame does.
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
        }
    }

    public void notifyAngles() {
        float vAngle = getVerticalAngle(camera);
        float hAngle = getHorizontalAngle(camera);
        if (listener != null) {
            listener.onViewingAnglesChanged(vAngle, hAngle);
        }
    }

    // Hands the frame buffer back to the camera for reuse.
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        camera.addCallbackBuffer(data);
    }

    protected void setCameraDisplayOrientation(int cameraId) {
        if (camera == null) {
            return;
        }

        // Screen rotation in degrees, combined below with the camera sensor's mounting
        // orientation.
        WindowManager wm = (WindowManager) BaseApplication.getService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        int previewOrientation = info.orientation;

        Camera.Parameters cameraParameter = camera.getParameters();
        String[] array = new String[]{ "KFAPWA", "KFSOWI", "KFTHWA", "KFAPWI", "KFJWI", "KFJWA", "KFTHWI" };
        List newlist = Arrays.asList(array);

        // Compares exact model names with Build.MODEL. For example, sensor orientation 90 with no
        // rotation gives 270 here instead of 90.
        if (newlist.contains(Build.MODEL)) {
            // These device models use an extra 180 degree offset; adding 720 keeps the remainder
            // non-negative.
            result = (previewOrientation - degrees - 180 + 720) % 360;
        }
        else {
            // Adding 360 keeps the result non-negative: sensor orientation 90 with a 90 degree
            // rotation gives 0, and with no rotation it gives 90.
            result = (previewOrientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    public void setHomeSpotterPreviewListener(PreviewListener listener) {
        this.listener = listener;
    }
    // provide an implementation of SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int height) {
        // Runs after surfaceCreated, whose openCamera has already waited for the open. If the
        // camera is still null, startPreview and the orientation step do nothing and the angles
        // fall back to 45.
        Timber.d("surfaceChanged() was called");
        startPreview();
        setCameraDisplayOrientation(0);
        notifyAngles();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Timber.d("surfaceCreated() was called");
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the preview; the camera stays open until releaseCamera.
        Timber.d("surfaceDestroyed() was called");
        if(camera != null)
            camera.stopPreview();
    }
}
