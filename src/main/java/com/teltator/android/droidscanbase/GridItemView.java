/*
 * Shows one grid cell: a frame with an image view for a loaded thumbnail, an icon view for fixed
 * symbols, and an info text. bind takes the cell's style, position, URI and type code. Most types
 * show a fixed icon and count as loaded at once, while image types start with loadState 0 and ask
 * the GridCell style to load a thumbnail. A bitmap stored through setNewBitmap is shown when
 * applyLoadedBitmap runs, which acts once per bind, and setSelected picks the highlight from the
 * same type code.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import app.scan.Angles;
import app.scan.DrawableIds;
import app.scan.GridCell;
import app.scan.ViewIds;

public class GridItemView extends FrameLayout
{
    public GridCell gridStyle;
    public int position;
    public int type;
    // 0 while the thumbnail is still to be loaded, 1 once done
    public int loadState;
    public Uri uri;
    public long itemId;
    public Bitmap bitmap;
    public ImageView iconView;
    public ImageView imageView;
    public TextView infoText;

    public final int tintColor = Color.HSVToColor(new float[] { 150, 0.15f, 0.20f });
    /**
     * The filter multiplies each channel by the low-value tint's channel over 255 and adds 0x20,
     * so a white icon comes out as tintColor raised by 0x20 per channel.
     */
    public final ColorFilter tintFilter = new LightingColorFilter(tintColor, 0xFF202020);

    /**
     * Defaults only; bind() recomputes them from the style density. At density 1.5 that gives 21, 3
     * and 4 (4.8 truncated).
     */
    public int iconPadding = 14;
    public int smallPadding = 2;
    public int largePadding = 4;

    public GridItemView(Context context)
    {
	super(context);
    }

    public GridItemView(Context context, AttributeSet attrs)
    {
	super(context, attrs);
    }

    /**
     * Resets the view for reuse: it re-reads the child views and recomputes the paddings, then
     * styles the cell by type.
     */
    public void bind(GridCell style, String info, int pos, Uri uri, long itemId, int typ, int loadFlag)
    {
	gridStyle = style;
	position = pos;
	this.uri = uri;
	this.itemId = itemId;
	this.type = typ;
	// A bitmap left from the previous binding must not appear for the new item.
	bitmap = null;

	new Matrix();
	setBackgroundColor(Angles.LIGHT_GRAY);
	setLayoutParams(gridStyle.getLayoutParams());

	imageView = (ImageView) findViewById(ViewIds.gridimage);
	iconView = (ImageView) findViewById(ViewIds.gridicon);
	infoText = (TextView) findViewById(ViewIds.gridinfo);
	infoText.setText(info);
	infoText.setTextColor(Angles.BLACK);

	iconPadding = (int) (gridStyle.getDensity() * 14.0f);
	smallPadding = (int) (gridStyle.getDensity() * 2.0f);
	largePadding = (int) (gridStyle.getDensity() * 3.2f);

	switch (type)
	{
	case 3:
	    imageView.setVisibility(View.INVISIBLE);
	    iconView.setScaleType(ScaleType.CENTER);
	    iconView.setAdjustViewBounds(true);
	    iconView.setImageResource(DrawableIds.ic_refresh_white_24dp);
	    iconView.setBackgroundResource(DrawableIds.nothing);
	    iconView.setVisibility(View.VISIBLE);
	    iconView.setPadding(largePadding, largePadding, largePadding, largePadding);
	    infoText.setTextColor(Angles.ORANGE);
	    this.loadState = 1;
	    break;
	// Type 0 waits for a thumbnail: the image view is prepared but stays hidden until
	// applyLoadedBitmap.
	case 0:
	    iconView.setVisibility(View.INVISIBLE);
	    imageView.setScaleType(ScaleType.CENTER_INSIDE);
	    imageView.setAdjustViewBounds(true);
	    imageView.setImageResource(DrawableIds.nothing);
	    imageView.setPadding(largePadding, largePadding, largePadding, largePadding);
	    imageView.setVisibility(View.INVISIBLE);
	    infoText.setTextColor(Angles.ORANGE);
	    this.loadState = 0;
	    break;
	case 100:
	case 101:
	    imageView.setVisibility(View.INVISIBLE);
	    iconView.setVisibility(View.INVISIBLE);
	    iconView.setImageResource(DrawableIds.nothing);
	    this.loadState = 1;
	    break;
	// Type 102 has two looks: with no URI it is a tinted add icon on a box and counts as loaded;
	// with a URI it is a boxed image still to load.
	case 102:
	    if (uri == null)
	    {
		imageView.setVisibility(View.INVISIBLE);
		iconView.setScaleType(ScaleType.CENTER);
		iconView.setAdjustViewBounds(true);
		iconView.setBackgroundResource(DrawableIds.box_project);
		iconView.setImageResource(DrawableIds.ic_add_white_24dp);
		iconView.getDrawable().setColorFilter(tintFilter);
		// Icons get the icon padding on left and top and the small padding on right and bottom.
		iconView.setPadding(iconPadding, iconPadding, smallPadding, smallPadding);
		iconView.setVisibility(View.VISIBLE);
		this.loadState = 1;
	    }
	    else
	    {
		iconView.setVisibility(View.INVISIBLE);
		imageView.setScaleType(ScaleType.CENTER);
		imageView.setAdjustViewBounds(true);
		imageView.setImageResource(DrawableIds.nothing);
		imageView.setBackgroundResource(DrawableIds.box_project);
		imageView.setPadding(iconPadding, iconPadding, smallPadding, smallPadding);
		imageView.setVisibility(View.INVISIBLE);
		this.loadState = 0;
	    }
	    break;
	case 103:
	    imageView.setVisibility(View.INVISIBLE);
	    iconView.setScaleType(ScaleType.CENTER);
	    iconView.setAdjustViewBounds(true);
	    iconView.setImageResource(DrawableIds.ic_toc_black_24dp);
	    iconView.setBackgroundResource(DrawableIds.nothing);
	    iconView.setPadding(iconPadding, iconPadding, smallPadding, smallPadding);
	    iconView.setVisibility(View.VISIBLE);
	    this.loadState = 1;
	    break;
	case 104:
	    imageView.setVisibility(View.INVISIBLE);
	    iconView.setScaleType(ScaleType.CENTER);
	    iconView.setAdjustViewBounds(true);
	    iconView.setBackgroundResource(DrawableIds.box_project);
	    iconView.setImageResource(DrawableIds.ic_date_range_white_24dp);
	    iconView.getDrawable().setColorFilter(tintFilter);
	    iconView.setPadding(iconPadding, iconPadding, smallPadding, smallPadding);
	    iconView.setVisibility(View.VISIBLE);
	    this.loadState = 1;
	    break;
	case 105:
	    imageView.setVisibility(View.INVISIBLE);
	    iconView.setScaleType(ScaleType.CENTER);
	    iconView.setAdjustViewBounds(true);
	    iconView.setBackgroundResource(DrawableIds.box_project);
	    iconView.setImageResource(DrawableIds.ic_sort_white_24dp_2);
	    iconView.getDrawable().setColorFilter(tintFilter);
	    iconView.setPadding(iconPadding, iconPadding, smallPadding, smallPadding);
	    iconView.setVisibility(View.VISIBLE);
	    this.loadState = 1;
	    break;
	case 106:
	case 107:
	    imageView.setVisibility(View.INVISIBLE);
	    iconView.setScaleType(ScaleType.CENTER);
	    iconView.setAdjustViewBounds(true);
	    iconView.setImageResource(DrawableIds.ic_arrow_forward_white_24dp);
	    iconView.setBackgroundResource(DrawableIds.nothing);
	    iconView.setPadding(iconPadding, iconPadding, smallPadding, smallPadding);
	    iconView.setVisibility(View.VISIBLE);
	    this.loadState = 1;
	    break;
	case 108:
	    imageView.setVisibility(View.INVISIBLE);
	    iconView.setImageResource(DrawableIds.nothing);
	    iconView.setBackgroundResource(DrawableIds.nothing);
	    iconView.setVisibility(View.INVISIBLE);
	    this.loadState = 1;
	    break;
	case 109:
	    imageView.setVisibility(View.INVISIBLE);
	    iconView.setScaleType(ScaleType.CENTER);
	    iconView.setAdjustViewBounds(true);
	    iconView.setImageResource(DrawableIds.ic_add_a_photo_white_24dp_2);
	    iconView.setBackgroundResource(DrawableIds.nothing);
	    iconView.setPadding(iconPadding, iconPadding, smallPadding, smallPadding);
	    iconView.setVisibility(View.VISIBLE);
	    this.loadState = 1;
	    break;
	// Every other type, 1 included, is a cropped thumbnail cell; a set URI clears the info text,
	// which applyLoadedBitmap may then supply.
	default:
	    iconView.setVisibility(View.INVISIBLE);
	    if (uri != null)
		infoText.setText("");
	    imageView.setScaleType(ScaleType.CENTER_CROP);
	    imageView.setAdjustViewBounds(true);
	    imageView.setImageResource(DrawableIds.nothing);
	    imageView.setPadding(largePadding, largePadding, largePadding, largePadding);
	    imageView.setVisibility(View.INVISIBLE);
	    this.loadState = 0;
	    break;
	}

	// URI images lead here.
	if (this.uri != null && loadState == 0)
	    gridStyle.loadThumbnail(this);
    }

    /**
     * Applies a finished load once: it acts only while loadState is 0 and then sets it to 1, so a
     * second call for the same binding is ignored; a null info keeps the current text.
     */
    public void applyLoadedBitmap(String info, int typ)
    {
	if (loadState == 0)
	{
	    loadState = 1;
	    type = typ;
	    if (info != null)
		infoText.setText(info);

	    if (bitmap != null)
	    {
		// Portrait means strictly taller than wide: 600x800 fills the height and wraps the width,
		// while 800x600 and a square 500x500 fill the width.
		boolean portrait = (bitmap.getWidth() < bitmap.getHeight());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
		if (portrait)
		{
		    params.width = LayoutParams.WRAP_CONTENT;
		    params.height = LayoutParams.MATCH_PARENT;
		}
		else
		{
		    params.width = LayoutParams.MATCH_PARENT;
		    params.height = LayoutParams.WRAP_CONTENT;
		}
		imageView.setImageBitmap(bitmap);
		// Cleared once handed to the view, so the field holds no bitmap between loads.
		bitmap = null;

		// Switches on the type passed in, not the bound one; type 1 gets the same centred, padded
		// look as 0, and 102 keeps its box background.
		switch (type)
		{
		case 0:
		case 1:
		    imageView.setScaleType(ScaleType.CENTER_INSIDE);
		    imageView.setAdjustViewBounds(true);
		    imageView.setPadding(largePadding, largePadding, largePadding, largePadding);
		    break;
		case 102:
		    imageView.setBackgroundResource(DrawableIds.box_project);
		    break;
		}
	    }
	    // The image view is revealed even when no bitmap arrived.
	    if (imageView.getVisibility() == View.INVISIBLE)
		imageView.setVisibility(View.VISIBLE);
	}
    }

    public boolean isReady()
    {
	return true;
    }

    /**
     * Works before bind, while imageView is still null, and also drops any bitmap waiting for
     * applyLoadedBitmap.
     */
    public void clearImage()
    {
	if (imageView != null)
	    imageView.setImageResource(DrawableIds.nothing);
	bitmap = null;
    }

    @Override
    public void setSelected(boolean selected)
    {
	switch (type)
	{
	case 3:
	case 100:
	case 101:
	case 102:
	case 103:
	case 104:
	case 105:
	    // Can't be selected in grid
	    break;
	case 106:
	case 107:
	    // bind() shows these cells' arrow in iconView, with imageView hidden
	    iconView.setBackgroundColor(Color.TRANSPARENT);
	    if (selected)
		iconView.setImageResource(DrawableIds.ic_close_white_24dp);
	    else
		iconView.setImageResource(DrawableIds.ic_arrow_forward_white_24dp);
	    break;
	// Type 108 stays blank whether selected or not.
	case 108:
	    imageView.setBackgroundColor(Color.TRANSPARENT);
	    imageView.setImageResource(DrawableIds.nothing);
	    break;
	// Thumbnail cells show selection as a background drawable behind the image, which goes back to
	// transparent when deselected.
	default:
	    if (selected)
		imageView.setBackgroundResource(DrawableIds.selector_box_1);
	    else
		imageView.setBackgroundColor(Color.TRANSPARENT);
	    imageView.invalidate();
	    break;
	}
    }

    /**
     * Only stores the bitmap; applyLoadedBitmap shows it.
     */
    public void setNewBitmap(Bitmap bm)
    {
	this.bitmap = bm;
    }
}
