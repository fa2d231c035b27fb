package net.dinglisch.android.tasker;

import android.os.Bundle;

/**
 * Stand-in for the plug-in host's helper class, with the two Setting calls this app makes: the
 * host says what it supports in an int of capability bits among the extras it starts the edit
 * screen with, and reads the names of the keys whose values it may replace from the result bundle.
 */
public class TaskerPlugin {
	public static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
	public static final int CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT = 8;
	public static final String BUNDLE_KEY_VARIABLE_REPLACE_STRINGS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";

	public static class Setting {
		public static boolean hostSupportsOnFireVariableReplacement(Bundle extrasFromHost) {
			return extrasFromHost != null
					&& (extrasFromHost.getInt(EXTRA_HOST_CAPABILITIES, 0) & CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT) != 0;
		}

		/**
		 * The keys travel as one string, separated by spaces.
		 */
		public static void setVariableReplaceKeys(Bundle resultBundle, String[] keys) {
			resultBundle.putString(BUNDLE_KEY_VARIABLE_REPLACE_STRINGS, String.join(" ", keys));
		}
	}
}
