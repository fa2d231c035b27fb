/*
 * Converts one column's values to and from their JSON form.
 */
package com.garbelio.commontools;

public interface IJsonStorageKey<T> {
    Object toJson(T value);
    T fromJson(Object o);
}
