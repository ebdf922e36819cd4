package app.solveto.tasks;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Subclasses differ only in getHomeId, and both shown ones ignore the HomeConfig they receive.
 */
public abstract class HomeIdProvider {

  /**
   * A default HomeId provider that does not support nor use a home id.
   */
  public static class NoHomeId extends HomeIdProvider {

    public NoHomeId(HomeConfig config) {
    }

    @Override
    public int getHomeId() {
      return -1;
    }
  }

  /**
   * The home id provider for Android API 11 (Android 3.0) and later.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class HomeIdApi11 extends HomeIdProvider {

    public HomeIdApi11(HomeConfig config) {
    }

    @Override
    public int getHomeId() {
      // android.R.id.home exists from API 11 on, which matches the TargetApi level.
      return android.R.id.home;
    }
  }

  /**
   * Returns the id of the home item, or -1 when there is none.
   */
  public abstract int getHomeId();
}
