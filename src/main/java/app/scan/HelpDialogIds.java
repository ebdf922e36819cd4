/*
 * Groups seven fixed int constants under names. The class is final and has only static fields, so
 * callers use it only through these names.
 */
package app.scan;

public final class HelpDialogIds {
  public static final int goodbye = 2131623936;
  public static final int hello = 2131623937;
  public static final int legal = 2131623938;
  public static final int terms_message = 2131623939;
  public static final int terms_of_service = 2131623940;
  public static final int user_guide = 2131623941;
  public static final int whats_new = 2131623942;
}
