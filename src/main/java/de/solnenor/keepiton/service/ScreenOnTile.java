package de.solnenor.keepiton.service;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.util.AppUtils;

/**
 * Quick-settings tile that is active while Screen runs. A tap sends the TOGGLE broadcast that
 * widget.ScreenOn acts on, as KeepItOnActivity does; Screen asks the tile to listen again when it
 * starts and stops.
 */
public class ScreenOnTile extends TileService {

    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        tile.setState(AppUtils.isScreenServiceRunning(getApplicationContext()) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        AppUtils.broadcastExplicit(getApplicationContext(), new Intent("com.example.keepiton.TOGGLE"));
    }
}
