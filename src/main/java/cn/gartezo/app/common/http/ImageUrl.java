/*
 * Builds image URLs by appending processing suffixes to a base URL through plain string
 * concatenation, with no encoding or check of the input.
 */
package cn.gartezo.app.common.http;

public final class ImageUrl {
	private static in.srain.cube.util.NetworkStatusManager networkStatus = in.srain.cube.util.NetworkStatusManager.getInstance();

	public static String appendQuery(final String url, final String name, final String value) {
		// Example: appendQuery("a.jpg", "w", "10") returns "a.jpg?w=10".
		return url + "?" + name + "=" + value;
	}

	public static String toWebp(final String url) {
		return url + "@2o.webp";
	}

	public static String cropImage(final String url, final String alias, final int width, final int height) {
		return url + alias + "@1e_" + width + "w_" + height + "h_1c_0i_1o_1l_100Q_1x_2o.webp";
	}

	public static String cropImageLossy(final String url, final String alias, final int width, final int height) {
		// Same as cropImage, but without the 1l segment.
		return url + alias + "@1e_" + width + "w_" + height + "h_1c_0i_1o_100Q_1x_2o.webp";
	}

	/**
	 * Same suffix as cropImageLossy, with no alias between the URL and the suffix.
	 */
	public static String resizeImage(final String url, final int width, final int height) {
		return url + "@1e_" + width + "w_" + height + "h_1c_0i_1o_100Q_1x_2o.webp";
	}

	public static String resizeImageQuality(final String url, final int width, final int height, final int quality) {
		// Only URLs ending in .jpg or .png get the suffix, so one with a query string or another
		// extension comes back unchanged.
		if (url.endsWith(".jpg") || url.endsWith(".png")) {
			// The quality number goes where the other methods use 100, e.g. 80 gives "_80Q_".
			return url + "@1e_" + width + "w_" + height + "h_1c_0i_1o_1l_" + quality + "Q_1x_2o.webp";
		} else {
			return url;
		}
	}

	public static String scaleToWidth(final String url, final String alias, final int width) {
		// Only the width is set here, and scaleToHeight sets only the height.
		return url + alias + "@0e_" + width + "w_0c_0i_1o_1l_100Q_1x_2o.webp";
	}

	public static String scaleToHeight(final String url, final String alias, final int height) {
		return url + alias + "@0e_" + height + "h_0c_0i_1o_1l_100Q_1x_2o.webp";
	}

	public static String limitImageSize(final String url) {
		// The same .jpg/.png check as resizeImageQuality applies, and the suffix is fixed.
		if (url.endsWith(".jpg") || url.endsWith(".png")) {
			return url + "@0e_0o_1l_2000h_2000w_100q_2o.webp";
		} else {
			return url;
		}
	}
}
