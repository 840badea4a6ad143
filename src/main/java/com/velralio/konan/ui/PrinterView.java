/*
 * Draws a printer panel whose design is 480 by 136 units, with a signal icon, four buttons and a
 * name line, all scaled to the size the view is given. onMeasure picks a size that keeps the
 * design's aspect ratio within the parent's limits and then calls measureChildrenView, which
 * stores each child's scaled size in its LayoutParams. onLayout reads those LayoutParams back and
 * places every child by hand, so it depends on onMeasure having run first. setPrinter fills in the
 * texts and backgrounds from the printer's params, and onDraw shrinks the paper-size text when it
 * is long.
 */
package com.velralio.konan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.konan.R;
import com.velralio.konan.util.Printer;

public class PrinterView extends LinearLayout {
    private final Context mContext;

    public ImageView mPrinterSignal;

    public Button mPaperSize;

    public Button mCopies;

    public Button mDirection;

    public Button mPrint;

    public TextView mPrinterName;

    Printer mPrinter;

    /**
     * Offsets in design units, scaled like every size below: index 0 is added to horizontal
     * positions, index 1 to vertical positions, and index 3 is taken off the free height when the
     * name line is centred vertically.
     */
    private static int[] PADDINGS = {7, 5, 12, 11};

    /**
     * Design size of the background. Every other size constant is in these units and is scaled by
     * the actual width over 480 and the actual height over 136.
     */
    private static int BACKGROUND_WIDTH = 480;

    private static int BACKGROUND_HEIGHT = 136;

    /**
     * Left region of the design; the signal icon is right-aligned inside it.
     */
    private static int HEADER_WIDTH = 107;

    private static int HEADER_HEIGHT = 120;

    /**
     * Right region of the design; its width is split into four equal slots for the buttons and is
     * also the width of the name line.
     */
    private static int TAIL_WIDTH = 354;

    private static int TAIL_HEIGHT = 93;

    private static int PRINTER_SIGNAL_WIDTH = 100;

    private static int PRINTER_SIGNAL_HEIGHT = 75;

    private static int BUTTON_WIDTH = 73;

    private static int BUTTON_HEIGHT = 73;

    private static int TEXT_HEIGHT = 27;

    public PrinterView(Context context) {
        this(context, null);
    }

    public PrinterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        setBackgroundResource(R.drawable.printer_background);

        mPrinterSignal = new ImageView(context);
        mPrinterSignal.setId(R.id.printer_signal);

        mPaperSize = new Button(context);
        mPaperSize.setId(R.id.printer_papersize);

        mCopies = new Button(context);
        mCopies.setId(R.id.printer_copies);

        mDirection = new Button(context);
        mDirection.setId(R.id.printer_direction);

        mPrint = new Button(context);
        mPrint.setId(R.id.printer_print);

        mPrinterName = new TextView(context);

        // The order of addView is the child order only; the positions come from onLayout and not
        // from the LinearLayout orientation.
        addView(mPrinterSignal);
        addView(mPaperSize);
        addView(mCopies);
        addView(mDirection);
        addView(mPrint);
        addView(mPrinterName);

