package cn.gartezo.app;

import com.facebook.soloader.SoLoader;

/** Robolectric's test application: Fresco's SoLoader can't load native code under Robolectric. */
public class TestMyApplication extends MyApplication {

	@Override
	public void onCreate() {
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
