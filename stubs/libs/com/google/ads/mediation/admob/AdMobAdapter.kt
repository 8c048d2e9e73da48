// Stand-in for com.google.ads.mediation.admob.AdMobAdapter of play-services-ads (not served by a registry):
// only its class is used, as the key of the AdMob network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
