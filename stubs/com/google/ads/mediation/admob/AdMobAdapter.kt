// Stand-in for Google Mobile Ads' AdMob adapter, which no registry here serves: only its class is
// named, as the key of a request's network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
