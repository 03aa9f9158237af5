/*
 * Stand-in for the Facebook Android SDK 3.x interface com.facebook.model.GraphObject: the JSON of
 * a Graph answer.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();

	final class Factory {
		private Factory() {
		}

		public static GraphObject create(final JSONObject json) {
			return new GraphObject() {
				@Override
				public JSONObject getInnerJSONObject() {
					return json;
				}
			};
		}
	}
}
