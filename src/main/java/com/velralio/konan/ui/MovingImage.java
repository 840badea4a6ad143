package com.velralio.konan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velralio.konan.util.ImageUtil;

import java.io.IOException;

/**
 * A view that draws one bitmap fitted to its bounds and, while moving is enabled, lets the user
 * pinch to zoom and drag to pan. Touch handling only adds up the steps of its events; onDraw
 * applies what has been added up to mMatrix and to the mSrc* bounds, and starts the sum anew.
 */
public class MovingImage extends View {

    public static final String TAG = "KONAN";

    Context mContext;

    String mSrcPath;

    Bitmap mSrc;

    int mBackgroundColor;

    // mEnableMoving is switch to change a MovingImage view to a static ImageView
    boolean mEnableMoving = false;

    // The initial scale factor depends on the size of SRC image
    float mInitScale;

    // used for compute the total translate/scale from source image
    float mTotalTranslateX;

    float mTotalTranslateY;

    /**
     * Product of mInitScale and every pinch step applied so far. It is changed only in onDraw, and
     * touch clamping reads it to keep zoom within mInitScale and mInitScale * MAX_SCALE_FACTOR.
     */
    float mTotalScale;

    // the left/right/top/bottom positions of actual source image after transform
    float mSrcLeft;

    float mSrcRight;

    float mSrcTop;

    float mSrcBottom;

    // The maximum scale factor (relative to the initial scale)
    private static final float MAX_SCALE_FACTOR = 4.0f;

    private static final int STATUS_INIT = 0;

    private static final int STATUS_SCALE = 1;

    private static final int STATUS_MOVE = 2;

    private static final int STATUS_STATIC = 3;

    // the current status of image
    int mActionStatus;

    // distance between two fingers at the last event
    Double mLastDistance;

    // the latest position where the fingers touch the view
    // used to compute the translate shift in moving
    float mLastMoveX = -1;

    /**
     * -1 in both fields marks "no previous position", so the first move of a drag gives a zero
     * shift.
     */
    float mLastMoveY = -1;

    // the transform values for single action (a single MotionEvent)
    float mActionTranslateX;

    float mActionTranslateY;

    // the scale step not yet drawn (1 when there is none)
    float mActionScale = 1;

    // the center position of scale factor
    float mActionScaleCenterX;

    float mActionScaleCenterY;

    // transform matrix for drawing bitmap
    Matrix mMatrix;

    public static final int STATUS_PARENT_CANT_SCROLL = 100;

    public static final int STATUS_PARENT_CAN_SCROLL = 101;

    public static final int STATUS_PARENT_CAN_SCROLL_LEFT = 102;

    public static final int STATUS_PARENT_CAN_SCROLL_RIGHT = 102;

    public MovingImage(Context context) {
        super(context);
        mContext = context;
        mActionStatus = STATUS_INIT;
    }

