/*
 * Hosts the app's only screen and swaps whole layouts between a start screen, a tips screen, a
 * general-options screen and a list of launchable installed apps; tapping an app picks how its
 * notifications are spoken. Per-app choices and general options share one Harmony preferences
 * store. Each app's value is keyed by its package name and holds a speech-type number followed by
 * a bar; an empty value means no setting. A background task builds the app list, and
 * sortPinnedAndUnpinnedApps then derives parallel name, description and icon lists, with apps that
 * have a setting pinned ahead of the rest. Changing an app's setting rewrites its preference and
 * then moves the app between the pinned and unpinned groups. Backup and restore pass through a
 * staging file in the app's external files directory, which is copied to or from a document the
 * user picks.
 */
package org.telbenor.notificationreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.frybits.harmony.Harmony;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity 
{
	final String version = "1.01";

	/**
	 * Set in onCreate before the background task starts, because that task and the icon lookups
	 * read it.
	 */
	PackageManager packageManager;
	/**
	 * Created only while the settings screen is built, to list the installed engines, and shut
	 * down straight after.
	 */
	TextToSpeech tts;
	/**
	 * Holds every persisted value: general options under fixed keys, and per-app speech settings
	 * keyed by package name. It is loaded in onCreate before anything reads it.
	 */
	SharedPreferences preferences;

	/**
	 * Assigned only when the app list is shown after parsing has finished; until then it stays
	 * null.
	 */
	RecyclerView recyclerView;
	MyRecyclerViewAdapter adapter;
	/**
	 * Entries are label, bar, package name. An app is pinned when its preference value is
	 * non-empty, and sortPinnedAndUnpinnedApps sorts both lists and merges them with the pinned
	 * group first.
	 */
	ArrayList<String> pinnedInstalledAppsNamesAndPackages;
	ArrayList<String> unpinnedInstalledAppsNamesAndPackages;
	/**
	 * Merged list in display order: every pinned entry, then every unpinned one. A position below
	 * the pinned count is that pinned index; a position at or above it is an unpinned index plus
	 * that count. The three lists that follow share these indices.
	 */
	ArrayList<String> arrayListInstalledAppsNamesAndPackages; // applications' names and packages
	ArrayList<String> arrayListInstalledAppsNames; // applications' names only
	/**
	 * Empty for an app with no setting; otherwise built by getDisplayableString from the stored
	 * value.
	 */
	ArrayList<String> arrayListInstalledAppsStrings; // string descriptions of speech options
	/**
	 * A null entry stands for an icon that could not be loaded, which keeps all four lists
	 * aligned.
	 */
	ArrayList<Drawable> arrayListInstalledAppsIcons; // applications' icon drawables
	LinearLayout appsViewLayout;

	/**
	 * Engine name chosen in settings; empty means no choice has been stored yet.
	 */
	String currentTtsEngine = "";
	/**
	 * Copied from currentTtsEngine each time the settings screen opens.
	 */
	String previousTtsEngine = "";

	/**
	 * appPosition is the list position of the app last tapped; the speech dialog's button handlers
	 * and saveUpdatedSettings read it. speechType is the option index 0 to 8 being edited.
	 * mediaPlaybackType is 0, 1 or 2, matching the keep-playing, duck and pause radio buttons.
	 */
	int appPosition = 0, speechType = 0, mediaPlaybackType = 0;
	/**
	 * Replaced in onCreate by the stored value. The settings spinner only ever produces whole
	 * seconds from 0 to 5, times 1000.
	 */
	int ignorePeriodInMillis = 5000;
	/**
	 * Apart from the two progress flags, these mirror preferences.
	 * hasFinishedParsingInstalledPackages is written by the background task and checked on the UI
	 * thread. hasShownInstalledAppsToast lives only in memory, so the hint appears once per
	 * activity instance.
	 */
	boolean 
	showStartScreen = true,
	isPhoneWakeupEnabled = false,
	hasFinishedParsingInstalledPackages = false, hasShownInstalledAppsToast = false,
	onlySpeakWhenNotBeingCharged = false,
	onlySpeakWhenHeadsetConnected = false,
	onlySpeakWhenScreenLocked = false,
	stopSpeechByPalming = false;
	boolean hasShownPermissionsDescription = false;
	boolean isEnabled = true;

	@Override
	@SuppressLint("ApplySharedPref")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The package manager and preferences must be ready before loadPackagesInBackground,
		// because the background task reads both.
		packageManager = getPackageManager();
		preferences = Harmony.getSharedPreferences(this, "PREF_NAME");

		showStartScreen = preferences.getBoolean("showStartScreen", true);
		isEnabled = preferences.getBoolean("isEnabled", true);
		isPhoneWakeupEnabled = preferences.getBoolean("isPhoneWakeupEnabled", false);
		onlySpeakWhenNotBeingCharged = preferences.getBoolean("onlySpeakWhenNotBeingCharged", false);
		onlySpeakWhenHeadsetConnected = preferences.getBoolean("onlySpeakWhenHeadsetConnected", false);
		onlySpeakWhenScreenLocked = preferences.getBoolean("onlySpeakWhenScreenLocked", false);
		hasShownPermissionsDescription = preferences.getBoolean("hasShownPermissionsDescription", false);
		stopSpeechByPalming = preferences.getBoolean("stopSpeechByPalming", false);
		currentTtsEngine = preferences.getString("currentTtsEngine", "");
		mediaPlaybackType = preferences.getInt("mediaPlaybackType", 0);
		// The fallback here is 1000 ms, so a fresh install starts on the one-second choice rather
		// than the field's initial 5000.
		ignorePeriodInMillis = preferences.getInt("ignorePeriodInMillis", 1000);

		// Started after every field is loaded, since the task reads preferences to decide which
		// apps are pinned. In onPostExecute it shows the list itself when the start screen is off
		// and notification access is on.
		loadPackagesInBackground();
		// Runs alongside the parse, so the permission dialog can appear over whichever screen
		// onResume shows.
		checkForPermissions();
	}

	@Override
	protected void onResume()
    {
		super.onResume();
		// Re-renders the chosen screen on every return to the activity. After coming back from the
		// notification access settings, this refreshes the Enable or Disable label.
		start();
    }

	@SuppressLint("UseSwitchCompatOrMaterialCode")
	void checkForPermissions()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return; // Android 11 or below does not need BLUETOOTH_CONNECT permission

		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) // BLUETOOTH_CONNECT is a run-time permission check
		{
			// Explains the request first. Only the OK button raises the system prompt, using
			// request code 0, which onRequestPermissionsResult matches.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Notification Reader needs permission");
			builder.setMessage("Nearby Devices permission is required to know when your device is connected to Bluetooth headphones\n\nTap OK to continue.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					ActivityCompat.requestPermissions(MainActivity.this, new String[]{ android.Manifest.permission.BLUETOOTH_CONNECT }, 0);
				}
			});

			final AlertDialog dialog = builder.create();
			// getButton returns the buttons only after show has created them, so the colour change
			// must come after this call.
			dialog.show();

			// green button text in night mode
			if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
				dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.GREEN);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) 
		{
			case 0: // nearby devices (bluetooth) permission
				// Any result other than exactly one grant, including an empty array, shows the
				// toast and closes the activity.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					// Do nothing - the user will now need to tweak the Settings menu
				} 
				else 
				{
					Toast.makeText(this, "This permission is needed for core app functionality", Toast.LENGTH_LONG).show();
					finish();
				}
			break;
		}
	}

	/**
	 * Picks the instruction screen or the app list from showStartScreen. It is called from
	 * onResume and from the Done, OK, Cancel and Enable handlers of the other screens.
	 */
	void start()
	{
		if (showStartScreen) showStartupScreen();
		else showInstalledAppsRecyclerView();
	}

	/**
	 * Checks whether this app's listener component name appears in the secure setting that lists
	 * enabled notification listeners. The match is a plain substring test on the flattened name,
	 * and a missing setting gives false.
	 */
	boolean isListenerEnabled() 
	{
		ComponentName cn = new ComponentName(this, MyNotificationListener.class);
		String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		return ((flat != null && flat.contains(cn.flattenToString())));
	}

	@SuppressLint("SetTextI18n")
	void showStartupScreen()
	{
		// Show instructions and 'Enable' button for enabling notification permission
        setContentView(R.layout.startup_screen_layout);
        // Each append adds to the TextView's existing text. Bold headings come from HtmlCompat,
        // and plain paragraphs are separated by blank lines.
        final TextView textView = findViewById(R.id.startupScreenTextView);
        textView.append(HtmlCompat.fromHtml("<b>Welcome to Notification Reader</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
		textView.append("\n\nWhen your phone receives a notification, Notification Reader can speak the app name, notification title or notification text.");
		textView.append("\n\n");
		textView.append(HtmlCompat.fromHtml("<b>Notification access</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
		textView.append("\n\nFirstly, enable this app for notification access by tapping the Enable button and selecting Notification Reader from the list. Then use the Android 'back' gesture to return to this app and select 'Done'.");
		textView.append("\n\n");
		textView.append(HtmlCompat.fromHtml("<b>Tap on an app to set the notification options</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
		textView.append("\n\nShort-tap any app in the carousel, then select the notification option you require.");
		textView.append("\n\nTo see various options, select Settings from the main menu");
		textView.append("\n\nA quick settings tile is available to turn Notification Reader's speech on or off. Pull down your notification shade and find the option to edit quick settings. Add the setting for this app which is called 'Read Notifications'.");
		textView.append("\n\n");
        // Show the 'show at startup' checkbox
        final CheckBox startupScreenCheckbox = findViewById(R.id.startupScreenCheckbox);
        // Shows the in-memory flag, which Done may have cleared for this session while the stored
        // value stays true.
        startupScreenCheckbox.setChecked(showStartScreen);
        startupScreenCheckbox.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				showStartScreen = startupScreenCheckbox.isChecked();
				if (!showStartScreen)
				{
					Toast.makeText(MainActivity.this,
					"You can see this screen at any time in the Setup menu", Toast.LENGTH_LONG).show();
				}
				// update shared preference
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("showStartScreen", showStartScreen);
				// Committed at once, so the choice survives even if the user leaves without
				// tapping Done.
				editor.commit();
			}
		});
		final Button doneButton = findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Cleared only in memory, so the stored preference still decides what the next
				// launch shows.
				showStartScreen = false;
				start();
			}
		});
		final Button enableButton = findViewById(R.id.enableButton);
		// The label is fixed when the screen is built; onResume rebuilds the screen, which
		// refreshes it after the user returns from system settings.
		if (isListenerEnabled())
			enableButton.setText("Disable");
		else
			enableButton.setText("Enable");
		enableButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Both labels open the same system list, where access is granted or revoked. The
				// start call right after re-renders at once, before the user has changed anything
				// there.
				Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				startActivity(intent);
				start();
			}
		});
	}

	@SuppressLint("SetTextI18n")
	void showOptimiseSettingsScreen()
	{
		// Show instructions and 'done' button
		setContentView(R.layout.optimise_settings_layout);
		final TextView textView = findViewById(R.id.optimiseTextView);
		textView.append(HtmlCompat.fromHtml("<b>Some tips on optimising timely notifications</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
		textView.append("\n\nAs you may know, Android devices will attempt to conserve power by going into idle mode (aka 'doze mode') if you haven't interacted with them for a while. The operating system will wake up the devices periodically for a brief window to allow apps to perform urgent tasks. The length of the idle time can and does vary depending on usage. Consequently when a notification is received, there may be a delay before NR can read your notification.");
		textView.append("\n\nYou can help reduce any delay in notifications (on some devices, not all have these settings) by the following steps:");
		textView.append("\n\n1. Allow unrestricted background usage for Notification Reader and for apps that have important notifications. Go to Android Settings, Apps, (app name), Battery, Background usage, Unrestricted. Do this for NR and for each app with important notifications.");
		textView.append("\n\n2. Go to Android Settings and search for 'Adaptive battery'. This setting can delay notifications, so turn it off.");
		textView.append("\n\n3. Go to Android Settings and search for 'Adaptive connectivity' or 'Adaptive power saving'. This setting can delay notifications, so turn it off.");
		textView.append("\n\nMaking these changes may help your notification arrive on a timely basis, but will use somewhat more battery on your device.");
		textView.append("\n\n");
		// Returns to whichever screen start chooses; this screen changes no state.
		final Button doneButton = findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				start();
			}
		});
	}

	@SuppressLint("ApplySharedPref")
	void showSettingsScreen()
	{
		setContentView(R.layout.options_layout);
		previousTtsEngine = currentTtsEngine;
		// Every control edits its matching field at once. Nothing is persisted until OK, and
		// Cancel reloads the fields from preferences.
		RadioGroup radioGroup = findViewById(R.id.wakeScreenRadioGroup);
		if (isPhoneWakeupEnabled) radioGroup.check(R.id.wakeYes);
		else radioGroup.check(R.id.wakeNo);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
            {
				if (checkedId == R.id.wakeYes)
					isPhoneWakeupEnabled = true;
				if (checkedId == R.id.wakeNo)
					isPhoneWakeupEnabled = false;
			}
		});

		RadioGroup mediaRadioGroup = findViewById(R.id.mediaPlaybackRadioGroup);
		// A stored value outside 0 to 2 leaves no button checked.
		if (mediaPlaybackType == 0) mediaRadioGroup.check(R.id.mediaKeepPlaying);
		if (mediaPlaybackType == 1) mediaRadioGroup.check(R.id.mediaDuck);
		if (mediaPlaybackType == 2) mediaRadioGroup.check(R.id.mediaPause);
		mediaRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
            {
				if (checkedId == R.id.mediaKeepPlaying)
					mediaPlaybackType = 0;
				if (checkedId == R.id.mediaDuck)
					mediaPlaybackType = 1;
				if (checkedId == R.id.mediaPause)
					mediaPlaybackType = 2;
			}
		});

		RadioGroup beingChargedRadioGroup = findViewById(R.id.onlySpeakWhenNotBeingChargedRadioGroup);
		if (onlySpeakWhenNotBeingCharged) beingChargedRadioGroup.check(R.id.beingChargedYes);
		else beingChargedRadioGroup.check(R.id.beingChargedNo);
		beingChargedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
            {
				if (checkedId == R.id.beingChargedNo)
					onlySpeakWhenNotBeingCharged = false;

				if (checkedId == R.id.beingChargedYes)
					onlySpeakWhenNotBeingCharged = true;
			}
		});

		RadioGroup onlySpeakWhenHeadsetConnectedRadioGroup = findViewById(R.id.onlySpeakWhenHeadsetConnectedRadioGroup);
		if (onlySpeakWhenHeadsetConnected) onlySpeakWhenHeadsetConnectedRadioGroup.check(R.id.headsetConnectedYes);
		else onlySpeakWhenHeadsetConnectedRadioGroup.check(R.id.headsetConnectedNo);
		onlySpeakWhenHeadsetConnectedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
            {
				if (checkedId == R.id.headsetConnectedNo)
					onlySpeakWhenHeadsetConnected = false;

				if (checkedId == R.id.headsetConnectedYes)
				{
					// Build.VERSION_CODES.S is API level 31. Below it the Yes choice is refused
					// and the group is switched back to No, which re-enters this listener and sets
					// the field to false.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) // Android 11 or below
					{
						Toast.makeText(MainActivity.this, "Only available from Android 10 onwards", Toast.LENGTH_LONG).show();
						onlySpeakWhenHeadsetConnectedRadioGroup.check(R.id.headsetConnectedNo);
					}
					else onlySpeakWhenHeadsetConnected = true;
				}
			}
		});

		RadioGroup onlySpeakWhenScreenLockedRadioGroup = findViewById(R.id.onlySpeakWhenScreenLockedRadioGroup);
		if (onlySpeakWhenScreenLocked) onlySpeakWhenScreenLockedRadioGroup.check(R.id.screenLockedYes);
		else onlySpeakWhenScreenLockedRadioGroup.check(R.id.screenLockedNo);
		onlySpeakWhenScreenLockedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
            {
				if (checkedId == R.id.screenLockedNo)
					onlySpeakWhenScreenLocked = false;

				if (checkedId == R.id.screenLockedYes)
					onlySpeakWhenScreenLocked = true;
			}
		});

		RadioGroup stopSpeechByPalmingRadioGroup = findViewById(R.id.stopSpeechByPalmingRadioGroup);
		if (stopSpeechByPalming) stopSpeechByPalmingRadioGroup.check(R.id.stopSpeechByPalmingYes);
		else stopSpeechByPalmingRadioGroup.check(R.id.stopSpeechByPalmingNo);
		stopSpeechByPalmingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
            {
				if (checkedId == R.id.stopSpeechByPalmingNo)
					stopSpeechByPalming = false;

				if (checkedId == R.id.stopSpeechByPalmingYes)
					stopSpeechByPalming = true;
			}
		});

		List<String> arrayList = new ArrayList<>();
		arrayList.add("Off");
		arrayList.add("1 second");
		arrayList.add("2 seconds");
		arrayList.add("3 seconds");
		arrayList.add("4 seconds");
		arrayList.add("5 seconds");
		// A position equals whole seconds, so position 0 is Off.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.simple_dropdown_item_1line_18sp, arrayList);
		Spinner ignorePeriodSpinner = findViewById(R.id.ignorePeriodSpinner);
		ignorePeriodSpinner.setAdapter(arrayAdapter);
		// Converts milliseconds back to a position by integer division: 3000 ms gives 3, and 2500
		// would give 2.
		ignorePeriodSpinner.setSelection(ignorePeriodInMillis / 1000);
		ignorePeriodSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// Stores the selection in milliseconds; for example, position 4 gives 4000.
				ignorePeriodInMillis = position * 1000;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// The engine is used only to list the installed engines, so the init status is ignored and
		// it is shut down once they are listed.
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status) { }
		});

		// Names are what gets stored and labels are what the spinner shows, kept at the same
		// indices.
		List<TextToSpeech.EngineInfo> engines = tts.getEngines();
		final List<String> ttsEngineNames = new ArrayList<>();
		final List<String> ttsEngineLabels = new ArrayList<>();
		for (TextToSpeech.EngineInfo info : engines)
		{
			ttsEngineNames.add(info.name);
			ttsEngineLabels.add(info.label);
		}
		tts.shutdown();

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_dropdown_item_1line_18sp, ttsEngineLabels);
		Spinner spinner = findViewById(R.id.ttsEngineSpinner);
		spinner.setAdapter(adapter);
		// Selects the stored engine by name. If none matches, including when nothing is stored, no
		// selection is set here and the spinner stays on its first entry.
		for (int i = 0; i < ttsEngineNames.size(); ++i)
		{
			if (currentTtsEngine.equals(ttsEngineNames.get(i)))
			{
				spinner.setSelection(i);
				break;
			}
		}
		spinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// Maps the shown label back to its engine name through the shared index.
				currentTtsEngine = ttsEngineNames.get(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		Button cancelButton = findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// restore old values of selected preferences
				isPhoneWakeupEnabled = preferences.getBoolean("isPhoneWakeupEnabled", false);
				onlySpeakWhenNotBeingCharged = preferences.getBoolean("onlySpeakWhenNotBeingCharged", false);
				onlySpeakWhenHeadsetConnected = preferences.getBoolean("onlySpeakWhenHeadsetConnected", false);
				onlySpeakWhenScreenLocked = preferences.getBoolean("onlySpeakWhenScreenLocked", false);
				stopSpeechByPalming = preferences.getBoolean("stopSpeechByPalming", false);
				currentTtsEngine = preferences.getString("currentTtsEngine", "");
				mediaPlaybackType = preferences.getInt("mediaPlaybackType", 0);
				ignorePeriodInMillis = preferences.getInt("ignorePeriodInMillis", 1000);

				Toast.makeText(MainActivity.this, "Cancelled", Toast.LENGTH_LONG).show();
				start();
			}
		});
		Button okButton = findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// save all selected preferences

				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("isPhoneWakeupEnabled", isPhoneWakeupEnabled);
				editor.putBoolean("onlySpeakWhenNotBeingCharged", onlySpeakWhenNotBeingCharged);
				editor.putBoolean("onlySpeakWhenHeadsetConnected", onlySpeakWhenHeadsetConnected);
				editor.putBoolean("onlySpeakWhenScreenLocked", onlySpeakWhenScreenLocked);
				editor.putBoolean("stopSpeechByPalming", stopSpeechByPalming);
				editor.putString("currentTtsEngine", currentTtsEngine);
				editor.putInt("mediaPlaybackType", mediaPlaybackType);
				editor.putInt("ignorePeriodInMillis", ignorePeriodInMillis);
				// commit writes synchronously, so the values are stored before the broadcast below
				// lets other components read them.
				editor.commit();

				Toast.makeText(MainActivity.this, "Options have been updated", Toast.LENGTH_LONG).show();

				// Sent for any receiver registered for this action; this activity does not receive
				// it.
				sendBroadcast(new Intent("org.telbenor.notificationreader.SETTINGS_CHANGED"));

				start();
			}
		});
	}

	/**
	 * Replaces the layout with the list screen. If parsing has finished, it builds a fresh adapter
	 * over the given lists; otherwise it retries after two seconds. The retry goes through
	 * showInstalledAppsRecyclerView, so it uses whatever installed-app lists exist then rather
	 * than these arguments, and it repeats until parsing has finished.
	 */
	void showAppsRecyclerView(ArrayList<String> applicationsNames, ArrayList<String> applicationSpeechOptions, ArrayList<Drawable> appIcons)
	{
        setContentView(R.layout.packages_recyclerview_layout);
		appsViewLayout = findViewById(R.id.appsViewLayout);

		if (hasFinishedParsingInstalledPackages)
		{
			// set up the RecyclerView
			recyclerView = findViewById(R.id.recyclerview);
			final LinearLayoutManager manager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(manager);

			// Tap and long press both store the position in the merged display list and open the
			// same speech dialog.
			adapter = new MyRecyclerViewAdapter(this, applicationsNames, applicationSpeechOptions, appIcons, new MyRecyclerViewAdapter.AdapterCallback()
			{
				@Override
				public void onItemClicked(final Integer position)
				{
					appPosition = position;

					showNotificationsSpeechOptionsAlertDialog(); // choose speech option for this app
				}
				@Override
				public void onItemLongClicked(final Integer position)
				{
					appPosition = position;

					showNotificationsSpeechOptionsAlertDialog(); // do same as above
				}
			});

			// add a dividing line between items
			final DividerItemDecoration dividerItemDecorationSystem = new DividerItemDecoration(recyclerView.getContext(), manager.getOrientation());
			// A divider is added to each freshly inflated RecyclerView, because setContentView
			// replaces the view on every call.
			recyclerView.addItemDecoration(dividerItemDecorationSystem);

			// set adapter on recyclerview
			recyclerView.setAdapter(adapter);
		}
		else
		{
			Toast.makeText(this, "Parsing installed packages...", Toast.LENGTH_LONG).show();

			// try again in 2 seconds
			CountDownTimer cntr = new CountDownTimer(2000, 1000)
			{
				@Override
				public void onTick(long millisUntilFinished) { }

				@Override
				public void onFinish()
				{
					showInstalledAppsRecyclerView();
				}
			};
			cntr.start();
		}
    }

	/**
	 * The hint check runs after the list call. If that call comes before parsing has built the
	 * lists, the names list is still null and no hint is shown yet.
	 */
	void showInstalledAppsRecyclerView()
	{
		showAppsRecyclerView(arrayListInstalledAppsNames, arrayListInstalledAppsStrings, arrayListInstalledAppsIcons);
		if (arrayListInstalledAppsNames != null)
		{
			if (arrayListInstalledAppsNames.size() != 0)
			{
				if (!hasShownInstalledAppsToast)
				{
					Toast.makeText(this, "Tap to select", Toast.LENGTH_LONG).show();
					hasShownInstalledAppsToast = true;
				}
			}
		}
    }

	void loadPackagesInBackground()
	{
		// Each call starts a new task that rebuilds the pinned and unpinned lists from scratch.
		// restoreData calls it again so apps regroup under the restored settings.
		MyTask task = new MyTask();
		task.execute();
	}

	@SuppressLint("StaticFieldLeak")
	class MyTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Cleared first so that, during a repeat parse, showAppsRecyclerView keeps retrying
			// instead of building an adapter from lists being rebuilt.
			hasFinishedParsingInstalledPackages = false;

			// Every installed application is listed, then filtered below so that packages without
			// a launch intent are left out.
			final List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			final int n = installedApps.size();

			unpinnedInstalledAppsNamesAndPackages = new ArrayList<>(n);
			pinnedInstalledAppsNamesAndPackages = new ArrayList<>(n);

			for (int i = 0; i < n; i++)
            {
				final ApplicationInfo applicationInfo = installedApps.get(i);
				if (applicationInfo != null)
                {
					if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null) // only process packages that have a launch intent
					{
						// Label and package are joined with a bar, and later code splits at the
						// first bar. For example, label Clock with package com.example.clock gives
						// Clock|com.example.clock.
						final String nameAndPackage = packageManager.getApplicationLabel(applicationInfo).toString() + "|" + applicationInfo.packageName;
						if (preferences.getString(applicationInfo.packageName, "").isEmpty())
							unpinnedInstalledAppsNamesAndPackages.add(nameAndPackage); // unpinned because they currently have no notification settings
						else
							pinnedInstalledAppsNamesAndPackages.add(nameAndPackage);
					}
                }
            }

			// Builds the display lists on this background thread, before the flag below lets the
			// UI use them.
			sortPinnedAndUnpinnedApps();

			hasFinishedParsingInstalledPackages = true;

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// restart operations as if user had tapped on notification access button
			if (hasFinishedParsingInstalledPackages && !showStartScreen && isListenerEnabled())
			{
				showAppsRecyclerView(arrayListInstalledAppsNames, arrayListInstalledAppsStrings, arrayListInstalledAppsIcons);
			}
		}
	}

	/**
	 * Rebuilds all four display lists from the pinned and unpinned lists, so it must run again
	 * after either list changes; the move and restore methods do this. Sorting the whole
	 * label-bar-package string orders entries by label first, ignoring case. Each description is
	 * re-read from preferences, so settings must be committed before this runs.
	 */
	void sortPinnedAndUnpinnedApps()
	{
		// sort pinned and unpinned
		Collections.sort(pinnedInstalledAppsNamesAndPackages, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(unpinnedInstalledAppsNamesAndPackages, String.CASE_INSENSITIVE_ORDER);

		final int n = pinnedInstalledAppsNamesAndPackages.size() + unpinnedInstalledAppsNamesAndPackages.size();
		arrayListInstalledAppsNamesAndPackages = new ArrayList<>(n);
		arrayListInstalledAppsNames = new ArrayList<>(n);
		arrayListInstalledAppsStrings = new ArrayList<>(n);
		arrayListInstalledAppsIcons = new ArrayList<>(n);

		// copy the pinned first
		for (int i = 0; i < pinnedInstalledAppsNamesAndPackages.size(); ++i)
		{
			arrayListInstalledAppsNamesAndPackages.add(pinnedInstalledAppsNamesAndPackages.get(i));

			// The name is the text before the first bar and the package is the text after it.
			int iBar = pinnedInstalledAppsNamesAndPackages.get(i).indexOf("|");
			arrayListInstalledAppsNames.add(pinnedInstalledAppsNamesAndPackages.get(i).substring(0, iBar));

			String packageName = pinnedInstalledAppsNamesAndPackages.get(i).substring(iBar + 1);
			// getDisplayableString also overwrites the speechType field as it parses each stored
			// value.
			arrayListInstalledAppsStrings.add(getDisplayableString(preferences.getString(packageName, "")));

			try
			{
				arrayListInstalledAppsIcons.add(packageManager.getApplicationIcon(packageName));
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// A null icon keeps this list at the same length as the other three.
				arrayListInstalledAppsIcons.add(null);
			}
		}

		// copy the unpinned
		for (int i = 0; i < unpinnedInstalledAppsNamesAndPackages.size(); ++i)
		{
			arrayListInstalledAppsNamesAndPackages.add(unpinnedInstalledAppsNamesAndPackages.get(i));

			int iBar = unpinnedInstalledAppsNamesAndPackages.get(i).indexOf("|");
			arrayListInstalledAppsNames.add(unpinnedInstalledAppsNamesAndPackages.get(i).substring(0, iBar));

			String packageName = unpinnedInstalledAppsNamesAndPackages.get(i).substring(iBar + 1);
			arrayListInstalledAppsStrings.add(getDisplayableString(preferences.getString(packageName, "")));

			try
			{
				arrayListInstalledAppsIcons.add(packageManager.getApplicationIcon(packageName));
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// The sort also runs on the parse's background thread, which has no looper for a
				// Toast.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(MainActivity.this, "Cannot load app icon", Toast.LENGTH_LONG).show();
					}
				});
				arrayListInstalledAppsIcons.add(null);
			}
		}
	}

	/**
	 * Reads the tapped app's stored value, preselects its option, and offers Cancel, Reset and
	 * Done. Done stores the chosen number plus a bar, or an empty value for None. It then moves
	 * the app between groups only when the app gains or loses a setting; changing one non-empty
	 * setting to another leaves the app where it is.
	 */
	void showNotificationsSpeechOptionsAlertDialog()
	{
		final String nameAndPackage = arrayListInstalledAppsNamesAndPackages.get(appPosition);
		final int iStart = nameAndPackage.indexOf("|");
		final String packageName = nameAndPackage.substring(iStart + 1);

		final String speechSettings = preferences.getString(packageName, "");
		// The stored text before the first bar is the option number, and a non-numeric prefix
		// falls back to None.
		speechType = 0;
		// if there is a setting available, use that to set the index for the spinner
		if (!speechSettings.equals(""))
		{
			final int iEnd = speechSettings.indexOf("|");
			try
			{
				speechType = Integer.parseInt(speechSettings.substring(0, iEnd));
			}
			catch (NumberFormatException e)
			{
				speechType = 0;
			}
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Choose notification speech option");
	    builder.setMessage("For example, select 'Title + text' to speak the notification title then the notification text.");

		// List order is the option number: index 0 is None and 8 is the longest combination,
		// matching the switch in getDisplayableString.
		List<String> arrayList = new ArrayList<>();
		arrayList.add("None");
		arrayList.add("Title");
		arrayList.add("Text");
		arrayList.add("Title + text");
		arrayList.add("Title + text + extended");
		arrayList.add("App name");
		arrayList.add("App name + title");
		arrayList.add("App name + title + text");
		arrayList.add("App name + title + text + extended");
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.simple_dropdown_item_1line_18sp, arrayList);

		final Spinner spinner = new Spinner(this);
		spinner.setAdapter(arrayAdapter);
		spinner.setSelection(speechType);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				speechType = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		builder.setView(spinner);

	    builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() 
	    { 
	    	public void onClick(DialogInterface dialog, int whichButton) 
	    	{
				Toast.makeText(MainActivity.this, "Cancelled", Toast.LENGTH_LONG).show();
	    	}
        });
	    builder.setNegativeButton("Reset", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
				// An empty value removes the app's setting, which makes it unpinned at the next
				// sort.
				String updatedSpeechSettings = "";
				saveUpdatedSettings(arrayListInstalledAppsNamesAndPackages.get(appPosition), updatedSpeechSettings);
				if (!speechSettings.equals("")) // only pinned apps need restoring to the middle of the screen
					restoreAppToOriginalPosition(appPosition);
            }
        });
	    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() 
	    { 
	    	public void onClick(DialogInterface dialog, int whichButton) 
	    	{
				switch (speechType)
				{
				case 0: Toast.makeText(MainActivity.this, "Notification will not be spoken", Toast.LENGTH_LONG).show(); break;
				case 1: Toast.makeText(MainActivity.this, "Your phone will speak the notification title", Toast.LENGTH_LONG).show(); break;
				case 2: Toast.makeText(MainActivity.this, "Your phone will speak the notification text", Toast.LENGTH_LONG).show(); break;
				case 3: Toast.makeText(MainActivity.this, "Your phone will speak the notification title + text", Toast.LENGTH_LONG).show(); break;
				case 4: Toast.makeText(MainActivity.this, "Your phone will speak the notification title + text + extended", Toast.LENGTH_LONG).show(); break;
				case 5: Toast.makeText(MainActivity.this, "Your phone will speak the app name", Toast.LENGTH_LONG).show(); break;
				case 6: Toast.makeText(MainActivity.this, "Your phone will speak the app name + notification title", Toast.LENGTH_LONG).show(); break;
				case 7: Toast.makeText(MainActivity.this, "Your phone will speak the app name + notification title + text", Toast.LENGTH_LONG).show(); break;
				case 8: Toast.makeText(MainActivity.this, "Your phone will speak the app name + notification title + text + extended", Toast.LENGTH_LONG).show(); break;
				}
				// Option 3, for example, is stored as "3|". None is stored as empty, so the app
				// drops out of the pinned group.
				String updatedSpeechSettings = "";
				if (speechType > 0)
					updatedSpeechSettings = speechType + "|";
				// Saved before any move, because the move re-sorts and re-reads descriptions from
				// preferences. saveUpdatedSettings also uses the appPosition field, which still
				// holds the old position here.
				saveUpdatedSettings(arrayListInstalledAppsNamesAndPackages.get(appPosition), updatedSpeechSettings);
				if (speechSettings.equals("") && !updatedSpeechSettings.equals("")) // if app settings not previously set but are set now then move the app to top of screen
					moveAppToTopOfScreen(appPosition);
				if (!speechSettings.equals("") && updatedSpeechSettings.equals("")) // if app settings previously set is not set now then restore the app to the middle of the screen
					restoreAppToOriginalPosition(appPosition);
	    	}
        });

		final AlertDialog dialog = builder.create();
		dialog.show();

		// green button text in night mode
		if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
		{
			dialog.getButton(Dialog.BUTTON_NEUTRAL).setTextColor(Color.GREEN);
			dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(Color.GREEN);
			dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.GREEN);
		}
	}

	/**
	 * appPosition must be an unpinned position. Because all pinned entries come first in the
	 * merged list, the unpinned index is the position minus the pinned count; with 3 pinned apps,
	 * position 5 is unpinned index 2. The parameter shadows the field of the same name.
	 */
	void moveAppToTopOfScreen(int appPosition)
	{
		// move app to top of screen
		String nameAndPackageSelected = arrayListInstalledAppsNamesAndPackages.get(appPosition);
		// ArrayList.remove with an int argument removes by index, not by value.
		unpinnedInstalledAppsNamesAndPackages.remove(appPosition - pinnedInstalledAppsNamesAndPackages.size());
		pinnedInstalledAppsNamesAndPackages.add(nameAndPackageSelected);
		sortPinnedAndUnpinnedApps();
		// Rebuilds the whole adapter, because the newly pinned app's sorted position shifts the
		// rows around it.
		showAppsRecyclerView(arrayListInstalledAppsNames, arrayListInstalledAppsStrings, arrayListInstalledAppsIcons); // just update the whole screen
		// The newly pinned app lands somewhere in the sorted pinned group at the top, so scrolling
		// to position 0 brings that group into view.
		recyclerView.getLayoutManager().scrollToPosition(0); // restore to top of screen
	}

	/**
	 * appPosition must be a pinned position, which equals its index in the pinned list because
	 * pinned entries fill the first positions. The entry then joins the unpinned list, and the
	 * re-sort places it by label.
	 */
	void restoreAppToOriginalPosition(int appPosition)
	{
		// move app back to normal position (from top of screen)
		String nameAndPackageSelected = arrayListInstalledAppsNamesAndPackages.get(appPosition);
		pinnedInstalledAppsNamesAndPackages.remove(appPosition);
		unpinnedInstalledAppsNamesAndPackages.add(nameAndPackageSelected);
		sortPinnedAndUnpinnedApps();
		showAppsRecyclerView(arrayListInstalledAppsNames, arrayListInstalledAppsStrings, arrayListInstalledAppsIcons); // just update the whole screen
	}

	/**
	 * Updates the description at the appPosition field's index, commits the new value under the
	 * package name after the first bar, then redraws that row. The toast names the app using the
	 * text before the bar.
	 */
	void saveUpdatedSettings(String nameAndPackage, String updatedSpeechSettings)
	{
		// write new speech option string to menu item
		arrayListInstalledAppsStrings.set(appPosition, getDisplayableString(updatedSpeechSettings));

		// update preference
		SharedPreferences.Editor editor = preferences.edit();
		int iStart = nameAndPackage.indexOf("|");
		// Committed synchronously, so a sort that follows reads the new value.
		editor.putString(nameAndPackage.substring(iStart + 1), updatedSpeechSettings);
		editor.commit();

		// update recyclerview
		adapter.notifyItemChanged(appPosition);

		// let user know
		Toast.makeText(MainActivity.this, "Updated settings for " + nameAndPackage.substring(0, iStart), Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns an empty string for an empty value, for option 0 and for any number outside 1 to 8;
	 * otherwise it returns the row text, so "6|" gives "Speak app name + title". As a side effect,
	 * parsing stores the number in the speechType field.
	 */
	String getDisplayableString(String speechSettings)
	{
		String sDisplayableString = "";

		if (speechSettings.equals(""))
			return speechSettings;

		final int iEnd = speechSettings.indexOf("|");
		try
		{
			speechType = Integer.parseInt(speechSettings.substring(0, iEnd));
		}
		catch (NumberFormatException e)
		{
			speechType = 0;
		}

		switch (speechType)
		{
			case 0: sDisplayableString = ""; break;
			case 1: sDisplayableString = "Speak notification title"; break;
			case 2: sDisplayableString = "Speak notification text"; break;
			case 3: sDisplayableString = "Speak notification title + text"; break;
			case 4: sDisplayableString = "Speak notification title + text + extended"; break;
			case 5: sDisplayableString = "Speak app name"; break;
			case 6: sDisplayableString = "Speak app name + title"; break;
			case 7: sDisplayableString = "Speak app name + title + text"; break;
			case 8: sDisplayableString = "Speak app name + title + text + extended"; break;
		}

		return sDisplayableString;
	}

	/**
	 * Writes the staging file, then asks the system to create a document; onActivityResult
	 * finishes the copy under request code 81. File layout: an int count of pinned apps, then each
	 * app's package name and stored value as UTF strings, then four booleans, the engine name as
	 * UTF, and the media playback type and ignore period as ints. Only pinned apps get entries,
	 * since the others have empty values.
	 */
	void backupData()
	{
		File file = new File(getExternalFilesDir(null), "NotificationReader.dat");

		try
		{
			// If any write throws, the method returns before offering the save dialog, so nothing
			// is copied out.
			DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(file));

			int n = pinnedInstalledAppsNamesAndPackages.size();
			outputStream.writeInt(n);
			for (int i = 0; i < n; ++i)
			{
				String nameAndPackage = pinnedInstalledAppsNamesAndPackages.get(i);
				String packageName = nameAndPackage.substring(nameAndPackage.indexOf("|") + 1);
				String speechSettings = preferences.getString(packageName, "");

				outputStream.writeUTF(packageName);
				outputStream.writeUTF(speechSettings);
			}

			// general settings follow the per-app settings once, as restoreData reads them
			outputStream.writeBoolean(isPhoneWakeupEnabled);
			outputStream.writeBoolean(onlySpeakWhenNotBeingCharged);
			outputStream.writeBoolean(onlySpeakWhenHeadsetConnected);
			outputStream.writeBoolean(onlySpeakWhenScreenLocked);
			outputStream.writeUTF(currentTtsEngine);
			outputStream.writeInt(mediaPlaybackType);
			outputStream.writeInt(ignorePeriodInMillis);
			outputStream.close();
		}
		catch (IOException e)
		{
			Toast.makeText(this, "Error writing backup file: " + e.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		// The chosen location arrives in onActivityResult, and the staging file is copied there
		// only if the user confirms.
		final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_TITLE, "NotificationReader.dat");
		try
		{
			startActivityForResult(intent, 81);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, "File manager not found", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the staging file written from the chosen document. The values read before an
	 * IOException stay in the editor and fields, and are committed below together with the others;
	 * the error is shown.
	 */
	void restoreData()
	{
		// Per-app values are put into the editor without clearing existing keys, so apps missing
		// from the backup keep their current settings.
		SharedPreferences.Editor editor = preferences.edit();
		File file = new File(getExternalFilesDir(null), "NotificationReader.dat");

		try (DataInputStream inputStream = new DataInputStream(new FileInputStream(file)))
		{
			int n = inputStream.readInt();
			for (int i = 0; i < n; ++i)
			{
				String packageName = inputStream.readUTF();
				String speechSettings = inputStream.readUTF();

				editor.putString(packageName, speechSettings);
			}

			// restore the general settings from the backup file
			isPhoneWakeupEnabled = inputStream.readBoolean();
			onlySpeakWhenNotBeingCharged = inputStream.readBoolean();
			onlySpeakWhenHeadsetConnected = inputStream.readBoolean();
			onlySpeakWhenScreenLocked = inputStream.readBoolean();
			currentTtsEngine = inputStream.readUTF();
			mediaPlaybackType = inputStream.readInt();
			ignorePeriodInMillis = inputStream.readInt();
		}
		catch (IOException e)
		{
			Toast.makeText(this, "Error reading backup file: " + e.toString(), Toast.LENGTH_LONG).show();
		}

		editor.putBoolean("isPhoneWakeupEnabled", isPhoneWakeupEnabled);
		editor.putBoolean("onlySpeakWhenNotBeingCharged", onlySpeakWhenNotBeingCharged);
		editor.putBoolean("onlySpeakWhenHeadsetConnected", onlySpeakWhenHeadsetConnected);
		editor.putBoolean("onlySpeakWhenScreenLocked", onlySpeakWhenScreenLocked);
		editor.putString("currentTtsEngine", currentTtsEngine);
		editor.putInt("mediaPlaybackType", mediaPlaybackType);
		editor.putInt("ignorePeriodInMillis", ignorePeriodInMillis);
		editor.commit();
		// Re-parses installed apps so the pinned group reflects the restored per-app values.
		loadPackagesInBackground();
	}

	/**
	 * Copies in 8192-byte chunks until read returns a non-positive count, then closes both
	 * streams, including the caller's input. It returns false after printing any IOException.
	 */
	boolean copyInputStreamToFile(InputStream in, File file)
	{
		try
		{
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
		catch (IOException e)
		{
			System.out.println("Error " + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Same copy loop in the backup direction; it closes the output stream the content resolver
	 * opened for the chosen document.
	 */
	boolean copyFileToOutputStream(File file, OutputStream out)
	{
		try
		{
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
		catch (IOException e)
		{
			System.out.println("Error " + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Only RESULT_OK is handled, so a cancelled picker falls through with no message. Code 81
	 * finishes a backup by copying the staging file out; code 82 finishes a restore by copying the
	 * chosen document in and then parsing it.
	 */
	@SuppressLint("ApplySharedPref")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == 81)
			{
				if (data == null)
				{
					Toast.makeText(MainActivity.this, "Error: failed to get intent", Toast.LENGTH_LONG).show();
					return;
				}

				// save backup file to custom folder
				Uri uri = data.getData();
				OutputStream out;
				try
				{
					out = getContentResolver().openOutputStream(uri);
				}
				catch (FileNotFoundException e)
				{
					Toast.makeText(MainActivity.this, "Error: file not found", Toast.LENGTH_LONG).show();
					return;
				}
				File file = new File(getExternalFilesDir(null), "NotificationReader.dat");
				if (copyFileToOutputStream(file, out))
					Toast.makeText(MainActivity.this, "Copied backup data to custom folder", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(MainActivity.this, "Error while copying data to custom folder", Toast.LENGTH_LONG).show();
				return;
			}
			if (requestCode == 82)
			{
				if (data == null)
				{
					Toast.makeText(MainActivity.this, "Error: failed to get intent", Toast.LENGTH_LONG).show();
					return;
				}

				// restore data
				Uri uri = data.getData();
				InputStream in;
				try
				{
					in = getContentResolver().openInputStream(uri);
				}
				catch (FileNotFoundException e)
				{
					Toast.makeText(MainActivity.this, "Error: file not found", Toast.LENGTH_LONG).show();
					return;
				}
				File file = new File(getExternalFilesDir(null), "NotificationReader.dat");
				if (file.exists()) file.delete();
				// restoreData runs only when the copy into the staging file has completed without
				// an IOException.
				if (copyInputStreamToFile(in, file))
					restoreData();
				else
					Toast.makeText(MainActivity.this, "Error while copying backup file", Toast.LENGTH_LONG).show();
				return;
			}
			// Reached only for an OK result whose request code is neither 81 nor 82.
			Toast.makeText(MainActivity.this, "Unexpected error while starting activity", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{ 
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Each item either switches the whole layout or starts a flow. Restore only launches the
		// document picker here, and the work continues in onActivityResult under code 82.
		if (item.getItemId() == R.id.setup) 
		{
			showStartupScreen();
			return true;
		}
		if (item.getItemId() == R.id.settings)
		{
			showSettingsScreen();
			return true;
		}
		if (item.getItemId() == R.id.optimise)
		{
			showOptimiseSettingsScreen();
			return true;
		}
		if (item.getItemId() == R.id.backup)
		{
			backupData();
			return true;
		}
		if (item.getItemId() == R.id.restore)
		{
			final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			try
			{
				startActivityForResult(intent, 82);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, "File manager not found", Toast.LENGTH_LONG).show();
			}
			return true;
		}
		if (item.getItemId() == R.id.about)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Notification Reader version " + version + "\n(c) Alex Sample & Sample Apps 2024\nalex@sampleapps.example");
			builder.setCancelable(true);
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
			// make this alert dialog last for 2 seconds
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					alertDialog.dismiss();
					timer.cancel();
				}
			}, 2000);
			return true;
		}
		if (item.getItemId() == R.id.credits)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Credits:\n\nIdea: Jordan Roe, https://www.jordanroe.example");
			builder.setCancelable(true);
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
			// make this alert dialog last for 2 seconds
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					alertDialog.dismiss();
					timer.cancel();
				}
			}, 2000);
			return true;
		}
		if (item.getItemId() == R.id.exit) 
		{
			// Closes only this activity.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
