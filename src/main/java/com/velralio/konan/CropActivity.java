/*
 * Loads the image named by the Intent's data URI from the file system and shows it in a CropView
 * that is given the EXTRA_OUT_X/Y output size. The image is downsampled when it is more than twice
 * the screen width. Save returns the Bitmap from CropView.crop() under the "data" extra with
 * RESULT_OK; Cancel returns RESULT_CANCELED.
 */
package com.velralio.konan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velralio.konan.ui.CropView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CropActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "KONAN";

	public static final String EXTRA_OUT_X = "outputX";
	public static final String EXTRA_OUT_Y = "outputY";
	public static final String EXTRA_CROP_X = "cropX";
	public static final String EXTRA_CROP_Y = "cropY";

	Bitmap mBitmap;

	Button mSaveBtn;
	Button mCancelBtn;
	CropView mCropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		mCropView = (CropView) findViewById(R.id.crop_image);

		// 0 when the caller gives no size; the value is passed to CropView.setOutSize unchanged.
		int width = intent.getIntExtra(EXTRA_OUT_X, 0);
		int height = intent.getIntExtra(EXTRA_OUT_Y, 0);

		InputStream is = null;
		InputStream is2 = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();

			// The first pass reads only the dimensions into options.outWidth without allocating
			// pixels, so the sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;

			String path = uri.toString();
			if (path.startsWith("file://")) {
				// the decoded path: a space or other character stays as the file has it
				path = uri.getPath();
			}

			is = new FileInputStream(path);
			if (is != null) {
				BitmapFactory.decodeStream(is, null, options);
				options.inJustDecodeBounds = false;
				is.close();
			}

			// 图片宽度超过屏幕宽度两倍时进行采样
			int inSampleSize = 0;
			int screenWidth = getScreenWidth();
			int bitmapWidth = options.outWidth;
			if (bitmapWidth > screenWidth * 2 && screenWidth > 0) {
				inSampleSize = (int)Math.ceil((float)bitmapWidth / screenWidth);
				Log.i(TAG, "crop img, sampleSize is " + inSampleSize);
			}
			options.inSampleSize = inSampleSize;

			// The first stream was consumed by the bounds pass, so the file is opened again for
			// the pixel decode.
			is2 = new FileInputStream(path);
			if (is2 != null) {
				mBitmap = BitmapFactory.decodeStream(is2, null, options);
				mCropView.setImageBitmap(mBitmap);
				mCropView.setOutSize(width, height);
				is2.close();
			}

		} catch (FileNotFoundException e) {
			Toast.makeText(this, R.string.file_not_found,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			// On the normal path the streams are already closed; closing them here covers an
			// exception thrown between open and close.
			try {
				if (is != null) {
					is.close();
				}
				if (is2 != null) {
					is2.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mSaveBtn = (Button) findViewById(R.id.save);
		mCancelBtn = (Button) findViewById(R.id.cancel);

		mSaveBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBitmap != null) {
			// Frees the pixel memory of the decoded source image.
			mBitmap.recycle();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			if (mCropView != null) {
				Bitmap bmp = mCropView.crop();
				Intent intent = new Intent();
				
				// The Bitmap is parceled into the result Intent, where CredentialsActivity reads
				// it back under "data".
				intent.putExtra("data", bmp);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * @return Screen width pixels
	 */
	private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

}
