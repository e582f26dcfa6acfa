/*
 * Holds a current location and a reference location for store search screens, and location() falls
 * back to the reference location while no current location is set.
 */
package com.zalnolin.touchpoint.fragments.locations;

import com.zalnolin.touchpoint.fragments.TPFragment;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.google.android.gms.maps.model.LatLng;

public class TPStoreLocatorFragment extends TPFragment {

    public LatLng mLocation;
    public LatLng referenceLocation;

    protected TPLibrary library;

    public LatLng location() {
        return this.mLocation == null ? this.referenceLocation : this.mLocation;
    }

    public LatLng referenceLocation() {
        return this.referenceLocation;
    }
}
