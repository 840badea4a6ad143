/*
 * Runs a browser screen that loads pages in a WebView and turns either the whole rendered page or
 * text copied to the clipboard into A4-sized JPEG images in a folder on external storage, then
 * opens WebPreviewActivity on that folder. Page-load callbacks switch the preview button on and
 * off and swap the go/stop icon. A JavaScript bridge reports the page's scroll width into
 * mWebContentWidth, which the whole-page capture multiplies by the current scale. While the
 * activity is resumed, clipboard changes build up in mCopiedData and switch the screen into a
 * copied-preview mode that preview, options and back all leave. Preview requests reach mHandler
 * after a one-second delay; the handler renders, clears mCopiedData and either starts the preview
 * or shows a failure toast.
 */
package com.velralio.konan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velralio.konan.util.Base;
import com.velralio.konan.util.ImageUtil;
import com.velralio.konan.util.PaperSize;
import com.velralio.konan.util.db.PrinterDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Activity that also serves as the click listener for every toolbar control, telling them apart by
 * view id in onClick.
 */
@SuppressLint("NewApi")
public class WebActivity extends Activity implements View.OnClickListener {
    /**
     * Prefix for the folder name when the page has no usable title; getCurrentTime supplies the
     * rest.
     */
    private static final String WEB = "WEB";

    /**
     * Page loaded by setupWeb when the activity is created.
     */
    private static final String DEFAULT_URL = "http://www.baidu.com";

    /**
     * Appended to the zero-based page index to name each saved image, so the pages become 0.jpg,
     * 1.jpg and so on.
     */
    private static final String JPG_SUFFIX = ".jpg";

    /**
     * Request codes that onActivityResult uses to tell a returning bookmark pick from a returning
     * preview.
     */
    private static final int BOOKMARK_REQUEST_CODE = 1;
    private static final int PREVIEW_REQUEST_CODE = 2;

    /**
     * Opaque gray used for the preview button's text while it is disabled.
     */
    private static final int DISABLE_TEXT_COLOR = 0xFF9a9a9a;

    /**
     * Message codes that mHandler switches on to choose whole-page capture or copied-text
     * rendering.
     */
    private static final int WEB_WHOLE_PREVIEW_MSG = 101;
    private static final int WEB_COPY_PREVIEW_MSG = 102;

    /**
     * Progress value at which the load bar is hidden instead of updated.
     */
    private static final int WEB_LOAD_PROGRESS_MAX = 100;

    /**
     * Milliseconds between making the wait overlay visible and running the capture on the main
     * thread.
     */
    private static final int PREVIEW_TIME_GAP = 1000;

    /**
     * Bundle key for the target folder path, a full path ending in "/" as built in doPreview.
     */
    private static final String PREVIEW_MSG_DATA = "FOLDER_NAME";

    /**
     * Overlay shown while a preview is rendered and hidden again by mHandler after either outcome.
     */
    LinearLayout mWaitDialog;

    EditText mUrlEt;
    ProgressBar mLoadProgress;

    ImageButton mGoBtn;
    ImageButton mBackBtn;
    ImageButton mForwardBtn;
    ImageButton mRefreshBtn;
    ImageButton mBookmarkBtn;
    ImageButton mAddBookmarkBtn;

    Button mOptionsBtn;
    Button mPreviewBtn;

    ImageView mCopiedPreview;

    WebView mWebView;

    ClipboardManager mClipMgr;

    float mWebScale = 1;
    /**
     * Page width reported by JavaScriptInterface; it stays 0 until a report arrives, and
     * saveWebpage then fails with not_got_web_size.
     */
    int mWebContentWidth;

    ClipboardManager.OnPrimaryClipChangedListener mClipChangedListener;

    /**
     * True while copied-text preview mode is active; onClick and onKeyDown check it to decide
     * between leaving the mode and their normal action.
     */
    boolean mCopiedPreviewFlag = false;

    int mCurrentApiVersion = Build.VERSION.SDK_INT;

    /**
     * Clipboard text collected so far; each clip is prefixed with "\n", and wordWrap drops empty
     * lines at newlines, so the leading newline adds no blank line.
     */
    String mCopiedData = "";

