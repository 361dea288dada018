/*
 * Stand-in for the railway core's reader over a JSON object (the relocated gson).
 */
package org.fenbetec.core.serializer;

import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.fenbetec.libraries.com.google.gson.JsonElement;
import org.fenbetec.libraries.com.google.gson.JsonObject;

public final class JsonReader extends ReaderBase {

	private final JsonObject jsonObject;

	public JsonReader(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	@Override
	public String getString(String key, String defaultValue) {
		return has(key) ? jsonObject.get(key).getAsString() : defaultValue;
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return has(key) ? jsonObject.get(key).getAsBoolean() : defaultValue;
	}

	@Override
	public double getDouble(String key, double defaultValue) {
		return has(key) ? jsonObject.get(key).getAsDouble() : defaultValue;
	}

	@Override
	public long getLong(String key, long defaultValue) {
		return has(key) ? jsonObject.get(key).getAsLong() : defaultValue;
	}

	@Override
	public boolean has(String key) {
		return jsonObject.has(key) && !jsonObject.get(key).isJsonNull();
	}

	@Override
	public void iterateLongArray(String key, Runnable clear, LongConsumer consumer) {
		if (has(key)) {
			clear.run();
			for (final JsonElement element : jsonObject.getAsJsonArray(key)) {
				consumer.accept(element.getAsLong());
			}
		}
	}

	@Override
	public void iterateReaderArray(String key, Runnable clear, Consumer<ReaderBase> consumer) {
		if (has(key)) {
			clear.run();
			for (final JsonElement element : jsonObject.getAsJsonArray(key)) {
				consumer.accept(new JsonReader(element.getAsJsonObject()));
			}
		}
	}

	@Override
	public ReaderBase getChild(String key) {
		return new JsonReader(has(key) ? jsonObject.getAsJsonObject(key) : new JsonObject());
	}
}
