/*
 * Builds Android color filters from 4x5 color matrices: colorMatrixFor maps a small integer mode
 * to a preset ColorMatrix, and paintFor wraps that preset, a caller-supplied matrix or a
 * concatenation of two presets in a ColorMatrixColorFilter on a new Paint. Each matrix row (red,
 * green, blue, then alpha) gives one output channel as a weighted sum of input R, G, B and A, plus
 * the fifth entry as an offset, clamped to 0..255.
 */
package app.scan;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 *		Helper methods for creating Paint objects that tint images.
 */
public class ColorFilters {

	public static final float[] contrastMatrix = { 
		1, 0, 0, 0, -128,
		0, 1, 0, 0, -128,
		0, 0, 1, 0, -128, 
		0, 0, 0, 1, 0
	};

	public static final float[] brightnessMatrix = { 
		255,	0,		0,		0,		0, 
		0,		255,	0,		0,		0,
		0,		0,		255,	0,		0, 
		0,		0,		0,		1,		0 
	};

	/**
	 * Doubles each color channel and subtracts 63, so 100 becomes 137, inputs of 159 or more
	 * saturate at 255 and inputs up to 31 drop to 0; alpha passes through.
	 */
	public static final float[] highContrastMatrix = { 
		2,		0,		0,		0,		-63,
		0,		2,		0,		0,		-63,
		0,		0,		2,		0,		-63, 
		0,		0,		0,		1,		0 
	};

	public static final float[] strongContrastMatrix = { 
		1.56f,		0,			0,			0,		-35,
		0,			1.56f,		0,			0,		-35,
		0,			0,			1.56f,		0,		-35, 
		0,			0,			0,			1,		0 
	};

	/**
	 * Every row has the same weights, which sum to 1.0, so each color channel gets one luminance
	 * value and white stays at 255.
	 */
	public static final float[] grayscaleMatrix = { 
		0.31f,		0.61f,		0.08f,		0,		0,
		0.31f,		0.61f,		0.08f,		0,		0,
		0.31f,		0.61f,		0.08f,		0,		0, 
		0,			0,			0,			1,		0 
	};

	/**
	 * Color passes through unchanged while alpha is replaced by the weighted luminance, so black
	 * becomes fully transparent and white fully opaque; the input alpha is ignored.
	 */
	public static final float[] luminanceToAlphaMatrix = { 
		1,		-0f,	-0f,	0,			0,
		-0f,	1,		-0f,	0,			0,
		-0f,	-0f,	1,		0,			0, 
		0.31f,	0.61f,	0.08f,	0,		0 
	};

	public static final float[] redTintMatrix = { 
		1,			-0f,		-0f,		0,		0,
		0.3f,		0,			-0f,		0,		0,
		0.3f,		-0f,		0,			0,		0, 
		0,			0,			0,			0,		255 
	};

	public static final float[] greenTintMatrix = { 
		0,			0.3f,		-0f,		0,		0,
		-0f,		1,			-0f,		0,		0,
		-0f,		0.3f,		0,			0,		0, 
		0,			0,			0,			0,		255 
	};

	public static final float[] blueTintMatrix = { 
		0,			0,			0.3f,		0,		0,
		-0f,		0,			0.3f,		0,		0,
		-0f,		0,			1,			0,		0, 
		0,			0,			0,			0,		255 
	};

	public static final float[] alphaTintMatrix = { 
		0,			0,			-0f,		1,		0,
		-0f,		0,			-0f,		1,		0,
		-0f,		0,			0,			1,		0, 
		0,			0,			0,			0,		255 
	};

	/**
	 * Alpha becomes 255 minus the weighted luminance, so black stays opaque and white becomes
	 * transparent.
	 */
	public static final float[] invertedGrayMatrix = { 
		1,			-0f,		-0f,		0,		0,
		-0f,		1,			-0f,		0,		0,
		-0f,		-0f,		1,			0,		0, 
		-0.31f,		-0.61f,		-0.08f,		0,		255 
	};

	public static final float[] grayscaleAverageMatrix = { 
		1,			1,			1,			0,		0,
		1,			1,			1,			0,		0,
		1,			1,			1,			0,		0, 
		0.33f,		0.33f,		0.33f,		0,		0 
	};

	/** Return a ColorMatrix given a colorMode */
	public static ColorMatrix colorMatrixFor(int colorMode) {
		ColorMatrix cm = new ColorMatrix();
		switch (colorMode) {
		case 0:
			cm.reset();
			break;
		case 1:
			cm.setRGB2YUV();
			break;
		case 2:
			cm.set(luminanceToAlphaMatrix);
			break;
		case 3:
			cm.set(strongContrastMatrix);
			break;
		case 4:
			cm.set(grayscaleMatrix);
			break;
		case 5:
			cm.set(grayscaleAverageMatrix);
			break;
		case 6:
			cm.set(invertedGrayMatrix);
			break;
		// Modes not listed, such as 7, return the identity matrix from the constructor, the same
		// result as mode 0.
		default:
		}
		return cm;
	}

	/** Return a Paint object given a color mode */
	public static Paint paintFor(int colorMode, float[] customMatrix) {
		ColorMatrix cm = null;

		switch (colorMode) {

		case -1 :
			// custom matrix supplied by the caller
			cm = new ColorMatrix(customMatrix);
	    	break;

		case 23 :
			// high contrast, then luminance to alpha
			cm = new ColorMatrix();
			cm.postConcat(new ColorMatrix(highContrastMatrix));
			cm.postConcat(colorMatrixFor(2));
	    	break;

		case 1:
		case 5:
		case 6:
		default:
			// Every mode without its own case, including 0, 3 and 4, comes here, so 3 gives strong
			// contrast alone and 4 gives grayscale alone.
			cm = colorMatrixFor(colorMode);
	    	break;

		case 2 :
			cm = colorMatrixFor(2);
			break;

		case 34:
			// strong contrast combined with grayscale
			ColorMatrix contrast = colorMatrixFor(3);
	    	ColorMatrix gray = colorMatrixFor(4);
	    	cm = new ColorMatrix();
	    	// setConcat applies gray first.
	    	cm.setConcat(contrast, gray);
			break;
		}

		Paint p = new Paint();
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		p.setColorFilter(filter);
		return p;
	}
}
