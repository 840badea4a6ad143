/*
 * Stand-in for the commercial native PDF library's com.radaee.pdf.Document, which no registry
 * serves. It hands on to Apache PDFBox.
 */
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class Document {
    PDDocument doc;

    public Document() {
    }

    /**
     * @return 0 when opened, -1 when a password is needed (or the given one is wrong), -2 on any
     *         other failure
     */
    public int Open(String path, String password) {
        try {
            doc = PDDocument.load(new File(path), password == null ? "" : password);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -2;
        }
    }

    /** Releases the document and its file. */
    public void Close() {
        try {
            doc.close();
        } catch (IOException e) {
            // PDFBox has let go of what it could
        }
    }

    public int GetPageCount() {
        return doc.getNumberOfPages();
    }

    public Page GetPage(int index) {
        return new Page(doc, index);
    }

    /** Width in points. */
    public float GetPageWidth(int index) {
        return box(index).getWidth();
    }

    /** Height in points. */
    public float GetPageHeight(int index) {
        return box(index).getHeight();
    }

    private PDRectangle box(int index) {
        return doc.getPage(index).getCropBox();
    }
}
