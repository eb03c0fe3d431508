/*
 * Stand-in for Google Maps (stubs/, see README): an overlay on the map; its height is in metres.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private static final double EARTH_RADIUS_M = 6371008.8;
    private final GroundOverlayOptions options;

    public GroundOverlay(GroundOverlayOptions options) {
        this.options = options;
    }

    /** North-south extent of bounds; an overlay placed by its width is as high as it is wide. */
    public float getHeight() {
        if (options.bounds == null) {
            return options.width;
        }
        return (float) (EARTH_RADIUS_M
                * Math.toRadians(options.bounds.northeast.latitude - options.bounds.southwest.latitude));
    }
}
