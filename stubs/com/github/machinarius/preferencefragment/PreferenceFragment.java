package com.github.machinarius.preferencefragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.widget.ListView;

/**
 * Stand-in for machinarius' PreferenceFragment library, which no registry serves: a support
 * Fragment that hosts an android.preference screen in the ListView android.R.id.list of its view.
 */
public abstract class PreferenceFragment extends Fragment {
	private static final int FIRST_REQUEST_CODE = 100;
	private PreferenceManager preferenceManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	/**
	 * Shows the screen in the view's list; call it once the view exists.
	 */
	public void setPreferenceScreen(PreferenceScreen screen) {
		screen.bind((ListView) getView().findViewById(android.R.id.list));
	}
}
