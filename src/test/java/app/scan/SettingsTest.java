/*
 * Robolectric tests of the settings screen and the shop screen. Each settings test builds
 * DroidPrefsActivity with an isEea extra through open. It then works on the fragment registered
 * under the "prefs" tag, whose values are stored in the default shared preferences where other
 * screens read them. The reset test installs a SecurityManager that turns System.exit into an
 * exception, so the test process survives the exit. The shop tests advance the main looper's clock
 * to show whether the carousel moves on by itself.
 */
package app.scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.view.ViewGroup;

import com.teltator.android.droidscanbase.DroidPrefsActivity;
import com.teltator.android.droidscanbase.PreviewActivity;
import com.teltator.android.xcodeapps.ShopActivity;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Setup attaches the fragment so it can be found by tag. The eea flag reaches the screen only
     * through the isEea extra, and it decides whether the adsConsent row exists: it is absent in
     * changedSettingIsRead and clickable in adsConsentReturnsToShell.
     */
    private SettingsFragment open(boolean eea) {
        Intent intent = new Intent().putExtra("isEea", eea);
        DroidPrefsActivity activity = Robolectric.buildActivity(DroidPrefsActivity.class, intent).setup().get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("prefs");
    }

    /** A list shows its value; the chosen value is what the capture screen reads. */
    @Test
    public void changedSettingIsRead() {
        SettingsFragment prefs = open(false);
        ListPreference edges = (ListPreference) prefs.findPreference("edgeMode");
        // The summary follows the stored value, so it starts at the default's label and changes to
        // the new label only after setValue.
        assertEquals("Edges: Automatic", edges.getSummary().toString());
        // what the list dialog does on a choice
        if (edges.callChangeListener("ENTIRE")) edges.setValue("ENTIRE");
        assertEquals("Edges: Entire image", edges.getSummary().toString());
        Bundle extras = new Bundle();
        // PreviewActivity is only created, not set up. putEdgeMode reads the preference written
        // above, so ENTIRE arrives in the extras as 0 under the prefixed key.
        Robolectric.buildActivity(PreviewActivity.class).get().putEdgeMode(extras);
        assertEquals(0, extras.getInt("com.teltator.android.solveto.edgeMode"));
        assertNull(prefs.findPreference("adsConsent"));
    }

    @Test
    public void resetWritesDefaultsAndExits() {
        SettingsFragment prefs = open(false);
        ((ListPreference) prefs.findPreference("scanSize")).setValue("ULTRA");
        // Every permission check passes so the test keeps running. Only the exit check throws, and
        // it carries the status so the catch can confirm the exit used status 0.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            prefs.findPreference("reset").performClick();
            fail("the process should end");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally, so a failing click leaves no manager behind for later tests.
            System.setSecurityManager(null);
        }
        // Checked after the exit: reset must already have written MEDIUM over ULTRA before ending
        // the process.
        assertEquals("MEDIUM", PreferenceManager.getDefaultSharedPreferences(prefs.getActivity()).getString("scanSize", null));
    }

    @Test
    public void adsConsentReturnsToShell() {
        SettingsFragment prefs = open(true);
        prefs.findPreference("adsConsent").performClick();
        Activity activity = prefs.getActivity();
        assertTrue(activity.isFinishing());
        // The consent row hands control back to the caller as RESULT_OK with an ADS_PREFS action.
        // StartupTest feeds that same result back to the shell.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ADS_PREFS", shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void shopAdvancesAndOpensStorePage() {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        ViewGroup list = shop.findViewById(ViewIds.applist);
        assertEquals(5, list.getChildCount());
        // Six seconds of looper time moves the carousel from page 0 to page 1, so an advance is
        // scheduled within that span.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals(1, ((ViewPager) shop.findViewById(ViewIds.appcarousel)).getCurrentItem());
        // The install button in the third row starts a market details URI for that app.
        list.getChildAt(2).findViewById(ViewIds.appinstall).performClick();
        assertEquals("market://details?id=com.teltator.android.droidscanlite",
                shadowOf(shop).getNextStartedActivity().getDataString());
    }

    @Test
    public void closedShopStopsAdvancing() {
        // The activity runs through destroy before any looper time passes. Any pending advance
        // must be dropped, so currentPage stays 0 after the same six seconds.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().pause().stop().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals(0, shop.currentPage);
    }
}
