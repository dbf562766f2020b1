/*
 * Exercises sound check-in against the test server's in-memory store. The static helpers seed a
 * match that the organiser created with a 签到 button, individual applications and sign-in records.
 * startBroadcast walks the organiser from the match home page to the sender screen. In j21 the
 * participant's microphone is fed a wave built from the server's register code, and the test
 * checks both the success text and a stored sign record. j22 collects what the sender plays, then
 * adds an arrival and advances the main looper to the next poll; j23 opens the arrival lists and
 * searches one tab. quiet() clears the audio hooks after each test.
 */
package cn.gartezo.app.module.activity_and_match.sign_in;

import static cn.gartezo.app.module.activity_and_match.MatchApplyJobsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.R;
import cn.gartezo.app.module.activity_and_match.MatchApplyJobsTest;
import cn.gartezo.app.module.activity_and_match.MatchIndexActivity;
import cn.gartezo.app.module.sonic.SonicGenerator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * J21-J23: sound check-in. The organiser's phone plays the match's register code through the sonic
 * engine (its stand-in: stubs/sonicengine); a participant's phone hears it and signs in.
 * On a phone-sized screen: the sender places arrivals' avatars around its 300dp panel.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SignInJobsTest extends AppTestBase {

	/**
	 * Holds every byte the shadow AudioTrack reports as written during the test. Both the listener
	 * and the j22 reader lock on this object, so a read sees whole writes.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Appends the full audio array on each callback. Only j22 registers this listener, so in the
	 * other tests played stays empty.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audio, format) -> {
		synchronized (played) {
			played.write(audio, 0, audio.length);
		}
	};

	@After
	public void quiet() {
		// Removes the speaker listener and the recording source after each test, so a later test's
		// AudioTrack or AudioRecord does not reach this test's buffer or wave.
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
	}

	/** A match of the organiser (a copy of M1) whose home page offers the check-in button. */
	static String matchOf(String organiser, String matchId) throws Exception {
		// Copies M1 by reparsing its JSON text, so the puts below change the copy and not the
		// seeded M1. The copy is stored under matchId, with teamId set to the same value.
		JSONObject m = new JSONObject(server.store().matches.get("M1").toString()).put("teamId", matchId).put("creatorId", organiser);
		// Replaces whatever buttons M1 had with one type-2 button whose text 签到 is what
		// startBroadcast clicks.
		m.put("buttons", new JSONArray().put(new JSONObject().put("type", 2).put("text", "签到")));
		server.store().matches.put(matchId, m);
		return matchId;
	}

	static void applied(String matchId, String userId, String nickName) throws Exception {
		// Gives the user only an id and a nickname, which is what the arrival lists show.
		server.store().users.put(userId, new JSONObject().put("userId", userId).put("nickName", nickName));
		// The applyId is "A" plus the user id, so p22 gets Ap22; applyType is 1 with an empty
		// teamId and astatus 1.
		server.store().applies.add(new JSONObject().put("applyId", "A" + userId).put("matchId", matchId).put("applyType", 1)
				.put("userId", userId).put("teamId", "").put("astatus", 1).put("applyDate", System.currentTimeMillis()));
	}

	static void signedIn(String matchId, String userId) throws Exception {
		// Writes to the same signs list that j21 scans for the app's own sign-in.
		server.store().signs.add(new JSONObject().put("matchId", matchId).put("userId", userId).put("time", System.currentTimeMillis()));
	}

	/** The organiser presses 签到 on the match home page: the sender screen opens with the register code. */
	static Activity startBroadcast(String matchId) throws Exception {
		Intent home = new Intent(RuntimeEnvironment.getApplication(), MatchIndexActivity.class).putExtra("matchId", matchId);
		click(launch(MatchIndexActivity.class, home), "签到");
		// The sender may be queued only after the click's work finishes, so the test polls until
		// an activity is pending before startNext launches it.
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		Activity sender = startNext();
		assertTrue(sender instanceof SignInSenderActivity);
		return sender;
	}

	@Test
	public void j21ParticipantHearsTheCodeAndSignsIn() throws Exception {
		String me = loginUserThroughLoginActivity("13800000211");
		String matchId = matchOf("organizer", "M21");
		// Fetches the match's register code over HTTP; this is the code the organiser's phone
		// would play.
		String code = MatchApplyJobsTest.post("/match/getRegisterCode", "matchId=" + matchId).getJSONObject("data").getString("registerCode");
		// the organiser's phone plays the code; the participant's microphone hears it
		final byte[] wave = new byte[SonicGenerator.getWaveLenByByte()];
		// Fills the buffer, sized by SonicGenerator, with the wave that encodes the code.
		SonicGenerator.genWaveData(code, wave);
		// Each read restarts the wave from its first byte: byte i of the read is wave[i % length].
		// With a wave of 1000 bytes and a read of 1500, bytes 1000 to 1499 repeat wave[0..499].
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					audioData[offset + i] = wave[i % wave.length];
				}
				try {
					// A 20 ms pause per read keeps the receiver's read loop from spinning. An
					// interrupt during the pause yields an empty read instead of an exception.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		Activity receiver = launch(SignInReceiverActivity.class, new Intent(RuntimeEnvironment.getApplication(), SignInReceiverActivity.class));
		// The success text carries the title of the copied M1 match.
		assertTrue(waitForText(receiver, "签到成功：2030城市足球联赛"));
		boolean signed = false;
		for (JSONObject g : server.store().signs) {
			// The |= keeps signed true once any record matches this match and user.
			signed |= g.optString("matchId").equals(matchId) && g.optString("userId").equals(me);
		}
		assertTrue(signed);
	}

	@Test
	public void j22OrganiserBroadcastsTheCodeAndSeesArrivals() throws Exception {
		String me = loginUserThroughLoginActivity("13800000221");
		// Making the logged-in user the match's creator puts them on the organiser's side of the
		// home page.
		String matchId = matchOf(me, "M22");
		applied(matchId, "p22", "参赛者丙");
		// The listener must be registered before the sender starts, or the bytes that carry the
		// code are not captured.
		ShadowAudioTrack.addAudioDataListener(speaker);
		Activity sender = startBroadcast(matchId);
		String code = server.store().matches.get(matchId).getString("registerCode");
		assertTrue(waitFor(() -> {
			synchronized (played) {
				// Passes only if the code's characters appear in the played bytes when those bytes
				// are read as US-ASCII.
				return new String(played.toByteArray(), StandardCharsets.US_ASCII).contains(code);
			}
		}));
		signedIn(matchId, "p22");
		// the next poll of /match/signData comes after 6 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The count reads "1" because p22 is the only arrival.
		assertTrue(waitFor(() -> ((TextView) sender.findViewById(R.id.tv_count)).getText().toString().equals("1")));
	}

	@Test
	public void j23SeeWhoHasAndHasNotSignedIn() throws Exception {
		String me = loginUserThroughLoginActivity("13800000231");
		String matchId = matchOf(me, "M23");
		applied(matchId, "p23a", "已到的甲");
		applied(matchId, "p23b", "未到的乙");
		applied(matchId, "p23c", "未到的丙");
		signedIn(matchId, "p23a");
		// Opens the sender directly with a fixed key extra, skipping the home page and the code
		// request.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInSenderActivity.class).putExtra("matchId", matchId).putExtra("key", "0123456789v");
		Activity sender = Robolectric.buildActivity(SignInSenderActivity.class, intent).setup().get();
		sender.findViewById(R.id.rv_destination_zone).performClick();
		// getNextStartedActivity both returns and consumes the intent that the destination zone's
		// tap started.
		Activity lists = launch(SignInUserTabActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(waitForText(lists, "已到的甲"));
		assertTrue(waitForText(lists, "未到的丙"));
		// search on the not-signed-in tab
		((android.support.v4.view.ViewPager) lists.findViewById(R.id.pager)).setCurrentItem(1);
		((TextView) lists.findViewById(R.id.et_keyword)).setText("乙");
		// After the search for 乙 on the not-signed tab, 丙 must disappear and 乙 must remain. 甲, on
		// the signed tab, must still be in the view tree, which shows the search filters only the
		// current tab.
		lists.findViewById(R.id.ibtn_search).performClick();
		assertTrue(waitFor(() -> !texts(lists.getWindow().getDecorView()).contains("未到的丙")));
		assertTrue(texts(lists.getWindow().getDecorView()).contains("未到的乙"));
		assertTrue(texts(lists.getWindow().getDecorView()).contains("已到的甲"));
	}
}
