/*
 * Makes a short toast at the top of the screen, with a custom full-width layout and a MediaPlayer
 * loaded with a bundled sound. makeSoundToast builds the view and places it 50 dp below the top.
 * show displays the toast, then starts the sound when soundEnabled is true and otherwise releases
 * the player.
 */
package cn.gartezo.app.common.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.gartezo.app.R;

public final class SoundToast extends Toast {
	private MediaPlayer player;
	private boolean soundEnabled = false;

	private SoundToast(Context context) {
		super(context);
		player = MediaPlayer.create(context, R.raw.newdatatoast);
		// The player frees itself once playback ends.
		this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public final void onCompletion(MediaPlayer mediaPlayer) {
				mediaPlayer.release();
			}
		});
	}

	public static SoundToast makeSoundToast(Context context,
			CharSequence text) {
		SoundToast toast = new SoundToast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DisplayMetrics metrics = context.getResources()
				.getDisplayMetrics();
		View view = inflater.inflate(
				R.layout.new_data_toast, null);
		view.setMinimumWidth(metrics.widthPixels);
		TextView messageView = (TextView) view
				.findViewById(R.id.new_data_toast_message);
		messageView.setText(text);
		toast.setView(view);
		toast.setDuration(LENGTH_SHORT);
		// The offset scales with density, for example 50 × 2.0 = 100 px on a screen with density
		// 2.0.
		toast.setGravity(Gravity.TOP, 0,
				(int) (50.0f * metrics.density));
		return toast;
	}

	@Override
	public final void show() {
		super.show();
		if (this.soundEnabled) {
			this.player.start();
		} else {
			this.player.release();
		}
	}
}
