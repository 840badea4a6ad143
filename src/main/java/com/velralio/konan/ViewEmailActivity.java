/*
 * Shows one email and can turn it into paged JPEG images for a print preview. onCreate reads the
 * folder and message number from the intent and starts GetEmailTask, which fetches the message in
 * the background and, on success, calls setupEmailContent to render an HTML header block plus the
 * body in the WebView. When the page finishes loading, a JavaScript call reports the page's scroll
 * width through the HTMLOUT bridge into mWebContentWidth and enables the right button. Pressing it
 * either reloads or posts a delayed message whose handler rasterizes the page with
 * saveWebpageScaled and opens WebPreviewActivity. A RESULT_OK from that preview closes this
 * activity with RESULT_OK as well.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velralio.konan.manager.EmailAccountsManager;
import com.velralio.konan.util.Base;
import com.velralio.konan.util.ImageUtil;
import com.velralio.konan.util.PaperSize;
import com.velralio.konan.util.email.Email;
import com.velralio.konan.util.email.EmailAccount;
import com.velralio.konan.util.email.MailReceiver;

import java.io.File;
import java.io.IOException;

import javax.mail.MessagingException;

public class ViewEmailActivity extends Activity implements View.OnClickListener{
	/**
	 * Tags the WebPreviewActivity launch so onActivityResult can tell its result apart.
	 */
	private final static int REQUEST_CODE_PREVIEW_MAIL = 201;
	
	/**
	 * Read with a default of -1 when absent and passed unchanged to MailReceiver.receiveMessage.
	 */
	public final static String EXTRA_EMAIL_NUMBER = "email.number";
	public final static String EXTRA_EMAIL_CONTENT = "email.content";
	public final static String EXTRA_EMAIL_FOLDER = "email.folder";
	
	private final static String JPG_SUFFIX = ".jpg";
	
	/**
	 * Decides whether the right button previews (true) or reloads the email (false); set in
	 * onPostExecute and in the dialog's cancel listener.
	 */
	boolean mLoadSuccess = false;
	
	WebView mEmailContentWv;
	Button mBackBtn;
	Button mRightBtn;
	Button mRefreshBtn;
	
	/**
	 * At most one fetch is kept; initEmailContent cancels any earlier task before starting a new
	 * one.
	 */
	GetEmailTask mGetEmailTask;
	
	int mEmailNumber;
	String mEmailFolder;
	EmailAccount mEmailAccount;
	
	LinearLayout mWaitDialog;
	
	Resources mRes;
	
	Email mEmail;
	LinearLayout mLoadFailedArea;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_email);
		
		mEmailContentWv = (WebView)findViewById(R.id.mail_content);
		
		mBackBtn = (Button) findViewById(R.id.back);
		mBackBtn.setOnClickListener(this);
		
		mRightBtn = (Button)findViewById(R.id.print);
		mRightBtn.setOnClickListener(this);
		
		mWaitDialog = (LinearLayout)findViewById(R.id.wait_dialog);
		mWaitDialog.setVisibility(View.GONE);
		// Setting any listener, even null, marks the view clickable, so while the overlay is
		// visible it absorbs taps meant for the views beneath it.
		mWaitDialog.setOnClickListener(null);
		
		mLoadFailedArea = (LinearLayout) findViewById(R.id.load_fail_area);
		
		// Stays disabled until the page finishes loading or the load fails, so preview can't start
		// before the content width is known.
		setRightButtonEnable(false);
		
		Intent intent = getIntent();
		
		mEmailFolder = intent.getStringExtra(EXTRA_EMAIL_FOLDER);
		mEmailNumber = intent.getIntExtra(EXTRA_EMAIL_NUMBER, -1);
		
		mEmailAccount = EmailAccountsManager.getInstance(this).getCurrentEmailAccount();
		mRes = getResources();
		
		initEmailContent();
	}

	/**
	 * Cancels with interruption before starting again, so an older fetch can't finish later and
	 * overwrite mEmail or the UI state.
	 */
	private void initEmailContent() {
		if (mGetEmailTask != null){
			mGetEmailTask.cancel(true);
			mGetEmailTask = null;
		}
		
		mGetEmailTask = new GetEmailTask();
		mGetEmailTask.execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}

	@SuppressWarnings("unused")
	private void initStorage() {
		// Deletes the whole saved-email directory, including every timestamped preview folder
		// inside it.
		String emailAbsPath = 
				Environment.getExternalStorageDirectory().toString() + 
				Base.SAVE_EMAIL_PATH;
		File file = new File(emailAbsPath);
		Base.deleteFile(file);
	}

	private final static String BR_TAG = "<br>";
	private final static String DIV_TAG = "<div >";
	private final static String DIV_END_TAG = "</div>";
	private final static String HR_TAG = "<hr />";
	private final static String NO_SCRIPT_POLICY =
			"<meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'none'\">";
	/**
	 * Assembled HTML document handed to the WebView.
	 */
	String mEmailTotal;
	
	/**
	 * get email content success, put email content to webview
	 * 
	 */
	private void setupEmailContent(){
		/* display html format email body content */
		if (mEmail != null){
			String sender, receiver, date, subject, body;
			
			// Header fields are HTML-escaped so sender-supplied text shows literally, while the
			// body is inserted unescaped because it is already HTML.
			sender = htmlText(mEmail.getFrom());
			receiver = htmlText(mEmail.getTo());
			date = htmlText(mEmail.getDate());
			subject = htmlText(mEmail.getSubject());
			body = mEmail.getTextContent();
			
			/* email total contents html file; the policy keeps the sender's scripts from running */
			mEmailTotal = NO_SCRIPT_POLICY + DIV_TAG;
			/* sender */
			mEmailTotal += mRes.getString(R.string.mail_sender)+sender+BR_TAG;
			/* receiver */
			mEmailTotal += mRes.getString(R.string.mail_receiver)+receiver+BR_TAG;
			/* date */
			mEmailTotal += mRes.getString(R.string.mail_date)+date+BR_TAG;
			/* subject */
			if (subject != null && subject.equals("")==false){
				mEmailTotal += mRes.getString(R.string.mail_subject)+subject+BR_TAG;
			}else{
				mEmailTotal += mRes.getString(R.string.mail_subject)+mRes.getString(R.string.email_no_subject)+BR_TAG;
			}
			mEmailTotal += DIV_END_TAG;
			/* horizontal line */
			mEmailTotal += HR_TAG;
			/* body */
			mEmailTotal += body;
			
			WebSettings webSettings = mEmailContentWv.getSettings();		
			// JavaScript is needed for the javascript: URL that onPageFinished loads to report the
			// page width.
			webSettings.setJavaScriptEnabled(true);	
			webSettings.setBuiltInZoomControls(false);
			
			mEmailContentWv.loadDataWithBaseURL("", mEmailTotal, "text/html", "UTF-8", "");
			mEmailContentWv.setWebViewClient(mWebClient);
			/* Before Android 4.2 a page could reach any method of the bridge through reflection */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mEmailContentWv.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
			}
		}
	}

	/**
	 * Returns null for null input instead of escaping, so callers can still detect a missing
	 * field.
	 */
	private static String htmlText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	@Override
	public void onClick(View v){
		switch (v.getId()) {		
			case R.id.back:
				finish();
				break;
			case R.id.refresh:
				initEmailContent();
				break;
			// Doubles as the refresh button: after a failed load, onPostExecute and the cancel
			// listener relabel it and clear mLoadSuccess.
			case R.id.print:
				if (mLoadSuccess){
					doPreview();
				}else{
					initEmailContent();
				}
				break;
		}
	}
    
	/**
	 * Each preview goes into a new folder named by the current time. The capture itself runs later
	 * on the UI thread through mHandler, after the wait overlay has had a chance to draw.
	 */
	private void doPreview() {
		if (Base.isSDCardAvailable() == true) {
			/* 1.Build emails storage path */
			String emailsAbsPath = Environment.getExternalStorageDirectory().toString()
					+ Base.SAVE_EMAIL_PATH + Base.getCurrentTime(null) + "/";
			
			/* 2.Generate images */
			mWaitDialog.setVisibility(View.VISIBLE);
 			mWaitDialog.invalidate();
			// Scrollbars are hidden so they are not drawn into the captured images.
			mEmailContentWv.setHorizontalScrollBarEnabled(false);
			mEmailContentWv.setVerticalScrollBarEnabled(false);
 			Message m = new Message();
 			m.what = EMAIL_PREVIEW_MSG;
 			Bundle b = new Bundle();
 			b.putString(PREVIEW_MSG_DATA, emailsAbsPath);
 			m.setData(b);
 			mHandler.sendMessageDelayed(m, PREVIEW_TIME_GAP);
		}else{
			Toast.makeText(this, R.string.insert_sdcard, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
 	protected void onActivityResult(int requestCode, 
 			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed preview closes this screen; a cancelled preview returns the user here.
		if (requestCode == REQUEST_CODE_PREVIEW_MAIL &&
				resultCode == Activity.RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
	
 	private final static String PREVIEW_MSG_DATA = "FOLDER_NAME";
 	private final static int EMAIL_PREVIEW_MSG = 101;
 	private final static int PREVIEW_TIME_GAP = 1000;
 	/**
 	 * Created on the UI thread during construction, so handleMessage runs there and may touch
 	 * views. The wait overlay is hidden on every path.
 	 */
 	Handler mHandler = new Handler() {
 		@Override
 		public void handleMessage(Message msg) {
 			Bundle extra = msg.getData();
 			
 			String folder = extra.getString(PREVIEW_MSG_DATA);
 			String needJumpToPreview = null;
 			switch (msg.what) {
 			case EMAIL_PREVIEW_MSG:
 				needJumpToPreview = saveWebpageScaled(mEmailContentWv, folder);
 				break;
 			default:
 				needJumpToPreview = null;
 				break;
 			}
 			// A null or empty folder path means capture failed, so only a toast is shown.
 			if (needJumpToPreview != null && !needJumpToPreview.equals("")) {
 				/* 3.Jump to preview */
 				Intent previewIntent = new Intent(ViewEmailActivity.this, WebPreviewActivity.class);
 				previewIntent.putExtra(WebPreviewActivity.EXTRA_START_MODE,
 						WebPreviewActivity.START_MODE_EMAIL);
 				previewIntent.putExtra(WebPreviewActivity.EXTRA_WEB_FOLDER, needJumpToPreview);
 				startActivityForResult(previewIntent, REQUEST_CODE_PREVIEW_MAIL);
 			} else {
 				Toast.makeText(ViewEmailActivity.this, 
 						R.string.fail_to_get_preview, Toast.LENGTH_SHORT).show();
 			}
 			mWaitDialog.setVisibility(View.GONE);
 		}
 	};
	
	WebViewClient mWebClient = new WebViewClient(){
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        // Passes the html element's scrollWidth to JavaScriptInterface.getContentWidth, then
	        // enables the right button.
	        view.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('html')[0].scrollWidth);");
	        setRightButtonEnable(true);
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Returning true stops every link from navigating inside the WebView.
	        return true;
	    }
	};
	
	class JavaScriptInterface {
	    @JavascriptInterface
	    public void getContentWidth(String value){
	    	// Called from the page through the HTMLOUT name. It stores the parsed width that the
	    	// capture methods multiply by the WebView scale.
	    	if (value != null)
	    		mWebContentWidth = Integer.parseInt(value);
	    }
	}
	
	int mWebContentWidth;
	/**
	 * Paginates at full width with no scaling: a page wider than the paper makes each image wider
	 * and taller in proportion. For a page 1200 wide on paper 600 wide, imageScale is 2, so each
	 * image is 1200 wide and twice the paper height. A narrower page is centred on a paper-wide
	 * image.
	 */
	private String saveWebpage(WebView target, String imageDirPath) {
		if (target == null) {
			return null;
		}
		
		if (imageDirPath == null || imageDirPath.equals("")){
			return null;
		}
		
		File aDir = new File(imageDirPath);
		Base.deleteFile(aDir);
		if (aDir.exists() == false) {
			if (aDir.mkdirs() == false) {
				return null;
			}
		}

		// Get Height and Width
		
		int bound_w = (int)(mWebContentWidth * target.getScale());
		int bound_h = (int)(target.getContentHeight() * target.getScale());
		
		if (bound_w <= 0 || bound_h <= 0) {
			Base.deleteFile(aDir);
 			Toast.makeText(this, R.string.email_preview_failed, Toast.LENGTH_SHORT).show();
			return null;
		}else{
 			/* Minimum capture area is screen size */
 			if (bound_w < target.getWidth()){
 				bound_w = target.getWidth();
 			}
 			
 			float imageScale = 1;
 			/*
 			 * Capture height grows with the page width beyond PaperSize.getWidth()
 			 */
 			if (bound_w > PaperSize.getWidth(PaperSize.INDEX_A4)){
 				imageScale = (float)bound_w / PaperSize.getWidth(PaperSize.INDEX_A4);
 			}
 			int pageHeight = (int)(PaperSize.getHeight(PaperSize.INDEX_A4) * imageScale);
 			int picWidth = bound_w > PaperSize.getWidth(PaperSize.INDEX_A4)?
 					bound_w : PaperSize.getWidth(PaperSize.INDEX_A4);
 			
 			float left = bound_w < PaperSize.getWidth(PaperSize.INDEX_A4)?
 						(PaperSize.getWidth(PaperSize.INDEX_A4) - bound_w)/2.0F : 0;
 			// Ceiling division. A height of 2.5 pages gives count 3, and the do-while always
 			// writes at least one image.
 			int count = bound_h / pageHeight;
 			if ((bound_h % pageHeight) > 0) {
 				count += 1;
 			}
 			
			// Save image
			Bitmap buffer = null;
			int num = 0;
			target.scrollTo(0, 0);
			do {
				int top = 0;
				buffer = Bitmap.createBitmap(picWidth, pageHeight, Bitmap.Config.RGB_565);
			    Canvas canvas = new Canvas(buffer); 
			    top = -pageHeight * num;
			    canvas.translate(left, top);
			    target.draw(canvas);
				String fileName = imageDirPath + num + JPG_SUFFIX;
				try {
					ImageUtil.saveBmpToPicture(fileName, buffer);
				} catch (IOException e) {
					Toast.makeText(this, R.string.email_gen_pic_err, Toast.LENGTH_SHORT).show();
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				buffer.recycle();
				num++;
			} while (num < count);
		}
		
		return imageDirPath;
	}
	
	/**
	 * Writes images that are always exactly paper-sized, named 0.jpg, 1.jpg and so on, and returns
	 * the folder, or null on failure. For a page 1200 wide on paper 600 wide, heightRatio is 2 and
	 * scaleRatio 0.5, so each image shows two paper heights of page shrunk by half. For a page 250
	 * wide, which is under half the paper, it is drawn at double size with left = (600 − 500) / 2
	 * = 50.
	 */
	private String saveWebpageScaled(WebView webview, String imageDirPath) {
		
		/* Check WebView object */
		if (webview == null) {
			return null;
		}
		
		/* Check image path object */
		if (imageDirPath == null || imageDirPath.equals("")){
			return null;
		}
		File aDir = new File(imageDirPath);
		Base.deleteFile(aDir);
		if (aDir.exists() == false) {
			if (aDir.mkdirs() == false) {
				return null;
			}
		}

		/* Initial ratio of captured web page height to paper height */
		float heightRatio = 1;
		/* Initial left offset to draw web page */
		float left = 0;
		/* Initial scale ratio of web page to image */
		float scaleRatio = 1;
		
		/* Get web page width and height */
		int htmlWidth = (int)(mWebContentWidth * webview.getScale());
		int htmlHeight = (int)(webview.getContentHeight() * webview.getScale());
		
		if (htmlWidth <= 0 || htmlHeight <= 0) {
			Base.deleteFile(aDir);
 			Toast.makeText(this, R.string.email_preview_failed, Toast.LENGTH_SHORT).show();
			return null;
		}else{
 			/* Minimum capture area is screen size */
 			if (htmlWidth < webview.getWidth()){
 				htmlWidth = webview.getWidth();
 			}
 			float paperWidth = PaperSize.getWidth(PaperSize.INDEX_A4);
 			float paperHeight = PaperSize.getHeight(PaperSize.INDEX_A4);
 			
 			if (htmlWidth > paperWidth){
 				/* Wide page is shrunk to the paper width */
 				heightRatio = htmlWidth / paperWidth;
 				scaleRatio = paperWidth / htmlWidth;
 			}else if (htmlWidth < paperWidth){
 				/* Narrow page is centered on the paper */
 				left = (paperWidth - htmlWidth) / 2;
 			}
 			// Checked after the branch above, so for very narrow pages it overrides the centring
 			// offset computed there.
 			if (htmlWidth < paperWidth / 2){
 				/* Very narrow page is drawn at double size */
 				heightRatio = htmlWidth / paperWidth;
 				left = (paperWidth - htmlWidth * 2) / 2;
 				scaleRatio = 2;
 			}
 			int captureHeight = (int)(paperHeight * heightRatio);
 			/* Capture at least half a paper height per image */
 			if (captureHeight * 2 < (int)paperHeight){
 				captureHeight = (int)(paperHeight / 2);
 			}
 			
 			/* Calculate how many images need to cover whole web view */
 			int count = htmlHeight / captureHeight;
 			if ((htmlHeight % captureHeight) > 0) {
 				count += 1;
 			}
			Bitmap buffer = null;
			int num = 0;
			webview.scrollTo(0, 0);
			do {
				int top = 0;
				buffer = Bitmap.createBitmap((int)paperWidth, (int)paperHeight, 
						Bitmap.Config.RGB_565);
			    Canvas canvas = new Canvas(buffer);
			    top = -captureHeight * num;
			    // The translate is applied before the scale, so its offsets are in image pixels.
			    // With scale 0.5 and captureHeight 2H, image 1 shifts up by H pixels, which is 2H
			    // of page height.
			    canvas.translate(left, top*scaleRatio);
			    canvas.scale(scaleRatio, scaleRatio, 0, 0);
			    webview.draw(canvas);
				String fileName = imageDirPath + num + JPG_SUFFIX;
				try {
					ImageUtil.saveBmpToPicture(fileName, buffer);
				} catch (IOException e) {
					Toast.makeText(this, R.string.email_gen_pic_err, Toast.LENGTH_SHORT).show();
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					// Any write failure removes the whole folder and returns null, so the handler
					// shows the failure toast and no preview opens.
					buffer.recycle();
					Base.deleteFile(aDir);
					return null;
				}
				buffer.recycle();
				num++;
			} while (num < count);
		}
		
		return imageDirPath;
	}
	
	/**
	 * Fetches the message off the UI thread. Its ProgressDialog lets the user cancel the fetch.
	 */
	class GetEmailTask extends AsyncTask<String, Integer, Boolean> {
		
		ProgressDialog dialog;
		String error;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ViewEmailActivity.this);
			String loadMsg = getResources().getString(R.string.loading);
			dialog.setMessage(loadMsg);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// A cancelled task never reaches onPostExecute, so the failed-load UI state is
					// set here instead.
					cancel(true);
					
					mLoadFailedArea.setVisibility(View.VISIBLE);
					mEmailContentWv.setVisibility(View.GONE);
					mRightBtn.setText(R.string.email_refresh);
					mLoadSuccess = false;
					setRightButtonEnable(true);
				}
			});
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean rc = false;

			if (mEmailAccount != null){
				MailReceiver receiver = new MailReceiver(mEmailAccount);

				try {
					javax.mail.Message message = 
							receiver.receiveMessage(mEmailFolder, mEmailNumber);
					if (message != null){ 
						try {
							// Written on the background thread and read by setupEmailContent only
							// after onPostExecute runs on the UI thread.
							mEmail = new Email(message, true);
							rc = true;
						} catch (IOException e) {
							e.printStackTrace();
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
				} catch (MessagingException e) {
					e.printStackTrace();
					error = getResources().getString(R.string.fail_to_get_email_count) + e.getMessage();
					rc = false;
				} finally {
					// A failure to close returns false even if the message was already parsed into
					// mEmail.
					try {
						receiver.close();
					} catch (MessagingException e) {
						e.printStackTrace();
						error = e.getMessage();
						return false;
					}
				}
			}
			
			return rc;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			// On success the right button stays disabled until onPageFinished enables it. On
			// failure it is enabled at once so the user can retry.
			if (result == true) {
				mLoadFailedArea.setVisibility(View.GONE);
				mEmailContentWv.setVisibility(View.VISIBLE);
				mRightBtn.setText(R.string.preview);
				mLoadSuccess = true;
				setupEmailContent();
			} else {
				mLoadFailedArea.setVisibility(View.VISIBLE);
				mEmailContentWv.setVisibility(View.GONE);
				mRightBtn.setText(R.string.email_refresh);
				mLoadSuccess = false;
				setRightButtonEnable(true);
				Toast.makeText(ViewEmailActivity.this, 
						R.string.fail_to_get_email_content,					
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	private final static int DISABLE_TEXT_COLOR = 0xFF9A9A9A;
	
	/**
	 * Greys out and disables the right button, or whitens and enables it. It does nothing if the
	 * button hasn't been looked up yet.
	 */
	private void setRightButtonEnable(boolean enable){
		if (mRightBtn != null){
			if (enable){
				mRightBtn.setEnabled(true);
				mRightBtn.setTextColor(Color.WHITE);
			}else{
				mRightBtn.setEnabled(false);
				mRightBtn.setTextColor(DISABLE_TEXT_COLOR);
			}
		}
	}
	
}
