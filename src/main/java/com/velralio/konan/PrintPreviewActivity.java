/*
 * Shows a print preview of a PDF, a picture, a pair of ID card images or a folder of web or mail
 * page images, and lets the user change the printer settings and start a print job. onCreate works
 * out mFilePath, mType and mStartMode from the starting intent. onResume loads the current printer
 * into the printer panel. onWindowFocusChanged then renders the preview once the image view has a
 * size, and mInitial keeps this to one render per resume or picker return. Each settings change is
 * written back through PrinterManager.updatePrinter and usually re-renders. cleanFiles removes
 * temporary output when the user leaves.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.velralio.konan.manager.PrintTaskManager;
import com.velralio.konan.manager.PrinterManager;
import com.velralio.konan.ui.PrinterView;
import com.velralio.konan.util.Base;
import com.velralio.konan.util.ImageUtil;
import com.velralio.konan.util.PaperSize;
import com.velralio.konan.util.PrintAsyncTask;
import com.velralio.konan.util.PrintPreviewer;
import com.velralio.konan.util.Printer;
import com.velralio.konan.util.Printer.Params;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One listener serves every button; onClick dispatches on the clicked view's id.
 */
public class PrintPreviewActivity extends Activity implements View.OnClickListener {

	static final String TAG = "KONAN";

	/**
	 * Request codes passed to startActivityForResult and told apart again in onActivityResult.
	 */
	private final static int RESULT_PICK_IMAGE = 101;

	private final static int RESULT_TAKE_PHOTO = 102;

	// start mode
	int mStartMode;

	/**
	 * Read only when the intent carries neither a PDF nor an image MIME type; a missing extra
	 * gives 0, which matches no mode and falls to the default title.
	 */
	public final static String START_MODE_EXTRA = "start.mode";

	/**
	 * Start modes select the title, the left button's label and action, and which controls are
	 * shown.
	 */
	public final static int START_FROM_PIC = 201;

	public final static int START_FROM_CAMERA = 202;

	public final static int START_FROM_ID_CARD = 203;

	public final static int START_FROM_PDF = 204;
	
	public final static int START_FROM_VIEW_PIC = 205;
	
	public final static int START_FROM_WEB = 206;
	
	public final static int START_FROM_EMAIL = 207;
	
	/**
	 * Set by every branch of onCreate to one of the PrintPreviewer types; it selects the preview,
	 * cleanup and print paths.
	 */
	int mType = -1;

	public static final String PIC_PATH_EXTRA = "picture.path";

	public static final String SAVE_ID_EXTRA = "save.id.card.pic";

	public static final String ID_FRONT_PATH_EXTRA = "id.card.front";

	public static final String ID_BACK_PATH_EXTRA = "id.card.back";

	/**
	 * Name of the composed ID card image, built from the current time plus the JPEG suffix so that
	 * each composition gets its own file.
	 */
	String mIDCardName;

	boolean mSaveID;

	/**
	 * Holds a single file for PDF and picture types, a folder of page images for web and mail
	 * types, and, after setupPreview, the composed image for ID cards.
	 */
	String mFilePath;

	String mIDFrontPath;

	String mIDBackPath;

	public static final String PDF_INTENT = "application/pdf";

	/**
	 * Matched with contains, so any image subtype such as image/png takes the picture branch.
	 */
	public static final String PIC_INTENT = "image/";

	public static final String PIC_INTENT_JPEG = "image/jpeg";

	Button mLeftBtn;

	Button mFinishBtn;

	Button mChangePrinterBtn;

	Button mAddPrinterBtn;

	TextView mFileIntroduction;

	PrinterView mPrinterView;

	Printer mPrinter;

	ImageView mPreviewImage;

	TextView mTitleTv;

