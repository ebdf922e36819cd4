/*
 * Shows a magnifier over the image the pager currently points at, once the looper fragment has
 * decoded and cached that image. onCreate builds the reply handler and messenger, the screen
 * metrics and pixel budget, and loads the pager from the saved index. onStart then calls
 * requestDecode, which either finds the bitmap already cached or sends a decode request carrying
 * the messenger as its reply address. Replies land in MagnifyHandler, which either ends the screen
 * with a status or posts waitForLayout, which polls until bitmap and container exist and then
 * calls showMagnifier to create or rebuild the MagnifierView. onDestroy frees the view's bitmaps.
 */
package app.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import android.support.v4.app.Fragment;

public class MagnifyFragment extends Fragment {
    public FrameLayout container;
    public ScanLooperFragment imageLoader;
    /**
     * Polls every 100 ms until getCurrentBitmap returns a bitmap and onCreateView has set
     * container, and stops polling without action once the fragment is detached from its activity.
     */
    public final Runnable waitForLayout = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            if (getCurrentBitmap() == null || container == null) {
                handler.postDelayed(waitForLayout, 100);
            }
            else {
                showMagnifier(0);
            }
        }
    };
    public ScanPager imagePager;
    public Messenger messenger;
    public MagnifyHandler handler;
    /**
     * Power-of-two decode divisor chosen in requestDecode, from 1 up to 16.
     */
    public int sampleSize;
    public Angles.PathConfig displayInfo;
    /**
     * Target decoded pixel count, set to the screen area in pixels; requestDecode raises it to at
     * least 64000.
     */
    public float pixelBudget;
    public CharSequence statusText;
    public boolean magnifyEnabled;

    /**
     * Holds the fragment only weakly so queued replies do not keep a destroyed fragment alive; a
     * message arriving after the fragment is collected is dropped.
     */
    public static class MagnifyHandler extends Handler {
        public WeakReference<MagnifyFragment> fragmentRef;

        public MagnifyHandler(MagnifyFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            MagnifyFragment magnifyFragment = fragmentRef.get();
            if (magnifyFragment == null) {
                return;
            }

            switch (message.what) {
                case 100: {
                    if (magnifyFragment.getFragmentParent() == null) {
                        return;
                    }
                    // Codes 100 and 102 both store the status and hide progress; they differ only
                    // in the flag passed to exitWithMessage, 0 here and 1 for 102.
                    magnifyFragment.statusText = ((String) message.obj);
                    // Passing -1 hides the progress overlay.
                    magnifyFragment.updateProgress(-1);
                    magnifyFragment.getFragmentParent().exitWithMessage(magnifyFragment.statusText.toString(), 0);
                    break;
                }
                case 101: {
                    // retry to layout the image
                    magnifyFragment.handler.post(magnifyFragment.waitForLayout);
                    break;
                }
                case 102: {
                    if (magnifyFragment.getFragmentParent() == null) {
                        return;
                    }
                    magnifyFragment.statusText = ((String) message.obj);
                    magnifyFragment.updateProgress(-1);
                    magnifyFragment.getFragmentParent().exitWithMessage(magnifyFragment.statusText.toString(), 1);
                    break;
                }
                // Any other code goes to the base Handler.
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    public Bitmap getCurrentBitmap() {
        // Needs a current pager entry with a path and the loader found in onActivityCreated; until
        // both exist it returns null, which keeps waitForLayout polling.
        if (imagePager.current != null && imagePager.current.filePath != null && imageLoader != null) {
            return imageLoader.getCachedBitmap(Uri.parse(imagePager.current.filePath));
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Angles.doNothing();

        // Each bitmap is set to null right after recycle so the view keeps no reference to a
        // recycled bitmap.
        MagnifierView view = this.findMagnifierView();
        if (view != null) {
            view.state = 2;
            if (view.mapBitmap != null) {
                view.mapBitmap.recycle();
                view.mapBitmap = null;
            }
            if (view.sampleBitmap != null) {
                view.sampleBitmap.recycle();
                view.sampleBitmap = null;
            }
            if (view.renderBitmap != null) {
                view.renderBitmap.recycle();
                view.renderBitmap = null;
            }
            // Drops the sampler's pixel array so it can be collected along with the bitmaps.
            view.getSampler().pixels = null;
            System.gc();
        }
        System.gc();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start with a default of true, and written back in onStop under the same
        // key.
        magnifyEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("doMagnify", true);
        this.requestDecode();
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("doMagnify", magnifyEnabled).apply();
    }

    /**
     * Three outcomes: a cached bitmap goes straight to layout; a missing path or unreadable bounds
     * ends the screen with code 003; otherwise a decode is requested and the answer comes back
     * later through messenger.
     */
    public void requestDecode() {
        if (this.getCurrentBitmap() != null) {
            handler.post(waitForLayout);
            return;
        }

        if ((imagePager.current != null && imagePager.current.filePath != null) == false) {
            statusText = "Exiting because the image file can not be read (003).";
            getFragmentParent().exitWithMessage(statusText.toString(), 0);
            return;
        }

        // Only the image bounds are read here, to size the decode; a null result ends the screen.
        BitmapFactory.Options dims = Angles.getImageBounds(Uri.parse(imagePager.current.filePath), getActivity());
        if (dims == null) {
            statusText = "Exiting because the image file is damaged (003).";
            getFragmentParent().exitWithMessage(statusText.toString(), 0);
            return;
        }
        // The floor keeps the divisor positive; with a zero budget the ratio below would be
        // infinite and the doubling loop would never end.
        if (pixelBudget < 64000)  pixelBudget = 64000;
        // pick a power-of-two sample size, capped at 16, that keeps the
        // decoded image near the pixel budget

        float size = (float)(dims.outWidth * dims.outHeight);
        float z; sampleSize = 1;
        // Doubles until sampleSize first exceeds 0.75 times the linear ratio z. Example: a
        // 4000x3000 image with a 1080x1920 budget gives 12,000,000 / 6,220,800 ≈ 1.93, so z ≈ 1.39
        // and 0.75z ≈ 1.04; 1 passes the test and doubles to 2, which fails it, so sampleSize is
        // 2.
        for (z = (float) Math.sqrt(size / (pixelBudget * 3f)); sampleSize <= 0.75*z; ) sampleSize *= 2;
        // The cap holds even when z asks for more, so very large images can decode above the
        // budget.
        sampleSize = (sampleSize > 16) ? 16 : sampleSize;

        // package a message to send request an image useful for decimation
        final String filePath = imagePager.current.filePath;
        Message request;
        // Any exception while reaching the looper's handler, such as a null loader, ends the
        // screen with code 300 instead of propagating.
        try {
            request = imageLoader.scanLooper.getHandler().obtainMessage();
        } catch (Exception e) {
            statusText = "Exiting because of an internal error, please try again (300).";
            getFragmentParent().exitWithMessage(statusText.toString(), 0);
            return;
        }
        ScanLooperFragment.LoadRequest decodeRequest = new ScanLooperFragment.LoadRequest();
        decodeRequest.path = filePath;
        decodeRequest.inSampleSize = sampleSize;
        // Code 100 asks the looper to decode path at inSampleSize; replyTo set to messenger routes
        // its answer into MagnifyHandler.
        request.what           = 100;
        request.obj            = decodeRequest;
        request.replyTo        = messenger;
        imageLoader.scanLooper.getHandler().sendMessage(request);
    }

    public void showMagnifier(int arg) {
        // Any nonzero argument makes this a no-op; waitForLayout always passes 0.
        if (arg != 0) {
            return;
        }
        updateProgress(-1);
        MagnifierView view = this.findMagnifierView();
        // With no view yet, one is built, sized from the screen class and density, attached and
        // left in state 0; an existing view is instead put in state 2, rebuilt, redrawn and made
        // visible.
        if (view == null) {
            Configuration config = getResources().getConfiguration();
            view = new MagnifierView(this.getActivity());
            int orientation = imagePager.current.orientation;
            view.fragment = this;
            view.rotation = orientation;
            float density = displayInfo.density;
            // Density serves as the unit for every stroke width and dash length set below.
            view.magnifierRadius = density;
            // Example: a normal-size screen at density 2 gets 120 × 2 = 240 px for viewSize and
            // 480 for boxSize; large screens use 160 and small ones 80.
            float metric = Angles.isLargeScreen(config) ? 160.0f : ((((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) ? 80.0f : 120.0f);
            view.viewSize = (int) (metric * density);
            view.boxSize = view.viewSize * 2;
            view.setFocusableInTouchMode(true);
            view.setSoundEffectsEnabled(true);
            LayerTypeHelper.create().setLayerType(view);

            view.ringPaint = new Paint();
            view.ringPaint.setColor(Color.argb(0xe0, 0, 0xf0, 0));
            view.ringPaint.setAntiAlias(true);
            view.ringPaint.setStrokeWidth(view.magnifierRadius * 1.2f);
            view.ringPaint.setStyle(Paint.Style.STROKE);
            view.ringPaint.setStrokeCap(Paint.Cap.ROUND);
            view.ringPaint.setStrokeJoin(Paint.Join.ROUND);
            // Dashes are 2 units long with gaps of 6 units, starting at phase 0.
            float[] dashIntervals = new float[2];
            dashIntervals[0] = view.magnifierRadius * 2f;
            dashIntervals[1] = view.magnifierRadius * 6f;
            view.dashEffect = new DashPathEffect(dashIntervals, 0f);

            view.dashPaint = new Paint();
            view.dashPaint.setColor(Color.argb(0xa0, 0xff, 0xa0, 0));
            view.dashPaint.setStrokeWidth(view.magnifierRadius * 1.5f);
            view.dashPaint.setStyle(Paint.Style.STROKE);
            view.dashPaint.setAntiAlias(true);
            view.dashPaint.setStrokeCap(Paint.Cap.ROUND);
            view.dashPaint.setStrokeJoin(Paint.Join.ROUND);
            view.dashPaint.setPathEffect(view.dashEffect);

            view.circlePaint = new Paint();
            view.circlePaint.setColor(Color.argb(0xa0, 0xff, 0xa0, 0));
            view.circlePaint.setAntiAlias(true);
            view.circlePaint.setStrokeWidth(1f);
            view.circlePaint.setStyle(Paint.Style.FILL);

            view.framePaint = new Paint();
            view.framePaint.setColor(Color.argb(0xc0, 0, 0, 0));
            view.framePaint.setAntiAlias(true);
            view.framePaint.setStrokeWidth(view.magnifierRadius * 3f);
            view.framePaint.setStyle(Paint.Style.STROKE);
            view.framePaint.setStrokeCap(Paint.Cap.ROUND);
            view.framePaint.setStrokeJoin(Paint.Join.ROUND);

            view.setLayoutParams(view.layoutParams);

            // remove an older view if it exists
            for (int i=0; i<container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof MagnifierView) {
                    container.removeViewAt(i);
                    break;
                }
            }
            // Index 1 puts the magnifier just above the container's first child; ViewGroup.addView
            // throws if the container holds no child at this point.
            container.addView(view, 1);

            view.state = 0;
            return;
        } else {
            view.state = 2;
            view.rebuild();
            view.invalidate();
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 always hides the overlay; other values are clamped to 0..100, and anything below 100,
     * including negatives clamped to 0, shows it, while 100 hides it.
     */
    public void updateProgress(int percent) {
        if (this.container != null) {
            FrameLayout progdiv = (FrameLayout) this.container.findViewById(ViewIds.progdiv);
            if (progdiv != null) {
                if (percent != -1) {
                    if (percent > 100) percent = 100;
                    else if (percent < 0) percent = 0;
                    if (percent < 100) {
                        progdiv.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                progdiv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the first MagnifierView child of the container, or null when there is none or the
     * view has not been created yet.
     */
    public MagnifierView findMagnifierView() {
        if (this.container == null) {
            return null;
        }

        MagnifierView view = null;
        for (int i=0; i<this.container.getChildCount(); i++) {
            View child = this.container.getChildAt(i);
            if (child instanceof MagnifierView) {
                view = (MagnifierView) child;
                break;
            }
        }
        return view;
    }

    @Override public Context getContext() {
        return this.getActivity();
    }

    public ToolbarCallback getFragmentParent() {
        // When detached, a NoOpCallbacks stands in so callers such as exitWithMessage need no null
        // check; when attached, the activity must implement ToolbarCallback or the cast throws.
        return (this.getActivity() == null) ? new NoOpCallbacks() : (ToolbarCallback) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        // The loader must be found here before requestDecode can read the cache or send a request;
        // onStart runs after this callback.
        imageLoader = (ScanLooperFragment)getFragmentManager().findFragmentByTag("looper");
    } // onActivityCreated

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() == null) {
            return;
        }
        // Refreshes the shared display info and the budget for the new screen, then reposts
        // waitForLayout so the existing view is rebuilt; the image is not decoded again.
        Angles.updateScreenMetrics(displayInfo, getActivity());
        pixelBudget = displayInfo.screenWidth * displayInfo.screenHeight;
        handler.post(waitForLayout);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The handler must exist before the messenger that wraps it, and both before onStart sends
        // a request.
        handler = new MagnifyHandler(this);
        messenger = new Messenger(handler);
        displayInfo = Angles.initPaths(getActivity());
        pixelBudget = displayInfo.screenWidth * displayInfo.screenHeight;
        sampleSize = 1;
        this.setHasOptionsMenu(true);
        imagePager = new ScanPager(this);
        // Restores the pager position saved in onSaveInstanceState; -1 is passed on a fresh start.
        if (icicle != null) {
            imagePager.load(icicle.getInt("jpegIndex"), this);
        }
        else {
            imagePager.load(-1, this);
        }
    } // onCreate

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(ModeIds.magnifyviewer, menu);
    } // onCreateOptionsMenu

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle icicle)
    {
        // Inflated without a parent; the container is kept for updateProgress, findMagnifierView
        // and showMagnifier.
        this.container = (FrameLayout) (inflater.inflate(LayoutIds.magnify, null));
        // use default click, long click, drag etc. sounds
        this.container.setSoundEffectsEnabled(true);
        LayerTypeHelper.create().setLayerType(this.container);
        return this.container;
    } // onCreateView

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == ViewIds.menu_magnify_next) {
            // After the pager steps one way or the other, requestDecode reuses or loads the newly
            // current image.
            imagePager.move(1);
        }
        else
        if (itemId == ViewIds.menu_magnify_previous) {
            imagePager.move(-1);
        } else {
            // Items other than next and previous are left for other handlers.
            return false;
        }
        this.requestDecode();
        // False is returned even after next or previous has been handled.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getFragmentParent().showTitle("magnify fragment");
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Read back under the same key in onCreate.
        state.putInt("jpegIndex", imagePager.index);
        super.onSaveInstanceState(state);
    }

} // MagnifyFragment
