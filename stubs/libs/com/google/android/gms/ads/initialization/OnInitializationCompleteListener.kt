// Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener of play-services-ads (not served by a registry).
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
