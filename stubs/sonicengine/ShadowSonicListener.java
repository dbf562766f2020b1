package sonicengine;

import cn.gartezo.app.module.sonic.SonicListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native sonic engine's listener: it hears the waves ShadowSonicGenerator makes.
 * grabAudioData keeps the first run of non-silent bytes of the audio read from the microphone;
 * computeWave hands it over as the decoded code.
 */
@Implements(value = SonicListener.class, isInAndroidSdk = false)
public class ShadowSonicListener {
	private static byte[] heard;

	@Implementation
	public static synchronized int initFFTMgr(long audioRecord) {
		heard = null;
		return 0;
	}

	@Implementation
	public static synchronized int grabAudioData(long audioRecord, long cbSize, long audioDataBytes, byte[] audioData) {
		int n = (int) Math.min(audioDataBytes, audioData.length);
		int start = 0;
		while (start < n && audioData[start] == 0) {
			start++;
		}
		int end = start;
		while (end < n && audioData[end] != 0) {
			end++;
		}
		if (end > start) {
			heard = new byte[end - start];
			System.arraycopy(audioData, start, heard, 0, heard.length);
		}
		return end - start;
	}

	@Implementation
	public static synchronized boolean computeWave(byte[] data) {
		if (heard == null) {
			return false;
		}
		System.arraycopy(heard, 0, data, 0, Math.min(heard.length, data.length));
		heard = null;
		return true;
	}

	@Implementation
	public static synchronized void releaseFFTMgr() {
		heard = null;
	}
}
