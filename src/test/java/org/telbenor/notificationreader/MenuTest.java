/*
 * Robolectric tests of MainActivity's menu: Settings, Optimise, Backup, Restore, About, Credits
 * and Exit. Each test starts from cleared preferences with the startup screen off and listener
 * access granted. installTtsEngine registers a fake engine service so that the settings screen can
 * list it. The settings test checks that stored values are shown, that OK writes every control and
 * sends SETTINGS_CHANGED, and that Cancel leaves the store unchanged. The backup test writes to a
 * file Uri in the cache directory and restores from it after a cancelled picker.
 */
package org.telbenor.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.notificationreader.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The screens and actions of the menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	MainActivity activity;

	@Before
	public void setUp()
	{
		clearPreferences();
		preferences().edit().putBoolean("showStartScreen", false).commit();
		enableListener();
	}

	/**
	 * The engine list is found by resolving services for INTENT_ACTION_TTS_SERVICE, so the service
	 * and a matching filter must both be registered.
	 */
	static void installTtsEngine(String packageName)
	{
		ComponentName engine = new ComponentName(packageName, packageName + ".TtsService");
		IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addServiceIfNotPresent(engine);
		shadowOf(app().getPackageManager()).addIntentFilterForService(engine, filter);
	}

	void click(int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	boolean checked(int id)
	{
		return ((RadioButton) activity.findViewById(id)).isChecked();
	}

	@Test
	public void settingsShowStoredValuesOkStoresAndAnnouncesCancelRestores()
	{
		installTtsEngine("com.example.tts.one");
		installTtsEngine("com.example.tts.two");
		// mediaPlaybackType 2 should show as the Pause radio, 3000 ms as "3 seconds", and the
		// second engine as spinner position 1.
		preferences().edit().putInt("mediaPlaybackType", 2).putInt("ignorePeriodInMillis", 3000).putString("currentTtsEngine", "com.example.tts.two").commit();
		activity = launch();

		shadowOf(activity).clickMenuItem(R.id.settings);
		idle();
		assertTrue(checked(R.id.wakeNo) && checked(R.id.mediaPause) && checked(R.id.beingChargedNo) && checked(R.id.headsetConnectedNo)
				&& checked(R.id.screenLockedNo) && checked(R.id.stopSpeechByPalmingNo));
		Spinner ignorePeriod = activity.findViewById(R.id.ignorePeriodSpinner);
		assertEquals("3 seconds", ignorePeriod.getSelectedItem());
		Spinner engines = activity.findViewById(R.id.ttsEngineSpinner);
		assertEquals(2, engines.getCount());
		assertEquals(1, engines.getSelectedItemPosition());

		// Each click selects the other radio of its pair; the spinners then go to position 0,
		// which is no ignore period and the first engine.
		for (int id : new int[] { R.id.wakeYes, R.id.mediaDuck, R.id.beingChargedYes, R.id.headsetConnectedYes, R.id.screenLockedYes, R.id.stopSpeechByPalmingYes })
			click(id);
		ignorePeriod.setSelection(0);
		engines.setSelection(0);
		idle();
		click(R.id.okButton);
		assertTrue(preferences().getBoolean("isPhoneWakeupEnabled", false) && preferences().getBoolean("onlySpeakWhenNotBeingCharged", false)
				&& preferences().getBoolean("onlySpeakWhenHeadsetConnected", false) && preferences().getBoolean("onlySpeakWhenScreenLocked", false)
				&& preferences().getBoolean("stopSpeechByPalming", false));
		assertEquals(1, preferences().getInt("mediaPlaybackType", -1));
		assertEquals(0, preferences().getInt("ignorePeriodInMillis", -1));
		assertEquals("com.example.tts.one", preferences().getString("currentTtsEngine", null));
		// The listener reloads its fields on this broadcast, so OK must send it for the new values
		// to apply.
		assertEquals("org.telbenor.notificationreader.SETTINGS_CHANGED", shadowOf(app()).getBroadcastIntents().get(0).getAction());
		assertNotNull(activity.findViewById(R.id.recyclerview));

		shadowOf(activity).clickMenuItem(R.id.settings);
		idle();
		click(R.id.wakeNo);
		click(R.id.mediaKeepPlaying);
		// Cancel discards the No and Keep playing choices, so reopening shows the stored Yes and
		// Duck again.
		click(R.id.cancelButton);
		shadowOf(activity).clickMenuItem(R.id.settings);
		idle();
		assertTrue(checked(R.id.wakeYes) && checked(R.id.mediaDuck));
		assertEquals(1, preferences().getInt("mediaPlaybackType", -1));
	}

	@Test
	public void optimiseShowsTipsUntilDone()
	{
		activity = launch();
		shadowOf(activity).clickMenuItem(R.id.optimise);
		assertTrue(((TextView) activity.findViewById(R.id.optimiseTextView)).getText().toString().startsWith("Some tips on optimising"));
		click(R.id.doneButton);
		assertNotNull(activity.findViewById(R.id.recyclerview));
	}

	@Test
	public void backupThenRestoreBringsBackOptionsAndSettings()
	{
		installApp("Mail", "com.example.mail");
		installApp("Alarm", "com.example.alarm");
		preferences().edit().putString("com.example.mail", "3|").putString("com.example.alarm", "7|")
				.putBoolean("onlySpeakWhenScreenLocked", true).putInt("ignorePeriodInMillis", 4000).commit();
		activity = launch();
		Uri document = Uri.fromFile(new File(app().getCacheDir(), "chosen.dat"));

		shadowOf(activity).clickMenuItem(R.id.backup);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
		// Backup opens a create-document picker with request code 81; its OK result carries the
		// Uri that is written.
		assertEquals(81, picker.requestCode);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));

		// The stored values are changed after the backup so that the restore has something to
		// bring back.
		preferences().edit().putString("com.example.mail", "").putString("com.example.alarm", "1|")
				.putBoolean("onlySpeakWhenScreenLocked", false).putInt("ignorePeriodInMillis", 0).commit();
		shadowOf(activity).clickMenuItem(R.id.restore);
		picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		assertEquals(82, picker.requestCode);
		// A cancelled picker changes nothing.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", preferences().getString("com.example.mail", null));

		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
		idle();
		// The restore brings back both app options and the settings as they stood at backup time.
		assertEquals("3|", preferences().getString("com.example.mail", null));
		assertEquals("7|", preferences().getString("com.example.alarm", null));
		assertTrue(preferences().getBoolean("onlySpeakWhenScreenLocked", false));
		assertEquals(4000, preferences().getInt("ignorePeriodInMillis", -1));
		// The first name view belongs to row 0; after the restore Alarm and Mail are both pinned
		// again, and Alarm sorts first.
		TextView firstRow = activity.findViewById(R.id.apkTextView1);
		assertEquals("Alarm", firstRow.getText().toString());
	}

	@Test
	public void aboutAndCreditsCloseThemselvesExitClosesTheApp() throws InterruptedException
	{
		activity = launch();
		for (int id : new int[] { R.id.about, R.id.credits })
		{
			shadowOf(activity).clickMenuItem(id);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			// Each dialog must close itself within 2.5 seconds of opening, without any button
			// press.
			Thread.sleep(2500);
			idle();
			assertFalse(dialog.isShowing());
		}
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
	}
}
