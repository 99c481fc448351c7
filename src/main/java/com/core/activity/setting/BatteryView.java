/*
 * Draws a battery fill on a SurfaceView from a background thread. surfaceCreated starts a
 * RefreshThread, which checks dirty every 500 ms and, when it is set, clears the surface and draws
 * the current level; surfaceDestroyed stops the loop. Other code sets the volatile level and dirty
 * fields to request a repaint.
 */
package com.core.activity.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BatteryView extends SurfaceView implements SurfaceHolder.Callback {

	// 是否运行
	private volatile boolean running = false;
	// 是否需要重绘
	public volatile boolean dirty = false;
	
	private SurfaceHolder holder;
	private Paint paint;
	public volatile int level = 0;
	
	private Context context;

	public BatteryView(Context context) {
		super(context);
		this.context = context;
		initHolder();
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initHolder();
	}

	public BatteryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initHolder();
	}

	private void initHolder() {
		holder = this.getHolder();
		holder.addCallback(this);
	}
	
	/**
	 * Clamps level to 0..100 and writes it back. At 20 or below, the whole height is filled red;
	 * above that, a green bar level*h/100 tall rises from the bottom, e.g. level 50 with h 200
	 * fills y 100..200.
	 */
	private void drawLevel(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();
		
		if ((level > 100)) level = 100;
		if ((level < 0)) level = 0;
		
		int currH = 0;
		
		paint.setColor(Color.GREEN);
		
		if (level <= 20) {
			paint.setColor(Color.RED);
			currH = h;
		} else {
			currH = level * h / 100;
		}
		
		Rect rect = new Rect(0, h - currH, w, h);
		canvas.drawRect(rect, paint);
	}
	
	class RefreshThread implements Runnable {

		private RefreshThread() {
		}

		@Override
		public void run() {
			while (running) {
				if (!dirty) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// dirty is cleared before drawing, so a set that arrives during the draw causes
				// another pass.
				dirty = false;
				synchronized (holder) {
					Canvas canvas = holder.lockCanvas();
					// With no canvas, this pass is dropped, and nothing is drawn until dirty is
					// set again.
					if (canvas == null || context == null) {
						dirty = false;
						continue;
					}
					// CLEAR first erases the previous fill; SRC then draws the new bar over the
					// cleared surface.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					canvas.drawPaint(paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
					
					paint.setStyle(Paint.Style.FILL);
					drawLevel(canvas);
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		dirty = true;
		// The running check keeps a second thread from starting while one is already looping.
		if (!running) {
			paint = new Paint();
			running = true;
			new Thread(new RefreshThread()).start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;
	}

}
