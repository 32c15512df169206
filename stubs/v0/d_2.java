/*
 * Stand-in for the JSON mapper the code names v0.d_2: it hands on to Gson
 * (com.google.code.gson). i(json, type) reads an object from its JSON text.
 */
package v0;

import com.google.gson.Gson;

public class d_2 {
	private final Gson gson = new Gson();

	public <T> T i(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}
}
