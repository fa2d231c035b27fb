/*
 * Settings screen a plug-in host opens to configure an action. It preloads the fragment's key map
 * from the bundle of the previous configuration. On OK it returns every key as a string in a
 * bundle together with the blurb, or stays open with a message if the blurb is empty; Cancel
 * returns RESULT_CANCELED.
 */
package com.garbelio.ipwebcamftp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.garbelio.ipwebcamftp.activities.FileworksWrapper;
import com.garbelio.ipwebcamftp.fragments.TaskerActionFragment;

import java.util.HashMap;

import net.dinglisch.android.tasker.TaskerPlugin;

/**
 * This is the "edit" activity for a Locale Plug-in.
 */
public class TaskerAction extends FileworksWrapper
{
	/**
	 * Intent extra keys of the plug-in protocol: the saved settings bundle, and the short text the
	 * host shows for the action.
	 */
	public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	public static final String EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

	TaskerActionFragment frag = new TaskerActionFragment();
	@Override
	protected Fragment getMyFragment() {
		return frag;
	}
	
    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down
     *            then this Bundle contains the data it most recently supplied in
     *            {@link #onSaveInstanceState}. <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // restore previously saved settings into the fragment's key map
        final Bundle localeBundle = getIntent().getBundleExtra(EXTRA_BUNDLE);

        HashMap<String, String> map = frag.getKeyMap();
		if (localeBundle!=null) {
			// Only keys listed in props are copied, and missing ones keep whatever the fragment's
			// map already holds.
			for(String k : TaskerActionFragment.props) {
				String val=localeBundle.getString(k);
				if (val!=null)
					map.put(k, val);
			}
		}
		final TaskerAction action=this;        
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final Intent resultIntent = new Intent();

                HashMap<String, String> keyMap = frag.getKeyMap();
                final String blurb = keyMap.get("uploaderBlurb");
               // Only an empty string counts as not configured.
               if ("".equals(blurb))
            	   Toast.makeText(action, R.string.not_configured, Toast.LENGTH_LONG).show();
               else {
                final Bundle bndl=new Bundle();
                for(String s : keyMap.keySet()) {
                	bndl.putString(s, keyMap.get(s));
                }
                // When the host supports variable replacement at fire time, these four keys are
                // marked so the host substitutes its variables in their values before running the
                // action.
                if (TaskerPlugin.Setting.hostSupportsOnFireVariableReplacement(getIntent().getExtras())) {
    				TaskerPlugin.Setting.setVariableReplaceKeys(bndl, new String [] {
    						"emailMessage",
    						"emailSubj",
    						"file",
    						"targetName"
    				 });
                }
                // The bundle returned here is what comes back in EXTRA_BUNDLE and is read in
                // onCreate when this screen reopens for the same action.
                resultIntent.putExtra(EXTRA_STRING_BLURB, blurb).putExtra(EXTRA_BUNDLE, bndl);
                setResult(RESULT_OK, resultIntent);
                finish();
               }
            }
        });
        
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });        
    }
}
