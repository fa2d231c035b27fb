/*
 * Builds a preference screen where the user picks an uploader service, a local file, a target file
 * name and an email subject and message, keeping every value as a string in keyMap. The
 * initializer seeds each key listed in props with an empty string. The text fields read and write
 * keyMap through the adapters made by wrapProp. Results from the file chooser and from the
 * uploader's auth activity are written into keyMap in onActivityResult, followed by updateUi to
 * refresh the summaries. onSaveInstanceState and onViewStateRestored carry all values across
 * recreation, and getKeyMap exposes the live map.
 */
package com.garbelio.ipwebcamftp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.garbelio.commontools.StaticStorage;
import com.garbelio.commontools.StorageKey;
import com.garbelio.ipwebcamftp.Consts;
import com.garbelio.ipwebcamftp.PrefFragment;
import com.garbelio.ipwebcamftp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskerActionFragment extends PrefFragment {
	public static final String ACTION_REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";
	public static final String EXTRA_ACTIVITY = "com.twofortyfouram.locale.intent.extra.ACTIVITY";
	public static final String PROP_BLURB = "uploaderBlurb";
	public static final String PROP_CLASS = "klass";
	public static final String PROP_EMAIL_MESSAGE = "emailMessage";
	public static final String PROP_EMAIL_SUBJ = "emailSubj";
	public static final String PROP_FILE = "file";
	public static final String PROP_PACKAGE = "package";
	public static final String PROP_TARGET = "targetName";
	public static final String PROP_TOKEN = "token";
	public static final int RESULT_CONDITION_SATISFIED = 16;
	public static final int RESULT_CONDITION_UNSATISFIED = 17;

	/**
	 * Lists every key kept in keyMap; the initializer and the save and restore loops all iterate
	 * over it, so a new key must be added here to be seeded and persisted.
	 */
	public static final String[] props = {
		PROP_TOKEN,
		PROP_BLURB,
		PROP_FILE,
		PROP_TARGET,
		PROP_EMAIL_SUBJ,
		PROP_EMAIL_MESSAGE,
		PROP_CLASS,
		PROP_PACKAGE
	};
	
	/**
	 * These screens are assigned in createPreferenceScreen, and updateUi sets their summaries, so
	 * updateUi cannot run before that method has built them.
	 */
	PreferenceScreen emailMessage;
	PreferenceScreen emailSubj;
	PreferenceScreen targetFilename;
	PreferenceScreen uploaderPref;
	PreferenceScreen filePref;
	
	/**
	 * Request codes that let onActivityResult tell the file chooser result from the uploader auth
	 * result.
	 */
	private static final int REQUEST_CHOOSER = 12;
	private static final int REQUEST_AUTH = 13;
	

	
	/**
	 * Seeded with empty strings so listed keys start non-null, and so the empty-target check in
	 * onActivityResult can tell that no target name has been set yet.
	 */
	HashMap<String, String> keyMap = new HashMap<String, String>();
	
	{
		for (String p:props){
			keyMap.put(p, "");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHOOSER:

			// A result is accepted only when it is successful and resolves to a local path;
			// otherwise keyMap is left unchanged.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				String path = FileUtils.getPath(ctx, uri);
				if (path!=null && FileUtils.isLocal(path)) {
						keyMap.put(PROP_FILE, path);
					// The target name defaults to the picked file's name only while it is still
					// empty. For example, picking /sdcard/DCIM/a.jpg with no target sets the
					// target to a.jpg, but an existing target is kept.
					if ("".equals(keyMap.get(PROP_TARGET))) {
						keyMap.put(PROP_TARGET, new File(path).getName());
					}
					updateUi();
				}
			}
			break;
			
		case REQUEST_AUTH:
			// Copies the chosen service's package, class, token and blurb from the result extras;
			// the blurb then becomes the uploader summary through updateUi.
			if (resultCode == Activity.RESULT_OK && data != null) {
				keyMap.put(PROP_PACKAGE, data.getStringExtra("com.garbelio.fileworks.SERVICE_PACKAGE"));
				keyMap.put(PROP_CLASS, data.getStringExtra("com.garbelio.fileworks.SERVICE_CLASS"));
				keyMap.put(PROP_TOKEN, data.getStringExtra("com.garbelio.fileworks.TOKEN"));
				keyMap.put(PROP_BLURB, data.getStringExtra("com.garbelio.fileworks.BLURB"));
				updateUi();
			}
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each value is stored under its own key name so onViewStateRestored can read it back by
		// that name.
		for (String p:props) {
			outState.putString(p, keyMap.get(p));
		}

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		// Only non-null bundle values overwrite keyMap, so keys absent from the bundle keep their
		// current value.
		if (savedInstanceState!=null) {
			for (String p:props) {
				String val = savedInstanceState.getString(p);
				if (val!=null){
					keyMap.put(p, val);
				}
			}
		}
	}
	
	/**
	 * Copies current keyMap values into the summaries. It is called after each activity result and
	 * once at the end of createPreferenceScreen; the chooser screen gets no summary.
	 */
	void updateUi() {
		uploaderPref.setSummary(keyMap.get(PROP_BLURB));
		filePref.setSummary(keyMap.get(PROP_FILE));
		targetFilename.setSummary(keyMap.get(PROP_TARGET));
		emailMessage.setSummary(keyMap.get(PROP_EMAIL_MESSAGE));
		emailSubj.setSummary(keyMap.get(PROP_EMAIL_SUBJ));
	}
	
	@Override
	protected PreferenceScreen createPreferenceScreen(final Context ctx) {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(ctx);
		
		// Clicking this screen opens a dialog that lists every activity handling the
		// FILE_SERVICE_AUTH action.
		uploaderPref = createIntentPref(R.string.uploader, -1, new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Setup UI
				final ListView listView = new ListView(ctx);
				
				StorageKey<String> KeyTitle = new StorageKey<String>(String.class);
				StorageKey<String> KeySubtitle = new StorageKey<String>(String.class);
				StorageKey<Drawable> KeyIcon = new StorageKey<Drawable>(String.class);
				
				final StorageKey<ResolveInfo> KeyResolveInfo = new StorageKey<ResolveInfo>(ResolveInfo.class);
				
				// elements holds one row per uploader, and each extend call appends a row whose
				// values follow the order of the key array.
				final StaticStorage elements = StaticStorage.createFromArray(null, new Object[]{}, new StorageKey[] {KeyTitle, KeySubtitle, KeyIcon,
					KeyResolveInfo});
				
				PackageManager pm = ctx.getPackageManager();
				List<ResolveInfo> availableUploaderList = 
						pm
						.queryIntentActivities(new Intent().setAction("com.garbelio.fileworks.FILE_SERVICE_AUTH"), 0);
				for (ResolveInfo r:availableUploaderList) {
					// Entries without activityInfo are skipped because the click handler builds a
					// ComponentName from it.
					if (r.activityInfo!=null) {
						elements.extend(new Object[]{r.loadLabel(pm), r.toString(), r.loadIcon(pm), r});
					}
				}
				
				ArrayList<HashMap<String,Object>> map = new ArrayList<HashMap<String,Object>>();
				
				
				// Rows are copied into maps for SimpleAdapter, but only title and icon are bound,
				// so the subtitle is stored and not shown.
				for (int i = 0 ; i < elements.count(); i++) {
					HashMap<String,Object> props = new HashMap<String,Object>();
					
					props.put("title", elements.get(i, KeyTitle));
					props.put("sub", elements.get(i, KeySubtitle));
					props.put("icon", elements.get(i, KeyIcon));
					map.add(props);  
				}
				
				SimpleAdapter simpleAdapter =  new SimpleAdapter(ctx, map, R.layout.preference, new String[]{"title", "icon"}, new int[]{android.R.id.title, android.R.id.icon});
				// SimpleAdapter does not bind a Drawable to an ImageView by itself, so the binder
				// sets the image directly. Returning false for any other view leaves the default
				// text binding in place.
				simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
					
					@Override
					public boolean setViewValue(View view, Object data, String textRepresentation) {
						if (view instanceof ImageView && data instanceof Drawable){
							ImageView v = (ImageView)view;
							v.setImageDrawable((Drawable) data);
							return true;
						}else
							return false;
					}
				});
				listView.setAdapter(simpleAdapter);
				
				final AlertDialog dlg = new AlertDialog.Builder(ctx).setView(listView).show();
				
				// The list position equals the elements row index because map was built in the
				// same order, so that row's ResolveInfo gives the component to launch.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ResolveInfo ri = elements.get(position, KeyResolveInfo);

						// The current token is sent as an extra, and the result comes back to
						// onActivityResult under REQUEST_AUTH.
						Intent i = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(
								ri.activityInfo.packageName, ri.activityInfo.name
					 		)).putExtra("com.garbelio.fileworks.TOKEN", keyMap.get(PROP_TOKEN));

						startActivityForResult(i, REQUEST_AUTH);
						dlg.dismiss();
					}
				});
				
				return true;
			}
		});
		root.addPreference(uploaderPref);

		// Pick file
		Intent getContentIntent = FileUtils.createGetContentIntent();
		// The chooser is handed to createIntentPref together with REQUEST_CHOOSER, and
		// onActivityResult handles the URI that is picked.
		Intent i = Intent.createChooser(getContentIntent,
				getString(R.string.choose_file));
		PreferenceScreen screen = createIntentPref(R.string.choose_file, -1, i,
				REQUEST_CHOOSER);
		root.addPreference(screen);

		// File to upload
		filePref = createTextEntryField(
				ctx,
				R.string.file_to_upload,
				R.string.file_to_upload_desc,
				InputType.TYPE_CLASS_TEXT,
				wrapProp(PROP_FILE)
				);
		root.addPreference(filePref);

		// Target filename
		targetFilename = createTextEntryField(
				ctx,
				R.string.target_filename,
				R.string.target_filename_desc,
				InputType.TYPE_CLASS_TEXT,
				wrapProp(PROP_TARGET)
				);
		
		root.addPreference(targetFilename);
		
		// Email message
		emailMessage = createTextEntryField(ctx, R.string.email_message,
				R.string.email_message_desc,
				InputType.TYPE_CLASS_TEXT,
				wrapProp(PROP_EMAIL_MESSAGE)
				);
		
		root.addPreference(emailMessage);
		
		// Email subject
		emailSubj = createTextEntryField(ctx, R.string.email_subj,
				R.string.email_message_desc,
				InputType.TYPE_CLASS_TEXT,
				wrapProp(PROP_EMAIL_SUBJ)
				);
		
		root.addPreference(emailSubj);
		
		// Ready ui
		updateUi();
		
		return root;
	}
	
	/**
	 * Adapts one keyMap entry to Consts.Prop so a text field reads and writes keyMap directly.
	 * Edits therefore show up in getKeyMap and in the saved state without any extra copying.
	 */
	private Consts.Prop<String> wrapProp(final String propToken) {
		return new Consts.Prop<String>() {

			@Override
			public String get() {
				return keyMap.get(propToken);
			}

			@Override
			public void set(String value) {
				keyMap.put(propToken, value);
			}
			
		};
	}

	/**
	 * Returns the live map rather than a copy, so callers see and can change the fragment's
	 * current values.
	 */
	public HashMap<String, String> getKeyMap() {
		return keyMap;
	}
}
