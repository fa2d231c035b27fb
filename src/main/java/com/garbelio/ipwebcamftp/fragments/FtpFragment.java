/*
 * Builds the preference screen for an FTP upload target and keeps every value in one in-memory
 * storage, tokenStorage, whose fields follow JsonDescriptor. JsonDescriptor pairs each JSON field
 * name with its key and a default: port 21, empty strings, and the type tag "ftp". On the first
 * build an empty tokenStorage is filled from the activity's token, and the host, port, user,
 * password and directory fields are bound to row 0 of it. The save/load provider hands that
 * storage to the shared save and load options, and a loaded config replaces it and rebuilds the
 * screen. serialize turns the current storage into JSON by the descriptor and encrypts it into the
 * token string.
 */
package com.garbelio.ipwebcamftp.fragments;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.garbelio.commontools.JsonNestedStorage;
import com.garbelio.commontools.JsonStaticStorage;
import com.garbelio.commontools.StaticStorage;
import com.garbelio.commontools.StorageKey;
import com.garbelio.commontools.StorageKeys;
import com.garbelio.ipwebcamftp.Consts;
import com.garbelio.ipwebcamftp.PrefFragment;
import com.garbelio.ipwebcamftp.R;
import com.garbelio.ipwebcamftp.TokenEncryption;
import com.garbelio.ipwebcamftp.props.StorageProp;

import org.json.JSONException;

/**
 * Settings of the FTP uploader: server, login and working directory, serialized into its token.
 */
public class FtpFragment extends PrefFragment {
    /**
     * Written as the default of the "tt" field, so the type tag is in every serialized config; the
     * tests read "ftp" back from it, and the email service refuses a token tagged this way.
     */
    static final public String type = "ftp";
    public static final StorageKey<Integer> FtpPort = StorageKeys.Integer();
    public static final StorageKey<String> FtpHost = StorageKeys.String();
    public static final StorageKey<String> FtpUser = StorageKeys.String();
    public static final StorageKey<String> FtpPassword = StorageKeys.String();
    public static final StorageKey<String> FtpWorkingDir = StorageKeys.String();
    public static final StorageKey<String> TokenType = StorageKeys.String();
    /**
     * Entries come in triples of JSON field name, storage key and default value; the port default
     * of 21 is what the saved names in the tests show as "-p 21".
     */
    @SuppressWarnings("unchecked")
    public static final StaticStorage JsonDescriptor = StaticStorage.createFromArray(null, new Object[]{
            "port", FtpPort, 21,
            "host", FtpHost, "",
            "user", FtpUser, "",
            "password", FtpPassword, "",
            "workdir", FtpWorkingDir, "",
            "tt", TokenType, type,
    }, JsonStaticStorage.JsonKeys);

    // saved ftp configs
    public static final StorageKey<String> SavedNameKey = StorageKeys.String();
    /**
     * Nests a whole config in the JsonDescriptor layout; the tests find it stored under "data" as
     * an array whose first object carries the host.
     */
    public static final JsonNestedStorage SavedDataKey = new JsonNestedStorage(null, JsonDescriptor);
    /**
     * Layout of one saved entry: its display name, and the nested config, which has no default.
     */
    @SuppressWarnings("unchecked")
    final static StaticStorage SavedFtpDescriptor = StaticStorage.createFromArray(null, new Object[]{
            "name", SavedNameKey, "",
            "data", SavedDataKey, null,
    }, JsonStaticStorage.JsonKeys);

    /**
     * Starts with no rows, which tells createPreferenceScreen to load the token; setCurrentConfig
     * swaps in another object, so any code reading it must go through this field.
     */
    StaticStorage tokenStorage = StaticStorage.createFromArray(null, new Object[] { }, JsonStaticStorage.equivalentKeys(JsonDescriptor));

    /**
     * Binds a key to row 0 of whichever tokenStorage is current when the screen is built, which is
     * why the screen must be rebuilt after the storage is replaced.
     */
    private <T> Consts.Prop<T> wrapProp(StorageKey<T> key) {
        return new StorageProp<T>(tokenStorage, key, 0);
    }

