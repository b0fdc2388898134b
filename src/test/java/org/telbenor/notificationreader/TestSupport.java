package org.telbenor.notificationreader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;

import com.frybits.harmony.Harmony;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The device's side for the tests: installed apps, notification access, the store and the start. */
final class TestSupport
{
	private TestSupport() {}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** The app's store, emptied once per test by clearPreferences. */
	static SharedPreferences preferences()
	{
		return Harmony.getSharedPreferences(app(), "PREF_NAME");
	}

	static void clearPreferences()
	{
		preferences().edit().clear().commit();
	}

	/** Installs a launchable app with a label and an icon, as a device has them. */
	static void installApp(String label, String packageName)
	{
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).installPackage(packageInfo);
		ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
		shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(0xff1565c0));
	}

	static void enableListener()
	{
		Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
				new ComponentName(app(), MyNotificationListener.class).flattenToString());
	}

	/** Opens the app from its launcher intent with BLUETOOTH_CONNECT granted. */
	static MainActivity launch()
	{
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		return launchAsIs();
	}

	/**
	 * Opens the app from its launcher intent. The package parse runs on the calling thread, so the
	 * list is ready when the main looper has run.
	 */
	static MainActivity launchAsIs()
	{
		shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), new ColorDrawable(0xff1565c0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
