/*
 * Stand-in for the commercial native PDF library's com.radaee.pdf.Matrix, which no registry
 * serves: a page point (x, y) in PDF units lands on bitmap pixel (x * scaleX + x0, y * scaleY + y0).
 */
package com.radaee.pdf;

public class Matrix {
    final float scaleX;
    final float scaleY;
    final float x0;
    final float y0;

    public Matrix(float scaleX, float scaleY, float x0, float y0) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.x0 = x0;
        this.y0 = y0;
    }
}
