// Stand-in for the analytics service's tracker.
package com.google.android.gms.analytics;

public class Tracker {
}
