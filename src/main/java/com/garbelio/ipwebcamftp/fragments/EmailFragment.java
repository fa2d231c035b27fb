/*
 * Shows and edits the settings of an Email upload target and turns them into an encrypted token
 * string. All fields live in record 0 of tokenStorage. The first build of the screen fills that
 * record from the existing token. Each preference then reads and writes one key, through wrapProp
 * or a selection callback, and serialize turns the record into JSON with JsonDescriptor and
 * encrypts it. The save and load options swap tokenStorage for a stored configuration and rebuild
 * the screen; saved entries hold a name plus the configuration nested in the same JSON layout.
 */
package com.garbelio.ipwebcamftp.fragments;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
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

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Settings of the Email uploader: SMTP server, login, addresses and the default subject and text,
 * serialized into its token. Encryption is an index: 0 none, 1 SSL, 2 STARTTLS.
 */
public class EmailFragment extends PrefFragment {
    /**
     * Also given as the value for TokenType under "tt" in JsonDescriptor.
     */
    static final public String type = "email";
    public static final StorageKey<String> SmtpServerKey = StorageKeys.String();
    public static final StorageKey<Integer> SmtpPortKey = StorageKeys.Integer();
    public static final StorageKey<Integer> SmtpEncryptionKey = StorageKeys.Integer();
    public static final StorageKey<String> SmtpLoginKey = StorageKeys.String();
    public static final StorageKey<String> SmtpPasswordKey = StorageKeys.String();
    public static final StorageKey<String> SmtpFromKey = StorageKeys.String();
    public static final StorageKey<String> SmtpToKey = StorageKeys.String();
    public static final StorageKey<String> SmtpSubjKey = StorageKeys.String();
    public static final StorageKey<String> SmtpMsgKey = StorageKeys.String();
    public static final StorageKey<String> TokenType = StorageKeys.String();
    /**
     * Each triple gives a JSON name, the key it maps to and the value listed with it: port 25,
     * encryption 0, "tt" the type string, and empty strings for the rest.
     */
    @SuppressWarnings("unchecked")
    public static final StaticStorage JsonDescriptor = StaticStorage.createFromArray(null, new Object[]{
            "server", SmtpServerKey, "",
            "port", SmtpPortKey, 25,
            "encryption", SmtpEncryptionKey, 0,
            "login", SmtpLoginKey, "",
            "password", SmtpPasswordKey, "",
            "from", SmtpFromKey, "",
            "to", SmtpToKey, "",
            "subject", SmtpSubjKey, "",
            "message", SmtpMsgKey, "",
            "tt", TokenType, type,
    }, JsonStaticStorage.JsonKeys);

    // saved email configs
    public static final StorageKey<String> SavedNameKey = StorageKeys.String();
    /**
     * Holds one email configuration nested inside a saved entry, using the JsonDescriptor layout.
     */
    public static final JsonNestedStorage SavedDataKey = new JsonNestedStorage(null, JsonDescriptor);
    @SuppressWarnings("unchecked")
    final static StaticStorage SavedEmailDescriptor = StaticStorage.createFromArray(null, new Object[]{
            "name", SavedNameKey, "",
            "data", SavedDataKey, null,
    }, JsonStaticStorage.JsonKeys);

    /**
     * Starts empty and is built from JsonDescriptor's keys, so the same keys serve both the screen
     * and serialize.
     */
    StaticStorage tokenStorage = StaticStorage.createFromArray(null, new Object[] { }, JsonStaticStorage.equivalentKeys(JsonDescriptor));

    private <T> Consts.Prop<T> wrapProp(StorageKey<T> key) {
        // Binds a key to record 0 of the tokenStorage that is current when the call is made, so a
        // screen's props follow the storage it was built from.
        return new StorageProp<T>(tokenStorage, key, 0);
    }

