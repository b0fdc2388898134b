/*
 * Checks that one click on the quick settings tile clears the stored isEnabled flag, makes the
 * tile inactive and leaves a posted notification with no result, and that a second click restores
 * all three.
 */
package org.telbenor.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telbenor.notificationreader.TestSupport.*;

import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quick settings tile turns speech off and on. */
@RunWith(RobolectricTestRunner.class)
public class MyTileServiceTest
{
	@Test
	public void clicksTurnSpeechOffAndOnAgain()
	{
		clearPreferences();
		installApp("Mail", "com.example.mail");
		preferences().edit().putString("com.example.mail", "1|").putInt("ignorePeriodInMillis", 0).commit();
		MyTileService tile = Robolectric.buildService(MyTileService.class).create().get();
		MyNotificationListener listener = MyNotificationListenerTest.createListener();
		// With isEnabled absent after clearPreferences, the tile is expected to show active once
		// listening starts.
		tile.onStartListening();
		assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

		tile.onClick();
		// The default of true means this passes only if the click wrote false.
		assertFalse(preferences().getBoolean("isEnabled", true));
		assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
		assertEquals(0, MyNotificationListenerTest.post(listener, "com.example.mail").size());

		tile.onClick();
		// The default of false means this passes only if the second click wrote true.
		assertTrue(preferences().getBoolean("isEnabled", false));
		assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
		assertEquals(1, MyNotificationListenerTest.post(listener, "com.example.mail").size());
	}
}
