package com.velralio.konan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers for storage paths, file names, shared preferences and the current time. Paths
 * below are relative to the external storage root.
 */
public class Base {

	public static final String TAG = "KONAN";
	public static final String TASK_STATUS_KEY = "task_status";
	public static final String TAKE_PHOTO_NAME_KEY = "take_photo_name";
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes.
	 */
	public static final long PDF_MAX_SIZE = 10 * 1024 * 1024; // 10M
	public static final String SHARED_PREFERENCE = "print_assistant";
	public static final String APP_ROOT_PATH = "/print_assistant";
	public static final String SAVE_PHOTO_PATH = APP_ROOT_PATH + "/photos/";
	public static final String SAVE_EMAIL_PATH = APP_ROOT_PATH + "/emails/";
	public static final String SAVE_WEB_PATH = APP_ROOT_PATH + "/webpages/";
	public static final String EMMC_PATH = "/mnt/emmc";
	public static final String JPEG_FILE_SUFFIX = ".jpg";

	public static final int[] PAPER_SIZE_ARRAY = { PaperSize.INDEX_A4, PaperSize.INDEX_A5,
			PaperSize.INDEX_B5, PaperSize.INDEX_LETTER, PaperSize.INDEX_EXECUTIVE, PaperSize.INDEX_A6,
			PaperSize.INDEX_B6 };

	public static final int MAX_COPIES = 99;

	public static final String ID_CARD_PATH = APP_ROOT_PATH + "/id_card/";
	public static final String ID_CARD_FILE = "idcard.jpg";
	public static final String ID_FRONT_FILE = "front";
	public static final String ID_BACK_FILE = "back";

	public static final String SAVE_CONFIG_XML_PATH = APP_ROOT_PATH + "/config/";
	public static final String SAVE_CONFIG_XML_FILE = "setupForPrint.xml";
	public static final String SMTP_SERVER_QQ = "smtp.qq.com";
	public static final String SMTP_SERVER_163 = "smtp.163.com";
	public static final String SMTP_SERVER_GMAIL = "smtp.gmail.com";
	public static final String SMTP_SERVER_YAHOO = "smtp.mail.yahoo.com";
	public static final String SMTP_SERVER_HOTMAIL = "smtp.live.com";
	public static final String SMTP_SERVER_126 = "smtp.126.com";
	public static final String SMTP_EXTRA = "smtp";

