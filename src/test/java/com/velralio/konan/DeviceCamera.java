/*
 * Robolectric shadows, registered through @Config as IdCardTest does, that let CameraActivity
 * preview and take a picture. takePicture builds a 640 x 480 gradient, encodes it as JPEG and
 * passes it only to the JPEG callback. The SurfaceView shadow returns one shared Holder whose
 * Surface exists, and showSurface calls that holder's callbacks the way a shown window would.
 */
package com.velralio.konan;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;

/**
 * The device's camera: Robolectric's camera hands the JPEG callback an empty byte[] and its
 * surface holder has no surface; this one takes a real JPEG (red grows to the right, green
 * downwards) and has a surface to preview into.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        // Pixel i is at column i % 640 and row i / 640. Red scales the column to 0..255, green
        // scales the row, and blue stays 128, so a test can tell from a pixel's colour where a cut
        // came from. For the last pixel, i = 307199: column 639 and row 479 give red 255 and green
        // 255.
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(i % 640 * 255 / 639, i / 640 * 255 / 479, 128);
        }
        Bitmap photo = Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        // The shutter and raw callbacks are never called, and the camera argument is null.
        jpeg.onPictureTaken(out.toByteArray(), null);
    }

    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        /**
         * There is one holder per view, so the callbacks the activity adds through getHolder are
         * the same ones showSurface calls.
         */
        final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /**
         * Robolectric's own lookup of the fake holder gets this same holder.
         */
        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }

        /** Creates the surface and gives it its size, as the device does once the view is shown. */
        public void showSurface(int width, int height) {
            // For each callback, surfaceCreated comes before surfaceChanged, the order the
            // activity relies on to start its preview at the given size.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, width, height);
            }
        }
    }

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        final Surface surface = new Surface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
