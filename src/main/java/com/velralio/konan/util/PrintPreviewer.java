package com.velralio.konan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.velralio.konan.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds print preview bitmaps
 */
@SuppressWarnings("unused")
public class PrintPreviewer {

    public static final String TAG = "KONAN-PrintPreviewer";

    public static final int TYPE_PDF = 0;
    public static final int TYPE_IMG = 1;
    public static final int TYPE_ID = 2;
    public static final int TYPE_WEB = 3;
    public static final int TYPE_EMAIL = 4;

    // size of real paper,
    // PAPER_REAL_WIDTH and PAPER_REAL_HEIGHT include the shadow pixels on every side
    private static final int PAPER_REAL_WIDTH = 863;
    private static final int PAPER_REAL_HEIGHT = 1162;

    // real pixels of shadow
    private static final int SHADOW_LEFT = 55;
    private static final int SHADOW_RIGHT = 100;
    private static final int SHADOW_TOP = 55;
    private static final int SHADOW_BOTTOM = 100;

    // distance between paper border and screen border
    private static final int PAPER_BORDER_GAP = 12;

    // paper's padding to screen is 1/5 of screen size
    private static final int PADDING_SCALE = 5;

    private boolean mIsPortrait = true;

    // Pdf file encrypted image id
    private static final int PDF_ENCRYPTED_DRAWABLE = R.drawable.pdf_encrypted;

    private int mAvailableWidth;
    private int mAvailableHeight;

    private float mAvailablePadding;

    private Context mContext;

    public PrintPreviewer(Context context) {
        mContext = context;
    }

    public void setPortrait(boolean is_portrait) {
        mIsPortrait = is_portrait;
    }

    public void setAvailableSize(int width, int height) {
        mAvailableWidth = width;
        mAvailableHeight = height;
    }

    /**
     * Get preview bitmap
     *
     * @param paths     file path lists
     * @param paperSize paper size
     * @param type      type of this preview, one of TYPE_PDF/TYPE_IMG/TYPE_ID/TYPE_WEB/TYPE_EMAIL
     * @param nakedName file name used for the combined ID picture
     * @return preview bitmap
     * @throws IOException
     */
    public Bitmap getPreviewBitmap(String[] paths, int paperSize, int type, String nakedName) throws IOException {
        Bitmap preview = null;
        int paperWidth;
        int paperHeight;
        float screenPaperWidth;
        float screenPaperHeight;
        float paperScale;

        // Without setAvailableSize having been called with positive values there is nothing to
        // draw into, so this returns null and draws nothing.
        if (mAvailableWidth <= 0 || mAvailableHeight <= 0) {
            return preview;
        }

        // get paper padding, the paper's size in screen
        mAvailablePadding = mAvailableWidth / (float) PADDING_SCALE < mAvailableHeight / (float) PADDING_SCALE
                ? mAvailableWidth / (float) PADDING_SCALE
                : mAvailableHeight / (float) PADDING_SCALE;
        // The padding is the smaller of width/5 and height/5 and is taken off both sides, so the
        // paper keeps the screen's aspect. For example, a 1000x1500 area gives padding 200 and a
        // 800x1300 paper area.
        screenPaperWidth = mAvailableWidth - mAvailablePadding;
        screenPaperHeight = mAvailableHeight - mAvailablePadding;

        // get target paper size
        if (type == TYPE_PDF) {
            // pdf always uses the default paper size as background
            paperWidth = PaperSize.getWidth(PaperSize.INDEX_A4);
            paperHeight = PaperSize.getHeight(PaperSize.INDEX_A4);
        } else {
            if (mIsPortrait) {
                paperWidth = PaperSize.getWidth(paperSize);
                paperHeight = PaperSize.getHeight(paperSize);
            } else {
                // Landscape swaps the two dimensions of the same paper size.
                paperWidth = PaperSize.getHeight(paperSize);
                paperHeight = PaperSize.getWidth(paperSize);
            }
        }

        // get real paper scale from: "put paper into screen with origin size", "put paper into screen with proper size"
        paperScale = getPaperScale(screenPaperWidth, screenPaperHeight, 0, true);
        // newWidth/newHeight indicates the paper bitmap actual size in screen
        float newWidth = paperWidth * paperScale;
        // The scale always comes from paper size 0 in portrait, whatever paperSize, type or
        // orientation is, so newWidth/newHeight are that paper's size fitted into the paper area.
        float newHeight = paperHeight * paperScale;

        switch (type) {
            case TYPE_PDF:
                // PDF, image, web and email previews use only the first path; ID previews need at
                // least two.
                preview = createPDFPreview(paths[0], newWidth, newHeight, paperSize);
                break;
            case TYPE_IMG:
            case TYPE_WEB:
            case TYPE_EMAIL:
                preview = getPreviewBitmap(paths[0], newWidth, newHeight, paperSize);
                break;
            case TYPE_ID:
                preview = getIDPreviewBitmap(paths, newWidth, newHeight, paperSize, nakedName);
                break;
        }

        return preview;
    }

