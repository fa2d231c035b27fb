package com.garbelio.commontools;

import android.content.Context;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements an array-of-table view of data
 */
public class StaticStorage {
    Context ctx;
    public int elementLen;
    public Object[] values;
    StorageKey[] keys;

    /**
     * Get all keys
     * @return Keys
     */
    public StorageKey[] getKeys() {
        return keys;
    }

    /**
     * Initialize array keys
     * @param keys Keys to initialize
     */
    static void initKeys(StorageKey[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].index == -1)
                keys[i].index = i;
            if (keys[i].index != i)
                throw new IllegalArgumentException(
                        "Keys cannot be reused. Want: " + Integer.toString(i) +
                                ", was: " + Integer.toString(keys[i].index) +
                                ", class " + keys[i].getClass().toString() );
        }
    }

    /**
     * Initialize storage from an array and keys
     * @param ctx Context
     * @param array Array of objects
     * @param keys Keys
     * @param skipChecks Even set unchecked types
     */
    void createFromArrayPrivate(Context ctx, Object[] array, StorageKey[] keys, boolean skipChecks) {
        this.values = array == null ? new Object[0] : array;
        this.elementLen = keys.length;
        this.keys = keys;

        if (!skipChecks) {
            initKeys(keys);
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].keyType != null) {
                    Class cl = keys[i].keyType;
                    for (int j = 0; j < count(); j++) {
                        Object item = getObject(j, keys[i]);
                        if (item != null && !cl.isAssignableFrom(item.getClass()))
                            throw new IllegalArgumentException("Object " + item.toString() +
                                    " is not of class " + cl.toString());
                    }
                }

            }
        }
        this.ctx = ctx;
    }

    /**
     * Initialize storage from an array and keys
     * @param ctx Context
     * @param array Array of objects
     * @param keys Keys
     * @param skipChecks Even set unchecked types
     * @return A new StaticStorage
     */
    static StaticStorage createFromArray(Context ctx, Object[] array, StorageKey[] keys, boolean skipChecks) {
        StaticStorage ret = new StaticStorage();
        ret.createFromArrayPrivate(ctx, array, keys, skipChecks);
        return ret;
    }

    /**
     * Initialize storage from an array and keys
     * @param ctx Context
     * @param array Array of objects
     * @param keys Keys
     * @return A new StaticStorage
     */
    public static StaticStorage createFromArray(Context ctx, Object[] array, StorageKey[] keys) {
        return createFromArray(ctx, array, keys, false);
    }

    /**
     * Initialize storage from an arrays and a table definition
     * @param ctx Context
     * @param keys Keys
     * @param arrays Arrays whose elements match the keys, in the same column order
     * @return A new StaticStorage
     */
    public static StaticStorage createFromArrays(Context ctx, StorageKey[] keys, Object[]... arrays) {
        initKeys(keys);
        int len = arrays[0].length;
        Object[] objects = new Object[len * arrays.length];
        for (int i = 0; i < len; i++)
            for (int j = 0; j < arrays.length; j++)
                objects[i * arrays.length + j] = arrays[j][i];
        return createFromArray(ctx, objects, keys);
    }

    /**
     * Adds one new, empty, entry to array
     * @return A new cursor for this entry
     */
    public StaticStorageCursor extend()
    {
        extend(new Object[elementLen]);
        return new StaticStorageCursor(count() - 1);
    }

    /**
     * Extends storage with the elements of array
     * @param array Array whose elements will be added
     */
    public void extend(Object[] array)
    {
        if (array.length % elementLen != 0)
        {
            throw new IllegalArgumentException("Size of array should be divisible by elementLen");
        }
        Object[] a = Arrays.copyOf(values, values.length + array.length);
        for (int i = 1; i <= array.length; i++)
            a[a.length - i] = array[array.length - i];
        values = a;
    }
    boolean keyIsInt(StorageKey key)
    {
        return key.keyType == Integer.class || key.keyType == int.class;
    }

    /**
     * Get a string resource from the specified entry
     * @param which Entry index
     * @param key Key to get resource ID data off
     * @return Resource string
     */
    public String getResourceString(int which, StorageKey<Integer> key) {
        if (values.length == 0)
            throw new ArrayIndexOutOfBoundsException();
        return keyIsInt(key) ? ctx.getString((Integer) values[this.elementLen * which + key.index]) : (String)values[this.elementLen * which + key.index];
    }

    /**
     * Get all strings bound to a key
     * @param key Key to get resources off
     * @return Resource strings
     */
    public String[] getResourceStrings(StorageKey key) {
        String[] ret = new String[values.length / elementLen];
        if (ret.length == 0)
            return ret;
        if (keyIsInt(key)) {
            for (int i = 0; i < values.length / elementLen; i++) {
                Integer val = (Integer) values[this.elementLen * i + key.index];
                try {
                    ret[i] = ctx.getString(val);
                }
                catch (RuntimeException r)
                {
                    ret[i] = "#" + val.toString();
                }
            }
        }
        else {
            for (int i = 0; i < values.length / elementLen; i++) {
                String val = (String) values[this.elementLen * i + key.index];
                ret[i] = val;
            }
        }
        return ret;
    }

    /**
     * See {@link #getResourceStrings(StorageKey)}; converts it to a CharSequence[]
     * @param key Key to get resources off
     * @return Resource strings
     */
    public CharSequence[] getResourceCS(StorageKey key) {
        String[] sa = getResourceStrings(key);
        CharSequence[] csa = new CharSequence[sa.length];
        for (int i = 0; i < sa.length; i++)
            csa[i] = sa[i];
        return csa;
    }

    /**
     * Returns an array of objects bound to this key, or null if failed
     * @param key Key to search off
     * @param <T> Value type
     * @return Array of objects (null if failed)
     */
    public <T> T[] getArray(StorageKey<T> key) {
        T[] ret = null;
        // An empty storage gives an empty array.
        if (elementLen > 0) {
            Object arr = Array.newInstance(key.keyType, values.length / elementLen);
            for (int i = 0; i < values.length / elementLen; i++)
                Array.set(arr, i, values[this.elementLen * i + key.index]);
            ret = (T[]) arr;
        }
        return ret;
    }

    /**
     * Get a selected object
     * @param which Entry index
     * @param key Key
     * @return Object to read
     */
    private Object getObject(int which, StorageKey key)
        {
            if (key == null)
                return null;
               if (key.index == -1)
                   throw new IllegalArgumentException("Key is not initialized");
               return values[this.elementLen * which + key.index];
        }

    /**
     * Get index of an object bound to the specified key that can pass equals()
     * @param value Something to look for
     * @param field A key to get entries for
     * @param <T> Value type
     * @return Index (or -1)
     */
    public <T> int indexOf(T value, StorageKey<T> field) {
        for (int i = 0; i < count(); i++) {
            if (value.equals(getObject(i, field)))
                return i;
        }
        return -1;
    }

    /**
     * Get an integer value
     * @param which Index of the value
     * @param key Key that contains the value
     * @return Value
     * @see #get(int, StorageKey)
     */
    public int getSelectedInt(int which, StorageKey key) {
        return (Integer) getObject(which, key);
    }

    /**
     * Get amount of entries
     * @return Amount of entries
     */
    public int count() {
        return values.length / elementLen;
    }

    /**
     * Sets a value; may check object type (if possible)
     * @param which Index of object
     * @param field Field to set
     * @param value Value to set
     * @param check Check object type; if incorrect, RuntimeException is thrown
     * @see #set(int, StorageKey, Object)
     */
    public void set(int which, StorageKey field, Object value, boolean check)
    {
        if (check &&  value != null && !field.keyType.isAssignableFrom(value.getClass()))
            throw new IllegalArgumentException(field.keyType.getName() + " is not assignable from " +
                    value.getClass().getName());
        set(which, field, value);
    }
    /**
     * Set a value
     * @param which Index
     * @param field Field to set
     * @param value Value to set
     * @see #set(int, StorageKey, Object, boolean)
     */
    public <T> void set(int which, StorageKey<T> field, T value)
        {
        this.values[this.elementLen * which + field.index] = value;
        }

    /**
     * Get any object
     * @param i Entry index
     * @param key Field to read
     * @param <T> Field type
     * @return Value
     */
    public <T> T get(int i, StorageKey<T> key)
        {
            return (T)getObject(i,key);
        }

    /**
     * Create list adapter data off this StaticStorage
     * @param from Field keys
     * @param to Map to	do keys into
     * @return List data according to specifications
     */

    public List<HashMap<String, Object>> createAdapterData(StorageKey []from,
                                                           String[] to)
        {
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

            for (int i = 0; i < count(); i++)
                {
                    HashMap<String, Object> props = new HashMap<String, Object>();
                    for (int j = 0; j < from.length; j++)
                        {
                            if (from[j].isResource) {
                                props.put(to[j], getResourceString(i, from[j]));
                            } else {
                                props.put(to[j], get(i, from[j]));
                            }
                        }
                    list.add(props);

                }
            return list;

        }

    /**
     * List a column of item values
     * @param key Column key
     * @param <T> Item value type
     * @return List of values
     */
    public <T> List<T> getList(StorageKey<T> key)
        {
            return Arrays.asList(getArray(key));
        }

    /**
     * Order entries by selected field
     * @param key Key
     * @return Ordered StaticStorage
     */
    public StaticStorage order(StorageKey key)
        {
            Object[] arr = getArray(key);
            if (arr != null) {
                Object[] newV = new Object[values.length];
                Arrays.sort(arr);
                // Rows already placed, so entries with equal values are each copied once
                boolean[] used = new boolean[count()];
                int i = 0;
                for (Object cmp: arr) {
                    int index = 0;
                    while (used[index] || !cmp.equals(getObject(index, key)))
                        index++;
                    used[index] = true;
                    System.arraycopy(values, index * elementLen, newV, i * elementLen, elementLen);
                    i += 1;
                }
                return createFromArray(ctx, newV, keys);
            }
            return this;
        }

    /**
     * Look for entries where a column matches a pattern and return a new StaticStorage constructed
     * of those
     * @param field Key whose objects will be checked
     * @param filter Callback implementation
     * @return Result of match
     */
    public StaticStorage filter(StorageKey field, FilterCallback filter) {
        List<Object> objects = new ArrayList<>();
        for (int i = 0; i < count(); i++) {
            if (filter.match(getObject(i, field))) {
                for (int j = 0; j < elementLen; j++) {
                    objects.add(values[i * elementLen + j]);
                }
            }
        }
        return createFromArray(ctx, objects.toArray(), keys);
    }

    /**
     * Clone this StaticStorage shallowly
     * @return Same storage
     */
    public StaticStorage shallowClone(){
        StaticStorage s = new StaticStorage();
        s.ctx = ctx;
        s.elementLen = elementLen;
        s.keys = keys;
        Object[] newV = new Object[values.length];
        System.arraycopy(values, 0, newV, 0, values.length);
        s.values = newV;
        return s;
    }

    /**
     * Remove an entry
     * @param i Entry index
     */
    public void remove(int i) {
        if (i >= count() || i < 0)
            throw new ArrayIndexOutOfBoundsException(i);
        Object[] newV = new Object[values.length - elementLen];
        System.arraycopy(values, 0, newV, 0, i * elementLen);
        System.arraycopy(values, (i + 1) * elementLen, newV, i * elementLen, values.length - (i + 1) * elementLen);
        values = newV;
    }

    /**
     * Interface for search predicates
     */
    public interface FilterCallback {
        /**
         * Callback for checking if the objects match somehow
         * @param value Something to compare
         * @return If match
         */
        boolean match(Object value);
    }

    /**
     * A fragment of the Storage which allows you to quickly get and set entries one by one
     */
    public class StaticStorageCursor {
        private final int index;

        public StaticStorageCursor(int idx) {
            index = idx;
        }

        /**
         * Set a key in the fragment
         * @param key Key
         * @param value Value
         * @return This cursor
         */
        public <T> StaticStorageCursor set(StorageKey<T> key, T value) {
            StaticStorage.this.set(index, key, value);
            return this;
        }

        /**
         * Read a key in the fragment
         * @param key Key
         * @return This value
         */
        public <T> T get(StorageKey<T> key) {
            return StaticStorage.this.get(index, key);
        }
    }
}
