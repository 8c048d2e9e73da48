// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus of play-services-ads (not served by a registry).
package com.google.android.gms.ads.initialization

interface InitializationStatus
