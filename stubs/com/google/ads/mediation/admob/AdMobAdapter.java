// Stand-in for Google Mobile Ads (not served by any registry): the adapter class that network
// extras of an ad request are given for.
package com.google.ads.mediation.admob;

public class AdMobAdapter {}