    public MovingImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mActionStatus = STATUS_INIT;
    }

    public Bitmap getImageSrc() {
        return mSrc;
    }

    /**
     * The previous bitmap is recycled here, so a caller must not draw it after handing in a new
     * one.
     */
    public void setImageSrc(Bitmap newSrc) {
        if (mSrc != null)
            // recycle old mSrc
            mSrc.recycle();
        mSrc = newSrc;
    }

    public void setImageSrcPath(String path) {
        if (mSrc != null) {
            // recycle old mSrc, it is reloaded from the path when drawing
            mSrc.recycle();
            mSrc = null;
        }
        // The transform state is left as it is; call resetImageScale to fit the new image again.
        mSrcPath = path;
        requestLayout();
    }

    public String getImageSrcPath() {
        return mSrcPath;
    }

    public void setEnableMoving(boolean enable) {
        mEnableMoving = enable;
    }

    public boolean getEnableMoving() {
        return mEnableMoving;
    }

    public void setBackgroundColor(int c) {
        mBackgroundColor = c;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * The default branch of onDraw recomputes the fit scale and centers the image again.
     */
    public void resetImageScale() {
        // clear the action status to "Init"
        mActionStatus = STATUS_INIT;
        invalidate();
    }

    /**
     * In STATUS_INIT, the next onDraw overwrites this value.
     */
    public void setInitScale(float s) {
        mInitScale = s;
    }

    public float getInitScale() {
        return mInitScale;
    }

    /**
     * With only a path set, the bitmap is loaded here, so that AT_MOST and UNSPECIFIED measure it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mSrc == null && mSrcPath != null) {
            try {
                mSrc = ImageUtil.getBitmapByPath(mSrcPath, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int width = 0;
        int height = 0;
        int myWidth = 0;
        int myHeight = 0;

        if (mSrc != null) {
            myWidth = mSrc.getWidth();
            myHeight = mSrc.getHeight();
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            if (myWidth < widthSize)
                width = myWidth;
            else
                width = widthSize;
        } else {
            // Be whatever you want
            width = myWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            if (myHeight < heightSize)
                height = myHeight;
            else
                height = heightSize;
        } else {
            // Be whatever you want
            height = myHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean action = true;

        if (mEnableMoving) {

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP: {

                    // A tap that neither pinched nor dragged is reported as a click. Drags set
                    // STATUS_MOVE and pinches set STATUS_SCALE.
                    if (mActionStatus == STATUS_SCALE || mActionStatus == STATUS_MOVE
                            || mActionTranslateX != 0 || mActionTranslateY != 0) {
                        action = true;
                    } else {
                        // The last positions are cleared for the next drag; the status is kept.
                        mLastMoveX = -1;
                        mLastMoveY = -1;
                        return performClick();
                    }

                    // end any moving of action
                    mActionStatus = STATUS_STATIC;
                    mActionTranslateX = 0;
                    mActionTranslateY = 0;

                    // clear all for next action
                    mLastMoveX = -1;
                    mLastMoveY = -1;
                    mLastDistance = 0.0;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (event.getPointerCount() == 1) {
                        // A single finger pans only while zoomed in past the fit scale; otherwise
                        // the status is left unchanged.
                        if (mTotalScale > mInitScale) {
                            float x = event.getX();
                            float y = event.getY();
                            if (mLastMoveX == -1 && mLastMoveY == -1) {
                                // in status of pointer down
                                mLastMoveX = x;
                                mLastMoveY = y;
                            }

                            mActionTranslateX += x - mLastMoveX;
                            mActionTranslateY += y - mLastMoveY;
                            mLastMoveX = x;
                            mLastMoveY = y;
                            if (!(mActionTranslateX == 0 && mActionTranslateY == 0)) {
                                // the finger really moved, so this is not a click
                                mActionStatus = STATUS_MOVE;
                            }
                        }
                    } else if (event.getPointerCount() == 2) {
                        // mLastDistance is set when the second finger lands, so the ratio is the
                        // step since the last event. Example: fingers 200 px apart, then 220 px,
                        // gives 1.1. Steps of events between two draws multiply.
                        double lastDistance = mLastDistance;
                        double newDistance = distanceBetweenFingers(event);
                        centerPointBetweenFingers(event);
                        mActionScale *= (float) (newDistance / lastDistance);

                        // Clamp example: mInitScale 0.5 gives a cap of 2.0; with mTotalScale 1.8
                        // and a step of 1.2 (2.16), the step becomes 2.0 / 1.8, about 1.11.
                        if (mTotalScale * mActionScale > mInitScale * MAX_SCALE_FACTOR) {
                            // User should not zoom bigger than the max down limit
                            mActionScale = mInitScale * MAX_SCALE_FACTOR / mTotalScale;
                        } else if (mTotalScale * mActionScale < mInitScale) {
                            // User should not zoom smaller than initial value
                            mActionScale = mInitScale / mTotalScale;
                        }
                        mLastDistance = newDistance;
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Only the change to exactly two pointers starts a pinch; a third finger does
                    // not restart it.
                    if (event.getPointerCount() == 2) {
                        mActionStatus = STATUS_SCALE;
                        mActionScale = 1;
                        mLastDistance = distanceBetweenFingers(event);
                    }
                    break;
                }

            }
            // Every handled event redraws, because the recorded step is applied only in onDraw.
            invalidate();
        } else {
            // continue the default action if moving is not enabled
            action = super.onTouchEvent(event);
        }

        return action;
    }

    /**
     * Tells an enclosing pager whether it may take horizontal swipes. An image no wider than the
     * view gives CAN_SCROLL; a zoomed image with either edge at or inside the view edge gives
     * CAN_SCROLL_LEFT.
     */
    public int getParentScrollStatus() {
        int res = STATUS_PARENT_CANT_SCROLL;

        if (mSrcRight - mSrcLeft <= getWidth()) {
            // can scroll left and right for display source
            res = STATUS_PARENT_CAN_SCROLL;
        } else if (mSrcLeft >= 0 || mSrcRight <= getWidth()) {
            // when user scale/zoom the image, the image maybe very big
            // the view can not display whole of src
            // different position of src have different scroll status
            res = STATUS_PARENT_CAN_SCROLL_LEFT;
        }

        return res;
    }

    /**
     * mSrcLeft..mSrcBottom are the image's bounds in view pixels after mMatrix. Every branch must
     * change the matrix and these bounds together, or the clamping below goes out of step.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Draw background of the whole view
        canvas.drawColor(mBackgroundColor);

        // The bitmap is loaded lazily. On IOException only the background is drawn, and loading is
        // tried again on the next draw.
        if (mSrc == null) {
            try {
                mSrc = ImageUtil.getBitmapByPath(mSrcPath, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mSrc != null) {
            if (mMatrix == null)
                mMatrix = new Matrix();

            switch (mActionStatus) {
                case STATUS_SCALE:

                    // it is not allowed to zoom bigger than MAX_SCALE_FACTOR
                    // and not smaller than initial scale; both limits are reached
                    if (mTotalScale * mActionScale > mInitScale * MAX_SCALE_FACTOR) {
                        mActionScale = mInitScale * MAX_SCALE_FACTOR / mTotalScale;
                    } else if (mTotalScale * mActionScale < mInitScale) {
                        mActionScale = mInitScale / mTotalScale;
                    }

                    // scale to target
                    mMatrix.postScale(mActionScale, mActionScale, mActionScaleCenterX,
                            mActionScaleCenterY);

                    // compute the new left and right position of the source image
                    float srcWidth = mSrcRight - mSrcLeft;
                    float srcHeight = mSrcBottom - mSrcTop;

                    // Scaling about a center c maps x to c - (c - x) * s. Example: c 100, left 40,
                    // s 2 gives -20; a width of 200 becomes 400, so right is 380.
                    mSrcLeft = mActionScaleCenterX - (mActionScaleCenterX - mSrcLeft)
                            * mActionScale;
                    mSrcRight = mSrcLeft + srcWidth * mActionScale;
                    mSrcTop = mActionScaleCenterY - (mActionScaleCenterY - mSrcTop) * mActionScale;
                    mSrcBottom = mSrcTop + srcHeight * mActionScale;

                    // check the scaled image border and move image
                    float left = 0;
                    float top = 0;

                    // When the zoomed image is wider than the view, it is shifted so that no gap
                    // opens at either edge. A narrower axis is centered later by STATUS_STATIC.
                    if (mSrcRight - mSrcLeft > getWidth()) {
                        if (mSrcLeft > 0) {
                            left = -mSrcLeft;
                        } else if (mSrcRight < getWidth()) {
                            left = getWidth() - mSrcRight;
                        }
                    }

                    if (mSrcBottom - mSrcTop > getHeight()) {
                        if (mSrcTop > 0) {
                            top = -mSrcTop;
                        } else if (mSrcBottom < getHeight()) {
                            top = getHeight() - mSrcBottom;
                        }
                    }

                    // move to the target point
                    mMatrix.postTranslate(left, top);

                    // and update srcLeft/srcRight data
                    mSrcLeft += left;
                    mSrcRight += left;
                    mSrcTop += top;
                    mSrcBottom += top;

                    // The total is updated only after the matrix changes, so touch clamping sees
                    // the applied scale. The step is used up: a redraw does not apply it again.
                    mTotalScale *= mActionScale;
                    mActionScale = 1;
                    break;

                case STATUS_MOVE:
                    // A pan happens only on an axis where the scaled image overflows the view, and
                    // the shift is clamped so no edge passes inside. Example: left -30 with shift
                    // +50 is clamped to +30, so the left edge lands at 0.
                    if (((int) (mSrc.getWidth() * mTotalScale)) > getWidth()) {
                        if (mSrcLeft + mActionTranslateX > 0) {
                            mActionTranslateX = -mSrcLeft;
                        } else if (mSrcRight + mActionTranslateX < getWidth()) {
                            mActionTranslateX = getWidth() - mSrcRight;
                        }
                    } else {
                        mActionTranslateX = 0;
                    }

                    if (((int) (mSrc.getHeight() * mTotalScale)) > getHeight()) {

                        if (mSrcTop + mActionTranslateY > 0) {
                            mActionTranslateY = -mSrcTop;
                        } else if (mSrcBottom + mActionTranslateY < getHeight()) {
                            mActionTranslateY = getHeight() - mSrcBottom;
                        }
                    } else {
                        mActionTranslateY = 0;
                    }

                    // translate to new position
                    mMatrix.postTranslate(mActionTranslateX, mActionTranslateY);
                    // accumulate the total translation
                    mTotalTranslateX += mActionTranslateX;
                    mTotalTranslateY += mActionTranslateY;

                    mSrcLeft += mActionTranslateX;
                    mSrcRight += mActionTranslateX;
                    mSrcTop += mActionTranslateY;
                    mSrcBottom += mActionTranslateY;
                    // the shift is used up: a redraw does not apply it again
                    mActionTranslateX = 0;
                    mActionTranslateY = 0;
                    break;
                // After a gesture ends, each axis smaller than the view is centered. Example: view
                // width 1080, image 800 wide at left 100: target left 140, so the shift is 40.
                case STATUS_STATIC:
                    float left1 = 0;
                    float top1 = 0;

                    if (mSrcRight - mSrcLeft < getWidth()) {
                        // here, the image is smaller than the width of view
                        // and it should be display at the center position
                        left1 = (getWidth() - (mSrcRight - mSrcLeft)) / 2 - mSrcLeft;
                    }

                    if (mSrcBottom - mSrcTop < getHeight()) {
                        // here, the image is smaller than the height of view
                        // and it should be display at the center position
                        top1 = (getHeight() - (mSrcBottom - mSrcTop)) / 2 - mSrcTop;
                    }

                    // move to the target point
                    mMatrix.postTranslate(left1, top1);

                    // and update srcLeft/srcRight data
                    mSrcLeft += left1;
                    mSrcRight += left1;
                    mSrcTop += top1;
                    mSrcBottom += top1;
                    break;
                // STATUS_INIT: fit by the smaller ratio. Example: view 1080x1920, bitmap 2160x2160
                // gives ratios 0.5 and about 0.89, so 0.5; the image is 1080x1080 with its top at
                // 420.
                default:
                    // compute the transform for initial image

                    float scaleRateX = (float)getWidth() / (float)mSrc.getWidth();
                    float scaleRateY = (float)getHeight() / (float) mSrc.getHeight();

                    // Adjust the scale to make sure the entire image can
                    // be displayed in the view without change the ratio
                    // of width and height
                    if (scaleRateX < scaleRateY)
                        mInitScale = scaleRateX;
                    else
                        mInitScale = scaleRateY;
                    mTotalScale = mInitScale;

                    // The reset discards all earlier zoom and pan.
                    mMatrix.reset();
                    mMatrix.postScale(mInitScale, mInitScale);
                    // Center horizontal
                    mTotalTranslateX = (getWidth() - (mInitScale * mSrc.getWidth())) / 2;
                    // Center Vertical
                    mTotalTranslateY = (getHeight() - (mInitScale * mSrc.getHeight())) / 2;
                    mMatrix.postTranslate(mTotalTranslateX, mTotalTranslateY);

                    mSrcLeft = mTotalTranslateX;
                    mSrcRight = mSrcLeft + mInitScale * mSrc.getWidth();
                    mSrcTop = mTotalTranslateY;
                    mSrcBottom = mSrcTop + mInitScale * mSrc.getHeight();
                    break;
            }
            canvas.drawBitmap(mSrc, mMatrix, null);
        }
    }

    // calculate the distance between two fingers
    private double distanceBetweenFingers(MotionEvent event) {
        // Pointer indexes 0 and 1 are used, so only the first two fingers count.
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(disX * disX + disY * disY);
    }

    // store the center point between two fingers as the scale center
    private void centerPointBetweenFingers(MotionEvent event) {
        float xPoint0 = event.getX(0);
        float yPoint0 = event.getY(0);
        float xPoint1 = event.getX(1);
        float yPoint1 = event.getY(1);
        mActionScaleCenterX = (xPoint0 + xPoint1) / 2;
        mActionScaleCenterY = (yPoint0 + yPoint1) / 2;
    }
}
