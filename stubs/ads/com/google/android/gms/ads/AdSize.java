// Stand-in for the ad service's banner sizes (the ad service is not served by the registries
// reached here), in dp. A width below 0 is the full width, a height below 0 is chosen by the view.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize( 320, 50 );
    public static final AdSize FULL_BANNER = new AdSize( 468, 60 );
    public static final AdSize LARGE_BANNER = new AdSize( 320, 100 );
    public static final AdSize LEADERBOARD = new AdSize( 728, 90 );
    public static final AdSize MEDIUM_RECTANGLE = new AdSize( 300, 250 );
    public static final AdSize SMART_BANNER = new AdSize( -1, -2 );
    public static final AdSize WIDE_SKYSCRAPER = new AdSize( 160, 600 );

    final int width;
    final int height;

    /**
     * Private here; the real AdSize takes custom sizes publicly.
     */
    private AdSize( int width, int height ) {
        this.width = width;
        this.height = height;
    }
}
