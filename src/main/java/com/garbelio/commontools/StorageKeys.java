/*
 * Factories for typed column keys, each returning a fresh copy of a shared prototype with index
 * -1, so the caller's storage assigns its own column position; a key already placed at one
 * position throws if it is reused at another.
 */
package com.garbelio.commontools;

/**
 * Fast type keys
 */
public class StorageKeys {
    static StorageKey<String> StringK = new StorageKey<String>(String.class);
    static StorageKey<Integer> ResourceStringK = new StorageKey<Integer>(Integer.class);
    static StorageKey<Integer> IntegerK = new StorageKey<Integer>(Integer.class);
    static StorageKey<Boolean> BooleanK = new StorageKey<Boolean>(Boolean.class);
    static StorageKey<StaticStorage> StaticStorageK = new StorageKey<StaticStorage>(StaticStorage.class);
    /**
     * JsonStaticStorage copies this for descriptor columns that hold other keys.
     */
    static StorageKey<StorageKey> StorageKeyK = new StorageKey<StorageKey>(StorageKey.class);

    /**
     * String column
     *
     * @return Key
     */
    public static StorageKey<String> String() {
        return StringK.copy();
    }

    /**
     * Resource ID column
     *
     * @return Key
     */
    public static StorageKey<Integer> ResourceString() {
        StorageKey<Integer> res = ResourceStringK.copy();
        // Marks the column so that createAdapterData resolves each entry through getResourceString
        // instead of returning the raw ID.
        res.isResource = true;
        return res;
    }

    /**
     * Integer column
     *
     * @return Key
     */
    public static StorageKey<Integer> Integer() {
        return IntegerK.copy();
    }

    /**
     * Boolean column
     *
     * @return Key
     */
    public static StorageKey<Boolean> Boolean() {
        return BooleanK.copy();
    }

    /**
     * StaticStorage column
     *
     * @return Key
     */
    public static StorageKey<StaticStorage> StaticStorage() {
        return StaticStorageK.copy();
    }
}
