// Stand-in for Google Analytics (an analytics service that is not rebuilt):
// the type the app keeps; it calls no member of it.
package com.google.android.gms.analytics;

public class GoogleAnalytics {
}
