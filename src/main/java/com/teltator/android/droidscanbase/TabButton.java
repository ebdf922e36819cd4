/*
 * A button that draws a white line along its bottom edge while checked. setChecked stores the flag
 * and invalidates the view so onDraw repaints. The line is drawn after the normal button drawing,
 * with a stroke 2 dp wide.
 */
package com.teltator.android.droidscanbase;

import android.support.v7.widget.AppCompatButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class TabButton extends AppCompatButton {
	
	public Paint borderPaint = new Paint();
	public boolean checked;

	public TabButton(Context context) {
		super(context);
		initPaint();
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public TabButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public void initPaint() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		checked = false;
		borderPaint.setColor(0xFFFFFFFF);
		// The width scales with density; for example, density 3 gives a 6-pixel stroke.
		borderPaint.setStrokeWidth(2.0f * dm.density);
	}
	
	public boolean isChecked() {
		return checked;
	}

    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
		// Nothing is drawn before layout has given the view a size.
		if ((getWidth() == 0) || (getHeight() == 0)) {
			return;
		}
		if (isChecked()) {
			// The line is placed from the background's bounds, so a background drawable must be
			// set, and it sits 2 pixels above the bottom edge.
			Rect rect = getBackground().getBounds();
			float left = rect.left;
			float right = rect.right - 1;
			float beneath = rect.bottom - 2;
			canvas.drawLine(left, beneath, right, beneath, borderPaint);
		}
    }
	
	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}
}
