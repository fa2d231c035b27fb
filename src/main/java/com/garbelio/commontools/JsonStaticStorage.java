/*
 * Serializes StaticStorage rows as a JSON array of objects and reads them back. A descriptor
 * storage guides both directions: each of its rows gives a JSON name, the column's StorageKey and
 * a default value. Reading appends rows and falls back to defaults on missing or mistyped values.
 */
package com.garbelio.commontools;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//just helper functions

public class JsonStaticStorage {
    final static String LOGTAG = "JSSS";
    //For descriptors
    public static final StorageKey<String> JsonKey = StorageKeys.StringK.copy();
    public static final StorageKey<StorageKey> StorageKey = StorageKeys.StorageKeyK.copy();
    public static final StorageKey<Object> DefaultKey = new StorageKey<>(Object.class);
    /**
     * When passed as a descriptor's key set, these get indices 0, 1 and 2 in this order; they are
     * copies, so the shared prototypes stay uninitialized.
     */
    public static final StorageKey[] JsonKeys = new StorageKey[]{JsonKey, StorageKey, DefaultKey};

    private JsonStaticStorage() {
    }

    public static JSONArray toJsonObjectArray(StaticStorage s, StaticStorage descriptor) throws JSONException {
        JSONArray ret = new JSONArray();
        for (int i = 0; i < s.count(); i++) {
            JSONObject obj = new JSONObject();
            for (int j = 0; j < descriptor.count(); j++) {
                String elemName = descriptor.get(j, JsonKey);
                StorageKey key = descriptor.get(j, StorageKey);
                Object elem = s.get(i, key);
                // Keys that implement IJsonStorageKey, such as nested-table columns, convert the
                // cell before it goes into the object.
                if (IJsonStorageKey.class.isAssignableFrom(key.getClass()))
                    elem = ((IJsonStorageKey)key).toJson(elem);
                obj.put(elemName, elem);
            }
            ret.put(obj);
        }
        return ret;
    }

    public static String toJsonString(StaticStorage s, StaticStorage descriptor) throws JSONException {
        return toJsonObjectArray(s, descriptor).toString();
    }

    public static void fromObjectArray(JSONArray avp, StaticStorage output, StaticStorage descriptor) {
        JSONObject obj;
        // New rows go after existing ones, so a storage with 3 rows that reads 2 objects fills
        // rows 3 and 4.
        int start_at = output.count();
        for (int i = 0; i < avp.length(); i++) {
            // The row is added before parsing, so an element that is not an object still leaves an
            // all-null row and later rows keep their offsets.
            output.extend(new Object[output.elementLen]);
            try {
                obj = avp.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }
            for (int j = 0; j < descriptor.count(); j++) {
                String elemName = descriptor.get(j, JsonKey);
                StorageKey key = descriptor.get(j, StorageKey);
                Object def = descriptor.get(j, DefaultKey);
                Object val;
                try {
                    val = obj.get(elemName);
                } catch (JSONException e) {
                    // A missing name falls back to the column default; a JSON null arrives as
                    // JSONObject.NULL, which the typed check below usually rejects.
                    val = def;
                }
                if (IJsonStorageKey.class.isAssignableFrom(key.getClass()))
                    try {
                        val = ((IJsonStorageKey)key).fromJson(val);
                    } catch (RuntimeException ex) {
                        val = def;
                    }
                try {
                    // This is a type-checked set; on a mismatch the default is tried, and if that
                    // fails too the cell stays null.
                    output.set(start_at + i, key, val, true);
                }
                catch(RuntimeException ex)
                {
                    Log.v(LOGTAG, "From json: " + ex.toString());
                    try {
                        output.set(start_at + i, key, def, true);
                    }
                    catch(RuntimeException ex1)
                    {
                        Log.v(LOGTAG, "From default: " + ex1.toString());
                    }
                }
            }
        }
    }

    public static void fromString(String s, StaticStorage output, StaticStorage descriptor) {
        JSONArray avp;
        try {
            avp = new JSONArray(s);
        } catch (JSONException e) {
            // Malformed text leaves the output unchanged.
            e.printStackTrace();
            return;
        }
        fromObjectArray(avp, output, descriptor);

    }

    public static StaticStorage createMatchingStorage(Context ctx, StaticStorage descriptor) {
        return StaticStorage.createFromArray(ctx, new Object[] {}, equivalentKeys(descriptor));
    }

    public static StorageKey[] equivalentKeys(StaticStorage descriptor) {
        StorageKey[] ret = new StorageKey[descriptor.count()];
        for (int i = 0; i < descriptor.count(); i++)
             ret[i] = descriptor.get(i, StorageKey);
        return ret;
    }
}
