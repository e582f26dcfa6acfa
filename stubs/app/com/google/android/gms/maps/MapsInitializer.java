// Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps), because the Maps SDK
// needs Google Play services, which cannot run here. The stand-in map has nothing to load, so this
// reports success (0, as ConnectionResult.SUCCESS).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
