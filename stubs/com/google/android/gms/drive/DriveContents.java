// Stand-in for Google Play services' DriveContents (not available here); the work is in com.google.android.gms.drive.internal.DriveContentsImpl.
package com.google.android.gms.drive;

/**
 * Empty here, while the real interface has stream methods.
 */
public interface DriveContents {
}
