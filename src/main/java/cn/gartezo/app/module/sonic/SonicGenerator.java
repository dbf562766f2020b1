/*
 * Declares native sonicengine calls that fill a byte array with wave data and report its length;
 * the empty ensureLoaded forces the static library load.
 */
package cn.gartezo.app.module.sonic;

public class SonicGenerator {
	public static void ensureLoaded() {}
	static { System.loadLibrary("sonicengine");	}
	public static native int genWaveData(String text, byte[] waveData);//生成波形数据
	public static native int getWaveLenByByte();                       //波形数据的字节长度
}