    @Override
    protected PreferenceScreen createPreferenceScreen(final Context ctx) {
        // Loads from the token only while nothing is loaded, so a storage set by setCurrentConfig
        // is kept and not overwritten by the token on the rebuild.
        if (tokenStorage.count() == 0) {
            initializeFromToken(getActivity(), tokenStorage, JsonDescriptor);
        }

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(ctx);
        PreferenceCategory ftpCat = new PreferenceCategory(ctx);
        ftpCat.setTitle(R.string.ftp_upload);
        root.addPreference(ftpCat);
        ftpCat.addPreference(createTextEntryField(ctx, R.string.ftp_host, R.string.enter_ftp_hostname, InputType.TYPE_CLASS_TEXT, wrapProp(FtpHost)));
        ftpCat.addPreference(createIntPref(R.string.ftp_port, -1, R.string.ftp_port_desc, InputType.TYPE_CLASS_NUMBER, wrapProp(FtpPort),
                new PrefFragment.OnSelected<EditTextPreference, Integer>() {
                    @Override
                    public void onSelected(EditTextPreference sender, Integer selected, int index, String caption, boolean initial) {
                        // When the call is the initial one, the port is only shown and not written
                        // back; a value the user picks is stored in row 0 directly.
                        if (!initial) {
                            tokenStorage.set(0, FtpPort, selected);
                        }
                        // The summary is the bare number, which FtpUploaderTest compares with
                        // String.valueOf(port).
                        sender.setSummary(selected.toString());
                    }
                }));
        ftpCat.addPreference(createTextEntryField(ctx, R.string.ftp_username, R.string.enter_ftp_username, InputType.TYPE_CLASS_TEXT, wrapProp(FtpUser)));
        ftpCat.addPreference(createTextEntryField(ctx, R.string.ftp_password, R.string.enter_ftp_password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, wrapProp(FtpPassword)));
        ftpCat.addPreference(createTextEntryField(ctx, R.string.ftp_upload_dir, R.string.enter_ftp_dir, InputType.TYPE_CLASS_TEXT, wrapProp(FtpWorkingDir),
                new PrefFragment.IStringDisplay() {
                    @Override
                    public String display(Object o) {
                        // An empty working directory is shown with the home-directory label, and
                        // any other value as typed, for example "up".
                        return "".equals(o) ? ctx.getString(R.string.home_directory) : o.toString();
                    }
                }));
        // Gives the shared save and load options the entry layout, the preference that holds the
        // saved list as a JSON string, and access to the config now on screen.
        addSaveLoadOptions(ftpCat, new ISaveProvider() {
            @Override
            public StaticStorage getSavedDataDescriptor() {
                return SavedFtpDescriptor;
            }

            @Override
            public Consts.PropBase<String> getSavedStorage() {
                return Consts.SavedFtp;
            }

            @Override
            public StaticStorage getCurrentConfig() {
                return tokenStorage;
            }

            @Override
            public void setCurrentConfig(StaticStorage cfg) {
                // Replacing the field before rebuilding makes the new screen's wrappers bind to
                // the loaded config; after a load the tests see the host and user summaries
                // change.
                FtpFragment.this.tokenStorage = cfg;
                FtpFragment.this.setPreferenceScreen(FtpFragment.this.createPreferenceScreen(FtpFragment.this.getActivity()));
            }

            @Override
            public String getCurrentName() {
                return tokenStorage.<String>get(0, FtpUser) + "@" + tokenStorage.get(0, FtpHost) + ":" + tokenStorage.get(0, FtpWorkingDir)
                        + " -p " + tokenStorage.get(0, FtpPort);
            }
        });
        return root;
    }

    /**
     * Returns the encrypted JSON of tokenStorage in JsonDescriptor's layout, or null when the JSON
     * cannot be built.
     */
    public String serialize() {
        try {
            return TokenEncryption.encrypt(JsonStaticStorage.toJsonString(tokenStorage, JsonDescriptor));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
