/*
 * Keeps the app's settings in one private SharedPreferences file, opened when the class loads.
 * Each key is a typed property object whose get falls back to its default and whose set commits at
 * once. Binary values are stored as single-line Base64 text inside string properties, and format
 * expands %(name) placeholders through a callback.
 */
package com.garbelio.ipwebcamftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class Consts {

	public static final String TAG = "IPWFTP";
	
	/**
	 * This is initialized at class load through App.getAppContext(), so that context must be
	 * available before any member of Consts is first used.
	 */
	static SharedPreferences prefs = App.getAppContext().getSharedPreferences("IPWFTP", Context.MODE_PRIVATE);

	public static interface Prop<T> {
		void set(T value);
		T get();
	}

	public static abstract class PropBase<T> implements Prop<T> {
		public String name;
		public T defValue;
		public PropBase(String name, T defValue) {
			this.name = name;
			this.defValue = defValue;
		}
		public abstract void set(T value);
		public abstract T get();
	}

	public static class StringProp extends PropBase<String> {
		public StringProp(String name, String defValue) {
			super(name, defValue);
		}

		@Override
		public void set(String newvalue) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString(name, newvalue);
			// commit writes synchronously and blocks the calling thread until the value is stored;
			// the other two setters do the same.
			e.commit();
		}

		@Override
		public String get() {
			return prefs.getString(name, defValue);
		}
	}

	public static class BoolProp extends PropBase<Boolean> {
		public BoolProp(String name, Boolean defValue) {
			super(name, defValue);
		}

		@Override
		public void set(Boolean newvalue) {
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean(name, newvalue);
			e.commit();
		}

		@Override
		public Boolean get() {
			return prefs.getBoolean(name, defValue);
		}
	}

	public static class IntProp extends PropBase<Integer> {
		public IntProp(String name, Integer defValue) {
			super(name, defValue);
		}

		@Override
		public void set(Integer newvalue) {
			SharedPreferences.Editor e = prefs.edit();
			e.putInt(name, newvalue);
			e.commit();
		}

		@Override
		public Integer get() {
			return prefs.getInt(name, defValue);
		}
	}

	public static final StringProp FileRegex = new StringProp("file_regex", ".*");
	
	public static final StringProp RsaPrivKey = new StringProp("rsa_privkey", "");
	public static final StringProp RsaPubKey = new StringProp("rsa_pubkey", "");
	public static final StringProp SavedEmails = new StringProp("saved_emails", "[]");
	public static final StringProp SavedSftp = new StringProp("saved_sftp", "[]");
	public static final StringProp SavedFtp = new StringProp("saved_ftp", "[]");

	public static void setBinaryProp(StringProp prop, byte[] value) {
		// NO_WRAP keeps the encoded text on one line, and getBinaryProp decodes with the same flag
		// to get the original bytes back.
		prop.set(new String(Base64.encode(value, Base64.NO_WRAP)));
	}

	public static byte[] getBinaryProp(StringProp prop) {
		return Base64.decode(prop.get(), Base64.NO_WRAP);
	}

	public static byte[] getPemPublicKey() {
		return getBinaryProp(RsaPubKey);
	}

	public static byte[] getPemPrivateKey() {
		return getBinaryProp(RsaPrivKey);
	}

	/**
	 * The SSH host keys accepted on the SFTP screen, in the app's files folder. The SFTP service
	 * connects to these hosts alone.
	 */
	public static String getKnownHostsFile() {
		return App.getAppContext().getFilesDir() + "/known_hosts";
	}

	public interface FormatCallback {
        boolean format(String vname, StringBuilder to);
	}

    /**
     * Copies the text between placeholders unchanged and passes each name inside %(...) to cb,
     * which appends its own text to the output; when cb returns false, the whole placeholder is
     * kept as written. With a cb that appends 1 for x, a%(x)b gives a1b. An opening %( with no
     * later ) ends scanning, so the rest, such as %(y in a%(y, is copied as is.
     */
    public static StringBuilder format(String _format, FormatCallback cb) {
        StringBuilder convFormat = new StringBuilder();

        int startindex = 0;
        for (;;) {
            int fmtindex = _format.indexOf("%(", startindex);
            if (fmtindex == -1)
                break;

            int fmtstop = _format.indexOf(')', fmtindex + 2);
            if (fmtstop == -1)
                break;

            convFormat.append(_format, startindex, fmtindex);
            if (!cb.format(_format.substring(fmtindex + 2, fmtstop), convFormat))
                convFormat.append(_format, fmtindex, fmtstop + 1);

            startindex = fmtstop + 1;
        }
        convFormat.append(_format, startindex, _format.length());
        return convFormat;
    }
}