    /**
     * Draws the picture centred on a full-area bitmap with a blurred copy of its alpha behind it
     * as a drop shadow.
     */
    private Bitmap getShadowBitmapBlur(Bitmap addView) {
        // Blur radius in pixels of the shadow mask.
        float ROUND = 20;
        Bitmap bmp = Bitmap.createBitmap(mAvailableWidth, mAvailableHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(ROUND, BlurMaskFilter.Blur.NORMAL);
        Paint p = new Paint();
        p.setMaskFilter(blurMaskFilter);
        int[] offsetXY = new int[2];
        // With a blur mask the extracted alpha is larger than the source, and offsetXY receives
        // where it sits relative to the source's origin.
        Bitmap shadowImage = addView.extractAlpha(p, offsetXY);
        Bitmap shadowImage32 = shadowImage.copy(Bitmap.Config.ARGB_8888, true);
        // Cropping from minus the offset drops the mask's top and left margin, so when drawn at
        // the picture's position the shadow only shows past the right and bottom edges.
        Bitmap bmpShadow = Bitmap.createBitmap(shadowImage32, -offsetXY[0], -offsetXY[1],
                shadowImage32.getWidth() + offsetXY[0], shadowImage32.getHeight() + offsetXY[1]);
        // The shadow is drawn first so the picture covers it.
        canvas.drawBitmap(bmpShadow, (mAvailableWidth - addView.getWidth()) / 2, (mAvailableHeight - addView.getHeight()) / 2, null);
        canvas.drawBitmap(addView, (mAvailableWidth - addView.getWidth()) / 2, (mAvailableHeight - addView.getHeight()) / 2,
                null);
        return bmp;
    }

    /**
     * Draws the paper background centred on a full-area bitmap and the image file on it, placed at
     * the paper's top-left inside its shadow.
     */
    public Bitmap getPreviewBitmap(String file_path, float screenPaperWidth, float screenPaperHeight, int paperSize)
            throws IOException {
        Bitmap preview = null;

        if (file_path == null) {
            Log.e(TAG, "getPreviewBitmap path is null");
            return preview;
        }

        // get image bitmap
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode reads only the image size. The stream it consumed is closed, and a new
        // one is opened for the pixel decode.
        opts.inJustDecodeBounds = true;
        InputStream is = new FileInputStream(file_path);
        Log.i(TAG, "getPreviewBitmap path is " + file_path);
        if (is == null) {
            return preview;
        } else {
            BitmapFactory.decodeStream(is, null, opts);
            int picWidth = opts.outWidth;
            int picHeight = opts.outHeight;
            is.close();

            // get the scale that fits the paper into the screen area
            float paperScale = getPaperScale(screenPaperWidth, screenPaperHeight, paperSize, mIsPortrait);

            // get paper preview
            opts.inJustDecodeBounds = false;
            // The result always covers the whole available area, not just the paper.
            preview = Bitmap.createBitmap(mAvailableWidth, mAvailableHeight, Config.ARGB_8888);
            Canvas canvas = new Canvas(preview);
            Paint paint = new Paint();
            // set bitmap scale to save memory
            opts.inSampleSize = (int) (1 / paperScale);
            // The paper drawable depends on both paperSize and orientation.
            int id = PaperSize.getDrawableId(paperSize, mIsPortrait);
            Bitmap paperBm = BitmapFactory.decodeResource(mContext.getResources(), id, opts);
            float realPaperScaleX = 0;
            float realPaperScaleY = 0;
            float newPaperWidth, newPaperHeight;
            if (mIsPortrait) {
                newPaperWidth = PAPER_REAL_WIDTH;
                newPaperHeight = PAPER_REAL_HEIGHT;
            } else {
                newPaperWidth = PAPER_REAL_HEIGHT;
                newPaperHeight = PAPER_REAL_WIDTH;
            }
            if (paperBm != null) {
                // scale so that the paper without its shadow matches the screen paper size
                realPaperScaleX = screenPaperWidth / (newPaperWidth - SHADOW_LEFT - SHADOW_RIGHT);
                // The drawable's outer size includes the shadow. Dividing by the size without it
                // makes the white part match the screen paper size. In portrait that part is
                // 863-55-100 = 708 by 1162-55-100 = 1007, so a 600 px screen width gives scale
                // 0.847 and a scaled bitmap 731 px wide.
                realPaperScaleY = screenPaperHeight / (newPaperHeight - SHADOW_TOP - SHADOW_BOTTOM);
                // X and Y are scaled separately, so the paper drawable may be stretched to the
                // screen paper's aspect.
                paperBm = Bitmap.createScaledBitmap(paperBm, (int) (newPaperWidth * realPaperScaleX),
                        (int) (newPaperHeight * realPaperScaleY), true);
                Log.i(TAG, "paperBm.width is " + paperBm.getWidth() + ", paperBm.height is " + paperBm.getHeight());
                // center the paper in the available area
                canvas.drawBitmap(paperBm, (mAvailableWidth - paperBm.getWidth()) / 2,
                        (mAvailableHeight - paperBm.getHeight()) / 2, paint);
                // The paper is already drawn into the preview, so its own bitmap can be freed.
                paperBm.recycle();
            }

            // calculate real picture scale
            float picScale = getPicScale(paperScale, picWidth, picHeight, paperSize, mIsPortrait);
            // actual pic width and height
            int screenPicWidth = (int) (picWidth * picScale);
            int screenPicHeight = (int) (picHeight * picScale);

            // strip the shadow on paper bitmap, use "left" and "top" parameter as fix paper bitmap directly, actual preview shadow is fixed in each side
            int scaledShadowLeft = (int) Math.ceil(SHADOW_LEFT * realPaperScaleX);
            // Rounded up so the picture starts on the paper, not on the last shadow pixel.
            int scaledShadowTop = (int) Math.ceil(SHADOW_TOP * realPaperScaleY);

            // prepare picture bitmap
            opts.inSampleSize = (int) (1 / picScale);
            // For a scale of 0.3, (int)(1/0.3) = 3, so the decoder subsamples. A scale of 1 or
            // more yields 1 or 0, which decodes at full size.
            InputStream reis = new FileInputStream(file_path);
            Bitmap picBm = BitmapFactory.decodeStream(reis, null, opts);
            if (picBm == null) {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.fail_to_get_preview),
                        Toast.LENGTH_SHORT
                ).show();
            } else {
                // draw picture in paper
                paint.setAntiAlias(true);
                // adjust size of picBm
                picBm = Bitmap.createScaledBitmap(picBm, screenPicWidth, screenPicHeight, true);
                // The picture is placed at the paper's left and top edges plus the scaled shadow,
                // the top-left of the white area.
                canvas.drawBitmap(picBm, (mAvailableWidth - paperBm.getWidth()) / 2 + scaledShadowLeft,
                        (mAvailableHeight - paperBm.getHeight()) / 2 + scaledShadowTop, paint);
                Log.i(TAG, "picBm.width is " + picBm.getWidth() + ", picBm.height is " + picBm.getHeight());
                picBm.recycle();
                reis.close();
            }
            reis.close();
        }
        return preview;
    }


    /**
     * use the first page of PDF file as preview
     *
     * @param file_path         full path of the PDF file
     * @param screenPaperWidth  (previewview's width)
     * @param screenPaperHeight (previewview's height)
     * @param paperSize         paper size
     * @return preview bitmap
     */
    public Bitmap createPDFPreview(String file_path, float screenPaperWidth, float screenPaperHeight, int paperSize) {
        // Renders page 0 of the PDF and stretches it over the whole screen paper area on a
        // portrait paper background.
        Bitmap pdfPreview;

        //按比例放缩
        float paperScale = getPaperScale(screenPaperWidth, screenPaperHeight, paperSize, true);

        // get paper preview
        //预览
        pdfPreview = Bitmap.createBitmap(mAvailableWidth, mAvailableHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(pdfPreview);
        Paint paint = new Paint();
        Bitmap pdfBitmap = null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        // set bitmap scale to save memory
        opts.inSampleSize = (int) (1 / paperScale);
        //all the Pdf files' preview use the same portrait paper background
        int id = PaperSize.getDrawableId(PaperSize.INDEX_A4, true);
        //获取bitmap paperbm
        Bitmap paperBm = BitmapFactory.decodeResource(mContext.getResources(), id,
                opts);
        // The paper drawable is the portrait one for size 0, while these dimensions still follow
        // mIsPortrait.
        float realPaperScaleX = 0;
        float realPaperScaleY = 0;
        float newPaperWidth, newPaperHeight;
        if (mIsPortrait) {

            //863*1162

            newPaperWidth = PAPER_REAL_WIDTH;
            newPaperHeight = PAPER_REAL_HEIGHT;
        } else {

            newPaperWidth = PAPER_REAL_HEIGHT;
            newPaperHeight = PAPER_REAL_WIDTH;
        }
        if (paperBm != null) {
            // scale so that the paper without its shadow matches the screen paper size
            realPaperScaleX = screenPaperWidth / (newPaperWidth - SHADOW_LEFT - SHADOW_RIGHT);
            realPaperScaleY = screenPaperHeight / (newPaperHeight - SHADOW_TOP - SHADOW_BOTTOM);
            paperBm = Bitmap.createScaledBitmap(paperBm, (int) (newPaperWidth
                            * realPaperScaleX), (int) (newPaperHeight * realPaperScaleY),
                    true);
            //得到缩放后的shadow背景
            Log.i(TAG, "paperBm.width is " + paperBm.getWidth()
                    + ", paperBm.height is " + paperBm.getHeight());
            // center the paper in the available area
            canvas.drawBitmap(paperBm, (mAvailableWidth - paperBm.getWidth()) / 2,
                    (mAvailableHeight - paperBm.getHeight()) / 2, paint);
            paperBm.recycle();
        }


        // 得到PdfBitmap
        Document doc = new Document();
        int ret = doc.Open(file_path, null);
        // Open returns 0 on success and -1 when a password is needed. Any other value shows a
        // toast, and the preview keeps only the paper.
        if (ret == 0) {
            /* Render first page directly to the bmp */
            Page page = doc.GetPage(0);
            float pdfw = doc.GetPageWidth(0);
            float pdfh = doc.GetPageHeight(0);
            float iw = pdfw;
            float ih = pdfh;
            // iw equals pdfw, so ratiox is always 1 and the page renders at its own size in
            // points. For example, a 612x792 page gives a 612x792 bitmap.
            float ratiox = iw / pdfw;
            pdfBitmap = Bitmap.createBitmap((int) pdfw, (int) pdfh, Bitmap.Config.ARGB_8888);
            // The negative y factor with a y offset of pdfh flips PDF's bottom-up y axis into the
            // bitmap's top-down rows. With ratio 1 the offsets are 0 and pdfh.
            Matrix mat = new Matrix(ratiox, -ratiox, (iw - pdfw * ratiox) / 2, (pdfh * ratiox + ih) / 2);
            page.RenderToBmp(pdfBitmap, mat);
            page.Close();
            doc.Close();
        } else if (ret == -1) {
			/* if open failed because of incorrect password,
			 * show a encrypted image
			 */
            BitmapFactory.Options bmoptions = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            pdfBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pdf_encrypted, bmoptions);
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.fail_to_get_preview),
                    Toast.LENGTH_SHORT).show();
        }
        if (pdfBitmap != null) {
            // strip the shadow on paper bitmap, use "left" and "top" parameter as fix paper bitmap
            // directly, actual preview shadow is fixed in each side
            int scaledShadowLeft = (int) Math.ceil(SHADOW_LEFT * realPaperScaleX);
            int scaledShadowTop = (int) Math.ceil(SHADOW_TOP * realPaperScaleY);
            // newPaperWidth cancels out, so this is the screen paper width truncated to int. The
            // page is stretched to fill it regardless of its own aspect.
            int screenPDFWidth = (int) (newPaperWidth * screenPaperWidth / newPaperWidth);
            int screenPDFHeight = (int) (newPaperHeight * screenPaperHeight / newPaperHeight);
            // adjust size of picBm
            pdfBitmap = Bitmap.createScaledBitmap(pdfBitmap, screenPDFWidth,
                    screenPDFHeight, true);
            // draw picture in paper
            canvas.drawBitmap(
                    pdfBitmap,
                    (mAvailableWidth - paperBm.getWidth()) / 2 + scaledShadowLeft,
                    (mAvailableHeight - paperBm.getHeight()) / 2
                            + scaledShadowTop,
                    paint);
            Log.i(TAG, "picBm.width is " + pdfBitmap.getWidth()
                    + ", picBm.height is " + pdfBitmap.getHeight());
            pdfBitmap.recycle();
        } else {
            Toast.makeText(
                    mContext,
                    mContext.getResources().getString(
                            R.string.fail_to_get_preview),
                    Toast.LENGTH_SHORT).show();
        }
        return pdfPreview;
    }

    private Bitmap getIDPreviewBitmap(String[] file_paths, float screenPaperWidth, float screenPaperHeight, int paperSize, String nakedName)
            throws IOException {
        // The result is the paper background alone if the combined ID picture cannot be built.
        Bitmap preview = Bitmap.createBitmap(mAvailableWidth, mAvailableHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        Paint paint = new Paint();
        float paperScale = getPaperScale(screenPaperWidth, screenPaperHeight, paperSize, mIsPortrait);
        // get paper preview
        int id = PaperSize.getDrawableId(paperSize, mIsPortrait);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // set bitmap scale to save memory
        options.inSampleSize = (int) (1 / paperScale);
        Bitmap paperBm = BitmapFactory.decodeResource(mContext.getResources(), id, options);
        float realPaperScaleX = 0;
        float realPaperScaleY = 0;
        float newPaperWidth, newPaperHeight;
        if (mIsPortrait) {
            newPaperWidth = PAPER_REAL_WIDTH;
            newPaperHeight = PAPER_REAL_HEIGHT;
        } else {
            newPaperWidth = PAPER_REAL_HEIGHT;
            newPaperHeight = PAPER_REAL_WIDTH;
        }
        if (paperBm != null) {
            // scale so that the paper without its shadow matches the screen paper size
            realPaperScaleX = screenPaperWidth / (newPaperWidth - SHADOW_LEFT - SHADOW_RIGHT);
            realPaperScaleY = screenPaperHeight / (newPaperHeight - SHADOW_TOP - SHADOW_BOTTOM);
            paperBm = Bitmap.createScaledBitmap(paperBm, (int) (newPaperWidth
                            * realPaperScaleX), (int) (newPaperHeight * realPaperScaleY),
                    true);
            canvas.drawBitmap(paperBm, (mAvailableWidth - paperBm.getWidth())
                            / 2,
                    (mAvailableHeight - paperBm.getHeight())
                            / 2, paint);
            Log.i(TAG, "paper\'s width: " + paperBm.getWidth() + ", paper\'s height: " + paperBm.getHeight());
            paperBm.recycle();
        }

        // Building the combined picture also hands it to Base.createIDCardPic, so a preview has
        // that side effect.
        Bitmap idPic = null;
        // create id pictures combine image
        if (mIsPortrait) {
            idPic = createIDPicturePortrait(file_paths, paperSize, nakedName);
        } else {
            idPic = createIDPictureHorizontal(file_paths, paperSize, nakedName);
        }

        // create fail
        if (idPic == null) {
            return preview;
        }

        // preview in ui
        float picScale = getPicScale(paperScale, idPic.getWidth(), idPic.getHeight(), paperSize, mIsPortrait);
        // actual pic width and height
        int screenPicWidth = (int) (idPic.getWidth() * picScale);
        int screenPicHeight = (int) (idPic.getHeight() * picScale);

        // strip the shadow on paper bitmap, use "left" and "top" parameter as fix paper bitmap
        // directly, actual preview shadow is fixed in each side
        int scaledShadowLeft = (int) Math.ceil(SHADOW_LEFT * realPaperScaleX);
        int scaledShadowTop = (int) Math.ceil(SHADOW_TOP * realPaperScaleY);
        // Scaled to the size from getPicScale, then placed at the paper's top-left inside its
        // shadow as for image previews.
        idPic = Bitmap.createScaledBitmap(idPic, screenPicWidth, screenPicHeight, true);
        // draw picture in paper
        canvas.drawBitmap(idPic, (mAvailableWidth - paperBm.getWidth()) / 2
                        + scaledShadowLeft,
                (mAvailableHeight - paperBm.getHeight()) / 2 + scaledShadowTop,
                paint);
        idPic.recycle();
        return preview;
    }


    /**
     * make combined image of ID
     *
     * @param file_paths
     * @param paperSize
     * @param isPortrait
     * @throws IOException
     */
    public static void createIDCombineImage(String[] file_paths, int paperSize, boolean isPortrait, String nakedName)
            throws IOException {
        // Builds and passes on the combined picture without returning it.
        if (isPortrait) {
            // portrait
            createIDPicturePortrait(file_paths, paperSize, nakedName);
        } else {
            // horizontal
            createIDPictureHorizontal(file_paths, paperSize, nakedName);
        }
    }


    /**
     * create portrait id picture
     *
     * @param file_paths
     * @param paperSize
     * @return
     * @throws IOException
     */
    private static Bitmap createIDPicturePortrait(String[] file_paths, int paperSize, String nakedName)
            throws IOException {
        Bitmap bm = null;

        // Both a front and a back path are needed, or null is returned.
        if (file_paths.length < 2 || file_paths[0] == null || file_paths[1] == null) {
            Log.e(TAG, "getPreviewBitmap path is null");
            return bm;
        }

        // In portrait the cards are stacked vertically on the paper's native width and height.
        int paperWidth = PaperSize.getWidth(paperSize);
        int paperHeight = PaperSize.getHeight(paperSize);
        int front_width = 0, front_height = 0, back_width = 0, back_height = 0;
        Bitmap front_bm = null, back_bm = null;

        //front image
        InputStream is = new FileInputStream(file_paths[0]);
        if (is == null) {
            return bm;
        } else {
            front_bm = BitmapFactory.decodeStream(is, null, null);
            is.close();
            if (front_bm == null) {
                throw new IOException(file_paths[0] + " is no picture");
            }
            front_width = front_bm.getWidth();
            front_height = front_bm.getHeight();
        }
        // back image
        is = new FileInputStream(file_paths[1]);
        if (is == null) {
            return bm;
        } else {
            back_bm = BitmapFactory.decodeStream(is, null, null);
            is.close();
            if (back_bm == null) {
                throw new IOException(file_paths[1] + " is no picture");
            }
            back_width = back_bm.getWidth();
            back_height = back_bm.getHeight();
        }


        // If the two cards cannot stack within the paper the result is null, and no picture is
        // drawn.
        if (front_width > paperWidth
                || back_width > paperWidth
                || front_height + back_height > paperHeight) {
            return bm;
        }

        // Padding top/bottom/left/right, consider both images plus image
        int paddingVertical = (paperHeight - front_height - back_height)
                / 3;
        // The vertical space left is split into three equal gaps: above, between and below. The
        // front is centred horizontally. For example, paper 1000x1400 with two 800x500 cards gives
        // gaps of 133 and a left padding of 100.
        int paddingHorizontal = (paperWidth - front_width) / 2;


        // prepare create target preview bitmap
        bm = Bitmap.createBitmap(paperWidth, paperHeight, Config.ARGB_8888);
        // The bitmap is filled white first so the gaps print as blank paper.
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, paperWidth, paperHeight, paint);

        canvas.drawBitmap(front_bm, paddingHorizontal, paddingVertical,
                paint);
        canvas.drawBitmap(back_bm, paddingHorizontal, paddingVertical * 2
                + front_bm.getHeight(), paint);
        front_bm.recycle();
        back_bm.recycle();

        // The combined bitmap is passed to Base.createIDCardPic under nakedName before being
        // returned.
        Base.createIDCardPic(bm, nakedName);

        return bm;
    }

    /**
     * create id picture in horizontal direction
     *
     * @param file_paths
     * @param paperSize
     * @return
     * @throws IOException
     */
    private static Bitmap createIDPictureHorizontal(String[] file_paths, int paperSize, String name)
            throws IOException {
        Bitmap bm = null;
        if (file_paths.length < 2 || file_paths[0] == null || file_paths[1] == null) {
            Log.e(TAG, "getPreviewBitmap path is null");
            return bm;
        }

        // Landscape swaps the paper dimensions so the cards sit side by side on a wide sheet.
        int paperHeight = PaperSize.getWidth(paperSize);
        int paperWidth = PaperSize.getHeight(paperSize);
        int front_width = 0, front_height = 0, back_width = 0, back_height = 0;
        Bitmap front_bm = null, back_bm = null;

        //front image
        InputStream is = new FileInputStream(file_paths[0]);
        if (is != null) {
            front_bm = BitmapFactory.decodeStream(is, null, null);
            is.close();
            if (front_bm == null) {
                throw new IOException(file_paths[0] + " is no picture");
            }
            front_width = front_bm.getWidth();
            front_height = front_bm.getHeight();
        }
        // back image
        is = new FileInputStream(file_paths[1]);
        if (is != null) {
            back_bm = BitmapFactory.decodeStream(is, null, null);
            is.close();
            if (back_bm == null) {
                throw new IOException(file_paths[1] + " is no picture");
            }
            back_width = back_bm.getWidth();
            back_height = back_bm.getHeight();
        }


        // paper size can not put those pictures
        if (front_height > paperHeight
                || back_height > paperHeight
                || front_width + back_width > paperWidth) {
            return bm;
        }

        // Padding top/bottom/left/right, consider both images plus image
        int paddingVertical = (paperHeight - front_height) / 2;
        // The horizontal space left is split into three gaps: left, between and right. Both cards
        // share one vertical offset that centres the front card.
        int paddingHorizontal = (paperWidth - front_width - back_width) / 3;


        // prepare create target preview bitmap
        bm = Bitmap.createBitmap(paperWidth, paperHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, paperWidth, paperHeight, paint);

        canvas.drawBitmap(front_bm, paddingHorizontal, paddingVertical,
                paint);
        // The back card starts after one gap, the front card and a second gap.
        canvas.drawBitmap(back_bm, paddingHorizontal * 2
                + front_bm.getWidth(), paddingVertical, paint);
        front_bm.recycle();
        back_bm.recycle();

        Base.createIDCardPic(bm, name);

        return bm;
    }


    /**
     * get pic's scale to screen:
     * a picture smaller than the paper uses the paper scale, a bigger one is first shrunk to fit the paper
     *
     * @param paperScale
     * @param picWidth
     * @param picHeight
     * @param paperSize
     * @return
     */
    private float getPicScale(float paperScale, int picWidth, int picHeight,
                              int paperSize, boolean currentOrientation) {
        // Returns 0 only if neither branch runs; since the second test is the negation of the
        // first, one always does.
        float scale = 0;

        // calculate real width/height
        int realPaperWidth;
        int realPaperHeight;
        if (mIsPortrait) {
            realPaperWidth = PaperSize.getWidth(paperSize);
            realPaperHeight = PaperSize.getHeight(paperSize);
        } else {
            realPaperWidth = PaperSize.getHeight(paperSize);
            realPaperHeight = PaperSize.getWidth(paperSize);
        }

        // Pictures are compared with no padding added.
        int picWidthWithPadding = picWidth;
        int picHeightWithPadding = picHeight;

        // A picture smaller than the paper on both sides is shown at paper scale, i.e. at its true
        // size relative to the paper.
        if (picWidthWithPadding < realPaperWidth
                && picHeightWithPadding < realPaperHeight) {
            scale = paperScale;
        } else if (picWidthWithPadding >= realPaperWidth
                || picHeightWithPadding >= realPaperHeight) {
            // Otherwise it is first shrunk to fit the paper. For example, paper 1000x1400 and a
            // picture 2000x1400 give 0.5 and 1.0, so 0.5 times paperScale. A picture exactly
            // paper-sized gets factor 1, the same as the first branch.
            float scaleW = (float) realPaperWidth / picWidthWithPadding;
            float scaleH = (float) realPaperHeight / picHeightWithPadding;

            scale = scaleW < scaleH ? scaleW : scaleH;
            scale = scale * paperScale;
        }

        return scale;
    }

    /**
     * get the scale that fits the paper into the screen area, the smaller of width and height scale
     *
     * @param screenPaperWidth  screen width for paper
     * @param screenPaperHeight screen height for paper
     * @param paperSize         paper's size
     * @return
     */
    private float getPaperScale(float screenPaperWidth,
                                float screenPaperHeight, int paperSize, boolean currentOrientation) {
        // The fit scale for the paper in the given area is the smaller of the two axis ratios, so
        // the whole paper fits. For example, an 800x1300 area with paper 1000x1400 gives min(0.8,
        // 0.93) = 0.8.
        float scale = 0;

        // calculate real width/height
        int realPaperWidth;
        int realPaperHeight;
        // False swaps width and height, which is landscape.
        if (currentOrientation) {
            realPaperWidth = PaperSize.getWidth(paperSize);
            realPaperHeight = PaperSize.getHeight(paperSize);
        } else {
            realPaperWidth = PaperSize.getHeight(paperSize);
            realPaperHeight = PaperSize.getWidth(paperSize);
        }

        float scaleW = screenPaperWidth / realPaperWidth;
        float scaleH = screenPaperHeight / realPaperHeight;

        scale = scaleW < scaleH ? scaleW : scaleH;

        return scale;
    }

    /**
     * if the id picture can wrap the paper
     *
     * @param idPaths
     * @param paperSize
     * @return true can wrap, else can not
     * @throws IOException
     */
    public static boolean isPaperSizeWrapID(String[] idPaths, int paperSize, boolean isPortrait)
            throws IOException {
        // This reads image sizes only; no pixels are decoded, and one options object serves both
        // files.
        boolean isSize = false;

        int front_width = 0, front_height = 0, back_width = 0, back_height = 0;

        int paperWidth = PaperSize.getWidth(paperSize);
        int paperHeight = PaperSize.getHeight(paperSize);

        // open file to read information
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        //front image
        InputStream is = new FileInputStream(idPaths[0]);
        if (is != null) {
            BitmapFactory.decodeStream(is, null, opts);
            front_width = opts.outWidth;
            front_height = opts.outHeight;
            is.close();
        }
        is = new FileInputStream(idPaths[1]);
        if (is != null) {
            BitmapFactory.decodeStream(is, null, opts);
            back_width = opts.outWidth;
            back_height = opts.outHeight;
            is.close();
        }

        // check if total size less than paper, if bigger, return false
        if (isPortrait) {
            // Portrait: each card must fit the paper width and their heights must sum to no more
            // than the paper height, as in createIDPicturePortrait.
            if (front_width > paperWidth
                    || back_width > paperWidth
                    || front_height + back_height > paperHeight) {
                isSize = false;
            } else {
                isSize = true;
            }
        } else {
            // Landscape: the same test against the rotated paper, with heights against the width
            // and summed widths against the height, as in createIDPictureHorizontal.
            if (front_height > paperWidth
                    || back_height > paperWidth
                    || front_width + back_width > paperHeight) {
                isSize = false;
            } else {
                isSize = true;
            }
        }
        return isSize;
    }

    @Deprecated
    private Bitmap getShadowBitmapLayer(Bitmap addView) {
        final int ROUND_SHADOW = 20;
        // Enlarged by the shadow size so the offset shadow stays inside the bitmap.
        Bitmap bm = Bitmap.createBitmap(addView.getWidth() + ROUND_SHADOW, addView.getHeight()
                + ROUND_SHADOW, Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setShadowLayer(ROUND_SHADOW, ROUND_SHADOW, ROUND_SHADOW, Color.BLACK);

        Rect rect = new Rect(0, 0, addView.getWidth(), addView.getHeight());
        RectF rectf = new RectF(rect);
        canvas.drawRoundRect(rectf, SHADOW_BOTTOM, SHADOW_BOTTOM, paint);
        canvas.drawBitmap(addView, 0, 0, null);
        return bm;
    }

    @Deprecated
    private Bitmap getShadowBitmapGradient(Bitmap addView) {
        final int ROUND_SHADOW = 20;
        float left = addView.getWidth();
        float right = addView.getWidth() + ROUND_SHADOW;
        // Shades a 20 px strip along the right edge and another along the bottom edge, then draws
        // the picture over the top-left.
        LinearGradient leftToRight = new LinearGradient(left, 0, right, 0, new int[]{
                Color.BLACK,
                0x33333333
        }, null, Shader.TileMode.REPEAT);
        float top = addView.getHeight();
        float bottom = addView.getHeight() + ROUND_SHADOW;
        LinearGradient topToBottom = new LinearGradient(0, top, 0, bottom, new int[]{
                Color.TRANSPARENT,
                Color.WHITE
        }, null, Shader.TileMode.REPEAT);
        Bitmap bm = Bitmap.createBitmap(addView.getWidth() + ROUND_SHADOW, addView.getHeight()
                + ROUND_SHADOW, Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setShader(leftToRight);
        canvas.drawRect(addView.getWidth(), 0, addView.getWidth() + ROUND_SHADOW, addView.getHeight()
                + ROUND_SHADOW, paint);
        paint.setShader(topToBottom);
        canvas.drawRect(0, addView.getHeight(), addView.getWidth() + ROUND_SHADOW, addView.getHeight()
                + ROUND_SHADOW, paint);
        canvas.drawBitmap(addView, 0, 0, null);
        return bm;
    }

    @SuppressWarnings("unused")
    private Bitmap getEmbossBitmap(Bitmap addView) {
        float[] direction = {
                1, 1, 1
        };
        float light = 0.4f;
        float specular = 8;
        float blur = 10;
        EmbossMaskFilter emboss = new EmbossMaskFilter(direction, light, specular, blur);
        Paint p = new Paint();
        p.setMaskFilter(emboss);
        // Draws the bitmap onto itself, so addView is changed in place and returned. It has to be
        // mutable for a Canvas to wrap it.
        Canvas canvas = new Canvas(addView);
        canvas.drawBitmap(addView, 0, 0, p);

        return addView;
    }

    private int getPxFromDp(int dp, int dpi) {
        Log.i(TAG, "dp: " + dp + ", dpi: " + dpi + ", dp*dpi/160: " + (dp * dpi / 160));
        // Converts dp to px at 160 dpi per dp unit, with integer division truncating. For example,
        // 10 dp at 240 dpi gives 15 px.
        return (dp * dpi / 160);
    }
}
