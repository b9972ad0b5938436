/*
 * Lazily created singleton over the libGDX preferences file "koloniigo", keeping per-name unlock
 * flags under "LOCKED_" keys and the account id and token under "ACCOUNT_" keys; every write is
 * flushed at once.
 */
package com.dranerel.koloniigo.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public class Storage {
	public static final String FINISH_TUTORIAL_STORAGE = "finishTutorial";

	private static Storage instance = null;
	private Preferences preferences = null;

	final String ACCOUNT_PREFIX  = "ACCOUNT_";
	final String LOCKED_PREFIX  = "LOCKED_";
	
	private Storage(){
		preferences = Gdx.app.getPreferences("koloniigo");
		instance = this;//just to be sure
	}
	
	public void unlock(String statusName){
		preferences.putBoolean(LOCKED_PREFIX + statusName, false);
		preferences.flush();
	}
	
	public boolean isLocked(String statusName){
		// Defaults to true, so any name never passed to unlock counts as locked.
		return preferences.getBoolean(LOCKED_PREFIX + statusName, true);
	}

	public static Storage getInstance() {
		if (instance == null)
			instance = new Storage();
		return instance;
	}

	public synchronized int getAccountId() {
		// -1 means no account is stored yet; GameSocketController and PackageWrapper test for it.
		return preferences.getInteger(ACCOUNT_PREFIX + "id",-1);
	}

	public String getAccountToken() {
		return preferences.getString(ACCOUNT_PREFIX + "token","");
	}

	public void setAccountInfo(int playerId, String token) {
		preferences.putInteger(ACCOUNT_PREFIX + "id", playerId);
		preferences.putString(ACCOUNT_PREFIX + "token", token);
		preferences.flush();
	}
}
