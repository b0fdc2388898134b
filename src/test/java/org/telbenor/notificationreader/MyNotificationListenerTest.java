/*
 * Robolectric tests that feed built StatusBarNotifications straight into a MyNotificationListener
 * made with buildService. They read the shadow engine's spoken list, which keeps growing across
 * posts. Mail is pinned with type 3 (title and text) and Chat with type 7 (app name, title and
 * text). Every notification has the title "Title" and the text "Text", so a spoken Mail post adds
 * 2 entries and a Chat post adds 3. The tests cover option parts, the global switch, the
 * conditions, the ignore period, behaviour during speech and settings applied after the broadcast.
 */
package org.telbenor.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.notificationreader.TestSupport.*;

import android.app.KeyguardManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;

/** Speaking the notifications of pinned apps within the settings. */
@RunWith(RobolectricTestRunner.class)
public class MyNotificationListenerTest
{
	@Before
	public void setUp()
	{
		clearPreferences();
		installApp("Mail", "com.example.mail");
		// Chat's option is committed before Chat is installed; the listener looks up the label
		// only at post time, so the order doesn't matter.
		preferences().edit().putString("com.example.mail", "3|").putString("com.example.chat", "7|").commit();
		installApp("Chat", "com.example.chat");
	}

	static MyNotificationListener createListener()
	{
		// create runs onCreate, which loads the settings committed before this call; later writes
		// of those settings need the broadcast.
		return Robolectric.buildService(MyNotificationListener.class).create().get();
	}

	/** Posts a notification of packageName and returns what the listener has spoken so far. */
	static List<String> post(MyNotificationListener listener, String packageName)
	{
		Notification notification = new Notification();
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, "Title");
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, "Text");
		listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
				Process.myUserHandle(), null, System.currentTimeMillis()));
		// The list holds everything spoken since creation, so the assertions compare running
		// totals.
		return shadowOf(listener.tts).getSpokenTextList();
	}

	@Test
	public void speaksThePartsOfEachAppsOption()
	{
		MyNotificationListener listener = createListener();
		assertEquals(Arrays.asList("Title", "Text"), post(listener, "com.example.mail"));
		// Chat adds its label, then the title and text: 2 + 3 = 5.
		assertEquals(Arrays.asList("Title", "Text", "Chat", "Title", "Text"), post(listener, "com.example.chat"));
		// Chat's option is cleared and the default 1000 ms period has passed, so only the empty
		// option keeps the total at 5.
		preferences().edit().putString("com.example.chat", "").commit();
		SystemClock.sleep(2000);
		assertEquals(5, post(listener, "com.example.chat").size());
		assertEquals(5, post(listener, "com.example.unknown").size());
	}

	@Test
	public void eachSettingSilencesSpeechWhileItsConditionIsUnmet()
	{
		// An ignore period of 0 lets every Mail post through the timing check, so only the
		// conditions decide.
		preferences().edit().putInt("ignorePeriodInMillis", 0).putBoolean("onlySpeakWhenNotBeingCharged", true)
				.putBoolean("onlySpeakWhenHeadsetConnected", true).putBoolean("onlySpeakWhenScreenLocked", true).commit();
		BatteryManager battery = (BatteryManager) app().getSystemService(Context.BATTERY_SERVICE);
		KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(battery).setIsCharging(false);
		shadowOf(keyguard).setKeyguardLocked(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
		MyNotificationListener listener = createListener();
		assertEquals(2, post(listener, "com.example.mail").size());

		// isEnabled is read at post time, so it applies without a broadcast.
		preferences().edit().putBoolean("isEnabled", false).commit();
		assertEquals(2, post(listener, "com.example.mail").size());
		preferences().edit().putBoolean("isEnabled", true).commit();

		shadowOf(battery).setIsCharging(true);
		assertEquals(2, post(listener, "com.example.mail").size());
		shadowOf(battery).setIsCharging(false);

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
		// With Bluetooth disconnected the wired headset state decides; turning it on lets the next
		// post speak, taking the total from 2 to 4.
		assertEquals(2, post(listener, "com.example.mail").size());
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		assertEquals(4, post(listener, "com.example.mail").size());

		// An unlocked screen silences speech again, so the total stays 4.
		shadowOf(keyguard).setKeyguardLocked(false);
		assertEquals(4, post(listener, "com.example.mail").size());
	}

	@Test
	public void ignorePeriodDropsAQuickSecondNotificationOfTheSameApp()
	{
		MyNotificationListener listener = createListener();
		// Default 1000 ms period: the Mail post at 500 ms is dropped (still 2), Chat has its own
		// entry (5), and at 1100 ms Mail speaks again (7) because the dropped post didn't reset
		// its time.
		post(listener, "com.example.mail");
		SystemClock.sleep(500);
		assertEquals(2, post(listener, "com.example.mail").size());
		assertEquals(5, post(listener, "com.example.chat").size());
		SystemClock.sleep(600);
		assertEquals(7, post(listener, "com.example.mail").size());
	}

	@Test
	public void whileSpeakingItDucksWakesAndStopsWhenPalmed()
	{
		// Ducking, wake up and palming are committed before create, so the listener loads them.
		preferences().edit().putInt("mediaPlaybackType", 1).putBoolean("isPhoneWakeupEnabled", true).putBoolean("stopSpeechByPalming", true).commit();
		SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The maximum range is 5, so a reading of 0 counts as covered.
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sensorManager).addSensor(proximity);
		AudioManager audioManager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		MyNotificationListener listener = createListener();

		post(listener, "com.example.mail");
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(sensorManager).hasListener(listener, proximity));
		// Focus isn't abandoned while the queued utterances are still pending.
		assertNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
		idle(); // the engine finishes speaking
		// The last utterance's end abandoned the focus and removed the sensor listener.
		assertEquals(listener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
		assertFalse(shadowOf(sensorManager).hasListener(listener, proximity));

		post(listener, "com.example.chat");
		// A covered reading stops the engine and removes the sensor listener without waiting for
		// the utterances to finish.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		assertTrue(shadowOf(listener.tts).isStopped());
		assertFalse(shadowOf(sensorManager).hasListener(listener, proximity));
	}

	@Test
	public void changedSettingsApplyAfterTheBroadcast()
	{
		preferences().edit().putInt("ignorePeriodInMillis", 0).commit();
		MyNotificationListener listener = createListener();
		// Written after create, so the listener's field still reads false and Mail speaks.
		preferences().edit().putBoolean("onlySpeakWhenScreenLocked", true).commit();
		assertEquals(2, post(listener, "com.example.mail").size());
		// After the broadcast the screen-lock condition applies; the keyguard isn't reported as
		// locked, so the total stays at 2.
		app().sendBroadcast(new Intent("org.telbenor.notificationreader.SETTINGS_CHANGED"));
		idle();
		assertEquals(2, post(listener, "com.example.mail").size());
	}
}
