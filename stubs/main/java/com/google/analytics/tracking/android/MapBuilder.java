/*
 * Stand-in for Google Analytics v3 for Android (com.google.analytics.tracking.android.MapBuilder),
 * which no registry here serves: an event's fields as a map.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mFields = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.mFields.put("category", category);
		builder.mFields.put("action", action);
		builder.mFields.put("label", label);
		builder.mFields.put("value", String.valueOf(value));
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mFields);
	}
}
