package org.telbenor.notificationreader;

import android.content.SharedPreferences;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.frybits.harmony.Harmony;

/**
 * Quick settings tile "Read Notifications": turns speech on or off through "isEnabled" in the
 * "PREF_NAME" store, which MyNotificationListener reads for each notification.
 */
public class MyTileService extends TileService
{
	SharedPreferences preferences;

	@Override
	public void onCreate()
	{
		super.onCreate();
		preferences = Harmony.getSharedPreferences(this, "PREF_NAME");
	}

	@Override
	public void onStartListening()
	{
		super.onStartListening();
		updateTile();
	}

	@Override
	public void onClick()
	{
		super.onClick();
		preferences.edit().putBoolean("isEnabled", !preferences.getBoolean("isEnabled", true)).commit();
		updateTile();
	}

	void updateTile()
	{
		Tile tile = getQsTile();
		tile.setState(preferences.getBoolean("isEnabled", true) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
		tile.updateTile();
	}
}
