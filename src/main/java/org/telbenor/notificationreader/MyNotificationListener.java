/*
 * Turns posted notifications into speech. onNotificationPosted checks the global switch and the
 * app's stored option, then the condition settings that loadSettings copied into fields, then a
 * per-package ignore period. It then builds the list of text parts that speak queues on the
 * TextToSpeech engine. The first non-empty part of a notification calls speechStarting, which may
 * wake the screen, request audio focus and register the proximity listener. speechEnded drops the
 * focus and the sensor listener when the last queued utterance ends or fails, on a covered sensor
 * reading, or on destroy. onCreate must run first, because it sets preferences, the services and
 * tts.
 */
package org.telbenor.notificationreader;

import android.app.KeyguardManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.frybits.harmony.Harmony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Speaks each posted notification of an app that has a speech option ("<type>|" under its package
 * name in the "PREF_NAME" store), within the settings that MainActivity stores there.
 */
public class MyNotificationListener extends NotificationListenerService implements SensorEventListener, AudioManager.OnAudioFocusChangeListener
{
	SharedPreferences preferences;
	TextToSpeech tts;
	AudioManager audioManager;
	SensorManager sensorManager;
	/**
	 * Null on a device with no proximity sensor; speechStarting then never registers for palming,
	 * so onSensorChanged is never reached.
	 */
	Sensor proximitySensor;

	/**
	 * An empty name means the system default engine; the settings receiver compares this name
	 * before and after reloading to decide whether tts must be rebuilt.
	 */
	String currentTtsEngine = "";
	/**
	 * mediaPlaybackType picks the audio focus request in speechStarting; an ignorePeriodInMillis
	 * of 0 or less turns the per-package ignore period off.
	 */
	int mediaPlaybackType = 0, ignorePeriodInMillis = 1000;
	/**
	 * These are copies of stored values, refreshed only by loadSettings, so a stored change takes
	 * effect after onCreate or the SETTINGS_CHANGED broadcast, not before.
	 */
	boolean isPhoneWakeupEnabled = false,
	onlySpeakWhenNotBeingCharged = false,
	onlySpeakWhenHeadsetConnected = false,
	onlySpeakWhenScreenLocked = false,
	stopSpeechByPalming = false;

	// elapsed time at which each package was last spoken, for the ignore period
	final Map<String, Long> lastSpokenTimes = new HashMap<>();
	// id of the last utterance queued; speech has ended when that one ends
	int utteranceCount = 0;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so settings reload only while the
	 * service exists.
	 */
	final BroadcastReceiver settingsChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The old name is kept before loadSettings overwrites the field; without it a change
			// of engine could not be detected.
			String previousTtsEngine = currentTtsEngine;
			loadSettings();
			if (!currentTtsEngine.equals(previousTtsEngine))
			{
				// The old instance is shut down before createTts replaces the field, so no engine
				// is left bound.
				tts.shutdown();
				createTts();
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		preferences = Harmony.getSharedPreferences(this, "PREF_NAME");
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Settings must load before createTts, which reads currentTtsEngine.
		loadSettings();
		createTts();

		IntentFilter filter = new IntentFilter("org.telbenor.notificationreader.SETTINGS_CHANGED");
		// From Android 13 a receiver registered at run time must state whether it is exported;
		// NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(settingsChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(settingsChangedReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(settingsChangedReceiver);
		// Releases audio focus and the sensor listener in case speech was still in progress when
		// the service stops.
		speechEnded();
		tts.shutdown();
		super.onDestroy();
	}

	/** Reads the settings with MainActivity's keys and defaults. */
	void loadSettings()
	{
		isPhoneWakeupEnabled = preferences.getBoolean("isPhoneWakeupEnabled", false);
		onlySpeakWhenNotBeingCharged = preferences.getBoolean("onlySpeakWhenNotBeingCharged", false);
		onlySpeakWhenHeadsetConnected = preferences.getBoolean("onlySpeakWhenHeadsetConnected", false);
		onlySpeakWhenScreenLocked = preferences.getBoolean("onlySpeakWhenScreenLocked", false);
		stopSpeechByPalming = preferences.getBoolean("stopSpeechByPalming", false);
		currentTtsEngine = preferences.getString("currentTtsEngine", "");
		mediaPlaybackType = preferences.getInt("mediaPlaybackType", 0);
		ignorePeriodInMillis = preferences.getInt("ignorePeriodInMillis", 1000);
	}

