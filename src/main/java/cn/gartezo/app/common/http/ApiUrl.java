/*
 * Prefixes a path with the API base (the gartezo.server property plus /v1, or a default host),
 * leaving any input that already contains that base unchanged.
 */
package cn.gartezo.app.common.http;

public final class ApiUrl {
	public static String toApiUrl(final String urlOrPath) {
		String server = System.getProperty("gartezo.server");
		String apiPreffix = server != null ? server + "/v1" : "http://api.teamclub.example/v1";
		if(!urlOrPath.contains(apiPreffix)) {
			return apiPreffix + urlOrPath;
		}
		return urlOrPath;
	}
}
