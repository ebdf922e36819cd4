// Stand-in for Google Play services' CreateFileActivityBuilder (not available here); the intent is built by
// com.google.android.gms.drive.internal.CreateFileIntentBuilder.
package com.google.android.gms.drive;

import com.google.android.gms.drive.internal.CreateFileIntentBuilder;

/**
 * Only public fields with no setters or build method, unlike Play services'
 * CreateFileActivityBuilder.
 */
public class CreateFileActivityBuilder {
    public final CreateFileIntentBuilder intentBuilder = new CreateFileIntentBuilder();
    public DriveContents initialContents;
    public boolean initialContentsSet;
}
