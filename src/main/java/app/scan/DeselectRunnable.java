/*
 * Packages the clearing of one grid item's selected state as a Runnable, so the deselection can be
 * handed off and run later instead of immediately.
 */
package app.scan;

import com.teltator.android.droidscanbase.GridItemView;

/*------------------------------------------------------------*/
/** Runnable for deselecting grid item.
 */
public class DeselectRunnable implements Runnable
{

/*------------------------------------------------------------*/
/*  Properties                                                */
/*------------------------------------------------------------*/

	public final GridItemView item;

/*------------------------------------------------------------*/
/*  Constructors                                              */
/*------------------------------------------------------------*/
	
	public DeselectRunnable(PageGridHost theHost, GridItemView theItem)
	{
		// No null check is made here, so a null item only fails with a NullPointerException once
		// run is called.
		item = theItem;
	}
	
/*------------------------------------------------------------*/
/*  Methods                                                   */
/*------------------------------------------------------------*/
	
	@Override
	public void run()
	{
		// Only the selected flag is cleared.
		item.setSelected(false);
	}
}
