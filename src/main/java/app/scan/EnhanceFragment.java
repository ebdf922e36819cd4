/*
 * Shows an enhancement preview of one scanned image and hands the chosen settings on to the
 * gallery. onCreate copies shared preferences into the settings Bundle under prefixed keys, lets
 * fragment arguments and restored capture points override them, picks the image and sets default
 * capture points. After the view is inflated, LayoutWatcher posts updateTask on the next layout
 * pass. updateTask waits for the looper fragment's cached bitmap, builds the colour sampler and
 * filter, then changeMode creates or refreshes the EnhancePreviewView. The menu items lead to
 * openGallery, which packs the image, settings and colour matrix into an intent for the parent
 * activity and saves the preferences.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.teltator.android.droidscanbase.TabButton;

import java.util.Arrays;

public class EnhanceFragment extends Fragment
{
   /**
    * Mode values for changeMode; only 1, 3 and 4 have cases there, so any other value does
    * nothing.
    */
   private static final int MODE_ENHANCE_PREVIEW = 1;
   private static final int MODE_ENHANCE_AND_VIEW = 3;
   private static final int MODE_ENHANCE_AND_BATCH = 4;
   /**
    * Dialog id given to OperationDialogFragment.newInstance by both menu branches that offer a
    * batch choice.
    */
   private static final int DIALOG_OPERATION = 108;

   /**
    * Looked up again from the preview's action bar each time changeMode enters preview mode;
    * buttonListener compares the clicked view with edgeButton.
    */
   public TabButton colorButton, edgeButton;
   
   /**
    * Set in onCreateView; while it is null, getPreviewView returns null and updateTask keeps
    * retrying.
    */
   public FrameLayout previewFrame = null;
   
   /**
    * Working settings keyed with the "com.teltator.android.solveto." prefix that the get and put
    * helpers add, so callers pass bare names such as "colorMode".
    */
   public Bundle settings;
   /**
    * Image being enhanced, chosen in onCreate; its filePath is the key for the bitmap cached by
    * the looper fragment.
    */
   public Angles.ImageInfo todo;
   public Angles.PathConfig screenInfo;

   /**
    * Width times height, e.g. 720 by 1280 gives 921600; sent to the gallery as screenClass.
    */
   public float screenArea;
   public int manualRotation;
   public CharSequence title;

   /**
    * Both are created lazily: processor on the first updateTask run, enhancer in setEnhanceParams.
    * openGallery reads enhancer.matrix, so a preview update must have run before the gallery
    * opens.
    */
   public ColorSegmenter.ChannelFilter enhancer;
   public ColorSegmenter processor;
   
   /**
    * Rebuilds the filter from the current settings and shows the preview; LayoutWatcher posts it
    * after a layout pass.
    */
   public final Runnable updateTask = new Runnable()
   {
      @Override
      public void run()
      {
         // Retrying needs the view's handler, so a detached fragment or handler-less view just
         // stops.
         if (getActivity() == null
         || getView() == null
         || getView().getHandler() == null)
            return;
         
         // Waits for the looper fragment to cache the bitmap and for the view to be inflated,
         // polling every 50 ms until both exist.
         if (getSourceBitmap() == null
               || previewFrame == null)
         {
            getView().getHandler().postDelayed(updateTask, 50);
            return;
         }
   
         // Settings that are missing fall back to 1.0.
         float contrastFloat = getFloatSetting("contrastFloat", 1.0f);
         float brightnessFloat = getFloatSetting("brightnessFloat", 1.0f);
         float thresholdFloat = getFloatSetting("thresholdFloat", 1.0f);
   
         Bitmap source = getSourceBitmap();
   
         // create a processor for color sampling
         if (processor == null)
         {
            processor = new ColorSegmenter();
            // Built only on the first run from the bitmap and the capture points; later runs reuse
            // it even if the capture points change.
            processor.loadBitmap(source, 64, getCapturePoints());
         }
         
         // calculate the indexed color mode
         int colorModeIndex =
             FilterConstants.indexOfColorMode(getStringSetting("colorMode"));
         
         // The filter is reconfigured on every run, and only then does changeMode build or refresh
         // the preview that uses it.
         setEnhanceParams(
               colorModeIndex,
               contrastFloat,
               brightnessFloat,
               thresholdFloat);
   
         changeMode(MODE_ENHANCE_PREVIEW);
      }
   };

   /*
    * Posts the update task once after a layout pass when a
    * refresh has been requested.
    */
   public class LayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener
   {
      /**
       * Set by onCreateView and onConfigurationChanged, and cleared here, so each request posts
       * updateTask once, not on every layout pass.
       */
      public boolean refreshPending = false;
      
      @Override
      public void onGlobalLayout()
      {
         if (!refreshPending) return;
         
         refreshPending = false;
         
         // Posting queues the update on the handler instead of running it inside the layout
         // callback.
         if (previewFrame != null
         && previewFrame.getHandler() != null)
         {
            previewFrame.getHandler().post(updateTask);
         }
      }
   }

   public final LayoutWatcher layoutWatcher = new LayoutWatcher();
   
   @Override
   public void onActivityCreated(Bundle bundle)
   {
      super.onActivityCreated(bundle);
   }
   
   /**
    * Hiding the preview and arming the watcher makes the next layout pass post updateTask, which
    * rebuilds the preview bitmap and makes the preview visible again in changeMode.
    */
   @Override
   public void onConfigurationChanged(Configuration newconfig)
   {
      super.onConfigurationChanged(newconfig);
      
      // figure out the screen parameters
      screenInfo = Angles.initPaths(getActivity());
      screenArea = screenInfo.screenWidth * screenInfo.screenHeight;
      
      // hide the preview pane until the layout has
      // been recalculated
      View v = getPreviewView();
      if (v != null)
         v.setVisibility(View.INVISIBLE);
      
      // if layout changes, we will want to rebuild the
      // scaled bitmap
      layoutWatcher.refreshPending = true;
   }
   
   /**
    * Steps run in an order that matters: preference values first, then fragment arguments
    * overriding them, then restored capture points, and default corners only if no points exist
    * yet.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      settings = new Bundle();
      
      // load all settings
      SharedPreferences settingsFile
            = PreferenceManager.getDefaultSharedPreferences(getActivity());
      
      // set values for the settings
      settings.putInt("com.teltator.android.solveto.scanSizeIndex", SizeLabels.indexOfKey(
            settingsFile.getString("scanSize", "MEDIUM")));
      
      // Each preference is copied under its prefixed key; the defaults here apply only when the
      // preference was never saved.
      settings.putBoolean("com.teltator.android.solveto.snapToSize",
            settingsFile.getBoolean("snapToSize", false));
      
      settings.putBoolean("com.teltator.android.solveto.lockLayout",
            settingsFile.getBoolean("lockLayout", true));
      
      settings.putString("com.teltator.android.solveto.colorMode",
            settingsFile.getString("colorMode", "BLEACHEDCOLOR"));
      
      settings.putFloat("com.teltator.android.solveto.contrastFloat",
            settingsFile.getFloat("contrastFloat", 1.0f));
      
      settings.putFloat("com.teltator.android.solveto.brightnessFloat",
            settingsFile.getFloat("brightnessFloat", 1.0f));
      
      settings.putFloat("com.teltator.android.solveto.thresholdFloat",
            settingsFile.getFloat("thresholdFloat", 1.0f));
      
      settings.putBoolean("com.teltator.android.solveto.enhanceShowBatch",
            settingsFile.getBoolean("enhanceShowBatch", true));
   
      
      // Stored as 1 when the preference is "AUTO" and 0 for any other value; openGallery sends an
      // aspect ratio only for 1.
      settings.putInt("com.teltator.android.solveto.edgeMode", 
            settingsFile.getString("edgeMode", "AUTO").equals("AUTO") ? 1 : 0);
      
      
      
      // figure out the screen parameters
      screenInfo = Angles.initPaths(getActivity());
      screenArea = screenInfo.screenWidth * screenInfo.screenHeight;
      manualRotation = 0;
      
      setHasOptionsMenu(true);
      
      // Opened only to look up the image info and closed at the end of onCreate.
      ScanDatabase database = new ScanDatabase(getActivity());
      
      // Next we open our image object, either from the path
      // passed in as an argument or, if there is none, from
      // the database
      settings.putAll(getArguments());
      
      // On a restore the looper has no bitmap yet, so the points come back from the saved state.
      if (savedInstanceState != null)
         settings.putFloatArray("com.teltator.android.solveto.capturePoints",
               savedInstanceState.getFloatArray("com.teltator.android.solveto.capturePoints"));
      
      // A missing or empty JPEG argument makes the latest image from the database the one to
      // enhance.
      String valPath = settings.getString("com.teltator.android.solveto.JPEG");
      Uri valueUri = valPath != null && !valPath.equals("")
              ? Uri.parse(valPath)
                      : null;
      
      todo = (valueUri != null)
              ? Angles.getImageInfo(valueUri, getActivity(), database)
                      : Angles.getLatestImageInfo(getActivity(), database);
      
      // set up some default capture points
      if (getCapturePoints() == null)
      {
         // Room for four x,y corner pairs.
         float[] capturePoints = new float[8];
         
         int width = getSourceBitmap().getWidth();
         int height = getSourceBitmap().getHeight();
         
         int rot = todo.orientation;
         
         // The default region spans the whole bitmap: a 1000 by 800 bitmap gives (0,0), (999,0),
         // (999,799) and (0,799). The corners are sorted around their centroid with
         // ItemComparator, then written into capturePoints for the image orientation by
         // SelectFragment.fillRotatedCorners.
         Point[] corners =
         {
               new Point(0,       0),
               new Point(width-1, 0),
               new Point(width-1, height-1),
               new Point(0, height-1)
         };
         
         Point center = a.b.i.a.Helpers.centroid(corners);
         
         Arrays.sort(corners, new ItemComparator(center));
         
         SelectFragment.fillRotatedCorners(corners, capturePoints, rot);
         
         settings.putFloatArray(
               "com.teltator.android.solveto.capturePoints",
               capturePoints);
      }
      
      database.close();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // The capture points are the only state saved; onCreate reads them back when restoring.
      outState.putFloatArray("com.teltator.android.solveto.capturePoints", getCapturePoints());
   }
   
   @Override
   public void onCreateOptionsMenu(
         Menu menu, MenuInflater inflater)
   {
      inflater.inflate(ModeIds.enhance, menu);
   }

   /**
    * Both items open the gallery directly unless there are at least two images and the full
    * version. The done item also needs enhanceShowBatch, which defaults to true. In those cases
    * the batch dialog is shown instead. The "%%N%% " placeholder, with its trailing space, is
    * removed from the dialog message.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // batch up
      if (item.getItemId() == ViewIds.menu_enhance_batch)
      {
         if (getArguments().getInt("todoCount", 1) < 2
               || !Angles.isFullVersion(getActivity()))
            changeMode(MODE_ENHANCE_AND_VIEW);
         else
            showDialog(DIALOG_OPERATION,
                  getString(StringIds.enhance_batch)
                  .replace("%%N%% ", ""));
         return true;
      }
      
      // done
      if (item.getItemId() == ViewIds.menu_enhance_done)
      {
         // see if we need to show a dialog
         if (getArguments().getInt("todoCount", 1) > 1
               && Angles.isFullVersion(getActivity())
               && getBooleanSetting("enhanceShowBatch", true))
            showDialog(
                  DIALOG_OPERATION,
                  getString(StringIds.enhance_batch)
                  .replace("%%N%% ", ""));
         
         else changeMode(MODE_ENHANCE_AND_VIEW);
         return true;
      }
      
      return false;
   }
   
   @Override
   public void onPrepareOptionsMenu(Menu menu)
   {
      // The batch item shows only when the done item would not ask: enhanceShowBatch off, more
      // than one item counted by ScanLooperFragment, and the full version.
      MenuItem batch = menu.findItem(ViewIds.menu_enhance_batch);
      if (batch != null)
         batch.setVisible((ScanLooperFragment.categoryOneCount > 1)
               && Angles.isFullVersion(getActivity())
               && !getBooleanSetting("enhanceShowBatch", true));
      
      super.onPrepareOptionsMenu(menu);
   }
   

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      
      Angles.doNothing();
      
      // Back on the select step, its own tabs take the action bar again.
      SelectFragment select = (SelectFragment) getFragmentManager().findFragmentByTag("select fragment");
      // Hands the action bar back to the select fragment's tabs, with edges checked.
      if (select != null && select.edgesButton != null)
      {
         select.edgesButton.setChecked(true);
         select.colorsButton.setChecked(false);
         getFragmentParent().requestActionBar((View) select.edgesButton.getParent());
      }
      
      EnhancePreviewView preview = getPreviewView();
      
      if (preview != null)
      {
         preview.state = 2;
         
         // Recycled and cleared so nothing keeps drawing the freed bitmap through this field.
         if (preview.previewBitmap != null)
         {
            preview.previewBitmap.recycle();
            
            preview.previewBitmap = null;
         }
         
         System.gc();
      }
      
      System.gc();
   }
   
   /**
    * Preview mode builds the EnhancePreviewView on first use, or rebuilds its bitmap later, then
    * claims the action bar. The two gallery modes need an existing preview, because they read its
    * selected paper size and extra rotation. They differ only in the batch flag.
    */
   public void changeMode(int newMode)
   {
      EnhancePreviewView preview = getPreviewView();
      
      switch (newMode)
      {
            // show the preview screen
      case MODE_ENHANCE_PREVIEW:
         if (preview == null)
         {
            preview = new EnhancePreviewView(
                  this,
                  todo.orientation,
                  screenInfo,
                  previewFrame);
         }
         else
         {
            preview.state = 2;
            preview.rebuildBitmap();
            preview.invalidate();
         }
         
         preview.setVisibility(View.VISIBLE);
         
         // hook up the tab buttons of the preview's action bar
         colorButton = (TabButton)preview
               .previewFlow.findViewById(ViewIds.action_custom_preview_flow_colors);
         edgeButton = (TabButton)preview
               .previewFlow.findViewById(ViewIds.action_custom_preview_flow_edges);
         
         // Only the edge tab gets a listener; the colour tab stands for this step and is checked
         // by default.
         edgeButton.setOnClickListener(
               buttonListener);
   
         // select the color button as default
         colorButton.setChecked(true);
         edgeButton.setChecked(false);

         getFragmentParent().requestActionBar(preview.previewFlow);
         
         // with the shortcut flag, go straight on to the gallery
         if (settings.getBoolean("com.teltator.android.solveto.shortcut", false))
            changeMode(MODE_ENHANCE_AND_VIEW);
         
         break;
      
         // finalize the preview and open the gallery
      case MODE_ENHANCE_AND_VIEW:
         if (preview == null) return;
         sendProgress(1);
         
         openGallery(
               false,
               preview.optionsPanel.currentRegion(),
               preview.extraRotation);
         
         break;
      case MODE_ENHANCE_AND_BATCH:
         if (preview == null) return;
         sendProgress(1);
         
         openGallery(
               true,
               preview.optionsPanel.currentRegion(),
               preview.extraRotation);
         
         break;
      }
   }
   
   /*
    * Change to the gallery.
    */
   public void openGallery(
         boolean startBatchRenderOnEntry,
         PaperSize paperClass,
         int applyRotation)
   {
      // Packs the image, settings, capture points and colour matrix into an intent and passes it
      // to the parent's onFragmentResult with codes 903 and 0.
      boolean dockItems = getBooleanSetting("lockLayout", true);
      boolean snapToAspect = getBooleanSetting("snapToSize", true);
      
      // -1 means no fixed aspect. A ratio is sent only in auto edge mode with snapping on and a
      // paper size chosen.
      float ratioForWarp = -1;
      if (getEdgeMode() == 1
            && snapToAspect
            && paperClass != null)
         ratioForWarp = paperClass.getRatio();
      
      // The colour matrix array is cloned, so the intent holds its own copy and later changes to
      // enhancer don't affect it.
      Intent i
            = new Intent("com.teltator.android.solveto.gallery")
      .putExtra(
            "com.teltator.android.solveto.scanSizeIndex",
            settings.getInt("com.teltator.android.solveto.scanSizeIndex"))
      .putExtra("com.teltator.android.solveto.screenClass", screenArea)
      .putExtra("com.teltator.android.solveto.sampling",
            settings.getInt("com.teltator.android.solveto.sampling"))
      .putExtra("com.teltator.android.solveto.todoName", todo.displayName)
      .putExtra("com.teltator.android.solveto.todoPath", todo.filePath)
      .putExtra("com.teltator.android.solveto.todoId", todo.id)
      .putExtra("com.teltator.android.solveto.todoDate", todo.dateTaken)
      .putExtra("com.teltator.android.solveto.todoExtra",
            todo.originalUri)
      .putExtra("com.teltator.android.solveto.todoOrientation", todo.orientation)
      .putExtra("com.teltator.android.solveto.todoLatitude", todo.latitude)
      .putExtra("com.teltator.android.solveto.todoLongitude", todo.longitude)
      .putExtra("com.teltator.android.solveto.edgeMode", getEdgeMode())
      .putExtra("com.teltator.android.solveto.snapToSize", snapToAspect)
      .putExtra("com.teltator.android.solveto.lockLayout", dockItems)
      .putExtra("com.teltator.android.solveto.capturePoints", getCapturePoints())
      .putExtra("com.teltator.android.solveto.docAsp", ratioForWarp)
      .putExtra("com.teltator.android.solveto.manualRotate", manualRotation)
      .putExtra("com.teltator.android.solveto.correctionRotate",
            applyRotation)
      .putExtra("com.teltator.android.solveto.deleteOriginal", false)
      .putExtra("com.teltator.android.solveto.batch",
            startBatchRenderOnEntry)
      .putExtra("com.teltator.android.solveto.colorMatrixRaw",
            enhancer.matrix.getArray().clone())
      .putExtra("com.teltator.android.solveto.colorMode",
            getStringSetting("colorMode"));
      // The settings are persisted here as well as in onStop.
      savePreferences();
      
      getFragmentParent().onFragmentResult(
            903,
            0,
            i);
   }
   
   public boolean getBooleanSetting(String key, boolean def)
   {
      return settings.getBoolean("com.teltator.android.solveto." + key, def);
   }
   
   public float getFloatSetting(String key, float def)
   {
      return settings.getFloat("com.teltator.android.solveto." + key, def);
   }
   
   /**
    * Returns null when the key is missing, as there is no default.
    */
   public String getStringSetting(String key)
   {
      return settings.getString("com.teltator.android.solveto." + key);
   }
   
   public void putBooleanSetting(String key, boolean val)
   {
      settings.putBoolean("com.teltator.android.solveto." + key, val);
   }
   
   public void putIntSetting(String key, int val)
   {
      settings.putInt("com.teltator.android.solveto." + key, val);
   }
   
   public void putFloatSetting(String key, float val)
   {
      settings.putFloat("com.teltator.android.solveto." + key, val);
   }
   
   public float[] getCapturePoints()
   {
      return settings.getFloatArray("com.teltator.android.solveto.capturePoints");
   }
   
   public int getEdgeMode()
   {
      // Bundle.getInt gives 0 for a missing key, which openGallery treats as not auto.
      return settings.getInt("com.teltator.android.solveto.edgeMode");
   }
   
   public EnhancePreviewView getPreviewView()
   {
      // the preview view is the first child of the see-through frame
      if (previewFrame == null) return null;
      
      ViewGroup see = (ViewGroup)previewFrame.findViewById(ViewIds.seethrough);
      
      return (see.getChildCount() > 0)
            ? (EnhancePreviewView)see.getChildAt(0)
                    : null;
   }
   
   @Override
   public Context getContext()
   {
      // The host activity, or null while detached.
      return getActivity();
   }
   
   public void setEnhanceParams(
         int colormode,
         float contrastFloat,
         float brightnessFloat,
         float thresholdFloat)
   {
      // One ChannelFilter is reused. buildPaint takes processor, so updateTask creates processor
      // before calling this.
      if (enhancer == null)
         enhancer = new ColorSegmenter.ChannelFilter();
      
      enhancer.configure(
            colormode,
            contrastFloat,
            brightnessFloat,
            thresholdFloat);
      
      enhancer.buildPaint(processor);
   }
   
   public void showDialog(int dialogId, String arg)
   {
      OperationDialogFragment result
            = OperationDialogFragment.newInstance(
                  dialogId, arg);
      
      // Targets this fragment with request code 1 so the dialog can report its choice back here.
      result.setTargetFragment(this, 1);
      result.show(getFragmentManager(), "dialog");
   }
   
   public void sendProgress(final int level)
   {
      Intent i = new Intent("com.teltator.android.solveto.progress")
           .putExtra("progress", level);

      FragmentActivity endAct = getActivity();
      
      // The local broadcast is skipped when the fragment is detached.
      if (endAct != null)
         LocalBroadcastManager.getInstance(endAct).sendBroadcast(i);
   }

   public void savePreferences()
   {
      if (getActivity() == null)
         return;
      
      // Writes the settings back under their bare preference names, reversing onCreate;
      // scanSizeIndex is turned back into its key through SizeLabels.SIZE_KEYS. apply writes
      // asynchronously.
      SharedPreferences settingsStash = PreferenceManager.getDefaultSharedPreferences(getActivity());
      
      // save settings
      settingsStash.edit()
         .putBoolean("snapToSize", getBooleanSetting("snapToSize", false))
         .putBoolean("lockLayout", getBooleanSetting("lockLayout", true))
         
         .putString("scanSize", SizeLabels.SIZE_KEYS[settings.getInt("com.teltator.android.solveto.scanSizeIndex")])
         .putString("colorMode", settings.getString("com.teltator.android.solveto.colorMode"))
         .putFloat("contrastFloat", settings.getFloat("com.teltator.android.solveto.contrastFloat"))
         .putFloat("brightnessFloat", settings.getFloat("com.teltator.android.solveto.brightnessFloat"))
         .putFloat("thresholdFloat", settings.getFloat("com.teltator.android.solveto.thresholdFloat"))
         .putBoolean("enhanceShowBatch", settings.getBoolean("com.teltator.android.solveto.enhanceShowBatch"))
      .apply();
         
   }

   public ToolbarCallback getFragmentParent()
   {
      // When detached, a NoOpCallbacks is returned so callers need no null checks; otherwise the
      // activity must implement ToolbarCallback.
      NoOpCallbacks noOp = new NoOpCallbacks();
      
      if (getActivity() == null)
         return noOp;
      
      return (ToolbarCallback)getActivity();
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState)
   {
      // Inflated without attaching, because the container adds the returned view itself.
      previewFrame = (FrameLayout)inflater.inflate(LayoutIds.enhance, container, false);
      previewFrame.setSoundEffectsEnabled(true);
      
      // Arming the watcher makes the first layout pass of the new view post updateTask, which
      // starts the preview.
      layoutWatcher.refreshPending = true;
      
      // track the changes
      previewFrame
         .getViewTreeObserver()
         .addOnGlobalLayoutListener(layoutWatcher);
      
      return previewFrame;
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      
      previewFrame.invalidate();
      
      ToolbarCallback main = getFragmentParent();
      main.showTitle("enhance fragment");
   }

   @Override
   public void onStart()
   {
      super.onStart();
   }

   @Override
   public void onStop()
   {
      super.onStop();
      // The settings are persisted every time the fragment stops.
      savePreferences();
   }
   
   /**
    * Null until the fragment tagged "looper" has cached the bitmap for the image's file path,
    * which keeps updateTask retrying.
    */
   public Bitmap getSourceBitmap()
   {
      Bitmap result = null;
      
      ScanLooperFragment looper = (ScanLooperFragment)
            getFragmentManager().findFragmentByTag("looper");
      
      if (todo != null
      && todo.filePath != null
      && looper != null)
      {
         result = looper.getCachedBitmap(Uri.parse(todo.filePath));
      }
      
      return result;
   }
   
   public final View.OnClickListener buttonListener
      = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         // Tapping the edges tab checks it and goes back through the activity; onDestroy then
         // restores the select fragment's tabs if it is there.
         if (v == edgeButton)
         {
            edgeButton.setChecked(true);
            colorButton.setChecked(false);
            
            getActivity().onBackPressed();
         }
      }
   };
}
