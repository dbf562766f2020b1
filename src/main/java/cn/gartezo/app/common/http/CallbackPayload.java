/*
 * Handler message payload carrying the request URL and whether cached data was delivered.
 */
package cn.gartezo.app.common.http;

final class CallbackPayload {
    String tag;
    boolean hasData;

    public CallbackPayload(String tag, boolean hasData) {
        this.tag = tag;
        this.hasData = hasData;
    }
}
