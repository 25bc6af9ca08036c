// Stand-in for the ad service's banner view (the ad service is not served by the registries
// reached here). It serves no ad: it shows a plain solid bar of its size's height, and loadAd
// answers the listener once the view is laid out: an empty ad unit id is an invalid request, no
// active network a network error, and anything else is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;

public class AdView extends View {

    private String ad_unit_id = "";
    private AdSize ad_size = AdSize.BANNER;
    private AdListener ad_listener = null;

    public AdView( Context context ) {
        super( context );
        this.setBackgroundColor( Color.rgb( 240, 160, 0 ) );
    }

    public void setAdUnitId( String ad_unit_id ) {
        this.ad_unit_id = ad_unit_id;
    }

    public void setAdSize( AdSize ad_size ) {
        this.ad_size = ad_size;
    }

    public void setAdListener( AdListener ad_listener ) {
        this.ad_listener = ad_listener;
    }

    /**
     * Answers only at the next layout, not over the network as the real view does; a view never
     * laid out again never answers.
     */
    public void loadAd( AdRequest request ) {
        this.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange( View view, int left, int top, int right, int bottom, int old_left, int old_top, int old_right, int old_bottom ) {
                view.removeOnLayoutChangeListener( this );
                if ( AdView.this.ad_listener == null ) return;
                ConnectivityManager connectivity = (ConnectivityManager) view.getContext().getSystemService( Context.CONNECTIVITY_SERVICE );
                if ( AdView.this.ad_unit_id == null || AdView.this.ad_unit_id.isEmpty() ) {
                    AdView.this.ad_listener.onAdFailedToLoad( AdRequest.ERROR_CODE_INVALID_REQUEST );
                } else if ( connectivity.getActiveNetworkInfo() == null ) {
                    AdView.this.ad_listener.onAdFailedToLoad( AdRequest.ERROR_CODE_NETWORK_ERROR );
                } else {
                    AdView.this.ad_listener.onAdLoaded();
                }
            }
        } );
    }

    public void destroy() {
        this.ad_listener = null;
    }

    @Override
    protected void onMeasure( int width_spec, int height_spec ) {
        // The full width given, and the size's height; a height the view chooses is 50 dp.
        float density = this.getResources().getDisplayMetrics().density;
        int height = Math.round( ( this.ad_size.height > 0 ? this.ad_size.height : 50 ) * density );
        this.setMeasuredDimension( MeasureSpec.getSize( width_spec ), View.resolveSize( height, height_spec ) );
    }
}