	/**
	 * False until the first focus gain after a resume or a picker return; this stops every later
	 * focus change from re-rendering.
	 */
	boolean mInitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_preview);
		Intent intent = getIntent();
		final String action = intent.getAction();
		// Get intent, action and MIME type
		String type = intent.getType();

		// A MIME type on the intent means another app opened or shared the file; only a typeless
		// intent reads the start mode extra.
		if (type != null && type.equals(PDF_INTENT)) {
			// pdf file opened or shared from other place
			if (action.equals(Intent.ACTION_VIEW)) {
				mFilePath = intent.getDataString();
				// Uri.decode turns escapes such as %20 back into spaces before the string is used
				// as a path.
				mFilePath = Uri.decode(mFilePath);
				if (mFilePath.startsWith("content://")) {
					mFilePath = copyContent(intent.getData());
				} else {
					int start = mFilePath.indexOf(":");
					mFilePath = mFilePath.substring(start + 1);
				}
			} else if (action.equals(Intent.ACTION_SEND)) {
				Uri pdfUri = (Uri) intent
						.getParcelableExtra(Intent.EXTRA_STREAM);
				if (ContentResolver.SCHEME_CONTENT.equals(pdfUri.getScheme())) {
					mFilePath = copyContent(pdfUri);
				} else {
					mFilePath = pdfUri.getPath();
				}
			}
			mType = PrintPreviewer.TYPE_PDF;
			mStartMode = START_FROM_PDF;
			// Only the PDF mode initialises the library, before setupPreview and
			// setupPDFIntroduction create a Document.
			Global.Init(this);
		} else if (type != null && type.contains(PIC_INTENT)) {
			//picture opened or shared from other place
			if (action.equals(Intent.ACTION_VIEW)) {
				mFilePath = intent.getDataString();
				mFilePath = Uri.decode(mFilePath);		
				if (mFilePath.startsWith("content://")) {
					// The media store's file where the provider names one, else a copy of the content
					Uri picUri = intent.getData();
					mFilePath = ImageUtil.getFilePathFromUri(picUri, this);
					if (mFilePath == null) {
						mFilePath = copyContent(picUri);
					}
				} else {
					int start = mFilePath.indexOf(":");
					mFilePath = mFilePath.substring(start + 1);
				}
				
			} else if (action.equals(Intent.ACTION_SEND)) {
				Uri picUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				// Only providers whose authority contains "media" are asked for a real file path;
				// the others fall through to a copy or to the address's own path.
				if (picUri.getAuthority().contains("media")) {
					mFilePath = ImageUtil.getFilePathFromUri(picUri, this);
				}
				// mFilePath is still null here unless the media lookup found a file, because
				// nothing earlier assigns it.
				if (mFilePath == null && ContentResolver.SCHEME_CONTENT.equals(picUri.getScheme())) {
					mFilePath = copyContent(picUri);
				} else if (mFilePath == null) {
					mFilePath =  picUri.getPath();
				}
				
			}
			mType = PrintPreviewer.TYPE_IMG;
			mStartMode = START_FROM_VIEW_PIC;
		} else {
			// Typeless intents come from this app's own screens, which name the start mode and the
			// paths as extras.
			mStartMode = intent.getIntExtra(START_MODE_EXTRA, 0);
			if (mStartMode == START_FROM_ID_CARD) {
				mIDFrontPath = intent.getStringExtra(ID_FRONT_PATH_EXTRA);
				mIDBackPath = intent.getStringExtra(ID_BACK_PATH_EXTRA);
				mIDCardName = Base.getCurrentTime(null) + Base.JPEG_FILE_SUFFIX;
				mSaveID = intent.getBooleanExtra(SAVE_ID_EXTRA, false);
				mType = PrintPreviewer.TYPE_ID;
			} else {
				mFilePath = intent.getStringExtra(PIC_PATH_EXTRA);
				if(mStartMode == START_FROM_WEB) {
					mType = PrintPreviewer.TYPE_WEB;
				} else if (mStartMode == START_FROM_EMAIL) {
					mType = PrintPreviewer.TYPE_EMAIL;
				} else {
					mType = PrintPreviewer.TYPE_IMG;
				}
			}
		}
		initView();
		initClickEvent();

	}

	private void initView() {
		mLeftBtn = (Button) findViewById(R.id.left_btn);
		mFinishBtn = (Button) findViewById(R.id.finish);
		mPreviewImage = (ImageView) findViewById(R.id.image_preview);
		mTitleTv = (TextView) findViewById(R.id.print_activity_title);

		// The PDF and viewed picture modes hide the finish button. Only the PDF and web modes look
		// up file_introduction, so mFileIntroduction stays null elsewhere and the introduction
		// setters do nothing.
		switch (mStartMode) {
		case START_FROM_PIC:
			mTitleTv.setText(R.string.pic_print);
			mLeftBtn.setText(R.string.camera_roll);
			break;
		case START_FROM_CAMERA:
			mTitleTv.setText(R.string.camera_print);
			mLeftBtn.setText(R.string.go_back);
			break;
		case START_FROM_PDF:
			mTitleTv.setText(R.string.print_pdf);
			mLeftBtn.setText(R.string.go_back);
			mFinishBtn.setVisibility(View.GONE);
			mFileIntroduction = (TextView) findViewById(R.id.file_introduction);
			break;
		case START_FROM_VIEW_PIC:
			mTitleTv.setText(R.string.pic_print);
			mLeftBtn.setText(R.string.go_back);
			mFinishBtn.setVisibility(View.GONE);
			break;
		case START_FROM_ID_CARD:
			mTitleTv.setText(R.string.preview);
			mLeftBtn.setText(R.string.credentials);
			break;
		case START_FROM_WEB:
			mTitleTv.setText(R.string.webpage_print);
			mLeftBtn.setText(R.string.go_back);
			mFileIntroduction = (TextView) findViewById(R.id.file_introduction);
			break;
		case START_FROM_EMAIL:
			mTitleTv.setText(R.string.email_print);
			mLeftBtn.setText(R.string.go_back);
			break;
		default:
			mTitleTv.setText(R.string.preview);
			break;
		}
		initPrinterView();
	}

	private void initPrinterView() {
		mChangePrinterBtn = (Button) findViewById(R.id.change_printer);
		mPrinterView = (PrinterView) findViewById(R.id.printer);
		mAddPrinterBtn = (Button) findViewById(R.id.add_mail);
	}

	/**
	 * Runs on every resume, so a printer chosen or added on another screen shows up here. Without
	 * a current printer, only the add button is visible.
	 */
	private void updatePrinterView() {
		mPrinter = PrinterManager.getInstance(this).getCurrentPrinter();
		if (mPrinter == null) {
			mChangePrinterBtn.setVisibility(View.GONE);
			mAddPrinterBtn.setVisibility(View.VISIBLE);
			mPrinterView.setVisibility(View.GONE);
		} else {
			mChangePrinterBtn.setVisibility(View.VISIBLE);
			mPrinterView.setVisibility(View.VISIBLE);
			if (mType == PrintPreviewer.TYPE_ID) {
				// ID cards may have their direction flipped to fit the paper before the panel
				// shows the settings.
				checkPaperSize();
				mPrinterView.setPrinter(mPrinter);
			} else if (mType == PrintPreviewer.TYPE_PDF || mType == PrintPreviewer.TYPE_WEB) {
				// PDF and web jobs are forced to A4 portrait and stored, and the paper label then
				// reads as automatic size.
				setPrinterPDFMode(mPrinter);
				mPrinterView.setPrinter(mPrinter);
				mPrinterView.mPaperSize.setText(R.string.auto_size);
			} else {
				mPrinterView.setPrinter(mPrinter);
			}
			mPrinterView.invalidate();
			mAddPrinterBtn.setVisibility(View.GONE);
		}
	}

	private void initClickEvent() {
		mFinishBtn.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
		// PDF and web modes leave paper size and direction unclickable because setPrinterPDFMode
		// fixes them.
		if (mStartMode != START_FROM_PDF && mStartMode != START_FROM_WEB) {
			mPrinterView.mPaperSize.setOnClickListener(this);
			mPrinterView.mDirection.setOnClickListener(this);
		}
		mPrinterView.mCopies.setOnClickListener(this);
		mPrinterView.mPrint.setOnClickListener(this);
		if (mAddPrinterBtn != null) {
			mAddPrinterBtn.setOnClickListener(this);
		}
		mChangePrinterBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag makes the next focus gain re-render with whatever printer settings are
		// now current.
		mInitial = false;
		updatePrinterView();
	}

	/**
	 * deleteIDs is false for the back key and the left button and true on finish. The composed ID
	 * image is always deleted, but the front and back sources go only when deleteIDs is set and
	 * they lie in the app's folder. Web and mail folders go only under the same folder test, and
	 * PDF or picture files are never touched here.
	 */
	private void cleanFiles(boolean deleteIDs) {
		if (mType == PrintPreviewer.TYPE_ID) {
			if (mFilePath != null) {
				File idFile = new File(mFilePath);
				idFile.delete();
				if (deleteIDs) {
					File frontIdFile = new File(mIDFrontPath);
					if (isAppFile(frontIdFile)) {
						frontIdFile.delete();
					}
					File backIdFile = new File(mIDBackPath);
					if (isAppFile(backIdFile)) {
						backIdFile.delete();
					}
				}
			}
		} else if (mType == PrintPreviewer.TYPE_EMAIL || mType == PrintPreviewer.TYPE_WEB) {
			if (mFilePath != null) {
				final File folder = new File(mFilePath);
				// Only a folder of the app's own, whatever path the starting intent named.
				if (isAppFile(folder)) {
					Base.deleteFile(folder);
				}
			}
		}
	}

	/**
	 * Whether the file lies inside the app's folder on the external storage.
	 */
	private static boolean isAppFile(File file) {
		try {
			// Canonical paths resolve ".." and symbolic links, so a path cannot reach outside the
			// folder and still pass the prefix test.
			String root = new File(Environment.getExternalStorageDirectory(), Base.APP_ROOT_PATH)
					.getCanonicalPath();
			// Appending the separator keeps sibling folders out: with root "/x/App",
			// "/x/App/p.jpg" matches but "/x/AppData/p.jpg" does not. An IOException counts as
			// outside, so nothing is deleted.
			return file.getCanonicalPath().startsWith(root + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies what a content address holds into the app's cache, as a file named after the
	 * address's last segment, for the preview and the mail. Null when it cannot be read.
	 */
	private String copyContent(Uri uri) {
		// The name comes from the address's last segment with characters that are illegal in file
		// names removed, so two addresses with the same last segment overwrite one copy.
		File file = new File(getCacheDir(), Base.deleteFilenamePossibleIllegalChar(uri.getLastPathSegment()));
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at end of stream, which ends the loop; the buffer copies 8 KB at a
			// time.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Views have zero size before layout; waiting for window focus lets setupPreview read the
		// real width and height of the image view.
		if (hasFocus && !mInitial) {
			mInitial = true;
			setupPreview();
		}
	}

	private void setPrinterPDFMode(Printer printer) {
		Params params = printer.getParams();
		params.setDirection(Params.DIRECTION_PORT);
		params.setPaperSize(new PaperSize(PaperSize.INDEX_A4));
		PrinterManager.getInstance(this).updatePrinter(printer);
	}

	private void setupPreview() {
		// Without a printer the preview uses portrait orientation and paper index 0.
		boolean portrait = true;
		int paperSize = 0;
		if (mPrinter != null) {
			Params params = mPrinter.getParams();
			paperSize = params.getPaperSize().getIndex();
			if (params.getDirection().equals(Params.DIRECTION_PORT)) {
				portrait = true;
			} else {
				portrait = false;
			}
		}
		Bitmap bm = null;
		PrintPreviewer printPreviewer = new PrintPreviewer(this);
		printPreviewer.setPortrait(portrait);
		int imageWidth = mPreviewImage.getWidth();
		int imageHeight = mPreviewImage.getHeight();
		// Only the width falls back to the screen width; a zero height is passed on unchanged.
		if (imageWidth <= 0) {
			imageWidth = getScreenWidth();
		}
		printPreviewer.setAvailableSize(imageWidth, imageHeight);
		try {
			if (mType == PrintPreviewer.TYPE_ID) {
				// Both ID sides are composed into one page image named mIDCardName, and mFilePath
				// then points at it in the save-photo folder so that print and cleanup use the
				// composed file.
				String[] paths = new String[] { mIDFrontPath, mIDBackPath };
				bm = printPreviewer.getPreviewBitmap(paths, paperSize, mType,
						mIDCardName);
				mFilePath = Base.getSavePhotoFilePath().toString() + "/"
						+ mIDCardName;
			} else {
				String[] paths = new String[] { mFilePath };
				if (mType == PrintPreviewer.TYPE_WEB || mType == PrintPreviewer.TYPE_EMAIL) {
					final File webpageFolder = new File(mFilePath);
					if (webpageFolder.exists() && webpageFolder.isDirectory()) {
						// The preview uses the first page in name order, which is string order, so
						// "10.png" sorts before "2.png".
						String[] webs = webpageFolder.list();
						Arrays.sort(webs);
						if (webs.length > 0) {
							paths[0] = webpageFolder + "/" + webs[0];
						}
					}
				}
				bm = printPreviewer.getPreviewBitmap(paths, paperSize, mType,
						null);
			}
			if (bm != null) {
				mPreviewImage.setImageBitmap(bm);
			} else {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.fail_to_get_preview), Toast.LENGTH_SHORT).show();
			}

		} catch (FileNotFoundException e) {
			Toast.makeText(this, getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		} catch (IOException e) {
			String error = getResources().getString(R.string.fail_to_get_preview) + " "
					+ e.getMessage();
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		// The introduction text is set after the preview attempt, whether or not a bitmap was
		// produced.
		if (mType == PrintPreviewer.TYPE_PDF) {
			setupPDFIntroduction();
		} else if (mType == PrintPreviewer.TYPE_WEB) {
			setupFileIntroduction();
		}
	}

	/**
	 * size is in bytes. pages stays -1 when Open returns non-zero, and then only the size is
	 * shown; a file over PDF_MAX_SIZE shows just the over-size message.
	 */
	private void setupPDFIntroduction() {
		if (mFileIntroduction != null && mFilePath != null) {
			final Document doc = new Document();
			final File file = new File(mFilePath);
			long size = file.length();
			int pages = -1;
			if (doc.Open(mFilePath, null) == 0) {
				pages = doc.GetPageCount();
				doc.Close();
			}
			String introduction;
			if (size > Base.PDF_MAX_SIZE) {
				introduction = getResources().getString(R.string.pdf_size_over_max);
			} else {
				if (pages == -1) {
					introduction = getResources().getString(
							R.string.file_introduction_size_only, size + "");
				} else {
					introduction = getResources().getString(
							R.string.file_introduction, pages, size + "");
				}
			}
			mFileIntroduction.setText(introduction);
		}
	}
	
	/**
	 * pages counts every entry in the folder, and size adds each file's length in whole kilobytes,
	 * truncated per file: files of 1500 and 700 bytes give 1 + 0 = 1. If the path is not a folder,
	 * the text is set to null.
	 */
	private void setupFileIntroduction() {
		if (mFileIntroduction != null && mFilePath != null) {
			String introduction = null;
			long size = 0;
			final File folder = new File(mFilePath);
			if (folder.exists() && folder.isDirectory()) {
				File[] files = folder.listFiles();
				int pages = files.length;
				for (int i = 0; i < files.length; i++) {
					size += files[i].length()/1024;
				}
				introduction = getResources().getString(
						R.string.file_introduction, pages, size + "");
			}
			mFileIntroduction.setText(introduction);
		}
	}

	/**
	 * Keeping the ID image means broadcasting a media scan so that the gallery lists the composed
	 * file, then removing only the app-owned source pictures. Every other case goes through
	 * cleanFiles(true).
	 */
	private void onFinish() {
		if (mType == PrintPreviewer.TYPE_ID) {
			if (mSaveID && mFilePath != null) {

				File idFile = new File(mFilePath);
				Uri idFileUri = Uri.fromFile(idFile);
				Intent scanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						idFileUri);
				sendBroadcast(scanIntent);

				File frontIdFile = new File(mIDFrontPath);
				if (isAppFile(frontIdFile)) {
					frontIdFile.delete();
				}
				File backIdFile = new File(mIDBackPath);
				if (isAppFile(backIdFile)) {
					backIdFile.delete();
				}

			} else {
				cleanFiles(true);
			}
		} else {
			cleanFiles(true);
		}
		setResult(RESULT_OK);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Printer View
		case R.id.printer_papersize:
			selectPaperSize();
			break;
		case R.id.printer_copies:
			selectCopies();
			break;
		case R.id.printer_direction:
			changeDirection();
			break;
		case R.id.printer_print:
			doPrint();
			break;
		case R.id.finish:
			onFinish();
			finish();
			break;
		case R.id.left_btn:
			onLeftButtonClicked();
			break;
		case R.id.change_printer:
			Intent changeIntent = new Intent(this, ChangePrinterActivity.class);
			// The next screen receives the title text, the file path, the type and, for ID cards,
			// both source paths.
			changeIntent.putExtra(ChangePrinterActivity.EXTRA_FROM, mTitleTv.getText());
			changeIntent.putExtra(ChangePrinterActivity.EXTRA_FILE_TO_SEND, mFilePath);
			if (mType == PrintPreviewer.TYPE_ID) {
				changeIntent.putExtra(ChangePrinterActivity.EXTRA_ID_FRONT_FILE, mIDFrontPath);
				changeIntent.putExtra(ChangePrinterActivity.EXTRA_ID_BACK_FILE, mIDBackPath);
			}
			changeIntent.putExtra(ChangePrinterActivity.EXTRA_TYPE, mType);
			startActivity(changeIntent);
			break;
		case R.id.add_mail:
			Intent addIntent = new Intent(this, AddPrinterActivity.class);
			addIntent.putExtra(AddPrinterActivity.EXTRA_START_FROM, mTitleTv.getText());
			startActivity(addIntent);
			break;
		default:
			break;
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key cleans without deleting the ID sources, then lets the default handling
        // close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	cleanFiles(false);
        }

        return super.onKeyDown(keyCode, event);
    }

	/**
	 * For ID cards, the flipped direction is tested first; if the cards would not fit, a dialog is
	 * shown and nothing changes. An IOException during the test shows a toast, and the direction
	 * is still toggled.
	 */
	private void changeDirection() {
		Params params = mPrinter.getParams();
		if (mType == PrintPreviewer.TYPE_ID) {
			String[] paths = new String[] { mIDFrontPath, mIDBackPath };
			int paperSize = params.getPaperSize().getIndex();

			boolean nextPortrait = false;
			if (params.getDirection().equals(Params.DIRECTION_LAND)) {
				nextPortrait = true;
			}

			try {
				if (!PrintPreviewer.isPaperSizeWrapID(paths, paperSize,
						nextPortrait)) {
					AlertDialog.Builder errbuilder = new AlertDialog.Builder(
							this);
					errbuilder.setMessage(R.string.id_size_not_match)
							.setPositiveButton(R.string.ok, null);
					AlertDialog errdialog = errbuilder.create();
					errdialog.show();
					return;
				}
			} catch (IOException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}

		if (params.getDirection().equals(Params.DIRECTION_LAND)) {
			params.setDirection(Params.DIRECTION_PORT);
			mPrinterView.mDirection.setBackgroundResource(R.drawable.direction_portrait);
		} else {
			params.setDirection(Params.DIRECTION_LAND);
			mPrinterView.mDirection.setBackgroundResource(R.drawable.direction_landscape);
		}
		PrinterManager.getInstance(this).updatePrinter(mPrinter);
		setupPreview();
	}

	/**
	 * If the cards do not fit in the current direction but do fit in the other, the direction is
	 * flipped and saved. If neither fits, only a dialog is shown and the settings stay as they
	 * were.
	 */
	private void checkPaperSize() {
		String[] paths = new String[] { mIDFrontPath, mIDBackPath };
		Params params = mPrinter.getParams();
		int paperSize = params.getPaperSize().getIndex();
		boolean portrait = params.getDirection().equals(Params.DIRECTION_PORT);

		try {
			if (!PrintPreviewer.isPaperSizeWrapID(paths, paperSize, portrait)) {
				if (PrintPreviewer.isPaperSizeWrapID(paths, paperSize, !portrait)) {
					if (params.getDirection().equals(Params.DIRECTION_LAND)) {
						params.setDirection(Params.DIRECTION_PORT);
						mPrinterView.mDirection.setBackgroundResource(R.drawable.direction_portrait);
					} else {
						params.setDirection(Params.DIRECTION_LAND);
						mPrinterView.mDirection.setBackgroundResource(R.drawable.direction_landscape);
					}
					PrinterManager.getInstance(this).updatePrinter(mPrinter);
				} else {
					AlertDialog.Builder errbuilder = new AlertDialog.Builder(this);
					errbuilder.setMessage(R.string.id_size_not_match).setPositiveButton(R.string.ok, null);
					AlertDialog errdialog = errbuilder.create();
					errdialog.show();
				}
			}
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * The picker lists Base.PAPER_SIZE_ARRAY by name, so the index of the clicked item is also the
	 * index into that array.
	 */
	private void selectPaperSize() {

		final String[] paperSizeArray = new String[Base.PAPER_SIZE_ARRAY.length];
		for (int i = 0; i < Base.PAPER_SIZE_ARRAY.length; i++) {
			paperSizeArray[i] = PaperSize.getName(Base.PAPER_SIZE_ARRAY[i]);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setItems(paperSizeArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PaperSize papersize = new PaperSize(Base.PAPER_SIZE_ARRAY[which]);
				Params params = mPrinter.getParams();
				if (mType == PrintPreviewer.TYPE_ID) {
					String[] paths = new String[] { mIDFrontPath, mIDBackPath };
					boolean portrait = params.getDirection().equals(Params.DIRECTION_PORT);
					
					try {
						// An ID paper size that fits only the other way flips the direction; one
						// that fits neither way returns before the size is applied, which keeps
						// the old paper size.
						if (!PrintPreviewer.isPaperSizeWrapID(paths, papersize.getIndex(), portrait)) {
							if (PrintPreviewer.isPaperSizeWrapID(paths, papersize.getIndex(), !portrait)) {
								if (portrait) {
									params.setDirection(Params.DIRECTION_LAND);
									mPrinterView.mDirection.setBackgroundResource(R.drawable.direction_landscape);
								} else {
									params.setDirection(Params.DIRECTION_PORT);
									mPrinterView.mDirection.setBackgroundResource(R.drawable.direction_portrait);
								}
							} else {
								AlertDialog.Builder errbuilder = new AlertDialog.Builder(PrintPreviewActivity.this);
								errbuilder.setMessage(R.string.id_size_not_match).setPositiveButton(R.string.ok, null);
								AlertDialog errdialog = errbuilder.create();
								errdialog.show();
								return;
							}
						}
					} catch (IOException e) {
						Toast.makeText(PrintPreviewActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
				mPrinterView.mPaperSize.setText(paperSizeArray[which]);
				// Names longer than six characters get the smaller text size so that they fit the
				// label.
				if (paperSizeArray[which].length() > 6) {
					mPrinterView.mPaperSize.setTextSize(10);
				} else {
					mPrinterView.mPaperSize.setTextSize(15);
				}
				
				params.setPaperSize(papersize);
				PrinterManager.getInstance(PrintPreviewActivity.this).updatePrinter(mPrinter);
				setupPreview();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();

	}

	private void selectCopies() {
		// Items run from "1" to MAX_COPIES, so item index 0 stores one copy.
		final String[] copiesArray = new String[Base.MAX_COPIES];
		for (int i = 0; i < copiesArray.length; i++) {
			copiesArray[i] = (i + 1) + "";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setItems(copiesArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mPrinterView.mCopies.setText(copiesArray[which]);
				Params params = mPrinter.getParams();
				params.setCopies(Integer.parseInt(copiesArray[which]));
				
				PrinterManager.getInstance(PrintPreviewActivity.this).updatePrinter(mPrinter);
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void doPrint() {
		Log.i(TAG, "doPrint");
		// Printing needs a Wi-Fi or mobile connection. Without one, a dialog is shown and no task
		// starts.
		if (!checkNetworkStatus()) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
					R.string.network_error).setMessage(R.string.network_off)
					.create();
			dialog.show();
			return;
		}

		if (mType == PrintPreviewer.TYPE_PDF) {
			if (mFilePath != null) {
				final Document doc = new Document();
				final File file = new File(mFilePath);
				long size = file.length();
				// PDFs larger than PDF_MAX_SIZE are refused with a dialog, the same limit the
				// introduction reports.
				if (size > Base.PDF_MAX_SIZE) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.incorrect_param_cant_print);
					builder.setPositiveButton(R.string.ok, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// The task receives the path and the printer's position in the printer list as
					// a string; List.indexOf gives "-1" when mPrinter is not in that list.
					String[] printData = new String[] {
							mFilePath,
							PrinterManager.getInstance(PrintPreviewActivity.this)
									.getPrinters().indexOf(mPrinter) + "" };
					PrintAsyncTask printTask = PrintTaskManager.getPrintTask(this);
					// A null task from PrintTaskManager means nothing is executed and no message
					// is shown.
					if (printTask != null) {
						printTask.execute(printData);
					}
				}
			}
		} else {
				String[] printData = new String[] {
				mFilePath,
				PrinterManager.getInstance(PrintPreviewActivity.this)
						.getPrinters().indexOf(mPrinter) + "" };

				PrintAsyncTask printTask = PrintTaskManager.getPrintTask(this);
				if (printTask != null) {
					printTask.execute(printData);
				}
		
		}

	}

	private void onLeftButtonClicked() {
		cleanFiles(false);	
		
		switch (mStartMode) {
		case START_FROM_PIC:
			goBackToPickPicture();
			break;
		case START_FROM_CAMERA:
			if (!Base.isSDCardAvailable()) {
				Toast.makeText(this, R.string.insert_sdcard, Toast.LENGTH_SHORT).show();
			} else {		
				// The photo path is kept both in mFilePath and in a preference, so
				// onActivityResult can still find it when mFilePath comes back null.
				final Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					final File file = ImageUtil.createImageFile();
					if (file != null) {
						mFilePath = file.getPath();
						
						Base.savePreference(this, Base.TAKE_PHOTO_NAME_KEY, mFilePath);
						photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						startActivityForResult(photoIntent, RESULT_TAKE_PHOTO);
					} else {
						Toast.makeText(this, R.string.write_file_error, Toast.LENGTH_SHORT).show();
					}
				} catch (IOException e) {
					String error = getResources().getString(R.string.write_file_error) + " " + e.getMessage();
					Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			break;
		case START_FROM_ID_CARD:
			finish();
			break;
		case START_FROM_PDF:
		// Files opened from another app have no previous screen of this app, so the main screen is
		// started before closing.
		case START_FROM_VIEW_PIC:
			Intent mainIntent = new Intent(this, MainActivity.class);
			startActivity(mainIntent);
			finish();
			break;
		default:
			finish();
			break;
		}
	}

	private void goBackToPickPicture() {
		if (!Base.isSDCardAvailable()) {
			Toast.makeText(this, R.string.insert_sdcard, Toast.LENGTH_SHORT).show();
			return;
		} else {
			Intent pickPictureIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickPictureIntent, RESULT_PICK_IMAGE);
		}
	}

	// Check resultCode and requestCode for onActivityResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked picture replaces mFilePath, and clearing mInitial makes the next focus gain
		// render it.
		if (requestCode == RESULT_PICK_IMAGE && resultCode == RESULT_OK
				&& data != null) {
			mInitial = false;
			Uri uri = data.getData();
			mFilePath = ImageUtil.getFilePathFromUri(uri, this);
		} else if (requestCode == RESULT_TAKE_PHOTO
				&& resultCode == RESULT_OK) {
			// A successful photo falls back to the saved preference for its path, and the
			// preference is then cleared.
			if (mFilePath == null) {
				mFilePath = Base.readPreference(this, Base.TAKE_PHOTO_NAME_KEY);
			}
			Base.removePreference(this, Base.TAKE_PHOTO_NAME_KEY);
			mInitial = false;
		} else if (requestCode == RESULT_TAKE_PHOTO
				&& resultCode != RESULT_OK) {
			
			// A cancelled photo deletes the file created for it and closes the screen; every other
			// result, including a cancelled pick, closes it too.
			if (mFilePath == null) {
				mFilePath = Base.readPreference(this, Base.TAKE_PHOTO_NAME_KEY);
			}
			
			if (mFilePath != null) {
				final File file = new File(mFilePath);
				if (file.exists()) {
					file.delete();
				}
			}
			Base.removePreference(this, Base.TAKE_PHOTO_NAME_KEY);
			finish();
		} else {
			finish();
		}
	}

	private boolean checkNetworkStatus() {
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = con
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Wi-Fi or mobile counts even while only connecting; other network types are not checked.
		if ((wifi != null && wifi.isConnectedOrConnecting())
				|| (mobile != null && mobile.isConnectedOrConnecting())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Full display width in pixels, used when the preview view has no width yet.
	 */
	public int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		return screenWidth;
	}
}
