/*
 * Gives the expandable pager in PDFGridActivity a transition listener that holds the activity and
 * declares no methods of its own.
 */
package com.teltator.android.droidscanextras;

import com.teltator.android.droidscanbase.ExpandableTransitionPager;

public class PagerListener implements ExpandableTransitionPager.TransitionListener {
	public final PDFGridActivity activity;
	
    public PagerListener(final PDFGridActivity activity) {
		this.activity = activity;
	}
}
