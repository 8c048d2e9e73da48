// Stand-in for com.google.ads.consent.ConsentStatus of Google's consent library (not served by a registry).
package com.google.ads.consent

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
