// Stand-in for the Google Mobile Ads banner view (play-services-ads, not served): a plain, empty
// View usable from XML layouts. No ads are loaded or shown.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView : View {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Does nothing: there is no ad service here. */
    fun loadAd(request: AdRequest) {
    }
}
