package com.mellevan.doppelkopf.util;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Render thread of HandCards: while running, it draws the hand onto the holder's canvas frame by
 * frame.
 */
public class HandThread extends Thread {

    /**
     * Pause between two frames in milliseconds
     */
    private static final long FRAME_PAUSE = 30;

    private final SurfaceHolder mSurfaceHolder;
    private final HandCards mHandCards;
    private volatile boolean mRunning;

    public HandThread(final SurfaceHolder surfaceHolder, final HandCards handCards) {
        super();
        mSurfaceHolder = surfaceHolder;
        mHandCards = handCards;
    }

    public void setRunning(final boolean running) {
        mRunning = running;
    }

    @Override
    public void run() {
        while (mRunning) {
            Canvas canvas = null;
            try {
                canvas = mSurfaceHolder.lockCanvas();
                if (canvas != null) {
                    synchronized (mSurfaceHolder) {
                        mHandCards.doDraw(canvas);
                    }
                }
            } finally {
                if (canvas != null) {
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(FRAME_PAUSE);
            } catch (InterruptedException e) {
                // the next frame follows
            }
        }
    }
}
