package com.valnorix.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the scan line over the live camera view: across it, or down it in simulated portrait mode.
 */
public class ScannerOverlay extends View
	{
	private static final float LINE_WIDTH = 4.0f;

	private final Paint mPaint = new Paint();

	public ScannerOverlay(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(LINE_WIDTH);
		}

	@Override
	protected void onDraw(Canvas canvas)
		{
		float width = getWidth();
		float height = getHeight();
		if (((ScannerActivity) getContext()).isInSimulatedPortraitMode())
			canvas.drawLine(width / 2, 0, width / 2, height, mPaint);
		else
			canvas.drawLine(0, height / 2, width, height / 2, mPaint);
		}
	}
