package cn.gartezo.app.api;

import java.util.Map;

/**
 * A request as RequestHelper sent it: the API path and its parameters.
 */
public class ApiRequest {
	public final String url;
	public final Map<String, String> params;

	public ApiRequest(String url, Map<String, String> params) {
		this.url = url;
		this.params = params;
	}
}
