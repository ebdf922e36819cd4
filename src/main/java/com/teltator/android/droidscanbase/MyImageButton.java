/*
 * An ImageView that every constructor gives a fully transparent background, so only its image
 * content shows; drawing itself is left to ImageView.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageButton extends ImageView {
	
	public MyImageButton(Context context) {
		super(context);
		setTransparentBackground();
	}

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTransparentBackground();
	}

	public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTransparentBackground();
	}
	
	public void setTransparentBackground() {
		// The ARGB value has zero alpha, so nothing behind the image is painted over.
		setBackgroundColor(0x00000000);
	}
	
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    }
}
