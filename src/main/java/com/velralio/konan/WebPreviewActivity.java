/*
 * Shows the image files of one folder as swipeable pages with a matching thumbnail strip, then
 * hands the folder to a print preview. onCreate sets the title from the start mode and calls init,
 * which lists and sorts the files and sizes their decoding from folder size and free memory before
 * wiring both adapters. A thumbnail pick moves the pager and a page swipe moves the thumbnail
 * selection, so both stay on the same index. Tapping a page toggles full screen; back or cancel
 * deletes the folder, and any print preview result closes this screen.
 */
package com.velralio.konan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velralio.konan.ui.GalleryLayout;
import com.velralio.konan.ui.MovingImage;
import com.velralio.konan.ui.MovingViewPager;
import com.velralio.konan.util.Base;
import com.velralio.konan.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a preview activity for web page and email print
 * which will display the pictures of the given folder
 * by viewpager, together with a thumbnail gallery.
 * Clicking a page toggles full screen preview.
 * For printing, it will jump to print preview.
 */
public class WebPreviewActivity extends FragmentActivity 
	implements View.OnClickListener{
	
/**
 * Matched in onActivityResult to tell the print preview's reply apart from other results.
 */
private static final int REQUEST_CODE_PREVIEW_PRINT = 201;
	
	public static final String EXTRA_WEB_FOLDER = "web.extra.folder";
	public static final String EXTRA_START_MODE = "web.preview.mode";
	
	/**
	 * Values for EXTRA_START_MODE; any value other than START_MODE_EMAIL, including a missing
	 * extra, is handled as a web page.
	 */
	public static final int START_MODE_WEBPAGE = 101;
	public static final int START_MODE_EMAIL = 102;
	
	/**
	 * Fallback preview sample size, kept when the folder is missing or free memory is reported as
	 * zero or less.
	 */
	private static final int PREVIEW_UNSELECTED_SAMPLE_SIZE = 3;
	private static final int THUMBNAIL_SAMPLE_SIZE = 5;
	private static final int THUMBNAIL_IMAGE_SCALE = 8;

	RelativeLayout mTitleBar;
	MovingViewPager mPreviewPages;
	Button mPrintBtn;
	Button mCancelBtn;
	RelativeLayout mThumbnailArea;
	GalleryLayout mThumbnail;
	TextView mTitleTv;
	
	List<String> mPicPathList;
	GalleryLayout.GalleryAdapter mThumbAdapter;
	PreviewPagesAdapter mPreviewPagesAdapter;
	
	/**
	 * One flag for the whole pager, flipped on every page tap, so the next tap on any page leaves
	 * full screen.
	 */
	boolean mFullScreenPreview = false;
	int mPreviewSampleSize = PREVIEW_UNSELECTED_SAMPLE_SIZE;
	/**
	 * Replaced in init by the preview sample size times the thumbnail scale, e.g. 3 × 8 = 24.
	 */
	int mThumbnailSampleSize = THUMBNAIL_SAMPLE_SIZE;
	String mFolder;
	
	int mStartMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.activity_web_preview);

		mTitleBar = (RelativeLayout) findViewById(R.id.title_bar);
		mTitleTv = (TextView) findViewById(R.id.title);
		mPreviewPages = (MovingViewPager) findViewById(R.id.preview_pages);
		mThumbnail = (GalleryLayout) findViewById(R.id.thumbnail_gallery);
		mCancelBtn = (Button) findViewById(R.id.cancel);
		mPrintBtn = (Button) findViewById(R.id.print);
		mThumbnailArea = (RelativeLayout) findViewById(R.id.thumbnail);
		
		mCancelBtn.setOnClickListener(this);
		mPrintBtn.setOnClickListener(this);
		
		mStartMode = getIntent().getIntExtra(EXTRA_START_MODE, START_MODE_WEBPAGE);
		if (mStartMode == START_MODE_EMAIL) {
			mTitleTv.setText(R.string.email_preview);
		} else {
			mTitleTv.setText(R.string.web_preview);
		}
		
		// Runs after the views are bound because it sets adapters and listeners on mThumbnail and
		// mPreviewPages.
		init();
	}
	
	private void init() {
		mFolder = getIntent().getStringExtra(EXTRA_WEB_FOLDER);
		// With no folder extra nothing is loaded; mPicPathList stays null, which getCount reports
		// as zero pages.
		if (mFolder == null) {
			Toast.makeText(this, R.string.web_preview_input_null, Toast.LENGTH_SHORT).show();
			return;
		}
		
		mPicPathList = new ArrayList<String>();
		File folderFile = new File(mFolder);
		if (folderFile.exists()) {
			String[] pictures = folderFile.list();
			for (int i = 0; i < pictures.length; i++) {
				// Names are appended straight to the folder string, so the extra is expected to
				// end with a path separator.
				mPicPathList.add(mFolder + pictures[i]);
			}
			// Sorting fixes the page order, and the same list backs both adapters, so thumbnail i
			// and page i are the same file.
			Collections.sort(mPicPathList);
			mPreviewSampleSize = calculatePreviewSampleSize();
			// Thumbnails decode with a coarser sample size than pages, e.g. a preview size of 2
			// gives thumbnails 16.
			mThumbnailSampleSize = (int)(mPreviewSampleSize*calculateThumbnailScale());
			mThumbAdapter = 
					new GalleryLayout.GalleryAdapter(this, mPicPathList);
			mThumbAdapter.setSampleSize(mThumbnailSampleSize);
			// Thumbnail height is one eighth of the screen height in pixels, e.g. 160 on a
			// 1280-pixel-high screen.
			mThumbAdapter.setViewHeight(getScreenHeight()/8);
			mThumbnail.setAdapter(mThumbAdapter);
			mThumbnail.setOnSelectedChangedListener(mOnThumbnailSelectedChangedListener);
			mPreviewPagesAdapter = new PreviewPagesAdapter();
			mPreviewPages.setAdapter(mPreviewPagesAdapter);
			// Swiping starts enabled; convertPreviewMode turns it off only while a page is full
			// screen.
			mPreviewPages.setScrollEnabled(true);
			mPreviewPages.setOnPageChangeListener(mPageChangeListener);
		} else {
			Toast.makeText(this, R.string.directory_not_exist, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back removes the folder before the default handling closes the activity, as the cancel
		// button does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFolder!= null) {
				File file = new File(mFolder);
				Base.deleteFile(file);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	GalleryLayout.OnSelectedChangedListener
	mOnThumbnailSelectedChangedListener = new 
	GalleryLayout.OnSelectedChangedListener() {
		
		@Override
		public void onSelectedChangedListener(int index) {
			// Scrolls smoothly to the page; the resulting onPageSelected sets the thumbnail
			// selection to the same index.
			mPreviewPages.setCurrentItem(index, true);
			
		}
	};
	
	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			mThumbnail.setSelectedIndex(position);
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Every preview page carries this ID, set in instantiateItem, so a tap on any page toggles
		// full screen for that image.
		case R.id.web_page_preview:
			mFullScreenPreview = !mFullScreenPreview;
			convertPreviewMode(mFullScreenPreview, (MovingImage)v);
			break;
		case R.id.cancel:
			if (mFolder!= null) {
				File file = new File(mFolder);
				Base.deleteFile(file);
			}
			finish();
			break;
		case R.id.print:
			Intent intent = new Intent(this, PrintPreviewActivity.class);
			// The print preview receives the folder path, not the sorted list, and the folder is
			// left in place for it.
			intent.putExtra(PrintPreviewActivity.PIC_PATH_EXTRA, mFolder);
			// print preview start modes: 207 for email, 206 for web page
			if (mStartMode == START_MODE_EMAIL) {
				intent.putExtra(PrintPreviewActivity.START_MODE_EXTRA, PrintPreviewActivity.START_FROM_EMAIL);
			} else {
				intent.putExtra(PrintPreviewActivity.START_MODE_EXTRA, PrintPreviewActivity.START_FROM_WEB);
			}
			startActivityForResult(intent, REQUEST_CODE_PREVIEW_PRINT);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Success is passed back to this activity's caller; with any other result this screen
		// still closes.
		if (requestCode == REQUEST_CODE_PREVIEW_PRINT && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else if (requestCode == REQUEST_CODE_PREVIEW_PRINT && resultCode != RESULT_OK) {
			finish();
		}
	}

	/**
	 * Builds one MovingImage per path when the pager asks for it, decoding at mPreviewSampleSize
	 * and adding it to the pager itself.
	 */
	class PreviewPagesAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPicPathList != null ? mPicPathList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			MovingImage image = null;
			// An out-of-range position adds nothing and returns null.
			if (position < mPicPathList.size() && position >= 0) {
				image = new MovingImage(WebPreviewActivity.this);
				try {
					Bitmap bmp = ImageUtil.getBitmapByPath(mPicPathList.get(position), mPreviewSampleSize);
					image.setImageSrc(bmp);
				} catch (IOException e) {
					 Toast.makeText(WebPreviewActivity.this, e.getMessage(), 
							 	Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} 
				image.setOnClickListener(WebPreviewActivity.this);
				image.setTag(Integer.valueOf(position));
				// ID used in onClick to recognize a preview page
				image.setId(R.id.web_page_preview);
				( (ViewPager)container).addView(image);
			}
			return image;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			// Removes only positions that instantiateItem could have filled, matching its range
			// check.
			if (position < mPicPathList.size() && position >= 0) {
				MovingImage view = (MovingImage) object;
				((ViewPager)container).removeView(view);
			}
		}
		
	}

	/**
	 * Entering full screen lets the tapped image move and stops pager swipes so drags pan the
	 * image, and hides the title bar and thumbnails; leaving shows them again and resets that
	 * image's scale.
	 */
	private void convertPreviewMode(boolean isFullScreen, MovingImage view) {
		view.setEnableMoving(isFullScreen);
		mPreviewPages.setScrollEnabled(!isFullScreen);
		if (isFullScreen) {
			mTitleBar.setVisibility(View.GONE);
			mThumbnail.setVisibility(View.GONE);
			mThumbnailArea.setVisibility(View.GONE);
		} else {
			mTitleBar.setVisibility(View.VISIBLE);
			mThumbnail.setVisibility(View.VISIBLE);
			mThumbnailArea.setVisibility(View.VISIBLE);
			view.resetImageScale();
			mPreviewPages.invalidate();
		}
	}
	
	/**
	 * Picks a decode sample size from folder size against free memory: twice the file total for
	 * pages, plus that doubled total divided by the thumbnail scale, rounded up against memory
	 * treated as kilobytes. E.g. 4096 KB of files and 4096 KB free give 8192 + 1024 = 9216 needed
	 * and ceil(9216/4096) = 3.
	 */
	private int calculatePreviewSampleSize() {
		int result = PREVIEW_UNSELECTED_SAMPLE_SIZE;
		// Calculate total bitmap size according to fileList
		File file = new File(mFolder);
		long totalBitmapSizeKB = 0;
		if (file.exists()) {
			File[] tmpFile = file.listFiles();
			for (int i=0; i<tmpFile.length; i++) {
				// File sizes on disk, summed in whole kilobytes per file, stand in for bitmap
				// size; a file under 1 KB adds 0, and an empty folder gives a result of 0.
				totalBitmapSizeKB += (tmpFile[i].length())/1024;
			}
		} else {
			return result;
		}
		
		// calculate necessary memory size for preview picture and thumbnail pictures
		long availableMemorySizeKB = Base.getAvailableMemory();
		// A non-positive value from Base.getAvailableMemory keeps the default of 3 and avoids
		// dividing by zero.
		if (availableMemorySizeKB <= 0) {
			//in case there is no memory for bitmap loading
			return result;
		}
		float thumbnailScale = calculateThumbnailScale();
		//rate 2 = Bitmap.Config.RGB_565
		long necessaryMemorySizeKB = (long)(2*totalBitmapSizeKB+2*totalBitmapSizeKB/thumbnailScale); 
		
		// calculate previews sample size
		result = (int)Math.ceil((double)necessaryMemorySizeKB/availableMemorySizeKB); 
		return result;
	}
	
	/**
	 * Returns the fixed factor 8, used both in the memory estimate and to derive
	 * mThumbnailSampleSize.
	 */
	private float calculateThumbnailScale() {
		return THUMBNAIL_IMAGE_SCALE;
	}
	
	// Converts dp to pixels using the display density
	private int getPixelFromDp(int dpVal) {
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int pixel = (int) (dpVal*dm.density);
		return pixel;
	}
	
	public int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		return screenWidth;
	}
	
	public int getScreenHeight() {
		// Height in pixels of the default display, used to size the thumbnails.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		return screenHeight;
	}
	
}
