/*
 * Groups seven fixed int constants under names. The class is final and has only static fields, so
 * callers use it only through these names.
 */
package app.scan;

public final class ModeIds {
  public static final int main=2131492867;
  public static final int enhance=2131492864;
  public static final int gallery=2131492865;
  public static final int magnifyviewer=2131492866;
  public static final int scanviewer=2131492868;
  public static final int select=2131492869;
  public static final int turbo=2131492870;
}
