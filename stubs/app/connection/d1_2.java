// Stand-in for the Play services client supervisor (basement's package-private
// com.google.android.gms.common.internal.zzr, not usable from this package), under the name the
// decompiled connection classes give it: only the fields they read.
package app.connection;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.stats.ConnectionTracker;

import java.util.HashMap;

final class d1_2 {
    final HashMap<Object, Object> d = new HashMap<>();
    Context e;
    Handler f;
    final ConnectionTracker g = ConnectionTracker.getInstance();
    long i;
}