	/**
	 * Create full path image file
	 * 
	 * @param name
	 *            full path image file name
	 * @return created image file
	 * @throws IOException
	 */
	public static File createSaveImageFullPath(String name) throws IOException {
		File file = null;
		String fileName = name;
		File photoDir = getSavePhotoFilePath();
		// A name with no '/' goes into the photo directory, which needs mounted storage. Any name
		// containing '/' is used as a full path.
		if (!fileName.contains("/")) {
			if (photoDir == null) {
				throw new IOException("The storage for photos is not available.");
			}
			fileName = photoDir.getPath() + "/" + name;
		}
		file = new File(fileName);
		// An existing file is reused, not replaced. Callers that open a FileOutputStream on it
		// truncate the old content.
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/**
	 * Create id card pic
	 * 
	 * @param drawable
	 *            saved pic
	 * @param name
	 *            id card name
	 * @return id card path
	 * @throws IOException
	 */
	public static String createIDCardPic(Drawable drawable, String name) throws IOException {
		// The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
		BitmapDrawable bd = (BitmapDrawable) drawable;
		Bitmap bitmap = bd.getBitmap();
		return createIDCardPic(bitmap, name);
	}

	/**
	 * Create id card pic
	 * 
	 * @param bitmap
	 *            saved pic
	 * @param name
	 *            id card name
	 * @return id card path
	 * @throws IOException
	 */
	public static String createIDCardPic(Bitmap bitmap, String name) throws IOException {
		Log.i(TAG, "create id card name: " + name + ", width: " + bitmap.getWidth() + ", height: "
				+ bitmap.getHeight());

		File file = createSaveImageFullPath(name);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The output is always PNG, whatever extension the name has. PNG is lossless, so the
		// quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] buffer = baos.toByteArray();
		FileOutputStream fos = null;
		// The whole image is encoded in memory first, then written in one call. The finally block
		// closes the stream on success and on failure.
		try {
			fos = new FileOutputStream(file);
			fos.write(buffer);

		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		return file.toString();
	}

	// get save photo file path
	public static File getSavePhotoFilePath() {
		// Returns null when external storage is not mounted. The result of mkdirs is not checked.
		File extPath = Environment.getExternalStorageDirectory();
		Log.i(TAG, "external storage is " + extPath.getPath());
		File savePath = null;
		if (isSDCardAvailable()) {
			savePath = new File(extPath.getPath() + SAVE_PHOTO_PATH);
			if (!savePath.exists()) {
				savePath.mkdirs();
			}
		}
		return savePath;
	}

	/**
	 * Gets the file name from path;
	 * */
	public static String getFileNameFromPath(String pathName) {
		String fileName = pathName;
		int index = pathName.lastIndexOf('/');

		// Keeps the input unchanged when it has no '/' or ends with '/'. For example, "/a/b.jpg"
		// gives "b.jpg" and "/a/" gives "/a/".
		if ((index >= 0) && (pathName.length() > index + 1)) {
			fileName = pathName.substring(index + 1);
		}
		return fileName;
	}

	/**
	 * Returns whether the SD is writable and available.
	 * */
	public static boolean isSDCardAvailable() {
		// Only MEDIA_MOUNTED counts. A read-only mount returns false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			Log.e(TAG, "SD card is not avaiable/writeable right now.");
			return false;
		}
	}

	/**
	 * @param format
	 *            date pattern, such as "yyyyMMdd". allow null
	 * @return current time formatted with the pattern, "yyyyMMddHHmmss" if null
	 */
	public static String getCurrentTime(String format) {
		// Formats with the default locale and time zone.
		SimpleDateFormat df;
		if (format != null) {
			df = new SimpleDateFormat(format);
		} else {
			df = new SimpleDateFormat("yyyyMMddHHmmss");
		}

		Date date = Calendar.getInstance().getTime();
		String timeStr = df.format(date);

		return timeStr;
	}

	/**
	 * Save the value of preference.
	 */
	public static void savePreference(Context context, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(Base.SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(key, value);
		// commit writes synchronously and blocks the calling thread until the value is stored.
		edit.commit();
	}

	/**
	 * Read the value of preference.
	 */
	public static String readPreference(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(Base.SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// A missing key returns "", never null.
		String value = pref.getString(key, "");
		return value;
	}

	/**
	 * Remove the key of preference.
	 */
	public static void removePreference(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(Base.SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(key);
		edit.commit();
	}

	/**
	 * Delete a file, or a directory with all its content.
	 * 
	 * @param file
	 */
	public static void deleteFile(File file) {
		// Recursive. Children are deleted before their directory, because File.delete fails on a
		// non-empty directory. Failed deletes are ignored.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				// null when the folder cannot be listed: the delete below then fails as any other
				for (int i = 0; files != null && i < files.length; i++) {
					deleteFile(files[i]);
				}
				file.delete();
			}
		}
	}

	/**
	 * Get free heap memory of the runtime in KB.
	 */
	public static long getAvailableMemory() {
		Runtime info = Runtime.getRuntime();
		// This is the free space in the heap currently allocated, not in the maximum heap, and not
		// disk storage.
		long freeSize = info.freeMemory() / 1024;
		return freeSize;
	}

	/**
	 * Null or empty input returns null. Each of ? \ / : | < > * becomes a space, then every
	 * whitespace character becomes '_'. For example, "a:b c.pdf" gives "a_b_c.pdf".
	 */
	public static String deleteFilenamePossibleIllegalChar(String fileName) {
		if ((fileName == null) || fileName.equals("")) {
			return null;
		}
		String newFileName = fileName.replaceAll("[\\?\\\\/:|<>\\*]", " ");
		return newFileName.replaceAll("\\s", "_");
	}
}
