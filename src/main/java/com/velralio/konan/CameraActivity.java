/*
 * Captures one photo with the hardware camera and writes the JPEG bytes to the file named by the
 * caller's MediaStore.EXTRA_OUTPUT URI. onCreate checks for a camera, opens it and wires the two
 * buttons. The SurfaceHolder callbacks start the preview, set flash and focus to auto on resize,
 * and release the camera when the surface goes away, with mIsPreviewing tracking preview state.
 * When the window focus changes, a hint rectangle bitmap is scaled to the view and to the preview
 * shape, and both sizes are passed to CropManager. Take-photo autofocuses when the focus mode is
 * auto, then the picture callback saves the file and finishes with RESULT_OK or RESULT_CANCELED.
 */
package com.velralio.konan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.velralio.konan.manager.CropManager;
import com.velralio.konan.util.Base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {
    public static final String TAG = "KONAN";
	    
    SurfaceView mSurfaceView;
	SurfaceHolder mSurfaceHolder;
    /**
     * Non-null from a successful Camera.open until surfaceDestroyed releases it.
     */
    Camera mCamera;
    /**
     * Read in surfaceChanged. getHintRectDrawable uses its width and height swapped because the
     * display is rotated 90 degrees.
     */
    Camera.Size mPreviewSize;
    boolean mIsPreviewing = false;
    
    ImageButton mTakePhoto;
    Button mCancel;
    
    ImageView mCaptureHint;
    /**
     * Base pixel size of the hint rectangle. getHintRectDrawable scales it before use.
     */
    private static int HINT_RECT_REAL_WIDTH = 270;
    private static int HINT_RECT_REAL_HEIGHT = 428;
    
    /**
     * Destination of the photo. Both the picture callback and the hint choice call getPath on it,
     * so the caller must supply this extra.
     */
    Uri savePhotoUri;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a camera feature, the activity finishes with RESULT_CANCELED before any layout
        // is set.
        if (checkCameraHardware(this)) {
            setContentView(R.layout.activity_camera);

            savePhotoUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);

            initScreen();
            initCamera();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }   
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    private void initScreen() {
        mSurfaceView = (SurfaceView)findViewById(R.id.surface_view);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        mTakePhoto = (ImageButton) findViewById(R.id.take_photo);
        mCancel = (Button) findViewById(R.id.cancel);
        mTakePhoto.setOnClickListener(mClickListener);
        mCancel.setOnClickListener(mClickListener);
        mCaptureHint = (ImageView) findViewById(R.id.id_capture_hint_rect);
    }
    private void initCamera() {
        // The guard lets onCreate and surfaceCreated both call this method while the camera is
        // opened only once.
        if (!mIsPreviewing && mCamera == null) {
            try {
                mCamera = Camera.open();
                // Rotates the preview for a portrait screen. This is why the preview dimensions
                // are swapped in getHintRectDrawable.
                mCamera.setDisplayOrientation(90);
            } catch (Exception e) {
                // If open fails, the user sees a toast and the activity finishes. mCamera stays
                // null, which surfaceCreated and takePicture check.
                Toast.makeText(this, R.string.camera_not_available, Toast.LENGTH_LONG).show();
                this.finish();
                Log.e(TAG, "camera is not available!");
            }
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        /*
         * The size of the surface view needs to be known.
         * So set image resource here.
         */
        Bitmap captureHint = getHintRectDrawable();
        // This runs on every focus change, gained or lost, so the bitmap is decoded and scaled
        // again each time.
        mCaptureHint.setImageBitmap(captureHint);
    }
     
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.take_photo:
                takePicture();
                break;
                
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;

            default:
                break;
            }
        }
    };
    
    private void takePicture() {
    	// Disabled at once so a second tap cannot start another capture. It is re-enabled only
    	// when autofocus fails, because a successful capture finishes the activity.
    	mTakePhoto.setClickable(false);
        if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            // Autofocus runs only in auto mode, which surfaceChanged sets. In any other mode the
            // picture is taken straight away.
            if (param.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Log.i(TAG, "onAutoFocus " + success);
                        if (success) {
                            // Auto focus successfully.
                            if (camera != null) {
                                camera.takePicture(null, null, mPictureCallback);
                            }
                        } else {
                        	mTakePhoto.setClickable(true);
                        }
                    }
                });
            } else {
                mCamera.takePicture(null, null, mPictureCallback);
            }
        }
    }
    
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	File pictureFile = new File(savePhotoUri.getPath());
            
        	// Set only after both write and close succeed. It decides the result code below.
        	boolean saved = false;
        	FileOutputStream fos = null;
        	try {
                fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();
                saved = true;
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
                Toast.makeText(CameraActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
                String msg = getResources().getString(R.string.fail_to_save_photo) + ". " + e.getMessage();
                Toast.makeText(CameraActivity.this, msg, Toast.LENGTH_SHORT).show();
                // Here the stream was opened but the write or the close failed, so another close
                // is attempted.
                try {
                    fos.close();
                } catch (IOException closeError) {
                    Log.d(TAG, "Error closing file: " + closeError.getMessage());
                }
            }
        	
        	// RESULT_OK only when the photo was written; otherwise the caller keeps what it had.
        	setResult(saved ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a surface there is nothing to preview on, so nothing is changed.
        if (mSurfaceHolder.getSurface() == null){
            return;
        }
        
        try {
            // The preview is stopped before its parameters change. A failure here, such as the
            // preview not running, is only printed.
            mCamera.stopPreview();
            mIsPreviewing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {	                
        	Camera.Parameters param = mCamera.getParameters();
            param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // Only flash and focus change, so the size read here matches the running preview.
            mPreviewSize = param.getPreviewSize();
            
            // Any exception in this block is logged and leaves mIsPreviewing false.
            mCamera.startPreview();
            mCamera.setParameters(param);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mIsPreviewing = true;
        	
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }
    /**
     * Get hint rectangle image resource.
     */
    private Bitmap getHintRectDrawable() {
        int drawableRes;
        String phoneCountry = Locale.getDefault().getCountry();
        // The phone's country picks the drawable set: "CN" uses one pair and every other country
        // uses the _en pair.
        if (phoneCountry.equals("CN")) {
            // A path containing Base.ID_FRONT_FILE selects the front hint, and any other path
            // selects the back hint.
            if (savePhotoUri.getPath().contains(Base.ID_FRONT_FILE)) {
                // Front
                drawableRes = R.drawable.id_capture_hint_front;
            } else {
                // Back
                drawableRes = R.drawable.id_capture_hint_back;
            }
        } else {
            if (savePhotoUri.getPath().contains(Base.ID_FRONT_FILE)) {
                // Front
                drawableRes = R.drawable.id_capture_hint_front_en;
            } else {
                // Back
                drawableRes = R.drawable.id_capture_hint_back_en;
            }
        }

        BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
        decodeOpt.inJustDecodeBounds = false;
        // Decodes at half width and half height. The final size comes from the scaling below once
        // the view has a size.
        decodeOpt.inSampleSize = 2;
        Bitmap rectBp = BitmapFactory.decodeResource(getResources(), drawableRes, decodeOpt);
        
        // If the camera, bitmap or view is missing, or the view has no size yet, the half-size
        // bitmap is returned and CropManager is not updated.
        if (mCamera!= null && rectBp!= null && mSurfaceView != null) {
            int drawableWidth = HINT_RECT_REAL_WIDTH;
            int drawableHeight = HINT_RECT_REAL_HEIGHT;
            
            int width = mSurfaceView.getWidth();
            int height = mSurfaceView.getHeight();
            
            if (width > 0 && height > 0) {
                // Note the argument order: height first, then width.
                CropManager.getInstance().setCameraScreenSize(height, width);
                
                // Fits the base rectangle to the view. For a 1080x1800 view, ratioW = 1080/270 =
                // 4.0 and ratioH = 1800/428 ≈ 4.21. The smaller, 4.0, times 0.6 gives 2.4, so the
                // rectangle becomes 648 x 1027.
                float ratioW = (float) width / (float) drawableWidth;
                float ratioH = (float) height / (float) drawableHeight;
                
                float ratioScale = 0.0f;
                if (ratioW < ratioH) {
                    ratioScale = ratioW;
                } else {
                    ratioScale = ratioH;
                }
                ratioScale *= 0.6f;
                // The compound assignment on an int truncates, so 428 * 2.4 = 1027.2 becomes 1027.
                drawableWidth *= ratioScale;
                drawableHeight *= ratioScale;
                
                /*
                 * Make sure photo's shape === picture's shape.
                 */
                float ratioShapeW = (float) width / (float) mPreviewSize.height;
                float ratioShapeH = (float) height / (float) mPreviewSize.width;
                
                // The axis where the view is relatively wider than the preview is left alone, and
                // the other axis is shrunk by the smaller ratio over the larger. In the example,
                // the height becomes 1027 * 0.9375, truncated to 962.
                if (ratioShapeW > ratioShapeH) {
                    // Adjust the height.
                    ratioShapeH = ratioShapeH * (1 / ratioShapeW);
                    drawableHeight *= ratioShapeH;
                } else {
                    // Adjust the width.
                    ratioShapeW = ratioShapeW * (1 / ratioShapeH);
                    drawableWidth *= ratioShapeW;
                }

                // Set to CropManager for further processing.
                CropManager.getInstance().setHintScreenSize(drawableHeight, drawableWidth);
                // Scales to the final truncated sizes, the same ones given to CropManager.
                rectBp = Bitmap.createScaledBitmap(rectBp, drawableWidth, drawableHeight, true);
            }
        }

        return rectBp;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // initCamera is called again here to reopen a camera that surfaceDestroyed released.
        try {        
        	initCamera();
        	if (mCamera == null) {
        	    return;
        	}
        	mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            mIsPreviewing = true;
        }catch(IOException e){
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsPreviewing = false;
        if (mCamera == null) {
            return;
        }
        // The camera is released whenever the surface goes away, so surfaceCreated must reopen it
        // before the next preview.
        mCamera.stopPreview();
        mCamera.release();
        mCamera=null;
    }
    private boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
