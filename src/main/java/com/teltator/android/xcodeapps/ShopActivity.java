/*
 * Shows a shop screen: a swipeable carousel of featured apps that advances itself every six
 * seconds, and below it a fixed list of apps with install buttons. Both parts read from parallel
 * arrays filled in the constructor, where one index selects an image or icon, its texts and the
 * package name that Angles.openMarketPage opens on click. The carousel's timer is a Runnable on
 * the screen's Handler that reposts itself; it is started in onCreate and removed in onDestroy.
 * currentPage is shared between that Runnable and the pager's page-change listener.
 */
package com.teltator.android.xcodeapps;

import app.scan.Angles;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.scan.DrawableIds;
import app.scan.IconIds;
import app.scan.LayoutIds;
import app.resources.StringIds;
import app.scan.ViewIds;

public class ShopActivity extends AppCompatActivity {
    public final Handler handler = new Handler();
    public ViewPager pager;
    /**
     * Parallel with featureSummaries and installPackageNames; its length is the carousel's page
     * count, so the other two need at least as many entries.
     */
    public final Integer[] featureImages;
    public final Integer[] featureSummaries;
    public final String[] installPackageNames;
    /**
     * Written both by the auto-scroll task and by swipes, so after a manual swipe the next
     * automatic step continues from the swiped page.
     */
    public int currentPage;
    public final Runnable autoScrollTask;
    public ViewGroup appList;
    /**
     * Its length sets the number of app rows, so appSummaries, appDescriptions and
     * installLinkPackages must be at least as long or getView fails with an index error.
     */
    public final Integer[] appIcons;
    public final Integer[] appSummaries;
    public final Integer[] appDescriptions;
    public final String[] installLinkPackages;

