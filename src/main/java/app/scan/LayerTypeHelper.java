/*
 * Picks an implementation by the running platform level, for forcing software layer rendering and
 * for the action bar home button id. create() returns one of three private subclasses. Only the
 * Honeycomb-and-later variant does anything.
 */
package app.scan;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

public abstract class LayerTypeHelper
{   
   public static LayerTypeHelper create()
   {
      // Build.VERSION.SDK holds the level as a string, which is parsed here.
      int sdkLevel = Integer.parseInt(Build.VERSION.SDK);
      
      // For example, level 10 is not below HONEYCOMB (11), so it gets GingerbreadLayerHelper.
      return (sdkLevel < Build.VERSION_CODES.GINGERBREAD) ? new LegacyLayerHelper() : 
             (sdkLevel < Build.VERSION_CODES.HONEYCOMB) ? new GingerbreadLayerHelper() : 
             new HoneycombLayerHelper();
   }
   
   /**
    * A no-op below Honeycomb, where View.setLayerType does not exist.
    */
   abstract public void setLayerType(View view); // api11

   /**
    * -1 below Honeycomb, where android.R.id.home does not exist.
    */
   abstract public int getHomeButtonId();
   
   private static class LegacyLayerHelper extends LayerTypeHelper
   {
      @Override
      public void setLayerType(View view) {}
      
      @Override
      public int getHomeButtonId()
      {
         return -1;
      }
   }
   
   @TargetApi(Build.VERSION_CODES.GINGERBREAD)
   private static class GingerbreadLayerHelper extends LayerTypeHelper
   {
      @Override
      public void setLayerType(View view) {}

      @Override
      public int getHomeButtonId()
      {
         return -1;
      }
   }
   
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private static class HoneycombLayerHelper extends LayerTypeHelper
   {
      @Override
      public void setLayerType(View view) //api11
      {
         view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }

      @Override
      public int getHomeButtonId()
      {
         return android.R.id.home;
      }
   }
}
