/*
 * Column key for nested tables that turns a StaticStorage into a JSON array of objects and back,
 * using the column descriptor that JsonStaticStorage reads.
 */
package com.garbelio.commontools;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonNestedStorage extends StorageKey<StaticStorage> implements IJsonStorageKey<StaticStorage> {
    private StaticStorage descriptor;
    private final Context ctx;

    public JsonNestedStorage(Context ctx, StaticStorage descriptor) {
        super(StaticStorage.class);
        this.descriptor = descriptor;
        this.ctx = ctx;
    }

    @Override
    public Object toJson(StaticStorage obj) {
        try {
            return obj == null ? null : JsonStaticStorage.toJsonObjectArray(obj, descriptor);
        } catch (JSONException e) {
            // A serialization failure yields null, so the nested value is left out.
            return null;
        }
    }

    @Override
    public StaticStorage fromJson(Object o) {
        if (o == null)
            return null;
        StaticStorage array = StaticStorage.createFromArray(ctx, new Object[]{}, JsonStaticStorage.equivalentKeys(descriptor));
        // Input that is not a JSONArray throws ClassCastException, which the reader catches so it
        // can fall back to the column default.
        JsonStaticStorage.fromObjectArray((JSONArray) o, array, descriptor);
        return array;
    }
}