	/**
	 * Called from onCreate and whenever the engine setting changes; the progress listener it
	 * installs is what ends speech after normal playback.
	 */
	void createTts()
	{
		TextToSpeech.OnInitListener onInit = new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status) { }
		};
		// An empty engine name means the default engine.
		if (currentTtsEngine.isEmpty())
			tts = new TextToSpeech(this, onInit);
		else
			tts = new TextToSpeech(this, onInit, currentTtsEngine);
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
		{
			@Override
			public void onStart(String utteranceId) { }

			@Override
			public void onDone(String utteranceId)
			{
				// Only the latest queued id ends speech. If one notification queued ids 4 and 5,
				// finishing 4 keeps focus and finishing 5 releases it; if another notification has
				// already raised the count to 7, focus stays until 7 is done.
				if (utteranceId.equals(String.valueOf(utteranceCount))) speechEnded();
			}

			@Override
			public void onError(String utteranceId)
			{
				// A failed last utterance ends speech the same way, so focus and the sensor aren't
				// kept after an error.
				onDone(utteranceId);
			}
		});
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn)
	{
		// The switch and the app's option are read for each notification, as MainActivity and the
		// tile store them without a broadcast.
		if (!preferences.getBoolean("isEnabled", true)) return;

		final String packageName = sbn.getPackageName();
		// The option is stored under the package name; an empty or absent value means the app
		// isn't pinned.
		final String speechSettings = preferences.getString(packageName, "");
		if (speechSettings.equals("")) return;
		int speechType;
		try
		{
			// The type is the number before the first bar, so "7|" gives 7.
			speechType = Integer.parseInt(speechSettings.substring(0, speechSettings.indexOf("|")));
		}
		catch (NumberFormatException e)
		{
			// A non-numeric prefix is treated as type 0, which speaks nothing.
			speechType = 0;
		}
		if (speechType == 0) return;

		// Each enabled condition is read live from the system at post time; an unmet one returns
		// before the ignore-period entry is updated.
		if (onlySpeakWhenNotBeingCharged && ((BatteryManager) getSystemService(Context.BATTERY_SERVICE)).isCharging()) return;
		if (onlySpeakWhenHeadsetConnected && !isHeadsetConnected()) return;
		if (onlySpeakWhenScreenLocked && !((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) return;

		// elapsedRealtime keeps counting through clock changes, so setting the clock doesn't
		// shorten or lengthen the period.
		final long now = SystemClock.elapsedRealtime();
		final Long lastSpokenTime = lastSpokenTimes.get(packageName);
		// With 1000 ms, posts of one package at 0 ms and 500 ms speak only the first; a post at
		// 1100 ms speaks again, because the dropped post never refreshed the stored time.
		if (ignorePeriodInMillis > 0 && lastSpokenTime != null && now - lastSpokenTime < ignorePeriodInMillis) return;
		lastSpokenTimes.put(packageName, now);

		// Types 5 to 8 start with the app name; 1, 3, 4, 6, 7, 8 have the title; 2, 3, 4, 7, 8 the
		// text; 4 and 8 the extended text.
		final Bundle extras = sbn.getNotification().extras;
		// Type 7, for example, builds the app label, the title and the text, in that order.
		final List<CharSequence> parts = new ArrayList<>();
		if (speechType >= 5)
		{
			try
			{
				PackageManager packageManager = getPackageManager();
				// If the package can't be found, the label is left out and the other parts are
				// still spoken.
				parts.add(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// no app name to speak
			}
		}
		if (speechType != 2 && speechType != 5)
			parts.add(extras.getCharSequence(Notification.EXTRA_TITLE));
		if (speechType >= 2 && speechType != 5 && speechType != 6)
			parts.add(extras.getCharSequence(Notification.EXTRA_TEXT));
		if (speechType == 4 || speechType == 8)
			parts.add(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
		speak(parts);
	}

	/** Queues the non-empty parts after what is already being said. */
	void speak(List<CharSequence> parts)
	{
		// speechStarting runs once per notification and only when some part is non-empty, so a
		// notification with nothing to say takes no focus or wake lock.
		boolean first = true;
		for (CharSequence part : parts)
		{
			if (part == null || part.length() == 0) continue;
			if (first) speechStarting();
			first = false;
			// QUEUE_ADD leaves earlier speech playing; the pre-increment gives each utterance a
			// new id, which onDone compares with the latest count.
			tts.speak(part, TextToSpeech.QUEUE_ADD, null, String.valueOf(++utteranceCount));
		}
	}

	void speechStarting()
	{
		if (isPhoneWakeupEnabled)
		{
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			@SuppressWarnings("deprecation")
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "NotificationReader:wake");
			// The lock lapses on its own after 10 seconds; speechEnded doesn't release it.
			wakeLock.acquire(10000);
		}
		// 1: others duck; 2: others pause; 0: no focus asked
		if (mediaPlaybackType == 1)
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		if (mediaPlaybackType == 2)
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		// The listener is registered only for this speech; speechEnded or a covered reading
		// removes it.
		if (stopSpeechByPalming && proximitySensor != null)
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Reached from the last utterance's end or error, from a covered sensor reading and from
	 * onDestroy.
	 */
	void speechEnded()
	{
		audioManager.abandonAudioFocus(this);
		sensorManager.unregisterListener(this);
	}

	/**
	 * True when a Bluetooth A2DP or headset-profile device is connected; otherwise, and on a
	 * device with no Bluetooth adapter, the wired headset state decides.
	 */
	boolean isHeadsetConnected()
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null
				&& (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
				|| bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED))
			return true;
		return audioManager.isWiredHeadsetOn();
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// The proximity sensor reads less than its range when the hand covers it.
		if (event.values[0] < proximitySensor.getMaximumRange())
		{
			// stop clears current and queued speech; speechEnded is then called here directly, and
			// the next spoken notification registers the sensor again.
			tts.stop();
			speechEnded();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	/**
	 * Focus changes aren't acted on; this object is needed only as the listener for requesting and
	 * abandoning focus.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) { }
}
