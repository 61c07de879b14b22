// Stand-in for the Google Mobile Ads request (play-services-ads, not served): an empty request
// made by Builder().build(), accepted and ignored by the stand-in AdView.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
