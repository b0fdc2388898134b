package org.telbenor.notificationreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start in Robolectric, the Android host here: opens the manifest's launcher activity as
 * the launcher would, runs the main looper and prints the text of the screen it shows. Run by the
 * README's start command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void launch() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric's package manager knows no icon of an installed app until it is given one.
		shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(), context.getDrawable(context.getApplicationInfo().icon));
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		StringBuilder screen = new StringBuilder();
		appendText(activity.findViewById(android.R.id.content), screen);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			screen.append("\n[dialog] ").append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage()).append('\n');
		System.out.println(screen);
	}

	static void appendText(View view, StringBuilder screen)
	{
		if (view instanceof TextView) screen.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				appendText(((ViewGroup) view).getChildAt(i), screen);
	}
}
