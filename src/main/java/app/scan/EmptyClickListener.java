package app.scan;

import android.content.DialogInterface;

/*------------------------------------------------------------*/
/** OnClickListener that does nothing.
 */
public final class EmptyClickListener implements DialogInterface.OnClickListener
{

/*------------------------------------------------------------*/
/*  Methods                                                   */
/*------------------------------------------------------------*/

	@Override 
	public void onClick(DialogInterface dialog, int whichButton)
	{
	}
}
