package sonicengine;

import cn.gartezo.app.module.sonic.SonicGenerator;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native sonic engine's generator (libsonicengine.so can't be had). Its "wave" is
 * plain: the text's bytes followed by silence (zeros), which ShadowSonicListener hears back.
 * Robolectric runs it in place of SonicGenerator's natives (robolectric.properties instruments
 * cn.gartezo.app.module.sonic, which also makes its System.loadLibrary a no-op).
 */
@Implements(value = SonicGenerator.class, isInAndroidSdk = false)
public class ShadowSonicGenerator {
	/** bytes of one wave: 1024 16-bit mono samples */
	static final int WAVE_LEN = 2048;

	@Implementation
	public static int genWaveData(String text, byte[] waveData) {
		byte[] code = text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII);
		int n = Math.min(code.length, waveData.length);
		System.arraycopy(code, 0, waveData, 0, n);
		return n;
	}

	@Implementation
	public static int getWaveLenByByte() {
		return WAVE_LEN;
	}
}
