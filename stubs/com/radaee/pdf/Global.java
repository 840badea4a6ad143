/*
 * Stand-in for the commercial native PDF library's com.radaee.pdf.Global, which no registry
 * serves. The rendering is handed on to Apache PDFBox; there is no native library to load.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {
    /** The real library loads its native code and fonts here; PDFBox needs neither. */
    public static void Init(Context context) {
        System.setProperty("java.awt.headless", "true");
    }
}
