/*
 * Stand-in for Google Maps (stubs/, see README): names the image that a marker or overlay shows.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
