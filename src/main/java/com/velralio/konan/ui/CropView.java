/*
 * Shows a bitmap fitted into the view with a crop rectangle over it, lets the user move the
 * rectangle or drag its edges, and cuts the chosen region out of the full-size bitmap.
 * setImageBitmap and setOutSize store the inputs. The first onDraw makes the fitted copy in
 * drawSrcImage, which sizes the rectangle through initRectSize, and drawCropRect then centers the
 * rectangle. onTouchEvent sorts each press with cropRectTouchedStatus, sends moves to
 * adjustCropRectAll, and on release calls resizeWhole to zoom the displayed bitmap. All of these
 * share mCropRectPathParam (the rectangle in view coordinates) and mScaledBmpX/Y (the displayed
 * bitmap's offset). crop maps that rectangle back to source pixels, so it needs at least one draw
 * and a source bitmap first.
 */
package com.velralio.konan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velralio.konan.manager.CropManager;

@SuppressLint("DrawAllocation")
public class CropView extends View {
    /**
     * Distance in view pixels within which a touch grabs an edge; a touch must also be more than
     * this far inside the edges to count as a drag of the whole rectangle.
     */
    private static final float CROP_TRIGGER = 30.0f;
    /**
     * Smallest width and smallest height an edge drag may leave; a step that would go below either
     * is dropped whole.
     */
    private static final float CROP_RECT_MIN_WIDTH = 30.0f;
    
    /**
     * Not final: initRectSize overwrites both with the first fitted size, and resizeWhole uses
     * them as a lower band. Being static, the values are shared by every CropView instance.
     */
    private static float DEFAULT_CROP_RECT_WIDTH = 214.0f;
    private static float DEFAULT_CROP_RECT_HEIGHT = 135.0f;
    
    float mChangeWidth;
    float mChangeHeight;
    /**
     * Reference size of the rectangle. initRectSize sets it, and each press that grabs the
     * rectangle resets it to the current size, so resizeWhole compares against the size at the
     * start of the drag.
     */
    float mCropRectWidth = DEFAULT_CROP_RECT_WIDTH;
    float mCropRectHeight = DEFAULT_CROP_RECT_HEIGHT;
    
    /**
     * Width-to-height ratio kept during edge drags, e.g. 214 / 135 ≈ 1.585 before initRectSize
     * replaces it.
     */
    float mRectScale = DEFAULT_CROP_RECT_WIDTH/DEFAULT_CROP_RECT_HEIGHT;
    
    /**
     * Output size in pixels for crop; both stay 0 until setOutSize gets positive values, and crop
     * returns null while they are 0.
     */
    int mOutWidth;
    int mOutHeight;
    
    //left, top, right, bottom
    float[] mCropRectPathParam = new float[4];
    /**
     * Null until the first drawCropRect; the touch helpers treat null as nothing drawn yet and
     * ignore the gesture.
     */
    Path mCropRectPath;
    
    float mCurrentScaleAnimX = 1;
    float mCurrentScaleAnimY = 1;
    /**
     * Set by drawSrcImage to the inverse of the fit scale, e.g. a 4000 px image fitted into 1000
     * px gives scale 0.25 and 4 here.
     */
    float mBiggestScaleAnimX = 1;
    float mBiggestScaleAnimY = 1;
    
    /**
     * Full-resolution source; crop and resizeWhole read its size to map between the display and
     * real pixels.
     */
    Bitmap mImageSrc;
    /**
     * Displayed copy, made lazily by drawSrcImage and replaced by resizeWhole; mScaledBmpX/Y is
     * its top-left in view coordinates and can be negative when it is larger than the view.
     */
    Bitmap mScaledBitmap;
    float mScaledBmpX;
    float mScaledBmpY;
    
    /**
     * Position of the previous touch event, updated after every event while a drag is active, so
     * moves are applied as deltas from the last event, not from the press.
     */
    float mTouchStartX;
    float mTouchStartY;
    /**
     * Measured view size cached by onMeasure; layout, clamping and fitting all depend on it.
     */
    int mWidth, mHeight;
    
    /**
     * -1 means no active drag; otherwise one of the CROP_TOUCHED_* values chosen at the press.
     */
    int mCroppingStatus = -1;
    //command constant
    int CROP_TOUCHED_LEFT = 100;
    int CROP_TOUCHED_RIGHT = 101;
    int CROP_TOUCHED_TOP = 102;
    int CROP_TOUCHED_BOTTOM = 103;
    /**
     * Inside means the drag moves the rectangle without resizing it.
     */
    int CROP_TOUCHED_INSIDE = 104;
    
    Context mContext;

