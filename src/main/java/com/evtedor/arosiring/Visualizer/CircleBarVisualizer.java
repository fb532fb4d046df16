/*
 * Attaches an audio-effect Visualizer to an audio session id, keeps the latest waveform capture
 * and redraws. It draws 60 bars outward from a circle, each as long as its sampled byte lies far
 * from the midpoint. setPlayer must be called again for each new session, and detaching from the
 * window releases the Visualizer.
 */
package com.evtedor.arosiring.Visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the captured wave levels of an audio session as bars round a circle.
 */
public class CircleBarVisualizer extends View {

    private static final int BAR_COUNT = 60;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Visualizer mVisualizer;
    private byte[] mBytes;

    public CircleBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setPlayer(int audioSessionId) {
        if (mVisualizer != null)
            mVisualizer.release();
        mVisualizer = new Visualizer(audioSessionId);
        // Uses the largest capture size the device allows, so there are more samples to pick bars
        // from.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Captures the waveform only, no FFT, at half the highest capture rate.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                mBytes = waveform;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        mVisualizer.setEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes == null || mBytes.length == 0)
            return;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // For example, a 500 by 500 view has its centre at 250, an inner radius of 150 and bars up
        // to 100 long.
        float radius = Math.min(centerX, centerY) * 0.6f;
        float maxLength = Math.min(centerX, centerY) - radius;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Wave bytes are unsigned 8-bit samples around 128.
            int level = Math.abs((mBytes[i * mBytes.length / BAR_COUNT] & 0xFF) - 128);
            // A byte of 0 gives level 128 and a full-length bar, while 128 gives none. With 1024
            // bytes, bar 1 reads byte 17.
            float length = maxLength * level / 128f;
            // Bars are 6 degrees apart, starting at the right; since y grows downward, they run
            // clockwise.
            double angle = 2 * Math.PI * i / BAR_COUNT;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(centerX + cos * radius, centerY + sin * radius,
                    centerX + cos * (radius + length), centerY + sin * (radius + length), mPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Released here because a Visualizer holds native resources; setPlayer likewise releases
        // the previous one.
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
    }
}
