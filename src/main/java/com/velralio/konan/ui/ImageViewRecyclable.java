/*
 * When setImageBitmap is given a different bitmap, the view shows the new one first and then
 * recycles the one it held before, so the old bitmap is never drawn after it is recycled.
 */
package com.velralio.konan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * An ImageView that recycles the bitmap it showed when it is given a new one.
 */
public class ImageViewRecyclable extends ImageView {

    private Bitmap mBitmap;

    public ImageViewRecyclable(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Nothing is recycled when the same bitmap is set again, since it is still on screen, or
        // when the old bitmap is already recycled.
        if (mBitmap != null && mBitmap != bm && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = bm;
    }
}
