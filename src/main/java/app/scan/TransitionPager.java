package app.scan;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A ViewPager whose pages are a blank firstView, the supplied middle view and a blank lastView.
 * Which of them exist depends on mode: mode 1 has first(0) and middle(1). Mode 2 has middle(0) and
 * last(1). Mode 3 has first(0), middle(1) and last(2).
 */
public class TransitionPager extends ViewPager
{
   public TransitionListener listener;
   public int mode;
   
   public final View firstView, lastView;
   public View middleView;
   public TransitionAdapter adapter;
   
   public final FrameLayout.LayoutParams layoutParams
         = new FrameLayout.LayoutParams(
               FrameLayout.LayoutParams.WRAP_CONTENT,
               FrameLayout.LayoutParams.WRAP_CONTENT);
   
   /**
    * Only setup changes this, and only for modes 1 to 3. Any other mode keeps the previous count.
    */
   public int pageCount = 2;

   public TransitionPager(Context context)
   {
      super(context);
      
      // Created once and re-added whenever their page is instantiated, so they carry no content of
      // their own.
      firstView  = new View(context);
      lastView   = new View(context);
      
      // Wrap-content params stay in place until setup copies the middle view's params, if it has
      // any.
      setLayoutParams(layoutParams);
   }
   
   /*
    * Sets up the pages around the middle view for the given mode.
    */
   public void setup(View middleView,
         int mode,
         TransitionListener listener)
   {
      this.listener = listener;
      this.mode = mode;
      // modes 1 and 2 use two pages, mode 3 uses three
      switch(mode) {
      case 1:
      case 2:
         pageCount = 2;
         break;
      case 3:
         pageCount = 3;
         break;
      }
      
      // set up the pager adapter
      adapter = new TransitionAdapter(middleView);
      // The adapter is set before setCurrentItem, so the middle index is within getCount.
      setAdapter(adapter);
      
      // take over the middle view's layout params if it has any
      if (middleView.getLayoutParams() != null)
         setLayoutParams(middleView.getLayoutParams());
      
      // notify the listener when the first or last page gets selected
      setOnPageChangeListener(new OnPageChangeListener()
      {
         @Override
         public void onPageScrollStateChanged(int position) {}
         @Override
         public void onPageScrolled(int position, float positionOffset,
               int positionOffsetPixels) {}
         
         @Override
         public void onPageSelected(int position)
         {
            // check which page this is and notify listener
            if (position == firstPageIndex())
               TransitionPager.this.listener.onFirstPageSelected();
            else if (position == lastPageIndex())
               TransitionPager.this.listener.onLastPageSelected();
         }
      });
      
      // start on the middle page
      setCurrentItem(middlePageIndex());
   }
   
   // the index of the first page, or -1 if there is none
   public int firstPageIndex() {
      // -1 never equals a real position, so checks against it fail in modes that lack this page.
      switch(mode)
      {
      case 1:
         return 0;
      case 3:
         return 0;
         default: return -1;
      }
   }

   public int middlePageIndex() {
      switch(mode)
      {
      case 2:
         return 0;
      case 1:
         return 1;
      case 3:
         return 1;
      }
      return -1;
   }
   
   /**
    * Depends on pageCount, so it is only right after setup has set the count for the mode.
    */
   public int lastPageIndex() {
      int result = pageCount - 1;
      switch(mode)
      {
         case 2:
         case 3:
            return result;
         default: return -1;
      }
   }
   
   @Override
   public boolean onInterceptTouchEvent(MotionEvent event)
   {
      return super.onInterceptTouchEvent(event);
   }
   
   public static interface TransitionListener
   {
      /*
       * Called when the first page is selected.
       */
      void onFirstPageSelected();
      
      /*
       * Called when the last page is selected.
       */
      void onLastPageSelected();
   }
   
   /**
    * Takes effect without another setup, because the page callback reads the field each time.
    */
   public void setTransitionListener(
         TransitionListener listener)
   {
      this.listener = listener;
   }
   
   /*
    * PagerAdapter that shows the middle view between blank
    * transition pages.
    */
   public class TransitionAdapter extends PagerAdapter
   {
      public TransitionAdapter(View middleView)
      {
         // hand the middle view to the pager
         TransitionPager.this.middleView = middleView;
      }
      
      @Override
      public int getCount() {
         // Reads the field live, so it follows a later setup call.
         return pageCount;
      }
   
      @Override
      public Object instantiateItem(View container,
                        int position)
      {
         try
         {
            // A view is added only when it has no parent, because ViewGroup.addView throws for a
            // view that already has one.
            if (position == firstPageIndex()
                  // if it is the first page and is not
                  // in a view group already
            && firstView.getParent()
                  == null)
            {
               ((ViewPager)container).addView(
                     firstView, 0);
            }
            
            else if (position == middlePageIndex()
                  // if it is the middle page and is not
                  // in a view group already
            && middleView.getParent()
                  == null)
            {
               ((ViewPager)container).addView(
                     middleView, 0);
            }
            
            else if (position == lastPageIndex()
                  // if it is the last page and is not
                  // in a view group already
            && lastView.getParent()
                  == null)
            {
               ((ViewPager)container).addView(
                     lastView, 0);
            }
         }
         catch (Exception ignored) {}
         // The boxed position is the page key, and isViewFromObject casts it back to Integer.
         return position;
      }
   
      @Override
      public void destroyItem(
            View container,
            int position,
            Object object)
      {
         // Positions that match no page of the current mode are ignored.
         if (position == firstPageIndex()) // first page
            ((ViewPager)container).removeView(firstView);
         else if (position == middlePageIndex()) // middle page
            ((ViewPager)container).removeView(middleView);
         else if (position == lastPageIndex()) // last page
            ((ViewPager)container).removeView(lastView);
      }
   
      @Override public void finishUpdate(View container) {}
      @Override public void startUpdate(View container) {}
      /**
       * Returning null means no pager state is saved or restored.
       */
      @Override public Parcelable saveState() { return null; }
      @Override public void restoreState(Parcelable state, ClassLoader loader) {}
   
      @Override
      public boolean isViewFromObject(View view, Object o)
      {
         int position = (Integer)o;
         
         // The key must be an Integer from instantiateItem, or the cast above throws.
         if (position == firstPageIndex())
            return view == firstView;
         if (position == middlePageIndex())
            return view == middleView;
         if (position == lastPageIndex())
            return view == lastView;
         
         return false;
      }
   }
}