    /**
     * True from onPageStarted to onPageFinished; while set, the go button stops the load instead
     * of starting one.
     */
    boolean mWebLoading = false;

    /**
     * monitors the WebView's page loading events
     */
    WebViewClient mWebClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every navigation itself, so followed links
            // stay inside this screen.
            return false;
        }

        /**
         * when WebView scale changed, this monitor will note down the new
         * scale.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            mWebScale = newScale;
        }

        /**
         * this will be invoked at the webpage begin to load
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Preview stays disabled for the whole load and is enabled again only in
            // onPageFinished.
            setPreviewEnable(false);

            // The field shows the URL actually being loaded, including redirects and history
            // moves.
            mUrlEt.setText(url);
            mGoBtn.setImageResource(R.drawable.stop);

            mWebLoading = true;
        }

        /**
         * this will be invoked at the webpage finished to load
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // get the WebView content's width
            view.loadUrl("javascript:window.HTMLOUT.getContentWidth"
                    + "(document.getElementsByTagName('html')[0].scrollWidth);");

            // The width reaches getContentWidth through the bridge after this point; until then
            // mWebContentWidth keeps its previous value.
            setPreviewEnable(true);

            mGoBtn.setImageResource(R.drawable.go_disabled);
            mWebLoading = false;
        }
    };

    /**
     * Loads the typed address on the keyboard's Go action, or on Enter, which arrives as
     * IME_ACTION_UNSPECIFIED with a key event.
     */
    TextView.OnEditorActionListener mEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_GO:
                    loadWebpage();
                    break;
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        loadWebpage();
                    }
                    break;
                default:
                    break;
            }

            // Returning true consumes every editor action, including ones that trigger nothing.
            return true;
        }

    };

    /*
     * Handler that processes the delayed "preview" requests
     */
    Handler mHandler = new Handler() {
        // Runs the capture chosen in doPreview on the main thread; both branches return the folder
        // path on success or null on failure.
        @Override
        public void handleMessage(Message msg) {
            // Full folder path ending in "/", put into the message by doPreview.
            String folderName = msg.getData().getString(PREVIEW_MSG_DATA);
            String fileName = null;
            switch (msg.what) {
                case WEB_WHOLE_PREVIEW_MSG:
                    fileName = saveWebpage(mWebView, folderName);
                    break;
                case WEB_COPY_PREVIEW_MSG:
                    fileName = saveCopiedContent(folderName);
                default:
                    break;
            }

            // Cleared after either capture and either outcome, so the next clipboard session
            // starts from empty text.
            mCopiedData = "";

            // Null or empty means the capture failed and the failure toast is shown instead.
            if (fileName != null && !fileName.equals("")) {
                Intent i = new Intent(WebActivity.this, WebPreviewActivity.class);
                i.putExtra(WebPreviewActivity.EXTRA_START_MODE,
                        WebPreviewActivity.START_MODE_WEBPAGE);
                i.putExtra(WebPreviewActivity.EXTRA_WEB_FOLDER, fileName);
                // A RESULT_OK from the preview makes onActivityResult close this activity as well.
                startActivityForResult(i, PREVIEW_REQUEST_CODE);
            } else {
                Toast.makeText(WebActivity.this, R.string.fail_to_get_preview, Toast.LENGTH_SHORT)
                        .show();
            }

            // The wait overlay is hidden on both the success and the failure path.
            mWaitDialog.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        mWaitDialog = (LinearLayout) findViewById(R.id.wait_dialog);
        mWaitDialog.setVisibility(View.GONE);
        // setOnClickListener makes the view clickable even with a null listener, so the visible
        // overlay absorbs taps meant for controls beneath it.
        mWaitDialog.setOnClickListener(null);

        mOptionsBtn = (Button) findViewById(R.id.options);
        mOptionsBtn.setOnClickListener(this);

        mPreviewBtn = (Button) findViewById(R.id.preview);
        mPreviewBtn.setOnClickListener(this);
        // Preview starts disabled and is first enabled when a page finishes loading.
        setPreviewEnable(false);

        mGoBtn = (ImageButton) findViewById(R.id.go);
        mGoBtn.setOnClickListener(this);

        mUrlEt = (EditText) findViewById(R.id.url);
        mUrlEt.setOnEditorActionListener(mEditorListener);
        mUrlEt.setOnClickListener(this);
        mWebView = (WebView) findViewById(R.id.web);
        mLoadProgress = (ProgressBar) findViewById(R.id.load_progress);
        mLoadProgress.setVisibility(View.GONE);

        mBackBtn = (ImageButton) findViewById(R.id.back);
        mBackBtn.setOnClickListener(this);

        mForwardBtn = (ImageButton) findViewById(R.id.forward);
        mForwardBtn.setOnClickListener(this);

        mRefreshBtn = (ImageButton) findViewById(R.id.refresh);
        mRefreshBtn.setOnClickListener(this);

        mBookmarkBtn = (ImageButton) findViewById(R.id.bookmark);
        mBookmarkBtn.setOnClickListener(this);

        mAddBookmarkBtn = (ImageButton) findViewById(R.id.add);
        mAddBookmarkBtn.setOnClickListener(this);

        mCopiedPreview = (ImageView) findViewById(R.id.copied_preview);
        mCopiedPreview.setOnClickListener(this);

        // Called after all views are found, because the WebView callbacks set up here write to
        // mUrlEt, mGoBtn, mLoadProgress and mPreviewBtn.
        setupWeb();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and removed in onPause, so only clipboard changes made while
        // this screen is resumed are collected.
        initClipboard();
    }

    /**
     * Registers the clipboard listener on API 11 and above; on older versions no listener is set
     * and mClipMgr stays null.
     */
    private void initClipboard() {
        // Get a ClipboardManager object
        if (mCurrentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {

            // The listener is built once and reused, so onPause removes the same object that was
            // added.
            if (mClipChangedListener == null) {
                mClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {

                        ClipData clip = mClipMgr.getPrimaryClip();

                        // If preview mode now, do not handle any clip data
                        // changed events
                        if (mCopiedPreview.getVisibility() != View.GONE) {
                            // While the copied preview is on screen, further clips are ignored
                            // rather than appended.
                            return;
                        }

                        // Only handle this clip data’s first item
                        ClipData.Item item = clip.getItemAt(0);
                        // Only the first item of the clip is used; coerceToText turns non-text
                        // items into text before they are appended.
                        if (item != null) {
                            // concat the copied data which copied continuously
                            // when come from another applications
                            mCopiedData = mCopiedData + "\n" + item.coerceToText(WebActivity.this);

                            if (mCopiedData != null && !mCopiedData.equals("")) {
                                // Show right top preview area
                                mCopiedPreview.setVisibility(View.VISIBLE);
                                // In copied mode the preview button reads as continue and options
                                // reads as cancel; onClick gives both labels their mode-specific
                                // meaning.
                                mPreviewBtn.setText(R.string.web_continue);
                                mOptionsBtn.setText(R.string.cancel);

                                // render copied data to bitmap
                                Bitmap bmp = getCopiedPreviewBitmap();
                                mCopiedPreview.setImageBitmap(bmp);

                                // enable the copied preview flag
                                mCopiedPreviewFlag = true;
                            }
                        }
                    }
                };
            }

            // Looked up on every resume before the listener is added, which also keeps mClipMgr
            // set for onPause.
            mClipMgr = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            mClipMgr.addPrimaryClipChangedListener(mClipChangedListener);
        }

    }

    @SuppressLint({
            "JavascriptInterface", "SetJavaScriptEnabled"
    })
    private void setupWeb() {
        if (mWebView != null) {
            // set up a WebChromeClient object to monitor web loading progress
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // At 100 the bar is hidden; any lower value shows it with that value.
                    if (newProgress == WEB_LOAD_PROGRESS_MAX) {
                        mLoadProgress.setVisibility(View.GONE);
                    } else {
                        mLoadProgress.setVisibility(View.VISIBLE);
                        mLoadProgress.setProgress(newProgress);
                    }
                }
            });

            // WebView's settings and Clients, also we add JavaScript support
            WebSettings setting = mWebView.getSettings();
            // File access is off, JavaScript is on for the width bridge, and built-in zoom
            // controls are hidden.
            setting.setAllowFileAccess(false);
            setting.setBuiltInZoomControls(false);
            setting.setJavaScriptEnabled(true);
            // mWebClient drives the go/stop icon, the URL field, the preview button and the width
            // query on every load.
            mWebView.setWebViewClient(mWebClient);

            // start with default website
            mWebView.loadUrl(DEFAULT_URL);

            // user all possible way to let WebView can get focus/key event.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Focus is requested on every touch; returning false leaves the touch to the
                    // WebView's own handling.
                    mWebView.requestFocus();
                    return false;
                }
            });

            // add JavaScript Interface to retrieve WebView real content width.
            // The name of interface can be specified in your Javascript
            // statement, e.g.: window.HTMLOUT.getContentWidth
            // Before Android 4.2 a page could reach any method of the bridge through reflection.
            if (mCurrentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The name matches the window.HTMLOUT call in onPageFinished; below API 17 no
                // bridge is added, mWebContentWidth stays 0 and whole-page preview ends with
                // not_got_web_size.
                mWebView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCurrentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            // Same API guard as in initClipboard, which has set mClipMgr during the preceding
            // onResume.
            mClipMgr.removePrimaryClipChangedListener(mClipChangedListener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go:
                // While a page loads, the go button stops it instead of loading the typed address.
                if (mWebLoading) {
                    mWebView.stopLoading();
                } else {
                    loadWebpage();
                }
                break;
            case R.id.back:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    Toast.makeText(this, R.string.no_history, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.forward:
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                } else {
                    Toast.makeText(this, R.string.no_forward, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.refresh:
                mWebView.reload();
                break;
            case R.id.bookmark:
                Intent i = new Intent(this, BookmarkActivity.class);
                // The current title and URL go to BookmarkActivity, which can return a chosen URL
                // under the "data" extra.
                i.putExtra(BookmarkActivity.EXTRA_CURRENT_PAGE_TITLE, mWebView.getTitle());
                i.putExtra(BookmarkActivity.EXTRA_CURRENT_PAGE_URL, mWebView.getUrl());
                startActivityForResult(i, BOOKMARK_REQUEST_CODE);
                break;
            case R.id.add:
                // Opens a dialog prefilled from the current page; the bookmark is saved only on
                // OK.
                addBookmarkDialog();
                break;
            case R.id.preview:
                // Continue leaves copied mode but keeps mCopiedData, so later copies are appended
                // and the next preview renders all of the gathered text.
                if (mCopiedPreviewFlag) {
                    mCopiedPreviewFlag = false;
                    // Close right top preview area
                    mCopiedPreview.setVisibility(View.GONE);
                    mOptionsBtn.setText(R.string.options);
                    mPreviewBtn.setText(R.string.preview);
                } else {
                    // Outside copied mode, preview captures either the pending copied text or the
                    // whole page.
                    doPreview();
                }
                break;
            case R.id.options:
                // Cancel leaves copied mode and discards the gathered text; outside copied mode
                // this button closes the screen.
                if (mCopiedPreviewFlag) {
                    mCopiedPreviewFlag = false;
                    // Close right top preview area
                    mCopiedPreview.setVisibility(View.GONE);
                    mOptionsBtn.setText(R.string.options);
                    mPreviewBtn.setText(R.string.preview);
                    mCopiedData = "";
                } else {
                    finish();
                }
                break;
            case R.id.url:
                mUrlEt.selectAll();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back mirrors the options button: it leaves copied mode and drops the text, or closes
            // the screen.
            if (mCopiedPreviewFlag) {
                mCopiedPreviewFlag = false;
                // Close right top preview area
                mCopiedPreview.setVisibility(View.GONE);
                mOptionsBtn.setText(R.string.options);
                mPreviewBtn.setText(R.string.preview);
                mCopiedData = "";
            } else {
                finish();
            }
            // The back key is always consumed, so it never walks the WebView's history; the back
            // button does that.
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BOOKMARK_REQUEST_CODE && resultCode == RESULT_OK) {
            // A picked bookmark comes back as a URL string under "data"; an empty or missing value
            // is ignored.
            String url = data.getStringExtra("data");
            if (url != null && !url.equals("")) {
                mWebView.loadUrl(url);
            }
        } else if (requestCode == PREVIEW_REQUEST_CODE && resultCode == RESULT_OK) {
            // A completed preview is passed on to this activity's caller as RESULT_OK and this
            // screen closes.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Loads the address typed in the field after hiding the keyboard; empty input does nothing.
     */
    private void loadWebpage() {
        if (mUrlEt != null && mWebView != null) {
            hideInputMethod();
            String url = mUrlEt.getText().toString();
            if (url != null && !url.equals("")) {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }

                mWebView.loadUrl(url);
            }
        }
    }

    /**
     * click the "preview" button, this will trigger to handle the "preview"
     * event
     */
    private void doPreview() {
        // Without external storage no folder can be written, so the preview stops here with a
        // toast.
        if (!Base.isSDCardAvailable()) {
            Toast.makeText(this, R.string.insert_sdcard, Toast.LENGTH_SHORT).show();
            return;
        }

        // Use web page's title for the folder's name
        String webTitle = Base.deleteFilenamePossibleIllegalChar(mWebView.getTitle());
        // A null title gives a folder named from WEB plus the current time.
        if (webTitle == null)
            // Set a time name for this folder
            webTitle = WEB + Base.getCurrentTime(null);

        // The trailing "/" lets saveWebpage append "0.jpg" directly; saveCopiedContent adds one
        // more "/".
        webTitle = Environment.getExternalStorageDirectory().toString() + Base.SAVE_WEB_PATH
                + webTitle + "/";
        Message msg = null;

        // The overlay is shown before the delayed message is posted, so it is up when the capture
        // runs.
        mWaitDialog.setVisibility(View.VISIBLE);
        mWaitDialog.invalidate();

        // Pending copied text takes priority over capturing the whole page.
        if (mCopiedData != null && !mCopiedData.equals("")) {
            // handle after a PREVIEW_TIME_GAP delay
            msg = new Message();
            msg.what = WEB_COPY_PREVIEW_MSG;
            Bundle data = new Bundle();
            data.putString(PREVIEW_MSG_DATA, webTitle);
            msg.setData(data);
            mHandler.sendMessageDelayed(msg, PREVIEW_TIME_GAP);
        } else {
            // Scroll bars are turned off so they are not drawn into the captured images.
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);

            // handle after a PREVIEW_TIME_GAP delay
            msg = new Message();
            msg.what = WEB_WHOLE_PREVIEW_MSG;
            Bundle data = new Bundle();
            data.putString(PREVIEW_MSG_DATA, webTitle);
            msg.setData(data);
            mHandler.sendMessageDelayed(msg, PREVIEW_TIME_GAP);
        }
    }

    /**
     * Save the whole webpage to bitmap files, each bitmap is one page on paper
     * 
     * @param webview The WebView you want to save
     * @param folderName The folder you want to save the whole webpage
     * @return The path which contains all bitmap
     */
    private String saveWebpage(WebView webview, String folderName) {
        // Returns the folder path when every piece is saved, and null on bad input, a folder that
        // cannot be created, an unknown page size or a write error.
        String ret = folderName;
        if (webview == null || folderName == null || folderName.equals("")) {
            return null;
        } else {
            File folder = new File(folderName);
            if (!folder.exists() && !folder.mkdirs()) {
                return null;
            }
        }

        // Width comes from the bridge-reported width and height from getContentHeight, both
        // multiplied by the current zoom scale to give drawn pixels.
        int bmpWidth = (int) ((mWebContentWidth) * webview.getScale());
        int bmpHeight = (int) ((webview.getContentHeight()) * webview.getScale());

        // A zero size, as when the bridge has not reported yet, deletes the new folder and fails.
        if (bmpWidth <= 0 || bmpHeight <= 0) {
            Base.deleteFile(new File(folderName));
            Toast.makeText(this, R.string.not_got_web_size, Toast.LENGTH_SHORT).show();
            return null;
        }

        float ratio = 1;
        float startX = 0;
        int maxHeight = 0;

        // Pages wider than A4 scale the piece height by the same ratio, e.g. twice the A4 width
        // gives pieces twice the A4 height, so each piece keeps the A4 proportions.
        if (bmpWidth > PaperSize.getWidth(PaperSize.INDEX_A4)) {
            ratio = bmpWidth / (float) PaperSize.getWidth(PaperSize.INDEX_A4);
        }

        // Height of each piece
        maxHeight = (int) (PaperSize.getHeight(PaperSize.INDEX_A4) * ratio);

        // Covert all bitmaps to same width
        int picWidth = bmpWidth > PaperSize.getWidth(PaperSize.INDEX_A4) ? bmpWidth
                : PaperSize.getWidth(PaperSize.INDEX_A4);

        // We want bmp located at center of paper
        startX = bmpWidth < PaperSize.getWidth(PaperSize.INDEX_A4)
                ? (PaperSize.getWidth(PaperSize.INDEX_A4) - bmpWidth) / 2.0f
                : 0;

        // How many pieces needed to contain the bitmap
        int pieces = bmpHeight / maxHeight;
        // Rounds up: a height of 2500 with pieces of 1000 gives 2 full pieces plus 1 partial, so
        // 3.
        pieces = bmpHeight % maxHeight > 0 ? pieces + 1 : pieces;

        Bitmap bitmap;

        // Scrolling to the top makes the canvas offsets below line up with the start of the page.
        webview.scrollTo(0, 0);

        // Save each bitmap piece
        for (int i = 0; i < pieces; i++) {
            // RGB_565 has no alpha; one piece-sized bitmap is created, saved and recycled per
            // loop.
            bitmap = Bitmap.createBitmap(picWidth, maxHeight, Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // Shifts the page up by i piece heights and right by startX, so piece 1 shows page
            // rows maxHeight to 2*maxHeight-1, centered if narrower than A4.
            canvas.translate(startX, -(maxHeight * i));
            webview.draw(canvas);
            // folderName already ends in "/", so this gives ".../0.jpg", ".../1.jpg" and so on.
            String pic = folderName + i + JPG_SUFFIX;
            try {
                ImageUtil.saveBmpToPicture(pic, bitmap);
            } catch (IOException e) {
                Toast.makeText(this, R.string.webpage_gen_pic_err, Toast.LENGTH_SHORT).show();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                bitmap.recycle();
                // On a write error the whole folder, including pieces already saved, is deleted
                // before returning null.
                Base.deleteFile(new File(folderName));
                return null;
            }

            bitmap.recycle();
        }

        return ret;
    }

    /**
     * Wraps mCopiedData to the A4 text width and writes it page by page as JPEGs into folderName,
     * returning that path or null on failure.
     */
    private String saveCopiedContent(String folderName) {
        File folder = null;
        String fileName;

        folder = new File(folderName);
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }

        String text = mCopiedData;

        int[] paperSize = PaperSize.getSize(PaperSize.INDEX_A4);

        Paint paint = new Paint();

        paint.setTextSize(PaperSize.TEXT_SIZE);

        // page width minus left and right margins
        int wrapWidth = paperSize[0] - PaperSize.TEXT_MARGIN_A4_LEFT
                - PaperSize.TEXT_MARGIN_A4_RIGHT;

        // Each entry of lines is one drawn row; hard newlines and width overflow both start a new
        // entry.
        String[] lines = wordWrap(text, wrapWidth, paint);

        // get Font height
        Rect bounds = new Rect();
        // The bounding box of the copied text measured on one line gives the glyph height used for
        // the line spacing.
        paint.getTextBounds(text, 0, text.length() - 1, bounds);

        // page height minus top and bottom margins
        int canvasHeight = paperSize[1] - PaperSize.TEXT_MARGIN_A4_TOP
                - PaperSize.TEXT_MARGIN_A4_BOTTOM;
        // Whole lines that fit, e.g. a text area of 1000 with a 20-pixel glyph height plus line
        // margin of 5 gives 40 lines per page.
        int linePerPage = canvasHeight / (bounds.height() + PaperSize.TEXT_MARGIN_A4_LINE);

        Bitmap bmp;

        // Rounds up: 45 lines at 40 per page gives 2 pages, the second holding 5 lines.
        int pages = lines.length / linePerPage + (lines.length % linePerPage > 0 ? 1 : 0);

        for (int i = 0; i < pages; i++) {
            // folderName already ends in "/", so this path holds a double slash before the index.
            fileName = folderName + "/" + i + JPG_SUFFIX;
            // Page i draws lines from i*linePerPage onward; the last page may hold fewer lines.
            bmp = saveCopiedContentToBitmap(lines, i * linePerPage, linePerPage,
                    bounds.height() + PaperSize.TEXT_MARGIN_A4_LINE);
            try {
                ImageUtil.saveBmpToPicture(fileName, bmp);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                Base.deleteFile(folder);
                return null;
            }
        }

        return folderName;
    }

    /**
     * Builds the thumbnail from the same layout as saveCopiedContent but renders only the last
     * page.
     */
    private Bitmap getCopiedPreviewBitmap() {
        String text = mCopiedData;

        int[] paperSize = PaperSize.getSize(PaperSize.INDEX_A4);

        Paint paint = new Paint();

        paint.setTextSize(PaperSize.TEXT_SIZE);

        // page width minus left and right margins
        int wrapWidth = paperSize[0] - PaperSize.TEXT_MARGIN_A4_LEFT
                - PaperSize.TEXT_MARGIN_A4_RIGHT;

        String[] lines = wordWrap(text, wrapWidth, paint);

        // get Font height
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length() - 1, bounds);

        // page height minus top and bottom margins
        int canvasHeight = paperSize[1] - PaperSize.TEXT_MARGIN_A4_TOP
                - PaperSize.TEXT_MARGIN_A4_BOTTOM;
        int linePerPage = canvasHeight / (bounds.height() + PaperSize.TEXT_MARGIN_A4_LINE);

        Bitmap bmp;

        int pages = lines.length / linePerPage + (lines.length % linePerPage > 0 ? 1 : 0);

        // Starts at the first line of the last page, e.g. 45 lines at 40 per page start at index
        // 40.
        bmp = saveCopiedContentToBitmap(lines, (pages - 1) * linePerPage, linePerPage,
                bounds.height() + PaperSize.TEXT_MARGIN_A4_LINE);

        return bmp;
    }

    /**
     * Draws up to count lines from index start onto a white A4-sized ARGB_4444 bitmap at the left
     * and top text margins.
     */
    private Bitmap saveCopiedContentToBitmap(String[] lines, int start, int count, int lineHeight) {
        int size[] = PaperSize.getSize(PaperSize.INDEX_A4);
        Bitmap bmp = Bitmap.createBitmap(size[0], size[1], Config.ARGB_4444);

        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();

        paint.setColor(Color.WHITE);

        canvas.drawRect(0, 0, size[0], size[1], paint);

        paint.setColor(Color.BLACK);

        paint.setTextSize(PaperSize.TEXT_SIZE);

        // top margin
        float top = PaperSize.TEXT_MARGIN_A4_TOP;

        for (int i = 0; i < count; i++) {
            // Slots past the end of the array draw nothing, so a short last page leaves its lower
            // part blank.
            if (start + i < lines.length) {
                // drawn at the left margin
                canvas.drawText(lines[start + i], 0, lines[start + i].length(),
                        PaperSize.TEXT_MARGIN_A4_LEFT, top, paint);
            }
            top += lineHeight;
        }

        return bmp;
    }

    /**
     * wrap a string by fixed sized width
     * 
     * @return a set of string that the text hold
     */
    public static String[] wordWrap(String text, float lineWidth, Paint p) {
        // Greedy wrap by measured character width: a character joins the line while the sum stays
        // strictly below lineWidth, otherwise the line is flushed and the character starts the
        // next one; with width 10 and each char 4, "abcd" gives "ab" and "cd".
        Vector<String> lines = new Vector<String>();
        char c;
        float charWidth = 0;
        float lineCharSum = 0;
        String line = "";
        String[] result;

        // Null text or paint returns null instead of an array.
        if (text == null || p == null) {
            return null;
        }

        for (int i = 0; i < text.length(); i++) {
            char[] chars = new char[1];
            chars[0] = text.charAt(i);
            float[] widths = new float[1];
            // Each character is measured alone, so kerning between neighbours is not counted.
            p.getTextWidths(chars, 0, 1, widths);
            c = chars[0];

            if (c == '\n') {
                // Only non-empty lines are flushed at a newline, so consecutive newlines produce
                // no blank rows.
                if (!line.equals("")) {
                    lines.add(line);
                }

                line = "";
                lineCharSum = 0;
                continue;
            }

            charWidth = widths[0];

            if (lineCharSum + charWidth < lineWidth) {
                line += c;
                lineCharSum += charWidth;
            } else {
                // The flushed line can be empty when a single character is as wide as lineWidth or
                // wider.
                lines.add(line);
                line = "" + c;
                lineCharSum = 0;
                lineCharSum += charWidth;
            }
        }

        // The final line is always added, even when empty: "x\n" gives "x" and "".
        lines.add(line);

        result = new String[lines.size()];

        lines.copyInto(result);

        return result;
    }

    /**
     * a inner class which offers API for Javascript
     */
    class JavaScriptInterface {
        /**
         * get the Content width of WebView page
         * 
         * @param value the width value as string format
         */
        @JavascriptInterface
        public void getContentWidth(String value) {
            // Called from the page script in onPageFinished; parseInt throws NumberFormatException
            // for text that is not an integer.
            if (value != null) {
                mWebContentWidth = Integer.parseInt(value);
            }
        }
    }

    /**
     * Sets the enabled state and the matching text color together, white when enabled and gray
     * when disabled.
     */
    private void setPreviewEnable(boolean enable) {
        if (mPreviewBtn != null) {
            if (enable) {
                mPreviewBtn.setEnabled(true);
                mPreviewBtn.setTextColor(Color.WHITE);
            } else {
                mPreviewBtn.setEnabled(false);
                mPreviewBtn.setTextColor(DISABLE_TEXT_COLOR);
            }
        }
    }

    /**
     * Hide the soft input method if it pops up
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of the view that currently has focus.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * The URL field falls back to the address typed in mUrlEt when the WebView has no URL yet;
     * both fields stay editable before OK.
     */
    private void addBookmarkDialog() {
        LayoutInflater li = getLayoutInflater();

        View v = li.inflate(R.layout.add_bookmark_view, null);

        final TextView titleTv = (TextView) v.findViewById(R.id.bookmark_title);
        titleTv.setText(mWebView.getTitle());

        final TextView urlTv = (TextView) v.findViewById(R.id.bookmark_url);

        if (mWebView.getUrl() != null && !mWebView.getUrl().equals("")) {
            urlTv.setText(mWebView.getUrl());
        } else {
            urlTv.setText(mUrlEt.getText().toString());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.bookmark_current_webpage);
        builder.setView(v);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves whatever title and URL the dialog's fields hold when OK is pressed.
                addCurrentPageToBookmark(titleTv.getText().toString(), urlTv.getText().toString());
            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Inserts a bookmark unless a row with exactly the same url exists; an empty url only shows a
     * toast.
     */
    private void addCurrentPageToBookmark(String title, String url) {
        if (url != null && !url.equals("")) {
            String where = "url = ?";
            String[] selectionArgs = {
                url
            };

            // The "?" placeholder is bound to url, so the URL is matched as a value, not inserted
            // into the SQL text.
            Cursor c = getContentResolver().query(PrinterDatabase.WebBookmark.CONTENT_URI, null, where,
                    selectionArgs, null);

            // Any matching row counts as a duplicate and nothing is inserted.
            if (c.moveToFirst()) {
                Toast.makeText(this, R.string.bookmark_exists, Toast.LENGTH_SHORT).show();
            } else {
                ContentValues values = new ContentValues();
                values.put("url", url);
                values.put("title", title);

                // A null Uri from insert is reported as a failed bookmark.
                Uri resultUri = getContentResolver().insert(PrinterDatabase.WebBookmark.CONTENT_URI, values);

                if (resultUri != null) {
                    Toast.makeText(this, R.string.bookmark_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.bookmark_failed, Toast.LENGTH_SHORT).show();
                }
            }

            // The cursor is closed on both the duplicate and the insert path.
            c.close();
        } else {
            Toast.makeText(this, R.string.url_null, Toast.LENGTH_SHORT).show();
        }
    }
}
