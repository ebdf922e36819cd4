// Stand-in for Google Play services' Result (not available here).
package c.c.b.a.d.m;

import com.google.android.gms.common.api.Status;

public interface h {
    /** getStatus */
    Status b();
}
