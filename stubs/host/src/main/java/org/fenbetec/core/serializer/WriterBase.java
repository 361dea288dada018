/*
 * Stand-in for the railway core's data writer: typed values by key, arrays and child objects.
 */
package org.fenbetec.core.serializer;

import java.util.Collection;

import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongCollection;

public abstract class WriterBase {

	public abstract void writeString(String key, String value);

	public abstract void writeBoolean(String key, boolean value);

	public abstract void writeDouble(String key, double value);

	public abstract void writeLong(String key, long value);

	public abstract void writeLongArray(String key, LongCollection values);

	public abstract void writeDataset(String key, Collection<? extends SerializedDataBase> dataset);

	public abstract void writeChild(String key, SerializedDataBase child);
}
