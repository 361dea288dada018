/*
 * Stand-in for the railway core's data reader: typed values by key, each with a default, and
 * unpack calls that run only when the key is present.
 */
package org.fenbetec.core.serializer;

import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.LongConsumer;

public abstract class ReaderBase {

	public abstract String getString(String key, String defaultValue);

	public abstract boolean getBoolean(String key, boolean defaultValue);

	public abstract double getDouble(String key, double defaultValue);

	public abstract long getLong(String key, long defaultValue);

	public abstract boolean has(String key);

	/**
	 * Runs the consumer for each value of a number array; a missing key runs nothing.
	 */
	public abstract void iterateLongArray(String key, Runnable clear, LongConsumer consumer);

	/**
	 * Runs the consumer with a reader for each object of an array; a missing key runs nothing.
	 */
	public abstract void iterateReaderArray(String key, Runnable clear, Consumer<ReaderBase> consumer);

	public abstract ReaderBase getChild(String key);

	public final void unpackLong(String key, LongConsumer consumer) {
		if (has(key)) {
			consumer.accept(getLong(key, 0));
		}
	}

	public final void unpackDouble(String key, DoubleConsumer consumer) {
		if (has(key)) {
			consumer.accept(getDouble(key, 0));
		}
	}
}