    public CropView(Context context) {
        super(context);
        mContext = context;
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    //set recongition area size of picture by real pixel value
    public void initRectSize(int imgWidth, int imgHeight){
        // Scales a size in displayed pixels by the hint-to-camera screen ratio on each axis, e.g.
        // imgWidth 1000 with hint width 800 and camera width 1600 gives 500; the int casts
        // truncate fractions.
        int cameraWidth = CropManager.getInstance().getCameraScreenWidth();
        int cameraHeight = CropManager.getInstance().getCameraScreenHeight();
        
        int cameraHintWidth = CropManager.getInstance().getHintScreenWidth();
        int cameraHintHeight = CropManager.getInstance().getHintScreenHeight();
        
        float scaleX = (float) cameraHintWidth / cameraWidth;
        float scaleY = (float) cameraHintHeight / cameraHeight;
        mCropRectWidth = (int) (imgWidth * scaleX);
        mCropRectHeight = (int) (imgHeight * scaleY);
        // Storing the result in the statics makes this first size the band resizeWhole checks
        // against.
        DEFAULT_CROP_RECT_WIDTH = mCropRectWidth;
        DEFAULT_CROP_RECT_HEIGHT = mCropRectHeight;
        
        mRectScale = mCropRectWidth / mCropRectHeight;
    }
    
    public void setOutSize(int outWidth, int outHeight){
        // Non-positive sizes are ignored and the earlier values stay.
        if(outWidth > 0 && outHeight > 0){
            mOutWidth = outWidth;
            mOutHeight = outHeight;
        }
    }
    
    public void setImageBitmap(Bitmap bitmap){
        // A null bitmap is ignored and the previous source is kept.
        if(bitmap != null){
            mImageSrc = bitmap;
        }
    }
    
    public Bitmap crop(){
        Bitmap bitmapCropped = null;
        // With no output size set, nothing is cropped and null comes back.
        if(mOutWidth > 0 && mOutHeight > 0){

            // Rectangle size in view pixels, taken from its edges.
            float cropRectWidth = mCropRectPathParam[2] - mCropRectPathParam[0];
            float cropRectHeight = mCropRectPathParam[3] - mCropRectPathParam[1];
            
            // Converts view pixels to source pixels by the source-to-displayed width ratio, e.g.
            // source 4000 wide, display 1000 wide, rectangle 300 wide gives 1200.
            int cropRealWidth = (int) (mImageSrc.getWidth() * cropRectWidth / mScaledBitmap.getWidth());
            int cropRealHeight = (int) (mImageSrc.getHeight() * cropRectHeight / mScaledBitmap.getHeight());
            
            // Subtracting the bitmap's offset makes the start relative to the displayed bitmap,
            // e.g. rectangle left 150 with bitmap X −50 gives 200, then 800 in a 4× source.
            // Bitmap.createBitmap throws IllegalArgumentException if the region reaches outside
            // the source, so the rectangle must lie on the bitmap.
            int startX = (int) ((mCropRectPathParam[0] - mScaledBmpX) * mImageSrc.getWidth() / mScaledBitmap.getWidth());
            int startY = (int) ((mCropRectPathParam[1] - mScaledBmpY) * mImageSrc.getHeight() / mScaledBitmap.getHeight());
            
            //crop picture
            bitmapCropped = Bitmap.createBitmap(mImageSrc,
                    startX, startY, cropRealWidth, cropRealHeight);
            
            //scale image to the output size
            Matrix matrix = new Matrix();
            // Each axis is stretched on its own to hit the output size exactly, so the aspect
            // ratio changes when the output ratio differs from the crop ratio.
            float scaleX = (float) mOutWidth / cropRealWidth;
            float scaleY = (float) mOutHeight / cropRealHeight;
            matrix.postScale(scaleX, scaleY);
            // The second createBitmap applies that matrix with filtering to give the final output
            // bitmap.
            bitmapCropped = Bitmap.createBitmap(bitmapCropped, 0, 0,
                    cropRealWidth, cropRealHeight, matrix, true);
        }
        
        return bitmapCropped;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Every layout, fitting and clamping computation reads these cached values.
        mWidth = this.getMeasuredWidth();
        mHeight = this.getMeasuredHeight();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e){
        // Handle touch events.
        float curX = e.getX();
        float curY = e.getY();
        // Each action updates mCroppingStatus or the rectangle; the shared block below then
        // records the position.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press decides the drag mode for the whole gesture; -1 means the press missed
                // the rectangle and the later moves do nothing.
                mCroppingStatus = cropRectTouchedStatus(curX, curY);
                
                if(mCroppingStatus != -1){
                    // Resetting the reference size to the current rectangle lets resizeWhole tell
                    // how much this drag changed it.
                    mCropRectWidth = mCropRectPathParam[2] - mCropRectPathParam[0];
                    mCropRectHeight = mCropRectPathParam[3] - mCropRectPathParam[1];
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The delta is measured against mTouchStartX/Y, which still holds the previous
                // event's position at this point.
                adjustCropRectAll(e.getX(), e.getY());
                break;
    
            case MotionEvent.ACTION_UP:
                
                if(mCroppingStatus != -1){
                    // The status is cleared before resizeWhole, so drawCroppingPoint stops showing
                    // the handles and the block below does not record the release point.
                    mCroppingStatus = -1;
                    
                    //deal with the case that move and resize of image
                    resizeWhole();
                    invalidate();
                }
                break;

            default:
                break;
        }

        // Runs after a press or move of an active drag, storing the point as the base for the next
        // move's delta.
        if(mCroppingStatus != -1){
            mTouchStartX = curX;
            mTouchStartY = curY;
            invalidate();
        }
        
        // Returning true on every event keeps the gesture coming to this view, even when the press
        // missed the rectangle.
        return true;
    }
    
    private int cropRectTouchedStatus(
        float curX, 
        float curY
    ){
        // Before the first draw no rectangle exists, so no touch can grab it.
        if(mCropRectPath == null){
            return -1;
        }
        
        // First block: touches within the vertical span. Left and right edges win here, so a point
        // near both the left and top edges inside the span returns LEFT; e.g. with edges 100 and
        // 400, x = 120 gives LEFT (distance 20 < 30).
        if(curY < mCropRectPathParam[3] && curY > mCropRectPathParam[1]){
            if(Math.abs(mCropRectPathParam[0] - curX) < CROP_TRIGGER){
                //left
                return CROP_TOUCHED_LEFT;
            }else if(Math.abs(mCropRectPathParam[2] - curX) < CROP_TRIGGER){
                //right
                return CROP_TOUCHED_RIGHT;
            }else if(curX < mCropRectPathParam[2] - CROP_TRIGGER
                    && curX > mCropRectPathParam[0] + CROP_TRIGGER){
                return CROP_TOUCHED_INSIDE;
            }
        }
        
        // Second block catches touches near the top or bottom, including just outside the span,
        // and inside points the first block missed. Comparisons are strict, so a touch exactly on
        // the top line fails the first block and returns TOP here.
        if(curX < mCropRectPathParam[2] && curX > mCropRectPathParam[0]){
            if(Math.abs(mCropRectPathParam[1] - curY) < CROP_TRIGGER){
                //top
                return CROP_TOUCHED_TOP;
            }else if(Math.abs(mCropRectPathParam[3] - curY) < CROP_TRIGGER){
                //bottom
                return CROP_TOUCHED_BOTTOM;
            }else if(curY < mCropRectPathParam[3] - CROP_TRIGGER
                    && curY > mCropRectPathParam[1] + CROP_TRIGGER){
                return CROP_TOUCHED_INSIDE;
            }
        }
        
        return -1;
    }
    
    private void adjustCropRectAll(float curX, float curY){
        // Moves with no active drag, or before the first draw, are ignored.
        if(mCropRectPath == null || mCroppingStatus == -1){
            return;
        }
        
        // Edges of the displayed bitmap in view coordinates.
        float imgDrawLeft = mScaledBmpX;
        float imgDrawTop = mScaledBmpY;
        float imgDrawRight = mScaledBmpX + mScaledBitmap.getWidth();
        float imgDrawBottom = mScaledBmpY + mScaledBitmap.getHeight();
        
        float oldRectWidth = mCropRectPathParam[2] - mCropRectPathParam[0];
        float oldRectHeight = mCropRectPathParam[3] - mCropRectPathParam[1];
        
        float restWidth;
        float restLeft;
        float restRight;
        // Free space is measured against the view edges when the bitmap is wider than the view,
        // otherwise against the bitmap edges, so the rectangle grows only into the smaller area.
        // E.g. view 1080, bitmap 1500, rectangle 200..600 gives restWidth 680, restLeft 200,
        // restRight 480.
        if(mWidth < mScaledBitmap.getWidth()){
            restWidth = mWidth - oldRectWidth;
            restLeft = mCropRectPathParam[0];
            restRight = mWidth - mCropRectPathParam[2];
        }else{
            restWidth = mScaledBitmap.getWidth() - oldRectWidth;
            restLeft = mCropRectPathParam[0] - imgDrawLeft;
            restRight = imgDrawRight - mCropRectPathParam[2];
        }
        
        float restHeight;
        float restTop;
        float restBottom;
        if(mHeight < mScaledBitmap.getHeight()){
            restHeight = mHeight - oldRectHeight;
            restTop = mCropRectPathParam[1];
            restBottom = mHeight - mCropRectPathParam[3];
        }else{
            restHeight = mScaledBitmap.getHeight() - oldRectHeight;
            restTop = mCropRectPathParam[1] - imgDrawTop;
            restBottom = imgDrawBottom - mCropRectPathParam[3];
        }
        
        float minusWidth = 0.0f;
        float minusHeight = 0.0f;
        float minusLeft = 0.0f;
        float minusTop = 0.0f;
        float minusRight = 0.0f;
        float minusBottom = 0.0f;
        
        if(mCroppingStatus == CROP_TOUCHED_INSIDE){
            // Whole-rectangle move: the delta since the last event on each axis.
            minusHeight = curY - mTouchStartY;
            minusWidth = curX - mTouchStartX;
            
            // The move is allowed only if the rectangle stays on the displayed bitmap.
            if((mCropRectPathParam[0] + minusWidth >= imgDrawLeft)
                && (mCropRectPathParam[2] + minusWidth <= imgDrawRight)){
                //can move
                if((mCropRectPathParam[0] + minusWidth) < 0){
                    //move to left margin and move image too
                    if((mScaledBmpX - minusWidth - mCropRectPathParam[0]) <= 0
                            ){
                        mScaledBmpX -= mCropRectPathParam[0] + minusWidth;
                        mCropRectPathParam[2] -= mCropRectPathParam[0];
                        mCropRectPathParam[0] = 0;
                    }
                }else if((mCropRectPathParam[2] + minusWidth) > mWidth){
                    //move to right margin and move image too
                    if((mScaledBmpX + mScaledBitmap.getWidth() - mCropRectPathParam[2] - minusWidth + mWidth) >= mWidth
                            ){
                        mScaledBmpX -= mCropRectPathParam[2] + minusWidth - mWidth;
                        mCropRectPathParam[0] += mWidth - mCropRectPathParam[2];
                        mCropRectPathParam[2] = mWidth;
                    }
                }else{
                    // Normal case: both edges shift by the delta.
                    mCropRectPathParam[0] += minusWidth;
                    mCropRectPathParam[2] += minusWidth;
                }
            }
            
            // Same move logic on the vertical axis, using top, bottom and mHeight.
            if((mCropRectPathParam[1] + minusHeight >= imgDrawTop)
                    && (mCropRectPathParam[3] + minusHeight <= imgDrawBottom)){
                //can move
                if((mCropRectPathParam[1] + minusHeight) < 0){
                    //move to top margin and move image too
                    if((mScaledBmpY - minusHeight - mCropRectPathParam[1]) <= 0
                            ){
                        mScaledBmpY -= mCropRectPathParam[1] + minusHeight;
                        mCropRectPathParam[3] -= mCropRectPathParam[1];
                        mCropRectPathParam[1] = 0;
                    }
                }else if((mCropRectPathParam[3] + minusHeight) > mHeight){
                    //move to bottom margin and move image too
                    if((mScaledBmpY + mScaledBitmap.getHeight() - mCropRectPathParam[3] - minusHeight + mHeight) >= mHeight
                            ){
                        mScaledBmpY -= mCropRectPathParam[3] + minusHeight - mHeight;
                        mCropRectPathParam[1] += mHeight - mCropRectPathParam[3];
                        mCropRectPathParam[3] = mHeight;
                    }
                }else{
                    mCropRectPathParam[1] += minusHeight;
                    mCropRectPathParam[3] += minusHeight;
                }
            }
            
        }else{
            if(mCroppingStatus == CROP_TOUCHED_BOTTOM || mCroppingStatus == CROP_TOUCHED_TOP){
                // Dragging the bottom down or the top up gives a positive value and grows the
                // rectangle; the opposite direction gives a negative value and shrinks it.
                if(mCroppingStatus == CROP_TOUCHED_BOTTOM){
                    minusHeight = curY - mTouchStartY;
                }else if(mCroppingStatus == CROP_TOUCHED_TOP){
                    minusHeight = mTouchStartY - curY;
                }
                //grow on both sides, limited by the rest height
                minusHeight = 2 * minusHeight < restHeight ? minusHeight : (restHeight / 2);
                // Width follows the fixed ratio; if that overruns the free width, width is capped
                // and height recomputed. E.g. ratio 1.6, height 50 gives width 80; with restWidth
                // 120 it becomes 60 and height 37.5.
                minusWidth = minusHeight * mRectScale;
                if(minusWidth * 2 > restWidth){
                    minusWidth = restWidth / 2;
                    minusHeight = minusWidth / mRectScale;
                }
            }else{
                if(mCroppingStatus == CROP_TOUCHED_RIGHT){
                    minusWidth = curX - mTouchStartX;
                }else if(mCroppingStatus == CROP_TOUCHED_LEFT){
                    minusWidth = mTouchStartX - curX;
                }
                //grow on both sides, limited by the rest width
                minusWidth = 2 * minusWidth < restWidth ? minusWidth : (restWidth / 2);
                minusHeight = minusWidth / mRectScale;
                if(minusHeight * 2 > restHeight){
                    minusHeight = restHeight / 2;
                    minusWidth = minusHeight * mRectScale;
                }
            }
            
            //left
            if(restLeft < minusWidth){
                minusLeft = restLeft;
                minusRight = minusWidth * 2 - minusLeft;
            }else if(restRight < minusWidth){
                //right
                minusRight = restRight;
                minusLeft = minusWidth * 2 - minusRight;
            }else if(restLeft >= minusWidth && restRight >= minusWidth){
                minusLeft = minusWidth;
                minusRight = minusWidth;
            }
            
            //top
            if(restTop < minusHeight){
                minusTop = restTop;
                minusBottom = minusHeight * 2 - minusTop;
            }else if(restBottom < minusHeight){
                //bottom
                minusBottom = restBottom;
                minusTop = minusHeight * 2 - minusBottom;
            }else if(restTop >= minusHeight && restBottom >= minusHeight){
                minusTop = minusHeight;
                minusBottom = minusHeight;
            }
            
            
            //final movement
            if((mCropRectPathParam[2] + minusRight - (mCropRectPathParam[0] - minusLeft)) >= CROP_RECT_MIN_WIDTH
                    && (mCropRectPathParam[3] + minusBottom - (mCropRectPathParam[1] - minusTop)) >= CROP_RECT_MIN_WIDTH
                    ){
                mCropRectPathParam[0] -= minusLeft;
                mCropRectPathParam[1] -= minusTop;
                mCropRectPathParam[2] += minusRight;
                mCropRectPathParam[3] += minusBottom;
            }
        }
        
        // Asks for a redraw so the moved rectangle shows at once.
        invalidate();
    }
    
    /**
     * One-sided variant: moves work like adjustCropRectAll, but an edge drag grows only the
     * dragged edge and its partner (bottom with right, top with left), keeping the opposite corner
     * fixed. Free space is measured against the displayed bitmap only.
     */
    @SuppressWarnings("unused")
    private void adjustCropRectHalf(float curX, float curY){
        if(mCropRectPath == null || mCroppingStatus == -1){
            return;
        }
        
        float imgDrawLeft = mScaledBmpX;
        float imgDrawTop = mScaledBmpY;
        float imgDrawRight = mScaledBmpX + mScaledBitmap.getWidth();
        float imgDrawBottom = mScaledBmpY + mScaledBitmap.getHeight();
        
        float oldRectWidth = mCropRectPathParam[2] - mCropRectPathParam[0];
        float oldRectHeight = mCropRectPathParam[3] - mCropRectPathParam[1];
        
        // Free space here ignores the view size and uses the bitmap edges alone.
        float restWidth = mScaledBitmap.getWidth() - oldRectWidth;
        float restHeight = mScaledBitmap.getHeight() - oldRectHeight;
        //left, top, right, bottom
        float restLeft = mCropRectPathParam[0] - imgDrawLeft;
        float restRight = imgDrawRight - mCropRectPathParam[2];
        float restTop = mCropRectPathParam[1] - imgDrawTop;
        float restBottom = imgDrawBottom - mCropRectPathParam[3];
        
        float minusWidth = 0;
        float minusHeight = 0;
        float minusLeft = 0;
        float minusTop = 0;
        float minusRight = 0;
        float minusBottom = 0;
        
        if(mCroppingStatus == CROP_TOUCHED_INSIDE){
            minusHeight = curY - mTouchStartY;
            minusWidth = curX - mTouchStartX;
            
            if((mCropRectPathParam[0] + minusWidth >= imgDrawLeft)
                && (mCropRectPathParam[2] + minusWidth <= imgDrawRight)){
                //can move
                if((mCropRectPathParam[0] + minusWidth) < 0){
                    //move to left margin and move image too
                    if((mScaledBmpX - minusWidth + mCropRectPathParam[0]) <= 0
                            ){
                        mScaledBmpX -= minusWidth - mCropRectPathParam[0];
                        mCropRectPathParam[2] -= mCropRectPathParam[0];
                        mCropRectPathParam[0] = 0;
                    }
                }else if((mCropRectPathParam[2] + minusWidth) > mWidth){
                    //move to right margin and move image too
                    if((mScaledBmpX + mScaledBitmap.getWidth() - mCropRectPathParam[2] - minusWidth + mWidth) >= mWidth
                            ){
                        mScaledBmpX -= mCropRectPathParam[2] + minusWidth - mWidth;
                        mCropRectPathParam[0] += mWidth - mCropRectPathParam[2];
                        mCropRectPathParam[2] = mWidth;
                    }
                }else{
                    mCropRectPathParam[0] += minusWidth;
                    mCropRectPathParam[2] += minusWidth;
                }
            }
            
            if((mCropRectPathParam[1] + minusHeight >= imgDrawTop)
                    && (mCropRectPathParam[3] + minusHeight <= imgDrawBottom)){
                //can move
                if((mCropRectPathParam[1] + minusHeight) < 0){
                    //move to top margin and move image too
                    if((mScaledBmpY - minusHeight - mCropRectPathParam[1]) <= 0
                            ){
                        mScaledBmpY -= mCropRectPathParam[1] + minusHeight;
                        mCropRectPathParam[3] -= mCropRectPathParam[1];
                        mCropRectPathParam[1] = 0;
                    }
                }else if((mCropRectPathParam[3] + minusHeight) > mHeight){
                    //move to bottom margin and move image too
                    if((mScaledBmpY + mCropRectPathParam[3] + minusHeight - mHeight) >= mHeight
                            ){
                        mScaledBmpY += mCropRectPathParam[2] + minusHeight - mHeight;
                        mCropRectPathParam[1] += mHeight - mCropRectPathParam[3];
                        mCropRectPathParam[3] = mHeight;
                    }
                }else{
                    mCropRectPathParam[1] += minusHeight;
                    mCropRectPathParam[3] += minusHeight;
                }
            }
            
        }else{
            // Bottom drag: height is capped by restBottom, width follows the ratio and is capped
            // by restRight, then both go to the bottom and right edges. E.g. ratio 2, drag 40,
            // restRight 60 gives width 60 and height 30.
            if(mCroppingStatus == CROP_TOUCHED_BOTTOM){
                minusHeight = curY - mTouchStartY;
                minusHeight = minusHeight < restBottom ? minusHeight : restBottom;
                minusWidth = minusHeight * mRectScale;
                if(minusWidth > restRight){
                    minusWidth = restRight;
                    minusHeight = minusWidth / mRectScale;
                }
                
                minusBottom = minusHeight;
                minusRight = minusWidth;
            }else if(mCroppingStatus == CROP_TOUCHED_TOP){
                // Top drag mirrors this with restTop and restLeft, moving the top and left edges.
                minusHeight = mTouchStartY - curY;
                minusHeight = minusHeight < restTop ? minusHeight : restTop;
                minusWidth = minusHeight * mRectScale;
                if(minusWidth > restLeft){
                    minusWidth = restLeft;
                    minusHeight = minusWidth / mRectScale;
                }
                
                minusTop = minusHeight;
                minusLeft = minusWidth;
            }else
            
            if(mCroppingStatus == CROP_TOUCHED_RIGHT){
                minusWidth = curX - mTouchStartX;
                minusWidth = minusWidth < restRight ? minusWidth : restRight;
                minusHeight = minusWidth / mRectScale;
                if(minusHeight > restBottom){
                    minusHeight = restBottom;
                    minusWidth = minusHeight * mRectScale;
                }
                
                minusBottom = minusHeight;
                minusRight = minusWidth;
            }else if(mCroppingStatus == CROP_TOUCHED_LEFT){
                // Left drag: width leads, capped by restLeft, and height is capped by restTop.
                minusWidth = mTouchStartX - curX;
                minusWidth = minusWidth < restLeft ? minusWidth : restLeft;
                minusHeight = minusWidth / mRectScale;
                if(minusHeight > restTop){
                    minusHeight = restTop;
                    minusWidth = minusHeight * mRectScale;
                }
                
                minusTop = minusHeight;
                minusLeft = minusWidth;
            }
            
            //final movement
            if((mCropRectPathParam[2] + minusRight - (mCropRectPathParam[0] - minusLeft)) >= CROP_RECT_MIN_WIDTH
                    && (mCropRectPathParam[3] + minusBottom - (mCropRectPathParam[1] - minusTop)) >= CROP_RECT_MIN_WIDTH
                    ){
                mCropRectPathParam[0] -= minusLeft;
                mCropRectPathParam[1] -= minusTop;
                mCropRectPathParam[2] += minusRight;
                mCropRectPathParam[3] += minusBottom;
            }
        }
        
        invalidate();
    }
    
    /**
     * After a drag, zooms the displayed bitmap so the rectangle goes back toward its size at the
     * press, and moves the rectangle with the image content.
     */
    private void resizeWhole(){
        int imgActualWidth = mImageSrc.getWidth();
        int imgActualHeight = mImageSrc.getHeight();
        float rectWidth = mCropRectPathParam[2] - mCropRectPathParam[0];
        float rectHeight = mCropRectPathParam[3] - mCropRectPathParam[1];
        
        // No zoom when the rectangle is unchanged (a pure move leaves both sizes equal) or has
        // shrunk on either axis but is still above the initial default. Growth, or shrinking to
        // the default or below, goes on.
        if(((rectWidth < mCropRectWidth && rectWidth > DEFAULT_CROP_RECT_WIDTH)
                || (rectHeight < mCropRectHeight && rectHeight > DEFAULT_CROP_RECT_HEIGHT))
            || (rectWidth == mCropRectWidth && rectHeight == mCropRectHeight)
                ){
            return;
        } 
        
        // Reference-to-current ratio: a grown rectangle gives a ratio below 1 and shrinks the
        // image, e.g. reference 200, rectangle 250 gives 0.8, so a 1000 px bitmap becomes 800.
        float rectScaleX = mCropRectWidth / rectWidth;
        float rectScaleY = mCropRectHeight / rectHeight;
        float imgChangeWidth = mScaledBitmap.getWidth() * rectScaleX;
        float imgChangeHeight = mScaledBitmap.getHeight() * rectScaleY;
        
        // The image is never enlarged past source resolution; both axes reset together.
        if(imgChangeWidth > imgActualWidth || imgChangeHeight > imgActualHeight){
            //too much
            imgChangeWidth = imgActualWidth;
            imgChangeHeight = imgActualHeight;
        }
        
        //not narrower than the view
        if(imgChangeWidth < mWidth){
            imgChangeWidth = mWidth;
            imgChangeHeight = mWidth * mImageSrc.getHeight() / mImageSrc.getWidth();
        }
        //rectScale is different from imgScale
        float imgScaleX = imgChangeWidth / mScaledBitmap.getWidth();
        float imgScaleY = imgChangeHeight / mScaledBitmap.getHeight();
        // The smaller axis ratio, used below to scale the rectangle so it keeps covering the same
        // image content.
        float imgRealScale = imgScaleX < imgScaleY ? imgScaleX : imgScaleY;
        
        //has been already scaled, not the real value or size
        float imgOldX = mScaledBmpX;
        float imgOldY = mScaledBmpY;
        // Offset after scaling about the bitmap's center: growing by d moves the left edge out by
        // d / 2.
        float imgOldCenterX = imgOldX - (imgChangeWidth - mScaledBitmap.getWidth()) / 2;
        float imgOldCenterY = imgOldY - (imgChangeHeight - mScaledBitmap.getHeight()) / 2;
        // Horizontal clamp so no empty gap shows: pin to the left edge, pin to the right edge, or
        // keep the centered offset.
        if(imgOldCenterX > 0){
            mScaledBmpX = 0;
        }else if(imgOldCenterX + imgChangeWidth < mWidth){
            mScaledBmpX = mWidth - imgChangeWidth;
        }else{
            mScaledBmpX = imgOldCenterX;
        }
        // Both branches set the same centered value, and the else runs only when imgOldCenterY
        // already equals it, so the bitmap ends up vertically centered in the view.
        if(imgOldCenterY > (mHeight - imgChangeHeight) / 2){
            mScaledBmpY = (mHeight - imgChangeHeight) / 2;
        }else if(imgOldCenterY + imgChangeHeight < (mHeight - imgChangeHeight) / 2 + imgChangeHeight){
            mScaledBmpY = (mHeight - imgChangeHeight) / 2;
        }else{
            mScaledBmpY = imgOldCenterY;
        }
        
        //for rect
        float minusX = mScaledBmpX - imgOldCenterX;
        float minusY = mScaledBmpY - imgOldCenterY;
        // The rectangle changes by imgRealScale about its center, e.g. width 250 at 0.8 loses 50,
        // 25 per side, giving 200.
        float minusRectWidth = rectWidth * imgRealScale - rectWidth;
        float minusRectHeight = rectHeight * imgRealScale - rectHeight;
                
        mCropRectPathParam[0] = (mCropRectPathParam[0] - minusRectWidth / 2) + minusX;
        mCropRectPathParam[2] = (mCropRectPathParam[2] + minusRectWidth / 2) + minusX;
        mCropRectPathParam[1] = (mCropRectPathParam[1] - minusRectHeight / 2) + minusY;
        mCropRectPathParam[3] = (mCropRectPathParam[3] + minusRectHeight / 2) + minusY;
        
        Matrix matrix = new Matrix();
        float scaleX = imgChangeWidth / imgActualWidth;
        float scaleY = imgChangeHeight / imgActualHeight;
        // One uniform scale from the full source keeps the aspect and the quality of the original.
        // The new bitmap's rounded size can differ slightly from imgChangeWidth/Height.
        float scale = scaleX < scaleY ? scaleX : scaleY;
        matrix.postScale(scale, scale);
        mScaledBitmap = Bitmap.createBitmap(mImageSrc, 0, 0, 
                imgActualWidth, imgActualHeight, matrix, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Nothing is drawn until a source bitmap is set.
        if(mImageSrc != null){
            Paint paint = new Paint();
            //draw background with black color
            Rect rect = new Rect(0, 0, mWidth, mHeight);
            paint.setColor(Color.BLACK);
            canvas.drawRect(rect, paint);
            
            drawSrcImage(canvas, paint);
            
            drawCropRect(canvas, paint);
            
            drawTransparentLayer(canvas, paint);
            
            drawCroppingPoint(canvas, paint);
        }
    }
    
    private void drawSrcImage(Canvas canvas, Paint paint){
        if(mImageSrc == null){
            return;
        }
        
        int imgWidth = mImageSrc.getWidth();
        int imgHeight = mImageSrc.getHeight();
        //fix size
        if(mScaledBitmap == null && imgWidth > 0 && imgHeight > 0){
            //fit space
            Matrix matrix = new Matrix();
            float scaleX = mWidth / (float)imgWidth;
            float scaleY = mHeight / (float)imgHeight;
            float scale = scaleX < scaleY ? scaleX : scaleY;
            mBiggestScaleAnimX = 1 / scale;
            mBiggestScaleAnimY = 1 / scale;
            matrix.postScale(scale, scale);
            
            mScaledBitmap = Bitmap.createBitmap(
                mImageSrc, 0, 0, imgWidth, imgHeight, matrix, true);
            
            // The rectangle is sized from the fitted bitmap, then the bitmap is centered using int
            // division.
            initRectSize(mScaledBitmap.getWidth(), mScaledBitmap.getHeight());
            mScaledBmpX = (mWidth - mScaledBitmap.getWidth()) / 2;
            mScaledBmpY = (mHeight - mScaledBitmap.getHeight()) / 2;
        }
        
        canvas.drawBitmap(mScaledBitmap, mScaledBmpX, mScaledBmpY, paint);
    }
    
    private void drawCropRect(Canvas canvas, Paint paint){
        final int STROKE_WIDTH = 3;
        //blue for cropping area
        paint.setColor(0xFF4876FF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        // On the first draw the rectangle is centered in the view at its reference size.
        if(mCropRectPath == null){
            float startX = (mWidth - mCropRectWidth) / 2;
            float startY = (mHeight - mCropRectHeight) / 2;
            mCropRectPathParam[0] = startX;
            mCropRectPathParam[1] = startY;
            mCropRectPathParam[2] = startX + mCropRectWidth;
            mCropRectPathParam[3] = startY + mCropRectHeight;
        }
        // The path is rebuilt from mCropRectPathParam every frame; once it exists, touches start
        // being handled.
        mCropRectPath = new Path();
        mCropRectPath.moveTo(
                mCropRectPathParam[0], mCropRectPathParam[1]);
        mCropRectPath.lineTo(
                mCropRectPathParam[2], mCropRectPathParam[1]);
        mCropRectPath.lineTo(
                mCropRectPathParam[2], mCropRectPathParam[3]);
        mCropRectPath.lineTo(
                mCropRectPathParam[0], mCropRectPathParam[3]);
        mCropRectPath.close();
        canvas.drawPath(mCropRectPath, paint);
    }
    
    /**
     * Dims the bitmap outside the rectangle with four bands at alpha 120 of 255. The left and
     * right bands span the full bitmap height, while the top and bottom bands span only the
     * rectangle width, so no area is dimmed twice.
     */
    private void drawTransparentLayer(Canvas canvas, Paint paint){
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(120, 0, 0, 0);
        
        //left
        Path path = new Path();
        path.moveTo(mScaledBmpX, mScaledBmpY);
        path.lineTo(mCropRectPathParam[0], mScaledBmpY);
        path.lineTo(mCropRectPathParam[0], mScaledBmpY + mScaledBitmap.getHeight());
        path.lineTo(mScaledBmpX, mScaledBmpY + mScaledBitmap.getHeight());
        path.close();
        canvas.drawPath(path, paint);
        
        //right
        path = new Path();
        path.moveTo(mCropRectPathParam[2], mScaledBmpY);
        path.lineTo(mScaledBmpX + mScaledBitmap.getWidth(), mScaledBmpY);
        path.lineTo(mScaledBmpX + mScaledBitmap.getWidth(), mScaledBmpY + mScaledBitmap.getHeight());
        path.lineTo(mCropRectPathParam[2], mScaledBmpY + mScaledBitmap.getHeight());
        path.close();
        canvas.drawPath(path, paint);
        
        //top
        path = new Path();
        path.moveTo(mCropRectPathParam[0], mScaledBmpY);
        path.lineTo(mCropRectPathParam[2], mScaledBmpY);
        path.lineTo(mCropRectPathParam[2], mCropRectPathParam[1]);
        path.lineTo(mCropRectPathParam[0], mCropRectPathParam[1]);
        path.close();
        canvas.drawPath(path, paint);
        
        //bottom
        path = new Path();
        path.moveTo(mCropRectPathParam[0], mCropRectPathParam[3]);
        path.lineTo(mCropRectPathParam[2], mCropRectPathParam[3]);
        path.lineTo(mCropRectPathParam[2], mScaledBmpY + mScaledBitmap.getHeight());
        path.lineTo(mCropRectPathParam[0], mScaledBmpY + mScaledBitmap.getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }
    
    private void drawCroppingPoint(Canvas canvas, Paint paint){
        // Handles appear only during an edge drag, not while moving or idle.
        if(mCroppingStatus == -1 || mCroppingStatus == CROP_TOUCHED_INSIDE){
            return;
        }
        
        // Half-diagonal of each diamond in view pixels. The style is still FILL from
        // drawTransparentLayer, so the diamonds are filled.
        int POINT_WIDTH = 7;
        //draw diamonds: top, bottom, left, right
        Path path = new Path();
        //blue
        paint.setColor(0xFF4876FF);
        paint.setAlpha(255);
        //top
        path.moveTo((mCropRectPathParam[0] + mCropRectPathParam[2]) / 2 - POINT_WIDTH, mCropRectPathParam[1]);
        path.lineTo((mCropRectPathParam[0] + mCropRectPathParam[2]) / 2, mCropRectPathParam[1] - POINT_WIDTH);
        path.lineTo((mCropRectPathParam[0] + mCropRectPathParam[2]) / 2 + POINT_WIDTH, mCropRectPathParam[1]);
        path.lineTo((mCropRectPathParam[0] + mCropRectPathParam[2]) / 2, mCropRectPathParam[1] + POINT_WIDTH);
        path.close();
        canvas.drawPath(path, paint);
        
        //bottom
        path.moveTo((mCropRectPathParam[0] + mCropRectPathParam[2]) / 2 - POINT_WIDTH, mCropRectPathParam[3]);
        path.lineTo((mCropRectPathParam[0] + mCropRectPathParam[2]) / 2, mCropRectPathParam[3] - POINT_WIDTH);
        path.lineTo((mCropRectPathParam[0] + mCropRectPathParam[2]) / 2 + POINT_WIDTH, mCropRectPathParam[3]);
        path.lineTo((mCropRectPathParam[0] + mCropRectPathParam[2]) / 2, mCropRectPathParam[3] + POINT_WIDTH);
        path.close();
        canvas.drawPath(path, paint);
        
        //left
        path.moveTo(mCropRectPathParam[0] - POINT_WIDTH, (mCropRectPathParam[1] + mCropRectPathParam[3]) / 2);
        path.lineTo(mCropRectPathParam[0], (mCropRectPathParam[1] + mCropRectPathParam[3]) / 2 - POINT_WIDTH);
        path.lineTo(mCropRectPathParam[0] + POINT_WIDTH, (mCropRectPathParam[1] + mCropRectPathParam[3]) / 2);
        path.lineTo(mCropRectPathParam[0], (mCropRectPathParam[1] + mCropRectPathParam[3]) / 2 + POINT_WIDTH);
        path.close();
        canvas.drawPath(path, paint);
        
        //right
        path.moveTo(mCropRectPathParam[2] - POINT_WIDTH, (mCropRectPathParam[1] + mCropRectPathParam[3]) / 2);
        path.lineTo(mCropRectPathParam[2], (mCropRectPathParam[1] + mCropRectPathParam[3]) / 2 - POINT_WIDTH);
        path.lineTo(mCropRectPathParam[2] + POINT_WIDTH, (mCropRectPathParam[1] + mCropRectPathParam[3]) / 2);
        path.lineTo(mCropRectPathParam[2], (mCropRectPathParam[1] + mCropRectPathParam[3]) / 2 + POINT_WIDTH);
        path.close();
        canvas.drawPath(path, paint);
    }
    
    /**
     * Scales the reference size by the given factors and spreads the change equally around the
     * current edges, e.g. reference 200 and scaleX 1.5 give 300, moving each side out by 50.
     */
    private void relocateCropRectParam(float scaleX, float scaleY){
        //generate position and area of rect on canvas
        float cropRectWidth = mCropRectWidth * scaleX;
        float cropRectHeight = mCropRectHeight * scaleY;
        
        float minusWidth = cropRectWidth - mCropRectWidth;
        float minusHeight = cropRectHeight - mCropRectHeight;
        
        mCropRectPathParam[0] -= minusWidth / 2;
        mCropRectPathParam[2] += minusWidth / 2;
        mCropRectPathParam[1] -= minusHeight / 2;
        mCropRectPathParam[3] += minusHeight / 2;
    }

}
