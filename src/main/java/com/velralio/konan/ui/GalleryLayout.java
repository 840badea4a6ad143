/*
 * Shows a horizontal strip of image thumbnails, one per file path, with one thumbnail highlighted
 * as selected. setAdapter builds every child up front from the GalleryAdapter. Decoding each
 * bitmap records an image width and height in the adapter, which onMeasure and onLayout then use
 * to size each cell to the image aspect ratio. A tap or setSelectedIndex moves the highlight,
 * scrolls the parent by one cell when the new thumbnail is off screen, and notifies the listener.
 * onSelected casts the parent to HorizontalScrollView, so this layout must sit directly inside
 * one.
 */
package com.velralio.konan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velralio.konan.R;
import com.velralio.konan.util.ImageUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class GalleryLayout extends LinearLayout {

    private final static int SELECTED_COLOR = 0xFF00AEEF;
    /**
     * Default sample size that GalleryAdapter passes to ImageUtil.getBitmapByPath until
     * setSampleSize changes it.
     */
    private final static int SAMPLE_SIZE = 5;
    /**
     * Starts at 0, so the first selection clears the highlight of child 0.
     */
    private int mSelectedIndex;
    private Context mContext;
    private GalleryAdapter mAdapter;
    /**
     * Pixels of padding on every side of each thumbnail. It is also subtracted from the height and
     * added to the width when sizing each cell.
     */
    private static final int BORDER_GAP = 4;
    public OnSelectedChangedListener mOnSelectedChangedListener;

    public interface OnSelectedChangedListener {
        void onSelectedChangedListener(int position);
    }

    public GalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setAdapter(GalleryAdapter adapter) {
        mAdapter = adapter;
        // the views of an earlier adapter go
        removeAllViews();

        // Every item's view is created now with a null convertView, so all bitmaps are decoded
        // here and no view is reused.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each click listener keeps its own position.
            final int index = i;

            // getView also updates the adapter's viewWidth and viewHeight, which onMeasure and
            // onLayout read afterwards.
            View view = adapter.getView(i, null, null);

            view.setPadding(BORDER_GAP, BORDER_GAP, BORDER_GAP, BORDER_GAP);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onSelected(index);
                }

            });
            
            setOrientation(HORIZONTAL);
            
            addView(view);
        }
        
        requestLayout();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelectedIndex(int index) {

        onSelected(index);

    }

    private void onSelected(int index) {
        // Children are cast to ImageViewRecyclable, the type GalleryAdapter.getView creates. The
        // old highlight is cleared before the new one is painted, so only one thumbnail is
        // coloured.
        ImageViewRecyclable currentSelectedView = (ImageViewRecyclable) this
                .getChildAt(mSelectedIndex);
        currentSelectedView
                .setBackgroundColor(Color.TRANSPARENT);

        ImageViewRecyclable newSelectedView = (ImageViewRecyclable) this
                .getChildAt(index);
        newSelectedView.setBackgroundColor(SELECTED_COLOR);

        // scroll if not in screen
        Rect r = new Rect();
        ((HorizontalScrollView) getParent()).getHitRect(r);

        // getLocalVisibleRect is false only when no part of the view shows, so a partly visible
        // thumbnail is not scrolled. Scrolling moves one cell width towards the side the selection
        // moved to.
        if (!newSelectedView.getLocalVisibleRect(r)) {
            if (mSelectedIndex < index) {
                ((HorizontalScrollView) getParent()).scrollBy(
                        newSelectedView.getWidth(), 0);
            } else if (mSelectedIndex > index) {
                ((HorizontalScrollView) getParent()).scrollBy(
                        -newSelectedView.getWidth(), 0);
            }
        }
        
        mSelectedIndex = index;

        if (mOnSelectedChangedListener != null) {
            mOnSelectedChangedListener.onSelectedChangedListener(index);
        }
    }

    public void setSampleSize(int size) {
        // Requires setAdapter to have been called first, and affects only views built after this
        // call.
        mAdapter.setSampleSize(size);
    }

    public void setOnSelectedChangedListener(
            OnSelectedChangedListener onSelectedChangedListener) {
        mOnSelectedChangedListener = onSelectedChangedListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (mAdapter != null) {

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int viewWidth = mAdapter.getViewWidth();

            int viewHeight = mAdapter.getViewHeight();

            int desiredHeight;
            // An exact height is taken as given; otherwise the height comes from the last decoded
            // image.
            if (heightMode == MeasureSpec.EXACTLY) {
                desiredHeight = heightSize;
            } else if (heightMode == MeasureSpec.AT_MOST) {
                desiredHeight = viewHeight;
            } else {
                desiredHeight = viewHeight;
            }

            int desiredWidth;
            if (viewWidth > 0 && viewHeight > 0) {
                // Each cell keeps the image aspect ratio after removing the gap. For example,
                // height 104 with a 300x200 image gives (100*300/200)+4 = 154 per cell, and 5
                // items give 770, unless the width spec is EXACTLY.
                desiredWidth = ((desiredHeight - BORDER_GAP) * viewWidth / viewHeight + BORDER_GAP);
            } else {
                // With no size known, each cell is square.
                desiredWidth = desiredHeight;
            }

            desiredWidth *= mAdapter.getCount();

            if (widthMode == MeasureSpec.EXACTLY) {
                desiredWidth = widthSize;
            }

            setMeasuredDimension(desiredWidth, desiredHeight);
        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAdapter != null) {
            int childHeight = b - t;

            int viewWidth = mAdapter.getViewWidth();

            int viewHeight = mAdapter.getViewHeight();

            // Uses the same cell width as onMeasure. With height 104 and a 300x200 image, child i
            // spans i*154 to (i+1)*154 at full height.
            childHeight -= BORDER_GAP;

            int designedWidth;
            if (viewWidth > 0 && viewHeight > 0) {
                designedWidth = (childHeight * viewWidth / viewHeight + BORDER_GAP);
            } else {
                // Makes a square cell of the full height, matching onMeasure's fallback.
                designedWidth = (childHeight + BORDER_GAP);
            }

            // Children are placed in this view's own coordinates, whatever its offset in the parent.
            for (int i = 0; i < getChildCount(); i++) {

                View child = getChildAt(i);

                int left = i * designedWidth;
                int right = (i + 1) * designedWidth;

                child.layout(left, 0, right, b - t);
            }
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    public static class GalleryAdapter extends BaseAdapter {

        private Context context;
        private List<String> list;
        private int viewWidth;
        private int viewHeight;
        /**
         * Only affects highlighting while views are built in getView. Values outside the list are
         * ignored by setSelectedIndex.
         */
        private int selectedIndex;
        private int sampleSize;

        public GalleryAdapter(Context context, List<String> list) {
            this.context = context;
            this.list = list;
            sampleSize = SAMPLE_SIZE;
        }

        /**
         * Only views built after this call get the highlight; views already built are unchanged.
         */
        public void setSelectedIndex(int selectedIndex) {
            if (list != null) {
                if (selectedIndex >= 0 && selectedIndex < list.size()) {
                    this.selectedIndex = selectedIndex;
                }
            }
        }

        public void setSampleSize(int size) {
            sampleSize = size;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public int getViewWidth() {
            return viewWidth;
        }

        public int getViewHeight() {
            return viewHeight;
        }

        public void setViewWidth(int w) {
            viewWidth = w;
        }

        public void setViewHeight(int h) {
            viewHeight = h;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewRecyclable view = null;

            if (convertView == null) {
                view = new ImageViewRecyclable(context);
                convertView = view;
            } else {
                view = (ImageViewRecyclable) convertView;
            }

            try {
                Bitmap bmp = ImageUtil.getBitmapByPath(list.get(position),
                        sampleSize);

                // The first decoded image sets both sizes. Later images keep that height and take
                // a width from their own ratio. For example, after a 400x300 image a 600x300 image
                // sets viewWidth to 300*600/300 = 600, so the stored width belongs to the last
                // image decoded.
                if (viewHeight == 0) {
                    viewWidth = bmp.getWidth();
                    viewHeight = bmp.getHeight();
                } else {
                    viewWidth = (int) ((float) viewHeight * bmp.getWidth() / bmp
                            .getHeight());
                }
                view.setImageBitmap(bmp);

                if (position == selectedIndex) {
                    view.setBackgroundColor(SELECTED_COLOR);
                }

            } catch (IOException e) {
                if (e instanceof FileNotFoundException) {
                    Toast.makeText(context, R.string.file_not_found,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT)
                            .show();
                }
            }

            return convertView;
        }

    }
}
