/*
 * Shows the app's preference screen from R.xml.preferences, with the volume keys set to control
 * the music stream while it is open.
 */
package com.syvavex.base.mainhall;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syvavex.base.R;

public class PreferencesActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		addPreferencesFromResource(R.xml.preferences);
	}
}
