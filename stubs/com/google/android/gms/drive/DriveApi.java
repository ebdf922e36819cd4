// Stand-in for Google Play services' DriveApi (not available here); the work is in com.google.android.gms.drive.internal.DriveApiImpl.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Result;

/**
 * Declares no methods, unlike Play services' DriveApi.
 */
public interface DriveApi {
    interface DriveContentsResult extends Result {
    }
}
