// Stand-in for Google Analytics' Tracker (play-services-analytics): the service is shut down, hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	public void send(Map<String, String> params) {
	}
}
