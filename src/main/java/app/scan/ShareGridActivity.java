/*
 * Builds a share screen by moving the grid layout into a TransitionPager. The pager's starting
 * mode depends on whether a target was stored before. Paging to the first page closes the
 * activity, while paging to the last resends the stored target. The adapter draws a button for
 * each ShareTarget from its icon and label. A tap passes the label to the hook, stores it in
 * selectedTarget and asks for it to be saved. Saving, restoring and acting on a target are left to
 * subclasses, since the base versions do nothing.
 */
package app.scan;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.android.droidscanbase.MyImageButton;

import java.util.ArrayList;

/**
 * Grid of share targets, each identified by its label text. Subclasses act on a choice through
 * onShareTargetChosen and saveOrRestoreSelection.
 */
public abstract class ShareGridActivity extends AppCompatActivity {
    /**
     * May be null; the adapter then counts the grid as empty.
     */
    public ArrayList<ShareTarget> targets;
    public ShareGridAdapter adapter;
    public int preferredIndex;
    public AdapterView.OnItemClickListener itemClickListener;
    /**
     * Created on the thread that constructs the activity, so work posted to it runs there.
     */
    public final Handler handler = new Handler();
    /**
     * Label of the chosen target; null or empty means none.
     */
    public String selectedTarget;
    public boolean confirmed;
    public LinearLayout gridLayout;

    public class ShareItemClickListener implements AdapterView.OnItemClickListener {
        public ShareItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView labelView = view.findViewById(ViewIds.gridbutton_label);
            String labelText = labelView.getText().toString();
            onShareTargetChosen(labelText);
            selectedTarget = labelText;
            saveOrRestoreSelection(true);
        }
    }

    public class ShareGridAdapter extends BaseAdapter {
        public final LayoutInflater inflater;

        public ShareGridAdapter() {
            inflater = LayoutInflater.from(ShareGridActivity.this);
        }

        @Override
        public int getCount() {
            if (targets != null) {
                return targets.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int index) {
            // getView reads targets by index, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            LinearLayout layout;
            if (convertView == null) {
                layout = (LinearLayout) inflater.inflate(LayoutIds.gridbutton, null);
            } else {
                layout = (LinearLayout) convertView;
            }

            TextView labelView = layout.findViewById(ViewIds.gridbutton_label);
            MyImageButton imageButton = layout.findViewById(ViewIds.gridbutton_image);

            // An index past the end of targets gets the search button instead.
            if (index < targets.size()) {
                ShareTarget target = targets.get(index);
                imageButton.setBackgroundDrawable(target.info.loadIcon(getPackageManager()));
                labelView.setText(target.label);
            } else {
                // Search button is at the end of the list
                imageButton.setBackgroundResource(DrawableIds.ic_search_white_24dp);
                labelView.setText(StringIds.share_search);
            }
            return layout;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    public void onShareTargetChosen(String targetName) {
        // Intentionally empty for subclass overrides
    }

    /**
     * Posts through the handler created with the activity, so it may be called from another
     * thread.
     */
    public void postToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareGridActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.sharegriddialog);

        Toolbar toolbar = findViewById(ViewIds.my_toolbar);
        setSupportActionBar(toolbar);

        Angles.setActionBarOptions(this, 12);

        LinearLayout topLayout = findViewById(ViewIds.sharegrid_top);
        gridLayout = topLayout.findViewById(ViewIds.sharegrid_swap);
        // Detached because an Android view can have only one parent, and the layout is handed to
        // the pager, which is then added to topLayout.
        topLayout.removeView(gridLayout);

        TransitionPager transitionPager = new TransitionPager(this);
        // getLayoutMode restores the saved selection while it is evaluated, so selectedTarget is
        // set before any pager callback runs.
        transitionPager.setup(gridLayout, getLayoutMode(), new TransitionPager.TransitionListener() {
            @Override
            public void onFirstPageSelected() {
                // The finish runs 40 ms later through handler, not inside the pager callback.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 40);
            }

            @Override
            public void onLastPageSelected() {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // selectedTarget is read when the delayed task runs, not when the page was
                        // selected.
                        if (selectedTarget != null && !selectedTarget.equals("")) {
                            onShareTargetChosen(selectedTarget);
                        }
                    }
                }, 40);
            }
        });

        topLayout.addView(transitionPager);

        Button backButton = gridLayout.findViewById(ViewIds.sharegrid_button_0);
        // INVISIBLE keeps the button's space in the layout.
        backButton.setVisibility(View.INVISIBLE);

        ((Button) gridLayout.findViewById(ViewIds.sharegrid_button_1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        LinearLayout checkbar = gridLayout.findViewById(ViewIds.sharegrid_checkbar);
        checkbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items return false without calling super.
        if (item.getItemId() == LayerTypeHelper.create().getHomeButtonId()) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void restoreSelection() {
        saveOrRestoreSelection(false);
    }

    /**
     * Acts only when launched with the shortcut extra: the selection is restored, then any stored
     * target is sent again.
     */
    public void handleShortcut() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("com.teltator.android.solveto.shortcut", false)) {
            restoreSelection();
            if (selectedTarget != null && !selectedTarget.equals("")) {
                onShareTargetChosen(selectedTarget);
            }
        }
    }

    /**
     * Callers pass true to store selectedTarget and false to load it. The base does nothing, so
     * restoring leaves selectedTarget unchanged.
     */
    public void saveOrRestoreSelection(boolean save) {
    }

    /**
     * Restores the selection as a side effect; returns 1 when no target is stored, otherwise 3.
     */
    public int getLayoutMode() {
        restoreSelection();
        // Example: with the base saveOrRestoreSelection and no earlier tap, selectedTarget is null
        // and the mode is 1.
        return (selectedTarget == null || selectedTarget.equals("")) ? 1 : 3;
    }
}
