/*
 * Blurs the image with a horizontal box blur into a temporary array, then a vertical one back into
 * the first array. It copies the result into a new bitmap and recycles the source. key gives
 * Picasso the name it caches the result under.
 */
package com.evtedor.arosiring.Views;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation giving a blurred copy of the image (two box blur passes).
 */
public class BlurTransformation implements Transformation {

    private static final int RADIUS = 8;

    public BlurTransformation(Context context) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        // Pixels are packed ARGB ints in row order, so pixel (x, y) sits at y * width + x.
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] temp = new int[pixels.length];
        // Rows: each run walks width pixels with step 1, and rows are width apart. The next call
        // swaps these to walk columns with step width.
        blur(pixels, temp, width, height, 1, width);
        blur(temp, pixels, height, width, width, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        // Picasso expects the source to be recycled when a new bitmap is returned.
        source.recycle();
        return blurred;
    }

    //Averages each pixel with its RADIUS neighbours on both sides along lines of the given step
    private void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is cut at the edges: with RADIUS 8, the first pixel averages 9 values
                // and a middle one averages 17.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int color = in[start + k * step];
                    // The unsigned shift keeps alpha in 0 to 255 instead of a negative
                    // sign-extended value.
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                    count++;
                }
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }

    @Override
    public String key() {
        return "blur(" + RADIUS + ")";
    }
}
