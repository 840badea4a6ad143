/*
 * Collects front and back ID-card images for printing. Tapping either picture launches
 * CameraActivity with a timestamped output file, and a successful shot goes to CropActivity sized
 * to the ID-card paper dimensions. The cropped Bitmap that comes back under "data" is shown and
 * written out by Base.createIDCardPic. mPhotoFilePath is shared between the launch and both result
 * steps, so a later launch overwrites the path an earlier one still needs. Preview runs
 * PreviewTask, which fills any missing side from the locale's sample drawable and then opens
 * PrintPreviewActivity; a RESULT_OK from it, the options button or Back deletes the generated
 * files and closes the screen.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.velralio.konan.util.Base;
import com.velralio.konan.util.PaperSize;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class CredentialsActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "KONAN";

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, so each value
	 * must stay distinct.
	 */
	public static final int TAKE_ID_FRONT = 0; // 点击身份证正面照片，跳转到自定义Camera页面，然后在返回到此页面中接收拍照路径和成功标识
	public static final int TAKE_ID_BACK = 1; // 点击身份证反面照片，跳转到自定义Camera页面，然后在返回到此页面中接收拍照路径和成功标识
	public static final int CUT_ID_FRONT = 2; // 身份证正面图片裁剪返回标识
	public static final int CUT_ID_BACK = 3; // 身份证反面图片裁剪返回标识
	public static final int PREVIEW_CODE = 4; // 预览页面返回以后的code

	Resources mRes;

	ImageButton mSaveBtn; // 保存身份证照片按钮
	Button mOptionsBtn; // 选项按钮
	Button mPreviewBtn; // 预览按钮
	/**
	 * Set by createIDCardPic after a crop or by PreviewTask from a sample, and null until then;
	 * cleanIDFiles skips a null path.
	 */
	String mCutFrontFilePath; // 身份证正面图片裁剪后路径
	String mCutBackFilePath; // 身份证反面图片裁剪后路径
	/**
	 * Overwritten on every camera launch and read again in both the capture and crop result cases
	 * to find the raw photo.
	 */
	String mPhotoFilePath; // 拍摄后保存的照片路径
	ImageView mFrontImg; // 身份证正面图片ImageView
	ImageView mBackImg; // 身份证反面图片ImageView
	/**
	 * Toggled only by save_btn and handed to PrintPreviewActivity as SAVE_ID_EXTRA.
	 */
	boolean mSaveState = false; // 保存按钮状态，false为不保存状态，true为保存状态
	/**
	 * Created by the first PreviewTask and reused by later ones.
	 */
	ProgressDialog mWaitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credentails);
		mRes = getResources();
		mSaveBtn = (ImageButton) findViewById(R.id.save_btn);
		mSaveBtn.setOnClickListener(this);

		mOptionsBtn = (Button) findViewById(R.id.options);
		mOptionsBtn.setOnClickListener(this);

		mPreviewBtn = (Button) findViewById(R.id.preview);
		mPreviewBtn.setOnClickListener(this);

		mFrontImg = (ImageView) findViewById(R.id.credential_front);
		mFrontImg.setOnClickListener(this);

		mBackImg = (ImageView) findViewById(R.id.credential_back);
		mBackImg.setOnClickListener(this);

		initSampleView(); // 设置身份证正反面示例图片
	}

	/**
	 * 根据系统语言设置身份证正反面示例图片
	 */
	private void initSampleView() {
		// getLanguage returns only the language code, so every Chinese region gets the Chinese
		// samples and all other languages get the English ones; PreviewTask repeats this choice
		// for its fallback images.
		if (Locale.getDefault().getLanguage().equals("zh")) {
			mFrontImg.setImageResource(R.drawable.id_front);
			mBackImg.setImageResource(R.drawable.id_back);
		} else {
			mFrontImg.setImageResource(R.drawable.id_front_en);
			mBackImg.setImageResource(R.drawable.id_back_en);
		}

	}

	/**
	 * 关闭此页面时删除生成的正反面图片
	 */
	private void cleanIDFiles() {
		// Either path may still be null if that side was never cropped or generated; the boolean
		// from delete is ignored, so a missing file is not treated as an error.
		if (mCutFrontFilePath != null) {
			File front = new File(mCutFrontFilePath);
			front.delete();
		}
		if (mCutBackFilePath != null) {
			File back = new File(mCutBackFilePath);
			back.delete();
		}
	}

	/**
	 * 监听Back键，返回前删除生成的正反面图片
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Deletes first and then delegates, so the default Back handling still finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cleanIDFiles();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.options:
			cleanIDFiles();
			finish();
			break;
		case R.id.preview:
			// Preview may write fallback images, so it needs external storage just like the
			// capture paths.
			if (Base.isSDCardAvailable()) {
				PreviewTask previewTask = new PreviewTask();
				// The empty-string argument is not read by doInBackground.
				previewTask.execute("");
			} else {
				Toast.makeText(this, R.string.insert_sdcard,
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.credential_front:
			if (Base.isSDCardAvailable()) {
				Intent i_camera = new Intent(this, CameraActivity.class);
				try {
					// The name joins the ID_FRONT_FILE prefix, the current time and
					// JPEG_FILE_SUFFIX, so each shot gets a fresh timestamped name.
					String photoName = Base.ID_FRONT_FILE
							+ Base.getCurrentTime(null) + Base.JPEG_FILE_SUFFIX;
					File f_photoPath = Base.createSaveImageFullPath(photoName);
					// Stored before launching because the result Intent carries no path;
					// onActivityResult opens this file again.
					mPhotoFilePath = f_photoPath.getPath();
					Uri uri = Uri.fromFile(f_photoPath);
					// CameraActivity receives its target file through the standard EXTRA_OUTPUT
					// key.
					i_camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(i_camera, TAKE_ID_FRONT);
				} catch (IOException e) {
					String str_tips = getResources().getString(
							R.string.create_file_failed)
							+ " " + e.getMessage();
					Toast.makeText(this, str_tips, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, R.string.insert_sdcard,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.credential_back:
			if (Base.isSDCardAvailable()) {
				Intent i_camera = new Intent(this, CameraActivity.class);
				try {
					String photoName = Base.ID_BACK_FILE
							+ Base.getCurrentTime(null) + Base.JPEG_FILE_SUFFIX;
					File f_photoPath = Base.createSaveImageFullPath(photoName);
					mPhotoFilePath = f_photoPath.getPath();
					Uri uri = Uri.fromFile(f_photoPath);
					i_camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(i_camera, TAKE_ID_BACK);
				} catch (IOException e) {
					// Unlike the front case, this shows only the fixed message and leaves out the
					// exception text.
					Toast.makeText(this, R.string.create_file_failed,
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, R.string.insert_sdcard,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.save_btn:
			// Two-state switch whose background drawable mirrors mSaveState.
			if (!mSaveState) {
				mSaveState = true;
				mSaveBtn.setBackgroundResource(R.drawable.switcher_on);
			} else {
				mSaveState = false;
				mSaveBtn.setBackgroundResource(R.drawable.switcher_off);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TAKE_ID_FRONT: // 点击身份证正面照片，跳转到自定义Camera页面，然后在返回到此页面中接收拍照路径和成功标识
			// Only a successful capture goes on to cropping, and the crop request code chosen here
			// routes the crop result to the matching side.
			if (resultCode == RESULT_OK) {
				// 剪切图片
				File f = new File(mPhotoFilePath);
				startPhotoZoom(Uri.fromFile(f), CUT_ID_FRONT);
			}
			break;
		case TAKE_ID_BACK: // 点击身份证反面照片，跳转到自定义Camera页面，然后在返回到此页面中接收拍照路径和成功标识
			if (resultCode == RESULT_OK) {
				// 剪切图片
				File f = new File(mPhotoFilePath);
				startPhotoZoom(Uri.fromFile(f), CUT_ID_BACK);
			}
			break;
		case CUT_ID_FRONT: // 身份证正面图片裁剪返回标识
			// Runs before the result check, so the raw photo is removed whether the crop was saved
			// or cancelled.
			File deleteFrontFile = new File(mPhotoFilePath);
			deleteFrontFile.delete(); // 删除摄像头拍的照片，只保留剪切后的照片
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// CropActivity returns the cropped Bitmap itself under "data" rather than a
					// file path.
					final Bitmap bmFront = (Bitmap) data.getParcelableExtra("data");
					if (bmFront != null) {
						mFrontImg.setImageBitmap(bmFront);
						Thread savePhoto = new Thread(new Runnable() {
							public void run() {
								try {
									// Cropping the same side again replaces the earlier file
									// instead of leaving it on storage.
									if (mCutFrontFilePath != null) {
										File delOldFrontFile = new File(mCutFrontFilePath);
										if (delOldFrontFile.exists()) {
											delOldFrontFile.delete();
										}
									}
									// The second argument is the raw photo path that was deleted
									// above.
									mCutFrontFilePath = Base.createIDCardPic(
											bmFront, mPhotoFilePath);
								} catch (IOException e) {
									String str_tips = getResources()
											.getString(
													R.string.fail_to_save_photo)
											+ ". " + e.getMessage();
									Toast.makeText(CredentialsActivity.this,
											str_tips, Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						});
						// run() executes the Runnable on the current thread, which is the UI
						// thread here. The file is therefore written and mCutFrontFilePath set
						// before onActivityResult returns, and the Toast in the catch block is
						// shown from that thread.
						savePhoto.run();
					}
				}
			}
			break;
		case CUT_ID_BACK: // 身份证反面图片裁剪返回标识
			File deleteBackFile = new File(mPhotoFilePath);
			deleteBackFile.delete(); // 删除摄像头拍的照片，只保留剪切后的照片
			if (resultCode == RESULT_OK) {
				if (data != null) {
					final Bitmap bmBack = (Bitmap) data.getParcelableExtra("data");
					if (bmBack != null) {
						mBackImg.setImageBitmap(bmBack);
						Thread savePhoto = new Thread(new Runnable() {
							public void run() {
								try {
									if (mCutBackFilePath != null) {
										File delOldBackFile = new File(mCutBackFilePath);
										if (delOldBackFile.exists()) {
											delOldBackFile.delete();
										}
									}
									mCutBackFilePath = Base.createIDCardPic(bmBack, mPhotoFilePath);
								} catch (IOException e) {
									// An IOException message may be null, so the fixed string
									// serves as the fallback.
									if (e.getMessage() != null) {
										Toast.makeText(CredentialsActivity.this, e.getMessage(),
												Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(CredentialsActivity.this,
												R.string.create_file_failed, Toast.LENGTH_LONG)
												.show();
									}
									e.printStackTrace();
								}
							}
						});
						savePhoto.run();
					}
				}
			}
			break;
		case PREVIEW_CODE:
			// Only a RESULT_OK from the preview ends this screen; otherwise the user comes back
			// here with the generated files kept for another preview.
			if (resultCode == RESULT_OK) {
				cleanIDFiles();
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 调用系统自带的裁剪，输出裁剪宽度和高度为纸张尺寸
	 * 
	 * @param uri
	 * @param requestId
	 */
	public void startPhotoZoomSystem(Uri uri, int requestId) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*"); // uri是要处理的图片路径
		intent.putExtra("crop", "true"); // 设置为可以剪切
		// Both the aspect ratio and the output size use the ID-card paper size, so the crop comes
		// back at exactly that pixel size.
		intent.putExtra("aspectX", PaperSize.getWidth(PaperSize.INDEX_ID_CARD)); // aspectX,aspectY是宽高的比例
		intent.putExtra("aspectY", PaperSize.getHeight(PaperSize.INDEX_ID_CARD));
		intent.putExtra("outputX", PaperSize.getWidth(PaperSize.INDEX_ID_CARD)); // outputX,outputY是裁剪图片宽高px
		intent.putExtra("outputY", PaperSize.getHeight(PaperSize.INDEX_ID_CARD));
		intent.putExtra("return-data", true); // 直接以Bitmap形式返回。
		startActivityForResult(intent, requestId);
	}

	/**
	 * 跳转到自定义裁剪页面
	 * 
	 * @param uri
	 * @param requestId
	 */
	public void startPhotoZoom(Uri uri, int requestId) {
		// CropActivity reads the image from the Intent data and the size from EXTRA_OUT_X/Y, and
		// replies with the Bitmap under "data" that onActivityResult expects.
		Intent intent = new Intent(this, CropActivity.class);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(CropActivity.EXTRA_OUT_X, PaperSize.getWidth(PaperSize.INDEX_ID_CARD));
		intent.putExtra(CropActivity.EXTRA_OUT_Y, PaperSize.getHeight(PaperSize.INDEX_ID_CARD));
		startActivityForResult(intent, requestId);
	}

	/**
	 * 预览前生成正反面图片临时文件，在预览结束后进行删除(不可调用主线程)
	 */
	class PreviewTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Paths handed to PrintPreviewActivity; each stays null if creating that side failed.
		 */
		String mFront;
		String mBack;
		// what went wrong in the background, shown on the UI thread
		String mError;

		@Override
		protected void onPreExecute() {
			// The dialog is shared across tasks, so the cancel listener is set on every run to
			// cancel the current task rather than an earlier one.
			if (mWaitDialog == null) {
				mWaitDialog = new ProgressDialog(CredentialsActivity.this);
				mWaitDialog.setMessage(getResources().getString(
						R.string.converting_wait));
			}

			mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// A cancelled AsyncTask skips onPostExecute, so the preview is not opened.
					PreviewTask.this.cancel(true);
				}
			});
			mWaitDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			int id_front_r;
			int id_back_r;
			if (Locale.getDefault().getLanguage().equals("zh")) {
				id_front_r = R.drawable.id_front;
				id_back_r = R.drawable.id_back;
			} else {
				id_front_r = R.drawable.id_front_en;
				id_back_r = R.drawable.id_back_en;
			}

			// An empty string counts as no image, so that side is filled from the sample drawable.
			// Storing the result in mCutFrontFilePath lets cleanIDFiles delete it and lets later
			// previews reuse it.
			if (mCutFrontFilePath != null && !mCutFrontFilePath.equals("")) {
				mFront = mCutFrontFilePath;
			} else {
				String front = Base.ID_FRONT_FILE + Base.getCurrentTime(null) + Base.JPEG_FILE_SUFFIX;
				try {
					Drawable frontSample = mRes.getDrawable(id_front_r);
					mFront = Base.createIDCardPic(frontSample, front);
					mCutFrontFilePath = mFront;
				} catch (IOException e) {
					// Kept in mError because a Toast needs the UI thread; onPostExecute shows it.
					String str_tips = getResources().getString(R.string.create_file_failed) + " " + e.getMessage();
					mError = str_tips;
					e.printStackTrace();
				}
			}

			if (mCutBackFilePath != null && !mCutBackFilePath.equals("")) {
				mBack = mCutBackFilePath;
			} else {
				String back = Base.ID_BACK_FILE + Base.getCurrentTime(null) + Base.JPEG_FILE_SUFFIX;
				try {
					Drawable backSample = mRes.getDrawable(id_back_r);
					mBack = Base.createIDCardPic(backSample, back);
					mCutBackFilePath = mBack;
				} catch (IOException e) {
					// If both sides fail, this message replaces the front one.
					mError = getResources().getString(R.string.create_file_failed);
					e.printStackTrace();
				}
			}
			// Example: the front comes from a crop but the back fails, so mBack is null and false
			// is returned; only the error is shown and no preview opens.
			if (mFront != null && mBack != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mWaitDialog.dismiss();
			if (mError != null) {
				Toast.makeText(CredentialsActivity.this, mError, Toast.LENGTH_LONG).show();
			}
			// The PREVIEW_CODE result later decides in onActivityResult whether this screen
			// closes.
			if (result) {
				int startMode = PrintPreviewActivity.START_FROM_ID_CARD;
				Intent intent = new Intent(CredentialsActivity.this,
						PrintPreviewActivity.class);

				intent.putExtra(PrintPreviewActivity.ID_FRONT_PATH_EXTRA, mFront); // 将裁剪后身份证正面的图片路径传给预览页面
				intent.putExtra(PrintPreviewActivity.ID_BACK_PATH_EXTRA, mBack); // 将裁剪后身份证反面的图片路径传给预览页面
				intent.putExtra(PrintPreviewActivity.SAVE_ID_EXTRA, mSaveState);
				intent.putExtra(PrintPreviewActivity.START_MODE_EXTRA, startMode);
				startActivityForResult(intent, PREVIEW_CODE);
			}
		}
	}

}
