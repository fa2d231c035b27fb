/*
 * Exposes one cell of a StaticStorage, the value under key in row index, as a Consts.Prop, so get
 * and set read and write that cell in the shared storage.
 */
package com.garbelio.ipwebcamftp.props;

import com.garbelio.commontools.StaticStorage;
import com.garbelio.commontools.StorageKey;
import com.garbelio.ipwebcamftp.Consts;

public class StorageProp<T> implements Consts.Prop<T>{
	private final StaticStorage storage;
	private final StorageKey<T> key;
	private final int index;
	
	public StorageProp(StaticStorage storage, StorageKey<T> key, int index) {
		super();
		this.storage = storage;
		this.key = key;
		this.index = index;
	}

	@Override
	public T get() {
		return storage.get(index, key);
	}

	@Override
	public void set(T value) {
		storage.set(index, key, value);
	}

}
