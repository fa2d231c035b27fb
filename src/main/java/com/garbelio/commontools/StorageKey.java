package com.garbelio.commontools;

/**
 * Field definition
 * @param <T> Object type (casting must be done by use)
 */
public class StorageKey<T> {
    public int index;
    public boolean isResource;
    public Class keyType;

    /**
     * Initialize generic key
     * @param keyType Object class (generic types won't be checked)
     */
    public StorageKey(Class keyType) {
        index = -1;
        this.keyType = keyType;
    }

    /**
     * Make a copy of this key to another storage
     * @return New, uninitialized key
     */
    public StorageKey<T> copy() {
        StorageKey<T> ret = new StorageKey<T>(keyType);
        ret.index = -1;
        return ret;
    }
}
