/*
 * Pages a given array of views, with an optional empty leading page and an optional empty trailing
 * page chosen by exportMode: 1 adds the leading page only, 2 the trailing page only, 3 both. The
 * index helpers map pager positions to the pageViews list and return -1 when a page is absent.
 * Settling on the leading page posts a FinishActivityRunnable, and settling on the trailing page
 * posts an ExportPdfRunnable, each 40 ms later on the listener's activity handler. The adapter
 * keys each page by its Integer position. setViews must run before paging, since it sets
 * exportMode, pageCount and the adapter.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.solveto.tasks.ExportPdfRunnable;
import app.solveto.tasks.FinishActivityRunnable;

import com.teltator.android.droidscanextras.PagerListener;

import java.util.ArrayList;
import java.util.Collections;

public class ExpandableTransitionPager extends ViewPager{

	/**
	 * Filled by the adapter's constructor; the view at a position sits at index position -
	 * getFirstViewsIndex().
	 */
	public ArrayList<View> pageViews;
	
	public ViewsPagerAdapter pagerAdapter;
	
	public int exportMode;

	public TransitionListener transitionListener;
	
	public final FrameLayout.LayoutParams defaultLayoutParams =
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	
	public interface TransitionListener {}

	/**
	 * Stays 2 until setViews changes it for exportMode 1, 2 or 3.
	 */
	public int pageCount = 2;
	
	/**
	 * Empty placeholder views used as the leading and trailing pages.
	 */
	public final View leadingView, trailingView;
	
	public String[] pageTitles;

	public ExpandableTransitionPager(Context context)
	{
		super(context);
		this.leadingView = new View(context);
		this.trailingView = new View(context);
		this.setLayoutParams(defaultLayoutParams);
	}

	public ExpandableTransitionPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.leadingView = new View(context);
		this.trailingView = new View(context);
		this.setLayoutParams(defaultLayoutParams);
	}
	
	/**
	 * For example, 3 views in mode 3 give pageCount 5: leading 0, views 1 to 3, trailing 4;
	 * initialIndex 1 then opens position 2. The listener must be a PagerListener, because
	 * onPageSelected casts it.
	 */
	public void setViews( final View[] views, final int numExportMode, 
			final int initialIndex, final TransitionListener transitionListener )
	{
		this.transitionListener = transitionListener;
		this.exportMode = numExportMode;
		if (exportMode == 1 ||
				exportMode == 2){
			this.pageCount = views.length + 1;
		}
		else if (exportMode == 3){
			this.pageCount = views.length + 2;
		}
		this.pagerAdapter = new ViewsPagerAdapter(views);
		this.setAdapter(pagerAdapter);
		// The pager takes the layout params of the first shown view when that view has any.
		if (views[initialIndex].getLayoutParams()!=null)
			this.setLayoutParams(views[initialIndex].getLayoutParams());
		
		this.setOnPageChangeListener(
				new ViewPager.OnPageChangeListener(){

			@Override public void onPageScrollStateChanged(int state){}

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

			@Override
			public void onPageSelected(int position)
			{
				if (position == getLeadingIndex()){
					((PagerListener) ExpandableTransitionPager.this.transitionListener)
					.activity.handler.postDelayed(
					new FinishActivityRunnable(
							(PagerListener) ExpandableTransitionPager.this.transitionListener), 40);
				}
				else if (position == getTrailingIndex()){
					((PagerListener) ExpandableTransitionPager.this.transitionListener)
					.activity.handler.postDelayed(
					new ExportPdfRunnable(
							(PagerListener) ExpandableTransitionPager.this.transitionListener), 40);
				}
			}
		});
		
		// Opens on the view at initialIndex, never on an edge page.
		this.setCurrentItem(this.getFirstViewsIndex() + initialIndex);
	}
	
	public void setViewsWithTitles(View[] views, final int numExportMode, 
			final int initialIndex, String[] titles, 
			final TransitionListener transitionListener)
	{
		this.pageTitles = titles;
		this.setViews(views, numExportMode, initialIndex, transitionListener);
	}
	
	/**
	 * -1 never equals a pager position, so a missing edge page never matches in the checks.
	 */
	public int getLeadingIndex(){
		if (exportMode == 1 ||
				exportMode == 3){
			return 0;
		}
		return -1;
	}
	
	public int getFirstViewsIndex(){
		if (exportMode == 1){
			return 1;
		}
		if (exportMode == 2){
			return 0;
		}
		if (exportMode == 3){
			return 1;
		}
		return -1;
	}
	
	public int getTrailingIndex(){
		// The trailing page, when present, is always the last position.
		int lastIndex = this.pageCount - 1;
		if (exportMode == 2){
			return lastIndex;
		}
		if (exportMode == 3){
			return lastIndex;
		}
		return -1;
	}
	
	public class ViewsPagerAdapter extends PagerAdapter{
		
		public ViewsPagerAdapter(View[] arr){
			pageViews = new ArrayList<View>();
			Collections.addAll(pageViews, arr);
		}

		@Override
		public void startUpdate(View container){}

		/**
		 * A view is only added when it has no parent, so a page already attached is not added
		 * twice; the Integer position is returned as the page key.
		 */
		@Override
		public Object instantiateItem(View container, int position){
			try{
				if (position == getLeadingIndex()){
					ViewGroup vg = (ViewGroup) leadingView.getParent();
					if (vg == null)
						((ViewPager) container).addView(leadingView, 0);
				}
				else if (position == getTrailingIndex()){
					ViewGroup vg = (ViewGroup) trailingView.getParent();
					if (vg == null)
						((ViewPager) container).addView(trailingView, 0);
				}
				else if (position >= getFirstViewsIndex()){
					// In mode 1, position 1 maps to pageViews index 0.
					int listPos = position - getFirstViewsIndex();
					ViewGroup vg = (ViewGroup) pageViews.get(listPos).getParent();
					if (vg == null)
						((ViewPager) container).addView(pageViews.get(listPos), 0);
				}
				return position;
			}
			catch (Exception e)
			{
			}
			return position;
		}

		@Override
		public void destroyItem(View container, int position, Object object){
			if (position == getLeadingIndex()){
				((ViewPager) container).removeView(leadingView);
			}
			else if (position == getTrailingIndex()){
				((ViewPager) container).removeView(trailingView);
			}
			else{
				// Stops a negative list index when the first view index is above position.
				if (position < getFirstViewsIndex()) return;
				int listPos = position - getFirstViewsIndex();
				if (isViewFromObject(pageViews.get(listPos), object)){
					((ViewPager) container).removeView(pageViews.get(listPos));
				}
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object){
			// object is the Integer key returned by instantiateItem.
			int position = (Integer) object;
			if (position == getLeadingIndex()){
				return view == leadingView;
			}
			else if (position == getTrailingIndex()){
				return view == trailingView;
			}
			if (position < getFirstViewsIndex()) return false;
			int listPos = position - getFirstViewsIndex();
			return view == pageViews.get(listPos);
		}

		@Override
		public void finishUpdate(View container){}

		@Override
		public int getCount(){
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position){
			// Edge pages fall outside 0 to pageTitles.length - 1, so they get no title; e.g. in
			// mode 1, position 0 gives loc -1 and null.
			int loc = position - getFirstViewsIndex();
			if (pageTitles!=null){
				if (loc>=0 && loc<pageTitles.length){
					return pageTitles[loc];
				}
			}
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader){}

		@Override
		public Parcelable saveState(){
			// No adapter state is saved, so restoreState has nothing to restore.
			return null;
		}

	}
	
	@Override
	public boolean onInterceptTouchEvent( MotionEvent event )
	{
		return super.onInterceptTouchEvent( event );
	}
	
	/**
	 * Allows a custom {@link TransitionListener} instance to be set, or existing transition data
	 * cleared.
	 * 
	 * @param listener
	 *         A <code>TransitionListener</code> instance, or <code>null</code>.
	 */
	public void setTransitionListener( final TransitionListener listener )
	{
		this.transitionListener = listener;
	}
}
