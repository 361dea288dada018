/*
 * Stand-in for the railway core's writer into a JSON object (the relocated gson).
 */
package org.fenbetec.core.serializer;

import java.util.Collection;

import org.fenbetec.libraries.com.google.gson.JsonArray;
import org.fenbetec.libraries.com.google.gson.JsonObject;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongCollection;

public final class JsonWriter extends WriterBase {

	private final JsonObject jsonObject;

	public JsonWriter(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	@Override
	public void writeString(String key, String value) {
		jsonObject.addProperty(key, value);
	}

	@Override
	public void writeBoolean(String key, boolean value) {
		jsonObject.addProperty(key, value);
	}

	@Override
	public void writeDouble(String key, double value) {
		jsonObject.addProperty(key, value);
	}

	@Override
	public void writeLong(String key, long value) {
		jsonObject.addProperty(key, value);
	}

	@Override
	public void writeLongArray(String key, LongCollection values) {
		final JsonArray array = new JsonArray();
		for (final long value : values) {
			array.add(value);
		}
		jsonObject.add(key, array);
	}

	@Override
	public void writeDataset(String key, Collection<? extends SerializedDataBase> dataset) {
		final JsonArray array = new JsonArray();
		for (final SerializedDataBase data : dataset) {
			final JsonObject child = new JsonObject();
			data.serializeData(new JsonWriter(child));
			array.add(child);
		}
		jsonObject.add(key, array);
	}

	@Override
	public void writeChild(String key, SerializedDataBase child) {
		final JsonObject childObject = new JsonObject();
		child.serializeData(new JsonWriter(childObject));
		jsonObject.add(key, childObject);
	}
}
