/*
 * Robolectric tests of MainActivity's first screens. The first test checks the startup screen's
 * text and that its Enable button opens the notification listener settings. It also checks that
 * clearing the checkbox and pressing Done keeps later starts on the apps list, and that Setup
 * shows the screen again. The second test starts with launchAsIs, where a permission dialog is
 * shown. It refuses Bluetooth connect and checks that a toast explains the need and that the
 * activity finishes.
 */
package org.telbenor.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.notificationreader.TestSupport.*;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the startup screen and its choices. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest
{
	@Before
	public void setUp()
	{
		clearPreferences();
	}

	@Test
	public void startupScreenLeadsToListAndRemembersItsCheckbox()
	{
		MainActivity activity = launch();
		TextView text = activity.findViewById(R.id.startupScreenTextView);
		assertTrue(text.getText().toString().startsWith("Welcome to Notification Reader"));

		Button enableButton = activity.findViewById(R.id.enableButton);
		assertEquals("Enable", enableButton.getText().toString());
		enableButton.performClick();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

		CheckBox checkbox = activity.findViewById(R.id.startupScreenCheckbox);
		// With cleared preferences the checkbox starts checked; the click clears it before Done
		// stores it.
		assertTrue(checkbox.isChecked());
		checkbox.performClick();
		activity.findViewById(R.id.doneButton).performClick();
		idle();
		assertNotNull(activity.findViewById(R.id.recyclerview));

		// The next start goes straight to the list; Setup shows the screen again, now with access.
		enableListener();
		MainActivity next = launch();
		assertNull(next.findViewById(R.id.startupScreenTextView));
		assertNotNull(next.findViewById(R.id.recyclerview));
		shadowOf(next).clickMenuItem(R.id.setup);
		// The cleared state was stored, so Setup shows the checkbox unchecked.
		assertFalse(((CheckBox) next.findViewById(R.id.startupScreenCheckbox)).isChecked());
		assertEquals("Disable", ((Button) next.findViewById(R.id.enableButton)).getText().toString());
	}

	@Test
	public void refusedBluetoothPermissionClosesTheApp()
	{
		MainActivity activity = launchAsIs();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notification Reader needs permission", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The dialog's positive button requests the permission with request code 0, the code the
		// denial below is delivered under.
		assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

		// The denial is delivered by calling onRequestPermissionsResult directly, as the system
		// would after the user refuses.
		activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.BLUETOOTH_CONNECT }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("This permission is needed for core app functionality", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