    public ShopActivity() {
        this.installPackageNames = new String[]{"com.teltator.android.solveto", "com.teltator.android.websnapshots"};
        this.featureImages = new Integer[]{DrawableIds.ds_feature, DrawableIds.ws_feature};
        this.featureSummaries = new Integer[]{StringIds.app_summary_dspro, StringIds.app_summary_websnaps};
        this.currentPage = 0;
        // Advances the feature carousel every 6 seconds
        this.autoScrollTask = new Runnable() {
            @Override
            public void run() {
                // getCount() is FeaturePagerAdapter's page count, so the page wraps to 0 after the last
                // one. With two features, the pages go 0, 1, 0. An empty featureImages array would
                // make this divide by zero.
                ShopActivity.this.currentPage = (ShopActivity.this.currentPage + 1) % ShopActivity.this.pager.getAdapter().getCount();
                ShopActivity.this.pager.setCurrentItem(ShopActivity.this.currentPage);
                // The delay is counted from each run, not from a swipe, so a page reached by hand
                // can be left after less than six seconds.
                ShopActivity.this.handler.postDelayed(ShopActivity.this.autoScrollTask, 6000L);
            }
        };
        this.installLinkPackages = new String[]{"com.teltator.android.websnapshots",
                "com.teltator.android.websnapshotsadfree", "com.teltator.android.droidscanlite",
                "com.teltator.android.solveto", "com.teltator.music314.free"};
        this.appIcons = new Integer[]{IconIds.ic_launcher_adaptive_snaps_round,
                IconIds.ic_launcher_adaptive_snaps_round,
                IconIds.ic_launcher_lite_camera_round, IconIds.ic_launcher_white_camera_round,
                IconIds.ic_launcher_adaptive_pi_round};
        this.appSummaries = new Integer[]{StringIds.app_summary_websnaps,
                StringIds.app_summary_websnapsnoads, StringIds.app_summary_dslite,
                StringIds.app_summary_dspro, StringIds.app_summary_pimusic};
        this.appDescriptions = new Integer[]{
                StringIds.app_description_websnaps, StringIds.app_description_websnapsnoads,
                StringIds.app_description_dslite, StringIds.app_description_dspro,
                StringIds.app_description_pimusic};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_shop_carousel);
        Toolbar toolbar = (Toolbar) this.findViewById(ViewIds.my_toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            // setDisplayOptions(int) replaces the whole set of display options with the mask
            // given, rather than toggling single flags.
            this.getSupportActionBar().setDisplayOptions(14);
        }
        this.appList = (ViewGroup) this.findViewById(ViewIds.applist);
        AppListAdapter appListAdapter = new AppListAdapter();
        // The adapter serves only as a view factory: each row is built once with no view to
        // recycle and added straight to appList, so all five rows exist at once.
        for (int i = 0; i < appListAdapter.getCount(); ++i) {
            View v = appListAdapter.getView(i, null, this.appList);
            this.appList.addView(v);
        }
        this.pager = (ViewPager) this.findViewById(ViewIds.appcarousel);
        final FeaturePagerAdapter adapter = new FeaturePagerAdapter();
        this.pager.setAdapter(adapter);
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                ShopActivity.this.currentPage = position;
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPx) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
        // The first post also waits 6000 ms, so the carousel stays on page 0 for six seconds
        // before its first step.
        this.handler.postDelayed(this.autoScrollTask, 6000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task reposts itself, so it is removed here, where the screen started it.
        this.handler.removeCallbacks(this.autoScrollTask);
    }

    public class FeaturePagerAdapter extends PagerAdapter {
        public int getCount() {
            return ShopActivity.this.featureImages.length;
        }

        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the page view itself as the key, so a key matches only its
            // own view.
            return object == view;
        }

        public Object instantiateItem(final ViewGroup container, final int position) {
            ViewGroup viewLayout = (ViewGroup) ShopActivity.this.getLayoutInflater().inflate(LayoutIds.carouselitem, container, false);
            final ImageView imageView = (ImageView) viewLayout.findViewById(ViewIds.feature_image);
            imageView.setImageResource(ShopActivity.this.featureImages[position]);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // position is captured per page, so page 0 opens the market page for
                    // com.teltator.android.solveto and page 1 for
                    // com.teltator.android.websnapshots.
                    Angles.openMarketPage(ShopActivity.this, "android", ShopActivity.this.installPackageNames[position]);
                }
            });
            final TextView textView = (TextView) viewLayout.findViewById(ViewIds.feature_text);
            // The caption is left blank. The page title comes from getPageTitle(int) instead.
            textView.setText("");
            // The view is inflated without attaching and added here by hand, since the pager
            // expects instantiateItem to add the page to the container; destroyItem removes it
            // again.
            container.addView(viewLayout);
            return viewLayout;
        }

        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        public CharSequence getPageTitle(final int position) {
            return ShopActivity.this.getString(ShopActivity.this.featureSummaries[position]);
        }
    }

    public class AppListAdapter extends BaseAdapter {
        public int getCount() {
            return ShopActivity.this.appIcons.length;
        }

        public Object getItem(final int position) {
            return null;
        }

        public long getItemId(final int position) {
            return 0L;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A given convertView is reused, though onCreate always passes null; the cast requires
            // the appitem layout's root to be a LinearLayout.
            LinearLayout itemView = (LinearLayout) ((convertView == null) ? ShopActivity.this.getLayoutInflater().inflate(LayoutIds.appitem, parent, false) : convertView);
            ((ImageView) itemView.findViewById(ViewIds.appicon)).setImageResource(ShopActivity.this.appIcons[position]);
            ((TextView) itemView.findViewById(ViewIds.appsummary)).setText(ShopActivity.this.appSummaries[position]);
            ((TextView) itemView.findViewById(ViewIds.appdescription)).setText(ShopActivity.this.appDescriptions[position]);
            Button button = (Button) itemView.findViewById(ViewIds.appinstall);
            // Each call sets a fresh listener bound to this position: row 1, for example, opens
            // com.teltator.android.websnapshotsadfree.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Angles.openMarketPage(ShopActivity.this, "android", ShopActivity.this.installLinkPackages[position]);
                }
            });
            return itemView;
        }
    }
}
