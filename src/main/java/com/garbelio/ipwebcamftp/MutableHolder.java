/*
 * Holds a public mutable value together with a latch of count one.
 */
package com.garbelio.ipwebcamftp;

import java.util.concurrent.CountDownLatch;

public class MutableHolder<T> {
	public MutableHolder(T val) {
		value = val;
		latch = new CountDownLatch(1);
	}
	public T value;
	public final CountDownLatch latch;
}
