/*
 * Declares native sonicengine calls for grabbing and analysing audio data. The library loads in a
 * static block, so calling the empty ensureLoaded forces that load before any native call.
 */
package cn.gartezo.app.module.sonic;

public class SonicListener {
	public static void ensureLoaded() {}
	static { System.loadLibrary("sonicengine"); }
	public static native int initFFTMgr(long audioRecord);            //初始化FFT管理器
	public static native int grabAudioData(long audioRecord, long cbSize, long audioDataBytes, byte[] audioData);//得到音频数据
	public static native boolean computeWave(byte[] data);            //分析波形数据
	public static native void releaseFFTMgr();                        //释放FFT管理器资源
}
