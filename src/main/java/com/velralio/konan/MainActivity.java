/*
 * Home screen listing five print functions: picking a picture, taking a photo, or opening the
 * ID-card, web and email screens. The image flows end in onActivityResult, which resolves a file
 * path and hands it to PrintPreviewActivity with a start mode. For the camera, the photo path is
 * kept both in mPhotoFilePath and in a preference, so it can be recovered if the field has been
 * lost, and the file is deleted when the capture is cancelled. Each onResume reads a stored
 * print-task status and, when no print is running, reports a failed task.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velralio.konan.manager.PrintTaskManager;
import com.velralio.konan.util.Base;
import com.velralio.konan.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity {

	public static final String TAG = "KONAN";

	/**
	 * The FUNC_* values are row positions, so the order of mFuncListText and mFuncListIcon must
	 * follow them, and both arrays need at least FUNC_COUNT entries.
	 */
	private static final int FUNC_COUNT = 5;
	private static final int FUNC_PICTURE_PRINT = 0;
	private static final int FUNC_CAMERA_PRINT = 1;
	private static final int FUNC_ID_CARD_PRINT = 2;
	private static final int FUNC_WEB_PRINT = 3;
	private static final int FUNC_MAIL_PRINT = 4;

	/**
	 * Request codes for the image picker and the camera, matched in onActivityResult.
	 */
	private static final int RESULT_PICK_IMAGE = 101;
	private static final int RESULT_TAKE_PHOTO = 102;

	int[] mFuncListText = { R.string.pic_print, R.string.camera_print,
			R.string.card_print, R.string.webpage_print, R.string.email_print };
	int[] mFuncListIcon = { R.drawable.album, R.drawable.camera,
			R.drawable.id_card, R.drawable.web, R.drawable.email };

	ListView mFuncListView;
	Button mAboutBtn;
	Button mSettingsBtn;
	TextView mTitleText;

	List<HashMap<String, Object>> mList;
	ListAdapter mAdapter;
	Resources mResources;

	/**
	 * Path of the file the camera writes to, also saved under TAKE_PHOTO_NAME_KEY because this
	 * field does not survive recreation of the activity.
	 */
	String mPhotoFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		init();

		setupFuncList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkLastTask();
	}

	private void init() {
		mFuncListView = (ListView) findViewById(R.id.main_func_list);

		mAboutBtn = (Button) findViewById(R.id.about);
		mSettingsBtn = (Button) findViewById(R.id.settings);

		mTitleText = (TextView) findViewById(R.id.title);
		mTitleText.setText(R.string.print_helper);

		mAboutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						AboutActivity.class);
				startActivity(intent);
			}
		});
		mSettingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						PrinterSettingsActivity.class);
				startActivity(intent);
			}
		});

		mResources = getResources();
		mList = new ArrayList<HashMap<String, Object>>();
	}

	private void setupFuncList() {
		// The "icon" and "text" keys match the adapter's from array, which binds them to R.id.icon
		// and R.id.func_text.
		for (int i = 0; i < FUNC_COUNT; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", mFuncListIcon[i]);
			map.put("text", mResources.getString(mFuncListText[i]));
			mList.add(map);
		}

		mAdapter = new SimpleAdapter(this, mList, R.layout.func_list_item,
				new String[] { "icon", "text" }, new int[] { R.id.icon,
						R.id.func_text });
		mFuncListView.setAdapter(mAdapter);
		mFuncListView.setOnItemClickListener(mItemClickListener);
	}

	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			// index is the tapped row position, matched against the FUNC_* constants.
			switch (index) {
			case FUNC_PICTURE_PRINT:
				// Both image flows need the SD card and stop with a toast without one.
				if (!Base.isSDCardAvailable()) {
					Toast.makeText(MainActivity.this, R.string.insert_sdcard,
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, RESULT_PICK_IMAGE);
				break;
			case FUNC_CAMERA_PRINT:
				if (!Base.isSDCardAvailable()) {
					Toast.makeText(MainActivity.this, R.string.insert_sdcard,
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					File photoFile = ImageUtil.createImageFile();
					// If createImageFile returns null, the camera is not started and no message is
					// shown.
					if (photoFile != null) {
						mPhotoFilePath = photoFile.getPath();
						// Saved before launching the camera so onActivityResult can still find the
						// path.
						Base.savePreference(MainActivity.this,
								Base.TAKE_PHOTO_NAME_KEY,
								mPhotoFilePath);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(photoFile));
						startActivityForResult(cameraIntent, RESULT_TAKE_PHOTO);
					}
				} catch (IOException e) {
					String text = getResources().getString(
							R.string.write_file_error)
							+ " " + e.getMessage();
					Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case FUNC_ID_CARD_PRINT:
				Intent credentialsIntent = new Intent(MainActivity.this,
						CredentialsActivity.class);
				startActivity(credentialsIntent);
				break;
			case FUNC_WEB_PRINT:
				Intent webIntent = new Intent(MainActivity.this,
						WebActivity.class);
				startActivity(webIntent);
				break;
			case FUNC_MAIL_PRINT:
				Intent mailIntent = new Intent(MainActivity.this,
						EmailAccountsActivity.class);
				startActivity(mailIntent);
				break;
			}
		}
	};

	/**
	 * Reads the name stored under TASK_STATUS_KEY. Only when no print is running is the key
	 * cleared and, if a name was stored, shown in a failure dialog; during a print the key is kept
	 * for a later resume.
	 */
	private void checkLastTask() {
		String failedTaskName = Base.readPreference(this,
				Base.TASK_STATUS_KEY);

		if (!PrintTaskManager.isPrinting()) {
			Base.removePreference(this, Base.TASK_STATUS_KEY);

			if (failedTaskName == null || failedTaskName.equals("")) {
				return;
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			String message = mResources.getString(R.string.last_task_failed,
					failedTaskName);
			dialog.setMessage(message).setPositiveButton(R.string.ok, null);
			AlertDialog alert = dialog.create();
			alert.show();
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String picturePath = null;
		int startMode = 0;

		if (requestCode == RESULT_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			if (selectedImage == null) {
				// nothing was picked
			} else {
				String authority = selectedImage.getAuthority();
				if (authority != null) {
					// Media-provider URIs are resolved through ImageUtil; for others the path
					// after the first colon is used, so "/x:y.jpg" gives "y.jpg", and a path with
					// no colon is kept whole.
					if (authority.contains("media")) {
						picturePath = ImageUtil.getFilePathFromUri(
								selectedImage, this);
					} else {
						picturePath = selectedImage.getPath();
						int beginIndex = picturePath.indexOf(":");
						picturePath = picturePath.substring(beginIndex + 1);
					}
					// A URI with no authority leaves picturePath null, which leads to the failure
					// toast below.
					startMode = PrintPreviewActivity.START_FROM_PIC;
				}
			}			
		} else if (requestCode == RESULT_TAKE_PHOTO && resultCode == RESULT_OK) {
			// The field is preferred, and the preference covers the case where the activity was
			// recreated while the camera ran.
			if (mPhotoFilePath != null) {
				picturePath = mPhotoFilePath;
				mPhotoFilePath = null;
			} else {
				picturePath = Base.readPreference(this,
						Base.TAKE_PHOTO_NAME_KEY);
			}
			Base.removePreference(this, Base.TAKE_PHOTO_NAME_KEY);
			startMode = PrintPreviewActivity.START_FROM_CAMERA;
		} else if (requestCode == RESULT_TAKE_PHOTO && resultCode != RESULT_OK) {//cancel
            if(mPhotoFilePath != null){
            	picturePath = mPhotoFilePath;
            	mPhotoFilePath = null;
            } else {
            	picturePath = Base.readPreference(this, Base.TAKE_PHOTO_NAME_KEY);
            }
            if (picturePath != null) {
            	File file = new File(picturePath);	
				if (file.exists()) {
					file.delete();
				}
				// Cleared so no preview starts; because resultCode is not OK, no toast is shown
				// either.
				picturePath = null;
            }
            Base.removePreference(this, Base.TAKE_PHOTO_NAME_KEY);
        } 
		
		// The preview opens only for a non-empty path; an OK result without a usable path shows a
		// toast, and other results stay silent.
		if (picturePath != null && picturePath.equals("") != true) {
			Intent intent = new Intent(this, PrintPreviewActivity.class);
			intent.putExtra(PrintPreviewActivity.PIC_PATH_EXTRA, picturePath);
			intent.putExtra(PrintPreviewActivity.START_MODE_EXTRA, startMode);
			startActivity(intent);
		} else if (resultCode == RESULT_OK) {
			Toast.makeText(this, R.string.fail_to_get_data, Toast.LENGTH_SHORT).show();
		}
	}
}
