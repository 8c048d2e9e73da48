/*
 * Sets up shared state when the process starts, before any activity runs. It keeps the application
 * context and an LRU image cache in companion fields, installs a Picasso singleton that uses that
 * cache, requests the ads consent status and initializes Mobile Ads. The companion fields stay
 * null until onCreate has run.
 */
package com.qualelia.footballsession.view

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log

import app.ads.rewarded.ConsentInfoCallback

import com.google.ads.consent.ConsentInformation
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.squareup.picasso.Cache
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

class App : Application() {
    companion object {

        @SuppressLint("StaticFieldLeak")
        var appContext: Context? = null

        var imageCache: Cache? = null

    }

    override fun onCreate() {
        super.onCreate()
        App.appContext = applicationContext


        val cache = LruCache(this)
        imageCache = cache

        val builder = Picasso.Builder(this).memoryCache(cache).build()

        // Picasso allows its singleton to be set only once, and a second call throws. The
        // exception is only printed, so startup carries on.
        try {
            Picasso.setSingletonInstance(builder)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val consent = ConsentInformation.getInstance(applicationContext)
        Log.d("ConsentManager", "Requesting Consent Info Status:")

        val publisherIds = arrayOf("pub-0000000000000000")

        // The first argument is an empty two-parameter lambda, so nothing here acts on the consent
        // result.
        val callback = ConsentInfoCallback({ _, _ -> }, consent, true, applicationContext)

        consent.requestConsentInfoUpdate(publisherIds, callback)

        MobileAds.initialize(applicationContext,
            object : OnInitializationCompleteListener {
                override fun onInitializationComplete(status: InitializationStatus) {
                    Log.d("Ads-Initialization", "Ads initializing!!!")
                }
            })
    }


}
