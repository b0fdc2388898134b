/*
 * Robolectric tests of MainActivity's apps list, driven through TestSupport helpers. Each test
 * starts from cleared preferences with the startup screen off, three installed apps, listener
 * access and Mail pinned with option 2. rows() reads each row's name and label, and
 * optionDialogOfRow opens a row's option dialog by click or long press and returns the latest
 * AlertDialog. The expected strings fix the order: pinned apps first, then the rest compared
 * case-insensitively, so "clock" falls between "Alarm" and "Notification Reader".
 */
package org.telbenor.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.notificationreader.TestSupport.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The apps list and the speech option of one app. */
@RunWith(RobolectricTestRunner.class)
public class AppsListTest
{
	MainActivity activity;

	@Before
	public void setUp()
	{
		clearPreferences();
		// showStartScreen false makes launch open the list directly; "2|" pins Mail with the
		// option labelled "Speak notification text".
		preferences().edit().putBoolean("showStartScreen", false).putString("com.example.mail", "2|").commit();
		installApp("clock", "com.example.clock");
		installApp("Mail", "com.example.mail");
		installApp("Alarm", "com.example.alarm");
		enableListener();
		activity = launch();
	}

	/** The name and label of each row, in the order shown. */
	String rows()
	{
		RecyclerView recyclerView = activity.findViewById(R.id.recyclerview);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++)
		{
			// Every row must be laid out, or this holder is null and the test fails here.
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
			rows.append(((TextView) holder.itemView.findViewById(R.id.apkTextView1)).getText()).append('/')
					.append(((TextView) holder.itemView.findViewById(R.id.apkTextView2)).getText()).append(';');
		}
		return rows.toString();
	}

	AlertDialog optionDialogOfRow(int position, boolean longPress)
	{
		RecyclerView recyclerView = activity.findViewById(R.id.recyclerview);
		if (longPress) recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		else recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void listsPinnedAppsFirstThenTheRestCaseInsensitively()
	{
		assertEquals("Mail/Speak notification text;Alarm/;clock/;Notification Reader/;", rows());
	}

	@Test
	public void doneStoresTheOptionAndPinsTheAppAndResetUnpinsIt()
	{
		// Row 1 is the unpinned Alarm, so its spinner starts at None; choosing position 3 and
		// pressing the positive button stores "3|", and Alarm moves ahead of Mail as a pinned app.
		AlertDialog dialog = optionDialogOfRow(1, false);
		Spinner spinner = (Spinner) shadowOf(dialog).getView();
		assertEquals("None", spinner.getSelectedItem());
		spinner.setSelection(3);
		idle();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("3|", preferences().getString("com.example.alarm", null));
		assertEquals("Alarm/Speak notification title + text;Mail/Speak notification text;clock/;Notification Reader/;", rows());

		// A long press on the new first row opens the same dialog; its negative button stores an
		// empty string, which unpins Alarm.
		dialog = optionDialogOfRow(0, true);
		assertEquals("Title + text", ((Spinner) shadowOf(dialog).getView()).getSelectedItem());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("", preferences().getString("com.example.alarm", null));
		assertEquals("Mail/Speak notification text;Alarm/;clock/;Notification Reader/;", rows());
	}

	@Test
	public void cancelChangesNothingAndNoneUnpins()
	{
		// The neutral button cancels, so the choice of position 5 is discarded and "2|" stays.
		AlertDialog dialog = optionDialogOfRow(0, false);
		((Spinner) shadowOf(dialog).getView()).setSelection(5);
		idle();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("2|", preferences().getString("com.example.mail", null));

		// Choosing None stores an empty string rather than "0|", and Mail joins the unpinned rows
		// in alphabetical order.
		dialog = optionDialogOfRow(0, false);
		((Spinner) shadowOf(dialog).getView()).setSelection(0);
		idle();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", preferences().getString("com.example.mail", null));
		assertEquals("Alarm/;clock/;Mail/;Notification Reader/;", rows());
	}

	@Test
	public void aBackgroundParseListsAnUnpinnedAppWhoseIconCannotBeLoaded() throws InterruptedException
	{
		installApp("Zoo", "com.example.zoo");
		// With no icon available for Zoo, the row must still be listed.
		shadowOf(app().getPackageManager()).setApplicationIcon("com.example.zoo", null);
		ExecutorService background = Executors.newSingleThreadExecutor();
		// AsyncTask work runs on a real single thread; shutdown and awaitTermination wait for the
		// parse to finish before the main looper delivers its result.
		ShadowPausedAsyncTask.overrideExecutor(background);
		activity.loadPackagesInBackground();
		background.shutdown();
		background.awaitTermination(10, TimeUnit.SECONDS);
		idle();
		assertEquals("Mail/Speak notification text;Alarm/;clock/;Notification Reader/;Zoo/;", rows());
	}
}
