package com.velralio.konan.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for locating, decoding and saving photos on external storage.
 */
public class ImageUtil {
	public static final String TAG = "KONAN";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	/**
	 * A null uri gives null. Otherwise the path is read from the MediaStore DATA column of the
	 * first row; null when the provider gives no cursor, no row or no such column.
	 */
	public static String getFilePathFromUri(Uri mImageUri, Context context) {
		String filePath = null;
		if (mImageUri != null) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(mImageUri, filePathColumn, null,
					null, null);
			if (cursor == null) {
				return null;
			}
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			if (cursor.moveToFirst() && columnIndex >= 0) {
				filePath = cursor.getString(columnIndex);
			}
			Log.i(TAG, "you have picked picture: " + filePath);
			cursor.close();
		}
		return filePath;
	}
	
	public static File getSavePhotoFilePath() {
		File extPath = Environment.getExternalStorageDirectory();
		Log.i(TAG, "external storage is " + extPath.getPath());
		File savePath = null;
		if (Base.isSDCardAvailable()) {
			savePath = new File(extPath.getPath() + Base.SAVE_PHOTO_PATH);
			if (!savePath.exists()) {
				savePath.mkdirs();
			}
		}
		return savePath;
	}

	/**
	 * Returns null when storage is not mounted. createTempFile adds random digits between the
	 * yyyyMMdd_HHmmss prefix and ".jpg", so two calls in the same second get distinct files.
	 */
	public static File createImageFile() throws IOException {
		File image = null;
		if (Base.isSDCardAvailable()) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			File storageDir = getSavePhotoFilePath();
			image = File.createTempFile(timeStamp, JPEG_FILE_SUFFIX, storageDir);
		}

		return image;
	}

	/**
	 * A null path gives null. A scaleFactor of 2 halves width and height, leaving a quarter of the
	 * pixels. RGB_565 uses 2 bytes per pixel and drops alpha.
	 */
	public static Bitmap getBitmapByPath(String photoPath, int scaleFactor) throws IOException {
		Bitmap photoBitmap = null;
		if (photoPath != null) {
			// create bitmap and scale it
			BitmapFactory.Options bpOptions = new BitmapFactory.Options();
			// If set to a value > 1, requests the decoder to subsample the
			// original
			// image, returning a smaller image to save memory.
			bpOptions.inSampleSize = scaleFactor;
			// Decode the whole bitmap, not only its bounds.
			bpOptions.inJustDecodeBounds = false;
			// If set to true, the input byte array will not be mutated
			// (and in turn the resulting bitmap will be immutable)
			bpOptions.inInputShareable = true;
			// The requested configuration for decoding, if opaque alpha is
			// ignored
			bpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			// If set to true, then the resulting bitmap's pixels can be
			// purged and reloaded from the input.
			bpOptions.inPurgeable = true;

			InputStream is = new FileInputStream(photoPath);
			if (is != null) {
				photoBitmap = BitmapFactory.decodeStream(is, null, bpOptions);
				is.close();
			}
		}
		return photoBitmap;
	}

	/**
	 * A null name or bitmap gives null. An existing file is overwritten, and the content is always
	 * PNG.
	 */
	public static String saveBmpToPicture(String fullFileName, Bitmap bmpData) throws IOException {
		String filePath = null;
		if (fullFileName != null && bmpData != null) {
			File file = new File(fullFileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmpData.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] buffer = baos.toByteArray();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(buffer);
			fos.close();
			baos.close();
			filePath = fullFileName;
		}
		return filePath;
	}

}