    @Override
    protected PreferenceScreen createPreferenceScreen(final Context ctx) {
        // An empty storage means this is the first build, so the values come from the existing
        // token. After a load has replaced the storage it is not empty, and its values are kept.
        if (tokenStorage.count() == 0) {
            initializeFromToken(getActivity(), tokenStorage, JsonDescriptor);
        }

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(ctx);
        PreferenceCategory emailCat = new PreferenceCategory(ctx);
        emailCat.setTitle(R.string.email_upload);
        root.addPreference(emailCat);
        emailCat.addPreference(createTextEntryField(ctx, R.string.smtp_server, R.string.enter_smtp_server, InputType.TYPE_CLASS_TEXT, wrapProp(SmtpServerKey)));
        emailCat.addPreference(createIntPref(R.string.smtp_port, -1, R.string.smtp_port_desc, InputType.TYPE_CLASS_NUMBER, wrapProp(SmtpPortKey),
                new PrefFragment.OnSelected<EditTextPreference, Integer>() {
                    @Override
                    public void onSelected(EditTextPreference sender, Integer selected, int index, String caption, boolean initial) {
                        if (!initial) {
                            // The initial call only shows the stored value; only a change made by
                            // the user writes the port.
                            tokenStorage.set(0, SmtpPortKey, selected);
                        }
                        sender.setSummary(selected.toString());
                    }
                }));
        List<String> encryptions = Arrays.asList(ctx.getString(R.string.encryption_none),
                ctx.getString(R.string.encryption_ssl), ctx.getString(R.string.encryption_starttls));
        // The captions are in the order none, SSL, STARTTLS, matching encryption values 0, 1 and
        // 2.
        emailCat.addPreference(createSelectPref(R.string.smtp_encryption, -1, tokenStorage.get(0, SmtpEncryptionKey), 0, (List<Integer>) null, encryptions,
                new PrefFragment.OnSelected<ListPreference, Integer>() {
                    @Override
                    public void onSelected(ListPreference sender, Integer selected, int index, String caption, boolean initial) {
                        // Writes even on the initial call, so the encryption key is stored as soon
                        // as the screen is built.
                        tokenStorage.set(0, SmtpEncryptionKey, selected);
                        sender.setSummary(caption);
                    }
                }));
        emailCat.addPreference(createTextEntryField(ctx, R.string.smtp_login, R.string.enter_smtp_login, InputType.TYPE_CLASS_TEXT, wrapProp(SmtpLoginKey)));
        // The password variation hides the typed text in the entry field.
        emailCat.addPreference(createTextEntryField(ctx, R.string.smtp_password, R.string.enter_smtp_password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, wrapProp(SmtpPasswordKey)));
        emailCat.addPreference(createTextEntryField(ctx, R.string.email_from, R.string.enter_email_from, InputType.TYPE_CLASS_TEXT, wrapProp(SmtpFromKey)));
        emailCat.addPreference(createTextEntryField(ctx, R.string.email_to, R.string.enter_email_to, InputType.TYPE_CLASS_TEXT, wrapProp(SmtpToKey)));
        emailCat.addPreference(createTextEntryField(ctx, R.string.email_default_subject, R.string.email_message_desc, InputType.TYPE_CLASS_TEXT, wrapProp(SmtpSubjKey)));
        emailCat.addPreference(createTextEntryField(ctx, R.string.email_default_text, R.string.email_message_desc, InputType.TYPE_CLASS_TEXT, wrapProp(SmtpMsgKey)));
        addSaveLoadOptions(emailCat, new ISaveProvider() {
            @Override
            public StaticStorage getSavedDataDescriptor() {
                return SavedEmailDescriptor;
            }

            @Override
            public Consts.PropBase<String> getSavedStorage() {
                return Consts.SavedEmails;
            }

            @Override
            public StaticStorage getCurrentConfig() {
                return tokenStorage;
            }

            @Override
            public void setCurrentConfig(StaticStorage cfg) {
                // Replaces the storage first, then rebuilds the screen, so every preference binds
                // to the new storage.
                EmailFragment.this.tokenStorage = cfg;
                EmailFragment.this.setPreferenceScreen(EmailFragment.this.createPreferenceScreen(EmailFragment.this.getActivity()));
            }

            @Override
            public String getCurrentName() {
                // Used as the current configuration's name; for example, to X, server S and port
                // 587 give "X via S:587".
                return tokenStorage.<String>get(0, SmtpToKey) + " via " + tokenStorage.get(0, SmtpServerKey)
                        + ":" + tokenStorage.get(0, SmtpPortKey);
            }
        });
        return root;
    }

    public String serialize() {
        try {
            // The JSON text of record 0 is encrypted as a whole. On a JSON error the stack trace
            // is printed and null is returned, so callers must handle null.
            return TokenEncryption.encrypt(JsonStaticStorage.toJsonString(tokenStorage, JsonDescriptor));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