        mPrinterSignal.setImageResource(R.drawable.printer_signal);
    }

    /**
     * A null printer is ignored. A printer without params is stored, but no view is changed.
     */
    public void setPrinter(Printer printer) {
        if (printer != null) {
            mPrinter = printer;
            Printer.Params params = mPrinter.getParams();
            if (params != null) {
                mPaperSize.setText(params.getPaperSize().toString());
                mPaperSize.setBackgroundResource(R.drawable.setting_bg_rect);
                mCopies.setText(String.valueOf(params.getCopies()));
                mCopies.setBackgroundResource(R.drawable.setting_bg_rect);

                // Any direction other than DIRECTION_LAND shows the portrait icon. mDirection gets
                // an icon and no text.
                if (params.getDirection().equals(Printer.Params.DIRECTION_LAND)) {
                    mDirection.setBackgroundResource(R.drawable.direction_landscape);
                } else {
                    mDirection.setBackgroundResource(R.drawable.direction_portrait);
                }
                mPrint.setText(R.string.print);
                mPrint.setBackgroundResource(R.drawable.print_action_bg);

                mPrinterName.setText(printer.getWholeEmailAddress());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = -1;
        int height = -1;

        int myWidth = -1;
        int myHeight = -1;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // MeasureSpec.UNSPECIFIED: the parent gives no size
        if (widthMode == MeasureSpec.UNSPECIFIED)
            myWidth = -1;
        else
            myWidth = widthSize;

        // MeasureSpec.UNSPECIFIED: the parent gives no size
        if (heightMode == MeasureSpec.UNSPECIFIED)
            myHeight = -1;
        else
            myHeight = heightSize;

        // With an exact width, the height follows the aspect ratio unless the parent fixes it.
        // Example: a width of 960 gives height_scale = 136 * 960 / 480 = 272, and an AT_MOST limit
        // of 200 brings it down to 200.
        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size

            width = myWidth;
            int height_scale = (int) (BACKGROUND_HEIGHT * (float) width / (float) BACKGROUND_WIDTH);

            if (heightMode == MeasureSpec.EXACTLY) {
                // Must be this size
                height = myHeight;
            } else if (heightMode == MeasureSpec.AT_MOST) {
                // Can't be bigger than...

                if (myHeight <= height_scale)
                    height = myHeight;
                else
                    height = height_scale;
            } else {
                // Be whatever you want
                height = height_scale;
            }

        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...

            if (heightMode == MeasureSpec.EXACTLY) {
                // Must be this size
                height = myHeight;

                // The width follows the exact height and is capped by the parent's limit. Example:
                // a height of 68 gives 480 * 68 / 136 = 240.
                int width_scale = (int) (BACKGROUND_WIDTH * (float) height / (float) BACKGROUND_HEIGHT);

                if (width_scale < myWidth)
                    width = width_scale;
                else
                    width = myWidth;

            } else if (heightMode == MeasureSpec.AT_MOST) {
                // Can't be bigger than...

                float width_scale = (float) myWidth / (float) BACKGROUND_WIDTH;
                float height_scale = (float) myHeight / (float) BACKGROUND_HEIGHT;

                float scale = 0;
                // The tighter axis decides, so the ratio is kept. Example: limits of 240 by 400
                // give 0.5 and about 2.94, so scale is 0.5.
                if (width_scale < height_scale)
                    scale = width_scale;
                else
                    scale = height_scale;

                // The view only shrinks, never grows past the design size. Scale 0.5 gives 240 by
                // 68.
                if (scale < 1) {
                    width = (int) (BACKGROUND_WIDTH * scale);
                    height = (int) (BACKGROUND_HEIGHT * scale);
                } else {
                    width = BACKGROUND_WIDTH;
                    height = BACKGROUND_HEIGHT;
                }

            } else {
                // Be whatever you want

                if (myWidth < BACKGROUND_WIDTH)
                    width = myWidth;
                else
                    width = BACKGROUND_WIDTH;

                // With no height limit, the height comes from the capped width by the ratio.
                int height_scale = (int) (BACKGROUND_HEIGHT * (float) width / (float) BACKGROUND_WIDTH);

                height = height_scale;
            }
        } else {
            // Be whatever you want

            if (heightMode == MeasureSpec.EXACTLY) {
                // Must be this size
                height = myHeight;

                // The width follows the ratio with no cap, because the parent gave no width limit.
                int width_scale = (int) (BACKGROUND_WIDTH * (float) height / (float) BACKGROUND_HEIGHT);

                width = width_scale;

            } else if (heightMode == MeasureSpec.AT_MOST) {
                // Can't be bigger than...

                if (myHeight < BACKGROUND_HEIGHT)
                    height = myHeight;
                else
                    height = BACKGROUND_HEIGHT;

                // The capped height decides the width by the ratio.
                int width_scale = (int) (BACKGROUND_WIDTH * (float) height / (float) BACKGROUND_HEIGHT);

                width = width_scale;

            } else {
                // Be whatever you want

                width = BACKGROUND_WIDTH;
                // With no limits on either axis, the design size is used as it is.
                height = BACKGROUND_HEIGHT;
            }
        }

        // Child sizes are stored as LayoutParams, which onLayout reads back to place each child,
        // so this call must come before any layout pass.
        measureChildrenView(width, height);

        setMeasuredDimension(width, height);
    }

    private void measureChildrenView(int width, int height) {
        // Each axis is scaled on its own, so when the parent fixes both sides off-ratio the
        // children stretch with the view.
        float widthScale = (float) width / (float) BACKGROUND_WIDTH;
        float heightScale = (float) height / (float) BACKGROUND_HEIGHT;

        int childWidth = (int) (PRINTER_SIGNAL_WIDTH * widthScale);
        int childHeight = (int) (PRINTER_SIGNAL_HEIGHT * heightScale);

        // LayoutParams here is LinearLayout.LayoutParams, inherited from the parent class;
        // onLayout casts back to that type.
        LayoutParams l = new LayoutParams(childWidth, childHeight);
        mPrinterSignal.setLayoutParams(l);

        childWidth = (int) (BUTTON_WIDTH * widthScale);
        childHeight = (int) (BUTTON_HEIGHT * heightScale);
        // One LayoutParams instance is shared by all four buttons, so it gives them the same size.
        l = new LayoutParams(childWidth, childHeight);

        mPaperSize.setLayoutParams(l);
        mCopies.setLayoutParams(l);
        mDirection.setLayoutParams(l);
        mPrint.setLayoutParams(l);

        childWidth = (int) (TAIL_WIDTH * widthScale);
        childHeight = (int) (TEXT_HEIGHT * heightScale);
        l = new LayoutParams(childWidth, childHeight);

        mPrinterName.setLayoutParams(l);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // The actual size of this view, which the scale factors below are based on.
        int w = right - left;
        int h = bottom - top;

        float widthScale = (float) w / (float) BACKGROUND_WIDTH;
        float heightScale = (float) h / (float) BACKGROUND_HEIGHT;

        int headerWidth = (int) (HEADER_WIDTH * widthScale);
        int headerHeight = (int) (HEADER_HEIGHT * heightScale);
        LayoutParams lp = (LayoutParams) mPrinterSignal.getLayoutParams();
        // Right-aligns the icon in the header and puts it two thirds of the way down the spare
        // height. At the design size, left is 107 - 100 + 7 = 14 and top is (120 - 75) * 2 / 3 + 5
        // = 35.
        int signal_left = headerWidth - lp.width + (int) (PADDINGS[0] * widthScale);
        int signal_top = (headerHeight - lp.height) * 2 / 3 + (int) (PADDINGS[1] * heightScale);
        int signal_right = signal_left + lp.width;
        int signal_bottom = signal_top + lp.height;
        mPrinterSignal.layout(signal_left, signal_top, signal_right, signal_bottom);

        int tailWidth = (int) (TAIL_WIDTH * widthScale);
        int tailHeight = (int) (TAIL_HEIGHT * heightScale);
        lp = (LayoutParams) mPaperSize.getLayoutParams();

        // Each of the four tail slots holds one button plus a gap of ps_space. At the design size,
        // the gap is 354 / 4 - 73 = 15, the top is (93 - 73) / 2 + 5 = 15 and the first left is
        // 107 + 7 + 7 = 121.
        int ps_space = tailWidth / 4 - lp.width;
        int ps_v_space = ((tailHeight - lp.height) / 2) + (int) (PADDINGS[1] * heightScale);

        int ps_left = headerWidth + ps_space / 2 + (int) (PADDINGS[0] * widthScale);
        int ps_top = ps_v_space;
        int ps_right = ps_left + lp.width;
        int ps_bottom = ps_top + lp.height;
        mPaperSize.layout(ps_left, ps_top, ps_right, ps_bottom);
        // A quarter of the button height goes to top padding and another quarter to bottom
        // padding, which leaves half the height for the text. mDirection gets no padding because
        // it shows only an icon.
        mPaperSize.setPadding(0, lp.height / 4, 0, lp.height / 4);

        // Each next button starts one gap after the previous one's right edge. At the design size,
        // the second one starts at 121 + 73 + 15 = 209.
        ps_left = ps_right + ps_space;
        ps_right = ps_left + lp.width;
        ps_bottom = ps_top + lp.height;
        mCopies.layout(ps_left, ps_top, ps_right, ps_bottom);
        mCopies.setPadding(0, lp.height / 4, 0, lp.height / 4);

        ps_left = ps_right + ps_space;
        ps_right = ps_left + lp.width;
        ps_bottom = ps_top + lp.height;
        mDirection.layout(ps_left, ps_top, ps_right, ps_bottom);

        ps_left = ps_right + ps_space;
        ps_right = ps_left + lp.width;
        ps_bottom = ps_top + lp.height;
        mPrint.layout(ps_left, ps_top, ps_right, ps_bottom);
        mPrint.setPadding(0, lp.height / 4, 0, lp.height / 4);

        lp = (LayoutParams) mPrinterName.getLayoutParams();
        // Centres the name line in the height left below the tail. At the design size, this is
        // (136 - 93 - 27 - 11) / 2 = 2, which gives a top of 93 + 5 + 2 = 100.
        int center_v_space = (h - tailHeight - lp.height - (int) (PADDINGS[3] * heightScale)) / 2;
        // Same left edge as the first button, so the name lines up with it.
        int mail_left = headerWidth + ps_space / 2 + (int) (PADDINGS[0] * widthScale);
        int mail_top = tailHeight + (int) (PADDINGS[1] * heightScale) + center_v_space;
        int mail_right = mail_left + lp.width;
        // The name is given 2 pixels more than its measured height.
        int mail_bottom = mail_top + lp.height + 2;

        mPrinterName.layout(mail_left, mail_top, mail_right, mail_bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Try to adjust the text size to make it more suitable
        if (mPaperSize.getText().length() > 6)
            mPaperSize.setTextSize(10);
        else
            mPaperSize.setTextSize(15);
        // The text size is set before drawing: more than 6 characters gives 10 scaled pixels, and
        // anything shorter gives 15.
        super.onDraw(canvas);
    }
}
