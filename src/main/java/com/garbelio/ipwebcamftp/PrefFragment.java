/*
 * Base for preference fragments that build their screens in code. Subclasses implement
 * createPreferenceScreen, which onActivityCreated installs, and use the create* helpers to bind
 * each preference to a Consts property or a callback. onCreateView runs before onActivityCreated
 * and sets ctx, which every helper uses to build its views. addSaveLoadOptions adds save and load
 * entries that keep named snapshots of the current config in savedData and write them back as JSON
 * through the provider. initializeFromToken fills a config either from an encrypted token in the
 * launching intent or from descriptor defaults.
 */
package com.garbelio.ipwebcamftp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.garbelio.commontools.JsonNestedStorage;
import com.garbelio.commontools.JsonStaticStorage;
import com.garbelio.commontools.StaticStorage;
import com.garbelio.commontools.StorageKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public abstract class PrefFragment extends PreferenceFragment {
	/**
	 * Default display: shows null as an empty string and anything else through toString.
	 */
	static IStringDisplay identity=new IStringDisplay() {
		@Override
		public String display(Object val) {
			return val==null? "" : val.toString();
		}
	};
	/**
	 * Turns a stored value into the summary text shown under a preference.
	 */
	public interface IStringDisplay {
		public String display(Object val);
	}
	private EasyTracker tracker;
	protected Context ctx;
	/**
	 * Rows of saved configurations, each a name followed by a config snapshot. addSaveLoadOptions
	 * loads it, and its save, load and remove handlers all share it.
	 */
	StaticStorage savedData;
	/**
	 * Supplies what the save/load entries need: the descriptor of a saved row, the string property
	 * holding all rows as JSON, and the current config's name and values.
	 */
	protected interface ISaveProvider {
		/** @return descriptor of storage for saved data
		 */
		public StaticStorage getSavedDataDescriptor();
		/** @return storage containing data saved so far + where to save them after
		 */
		public Consts.PropBase<String> getSavedStorage();
		/** @return name for current config
		 */
		public String getCurrentName();
		/** @return storage containing current values
		 */
		public StaticStorage getCurrentConfig();
		/** sets values of current config
		 */
		public void setCurrentConfig(StaticStorage values);
	}
	/**
	 * Replaces savedData with data and then persists it as JSON. If serialization throws
	 * JSONException, the stored string keeps its old value while savedData already holds the new
	 * rows.
	 */
	void saveSavedData(
			Consts.PropBase<String> savedStorage,
			StaticStorage savedDataDescriptor,
			StaticStorage data) {
		savedData=data;
		try {
			savedStorage.set(JsonStaticStorage.toJsonString(savedData, savedDataDescriptor));
		} catch (JSONException e) {
		}
	}
	/**
	 * Adds a save entry and a load entry to grp. Both act on savedData, which is read once here
	 * from the provider's saved string.
	 */
	protected void addSaveLoadOptions(PreferenceGroup grp,final ISaveProvider provider) {
		StaticStorage savedDescriptor = provider.getSavedDataDescriptor();
		// Starts with an empty store whose keys mirror the descriptor, then fills it from the JSON
		// string saved so far.
		savedData=StaticStorage.createFromArray(null, new Object[]{},
				JsonStaticStorage.equivalentKeys(savedDescriptor));
		JsonStaticStorage.fromString(provider.getSavedStorage().get(), savedData, savedDescriptor);
		// Descriptor row 0 gives the key of an entry's name, and row 1 gives the nested key of its
		// config. The code depends on this order.
		final StorageKey<String> SavedNameKey=(StorageKey<String>) savedDescriptor.get(0, JsonStaticStorage.StorageKey);
		final JsonNestedStorage SavedDataKey=(JsonNestedStorage) savedDescriptor.get(1, JsonStaticStorage.StorageKey);

		grp.addPreference(createIntentPref(R.string.save_config,R.string.save_config_desc,
		 		new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						StaticStorage tokenStorage = provider.getCurrentConfig();
						String name=provider.getCurrentName();
						int i;
						// Linear search for an entry with the same name. When no entry matches, i
						// ends equal to count().
						for( i=0;i<savedData.count();i++) {
							if (name.equals(savedData.get(i, SavedNameKey)))
								break;
						}
						// Saving under an existing name drops the old entry, so each name appears
						// once and the replacement moves to the end.
						if (i<savedData.count()) // replace
							savedData.remove(i);
						// Stores a shallow clone of the current config rather than the live
						// object.
						savedData.extend(new Object[]{name,tokenStorage.shallowClone()});
						saveSavedData(provider.getSavedStorage(), provider.getSavedDataDescriptor(), savedData);
						Toast.makeText(ctx,
								String.format(getString(R.string.saved_config_fmt1),name), Toast.LENGTH_SHORT).show();
							return false;
						}
		}));
		grp.addPreference(createIntentPref(R.string.load_config,R.string.load_config_desc,
			new Preference.OnPreferenceClickListener() {
				// The open list dialog, kept so that a load or a confirmed removal can dismiss it.
				AlertDialog dlg;
				// Points to this listener so the removal handler can reopen the list with fresh
				// data after deleting.
				Preference.OnPreferenceClickListener newDialog;
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// create dialog
					newDialog=this;
					ListView lv=new ListView(ctx);
					final String [] title_data={"title","data"};
					// Both columns are bound to the entry name. text1 shows it, and the remove
					// button's binder receives it as data to find the entry.
					SimpleAdapter adapter=new SimpleAdapter(ctx,
						savedData.createAdapterData(new StorageKey[]{SavedNameKey
								,SavedNameKey},
								new String[]{"title","data"}),
							R.layout.list_item_removable,
							title_data,
							new int[]{android.R.id.text1,R.id.remove_btn});
					
					adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, final Object data,
								String textRepresentation) {
							// Returning true for the button skips SimpleAdapter's default binding,
							// which would try to treat the name as an image. Returning false for
							// text1 lets the adapter still set the name text after the click
							// listener is attached.
							boolean handled=false;
							if (view.getId()==R.id.remove_btn) {
								final ImageButton btn=(ImageButton) view.findViewById(R.id.remove_btn);
								btn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Looks the row up by name at tap time. idx is -1 if no
										// entry has that name.
										final int idx = savedData.indexOf((String)data, SavedNameKey);
										new AlertDialog.Builder(ctx)
											.setMessage(String.format(getString(R.string.confirm_config_removal_fmt1), data.toString()))
											.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													savedData.remove(idx);
													saveSavedData(
															provider.getSavedStorage(),
															provider.getSavedDataDescriptor(),
															savedData);
													// Closes the stale list and reopens it through
													// newDialog, which rebuilds the adapter from the
													// updated savedData.
													dlg.dismiss();
													newDialog.onPreferenceClick(preference);
												}
											})
											.setNegativeButton(R.string.no, null)
											.show();
									}
								});
								handled=true;
							}	
							else		if (view.getId()==android.R.id.text1) {
								final TextView tv=(TextView) view.findViewById(android.R.id.text1);
								tv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// load
										int idx = savedData.indexOf((String)data, SavedNameKey);
										// Hands the provider a shallow clone of the snapshot
										// rather than the stored object itself.
										provider.setCurrentConfig(savedData.get(idx,SavedDataKey).shallowClone());
										dlg.dismiss();
									}
								});
							}
							return handled;
						}
					});
					lv.setAdapter(adapter);
					dlg=new AlertDialog.Builder(ctx)
							.setView(lv)
							.show();
					return false;
				}
		}));
	}
	/**
	 * Fills target with one row. Returns true when the intent's token decrypts, parses and carries
	 * the same token type as the descriptor's tt default. Otherwise target is emptied, filled with
	 * descriptor defaults, and false is returned. Throws IllegalArgumentException if no descriptor
	 * row has the JSON key tt.
	 */
	public static boolean initializeFromToken(Activity activity,
			StaticStorage target,
			StaticStorage descriptor) {
		boolean result=true; // got preset
			Intent myIntent=activity.getIntent();
		StaticStorage ttRow = descriptor.filter(JsonStaticStorage.JsonKey, new StaticStorage.FilterCallback() {
			@Override
			public boolean match(Object param) {
				return ("tt".equals(param));					
			}
		});
		if (ttRow.count()==0) {
			throw new IllegalArgumentException("JsonDescriptor doesn't contain token type");
		}
			if (myIntent!=null) {
				String data=myIntent.getStringExtra("com.garbelio.fileworks.TOKEN");
				if (data!=null) {
					data=TokenEncryption.decrypt(data);
					if (data!=null) {
						JsonStaticStorage.fromString(data,target,descriptor);
						// Only a parsed row is checked. Without one, the code falls through to
						// build the defaults.
						if (target.count()>0) { // read from JSON
							// find token type
							StorageKey ttKey=ttRow.get(0, JsonStaticStorage.StorageKey);
							// Compares the token type in the first row with the descriptor's
							// default for tt. A mismatched type goes on to clear the rows.
							if (ttRow.get(0, JsonStaticStorage.DefaultKey).equals(target.get(0, ttKey)))
								return result; // ok
							// Clears the rejected rows so the default row built below becomes row
							// 0.
							while (target.count()!=0)
								target.remove(0);
						}
					}
				}
			}
			// no token - create default storage
			target.extend(new Object[target.elementLen]);
			for(int i=0;i<descriptor.count();i++) {
				StorageKey k=descriptor.get(i, JsonStaticStorage.StorageKey);
				Object def=descriptor.get(i, JsonStaticStorage.DefaultKey);
				target.set(0,k,def,true);
			}
			result=false;
		return result;
	}
	protected PreferenceScreen createTextEntryField(
			final Context ctx,final int title,final int message,final int inputType
			,final Consts.Prop<String> prop,
			IStringDisplay display) {
		return createTextEntryField(ctx,title,message,inputType,prop,null,display);
	}
	protected PreferenceScreen createTextEntryField(
			final Context ctx,final int title,final int message,final int inputType
			,final Consts.Prop<String> prop,
			StringValidator validator) {
		return createTextEntryField(ctx, title, message, inputType, prop, validator,identity);
	}
	protected PreferenceScreen createTextEntryField(
			final Context ctx,final int title,final int message,final int inputType
			,final Consts.Prop<String> prop) {
		return createTextEntryField(ctx, title, message, inputType, prop,null,identity);
	}
	/**
	 * Builds a tappable entry whose dialog edits prop as text. OK stores the value only when
	 * validator is null or accepts it; otherwise the validator reports the error on the entry. The
	 * summary shows a password-set or no-password message for password input types, and display's
	 * text otherwise.
	 */
	protected PreferenceScreen createTextEntryField(
			final Context ctx,final int title,final int message,final int inputType
			,final Consts.Prop<String> prop, final StringValidator validator,final IStringDisplay display) {
		// A -1 summary leaves the entry without one, so the value summary set below is the only
		// one.
		final PreferenceScreen pref=createIntentPref(title, -1, null);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final EditText input = new EditText(ctx);
				input.setInputType(inputType);
				// The dialog opens prefilled with the property's current value each time it is
				// tapped.
				input.setText(prop.get());
				AlertDialog.Builder bld=new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setView(input)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						String val=input.getText().toString();
						if (validator==null ||
							 validator.validate(val))
						{
						    prop.set(val);
						    // Masks to the variation bits and then tests the password bit. For
						    // example, TYPE_CLASS_TEXT|TYPE_TEXT_VARIATION_PASSWORD is 0x81;
						    // masking with 0xff0 gives 0x80, and masking with 0x80 gives 0x80, so
						    // the value stays hidden.
						    if ((inputType & InputType.TYPE_MASK_VARIATION
						    		& InputType.TYPE_TEXT_VARIATION_PASSWORD)!=0) {
							   if (val.equals(""))
								   pref.setSummary(R.string.no_password);
							    else
							    	pref.setSummary(R.string.password_set);
						    }
						    else
							pref.setSummary(display.display(val));
						} else {
							validator.showErrorMessage(pref);
						}
					}
				});
				bld.show();
				return true;
			}
		});
		// Sets the initial summary from the current value, before any edit.
		String val = prop.get();
		prop.set(val);
	    if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD)!=0) {
	      if (val.equals(""))
			   pref.setSummary(R.string.no_password);
		    else
		    	pref.setSummary(R.string.password_set);
	    }
		else
			pref.setSummary(display.display(val));
		
		return pref;
	}
	/**
	 * Callback used by the selection helpers. It receives the chosen value and index and its
	 * caption; init is true for the call made while building the preference and false for user
	 * changes.
	 */
	protected interface OnSelected<P extends Preference,T> {
		public void onSelected(P pref, T value, int index, String caption,boolean init);
	}
	
	/**
	 * Edits an integer through a text dialog, and onSelected gets index -1 and an empty caption.
	 * onSelected is also called once at build time with the current value. Any exception, whether
	 * from parsing or thrown by onSelected, rejects the change by returning false, so the
	 * preference keeps its old text.
	 */
	protected EditTextPreference createIntPref(int title,int summary,int dlgMessage,final int inputType,
			final Consts.Prop<Integer> prop,
			final OnSelected<EditTextPreference,Integer> onSelected) {
		final EditTextPreference editPref = new EditTextPreference(ctx);
		editPref.getEditText().setInputType(inputType);
		editPref.setText(String.valueOf(prop.get()));
		editPref.setTitle(title);
		if (summary!=-1)
			editPref.setSummary(summary);
		editPref.setDialogTitle(title);
		editPref.setDialogMessage(dlgMessage);
		editPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				try {
					int val=Integer.valueOf((String)newValue);
					onSelected.onSelected((EditTextPreference) preference, val,-1,"",false);
					result=true;
				} catch (Exception e) {
				}
				return result;
			}
		});
		onSelected.onSelected(editPref,prop.get(),-1,"",true);

		return editPref;
	}
	protected <T extends Object> ListPreference createSelectPref
	(int title,int summary,T value,int valueIndex,T [] items,String [] captions,OnSelected<ListPreference,T> selectedListener) {

		// Converts the arrays to lists. A null stays null so the list version can apply its
		// default items.
		return createSelectPref(title, summary, value, valueIndex, items!=null? Arrays.asList(items) : null, captions!=null? Arrays.asList(captions) : null, selectedListener);
	}
	/**
	 * Builds a list preference whose stored values are the position strings "0", "1", …, mapped
	 * back to items and captions on change. Returns null when items and captions differ in length,
	 * and needs captions to be non-null. A value not found among items falls back to index 0; with
	 * value null, valueIndex picks the item.
	 */
	protected <T extends Object> ListPreference createSelectPref
		   (int title,int summary,T value,int valueIndex,List<T> items,final List<String> captions,
			final OnSelected<ListPreference,T> selectedListener) {
	ListPreference pref; 
	// without items, the caption indices are used as values
	if (items==null) {
		items=new ArrayList<T>();
		// For example, three captions give the items 0, 1 and 2.
		for(int i=0;i<captions.size();i++)
			items.add((T) Integer.valueOf(i));
	}
	// Final copy of items for the change listener, since the items parameter may be reassigned
	// above.
	final List<T> futureItems=items;
	if (items.size()!=captions.size()) {
		pref=null;
	} else {
	if (value!=null) {
		valueIndex=items.indexOf(value);
		if (valueIndex==-1) {
			valueIndex=0;
			value=items.get(valueIndex);
		}
	} else
		value=items.get(valueIndex);
	
	pref=new ListPreference(ctx);
	// Entry values are indices rather than item strings, so items of any type can be listed and
	// looked up by position.
	ArrayList<String> values=new ArrayList<String>();
	for(int i=0;i<items.size();i++)
		values.add(Integer.toString(i));
	
	CharSequence[] array=new CharSequence[captions.size()];
	CharSequence [] entries=captions.toArray(array);
	pref.setEntries(entries);
	array=new CharSequence[values.size()];
	CharSequence [] entryValues=values.toArray(array);
	pref.setEntryValues(entryValues);
	pref.setDialogTitle(title);
	pref.setTitle(title);
	if (summary>0)
		pref.setSummary(summary);
	final ListPreference listPref = pref;
	pref.setValueIndex(valueIndex);
	pref.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// newValue is an index string. For example, "2" selects items.get(2) and
			// captions.get(2).
			final int index=Integer.parseInt((String)newValue);
			String caption = captions.get(index);
			selectedListener.onSelected(listPref, futureItems.get(index), index, caption,false);
			return true;
		}
	});	
	// Initial notification, made with init set to true.
	selectedListener.onSelected(pref, value, valueIndex,captions.get(valueIndex),true);
	}
	return pref;
	}

	/**
	 * Binds a checkbox to a boolean property, optionally inverted; with invert true, checking the
	 * box stores false. opcl is told of each change with the raw checkbox value, and once at build
	 * time with the property's uninverted value.
	 */
	protected CheckBoxPreference createBoolPref(final Consts.Prop<Boolean> myBoolProp,final boolean invert,int title,int summary,
			final Preference.OnPreferenceChangeListener opcl
			) {
		final CheckBoxPreference checkBoxPref;
		
		checkBoxPref=new CheckBoxPreference(ctx);
		checkBoxPref.setChecked(invert?!myBoolProp.get() : myBoolProp.get());
		
		checkBoxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean val = (Boolean) newValue;
				if (invert)
					val=!val;
				
				myBoolProp.set(val);
				if (opcl!=null)
					opcl.onPreferenceChange(preference, newValue);
				return true;
			}
		});
		checkBoxPref.setTitle(title);
		if (summary!=-1)
			checkBoxPref.setSummary(summary);
		if (opcl!=null)
			opcl.onPreferenceChange(checkBoxPref, myBoolProp.get());		
		return checkBoxPref;
		
	}
	protected CheckBoxPreference createBoolPref(final Consts.Prop<Boolean> myBoolProp,final boolean invert,int title,int summary) {
		return createBoolPref(myBoolProp, invert, title, summary, null);
	}
	/**
	 * Creates an empty sub-screen to use as a clickable entry. A summary of -1 means none.
	 */
	protected PreferenceScreen createIntentPref(int title,int summary,
			Preference.OnPreferenceClickListener onPreferenceClickListener) {
		PreferenceScreen intentPref;
		
		intentPref=getPreferenceManager().createPreferenceScreen(ctx);
		intentPref.setTitle(title);
		if (summary!=-1)
			intentPref.setSummary(summary);
		intentPref.setOnPreferenceClickListener(onPreferenceClickListener);
		return intentPref;
	}
	/**
	 * Entry that starts intent for a result with resultCode when tapped. A null intent makes the
	 * tap do nothing.
	 */
	protected PreferenceScreen createIntentPref(int title,int summary,final Intent intent,final int resultCode) {
		return createIntentPref(title, summary, new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (intent!=null)
				 startActivityForResult(intent, resultCode);
				return true;
			}
		});
	}
	/**
	 * Checkbox that is not tied to a property: initial sets its state, and listener gets each new
	 * value with index -1. Unlike the property version, it makes no call at build time.
	 */
	protected CheckBoxPreference createBoolPref(
			String title,int summary,
			final OnSelected<CheckBoxPreference, Boolean> listener,boolean initial) {
		final CheckBoxPreference checkBoxPref;
		
		checkBoxPref=new CheckBoxPreference(ctx);
		checkBoxPref.setChecked(initial);
		checkBoxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean val = (Boolean) newValue;
				if (listener!=null)
					listener.onSelected(checkBoxPref, val,-1,"",false);
				return true;
			}
		});
		checkBoxPref.setTitle(title);
		if (summary!=-1)
			checkBoxPref.setSummary(summary);
		return checkBoxPref;
	}
	/**
	 * Supplies a bare full-size ListView with the standard list id for the preferences, and
	 * captures ctx for the helpers.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ctx=inflater.getContext();
		ListView lv=new ListView(ctx);
		lv.setId(android.R.id.list);
		AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		lv.setLayoutParams(params);
		return lv;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Builds the screen only once the activity exists, by which time ctx is set.
		setPreferenceScreen(createPreferenceScreen(getActivity()));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        tracker = EasyTracker.getInstance(getActivity());

	}
	@Override
	public void onResume() {
		super.onResume();
    	// Reports the screen view under the subclass's simple class name.
    	tracker.set("&cd", this.getClass().getSimpleName());
    	tracker.send(MapBuilder.createAppView().build());
	}
	protected abstract PreferenceScreen createPreferenceScreen(Context ctx);
	/**
	 * Checks text entered in createTextEntryField. showErrorMessage receives the entry when
	 * validate returns false.
	 */
	protected interface StringValidator {
		public boolean validate(String val);
		public void showErrorMessage(Preference caller);
	}
}
