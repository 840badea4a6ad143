/*
 * Stand-in for the commercial native PDF library's com.radaee.pdf.Page, which no registry
 * serves. PDFBox renders the page; its pixels are copied into the Android bitmap.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class Page {
    private final PDDocument doc;
    private final int index;

    Page(PDDocument doc, int index) {
        this.doc = doc;
        this.index = index;
    }

    /** The page holds nothing of its own: the document's Close releases what PDFBox keeps. */
    public void Close() {
    }

    /**
     * Draws the page into bmp at the matrix's scale and offset. A negative scaleY means the
     * matrix flips PDF's bottom-up axis, so the page's top edge lands at y0 + height * scaleY.
     */
    public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
        try {
            // Only the size of scaleX sets the zoom, for both axes; scaleY contributes just its
            // sign. The library's matrix scales y by scaleY itself.
            float scale = Math.abs(mat.scaleX);
            BufferedImage image = new PDFRenderer(doc).renderImage(index, scale);
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            page.setPixels(pixels, 0, w, 0, 0, w, h);
            float top = mat.scaleY < 0 ? mat.y0 - h : mat.y0;
            new Canvas(bmp).drawBitmap(page, mat.x0, top, null);
            page.recycle();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
