/*
 * Stand-in for the railway core's small helpers that the program calls.
 */
package org.fenbetec.core.tool;

import java.util.List;

import org.fenbetec.core.data.ConditionalList;
import org.fenbetec.core.serializer.JsonWriter;
import org.fenbetec.core.serializer.SerializedDataBase;
import org.fenbetec.libraries.com.google.gson.JsonObject;

public final class Utilities {

	private Utilities() {
	}

	/**
	 * True when the two ranges share at least one point; each range may be given in either order.
	 */
	public static boolean isIntersecting(double value1a, double value1b, double value2a, double value2b) {
		return Math.max(value1a, value1b) >= Math.min(value2a, value2b) && Math.max(value2a, value2b) >= Math.min(value1a, value1b);
	}

	public static JsonObject getJsonObjectFromData(SerializedDataBase data) {
		final JsonObject jsonObject = new JsonObject();
		data.serializeData(new JsonWriter(jsonObject));
		return jsonObject;
	}

	/**
	 * The element at the index, or null when the index is outside the list.
	 */
	public static <T> T getElement(List<T> list, int index) {
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/**
	 * The index of the last element whose condition the value meets, found by binary search over
	 * a list ordered by its conditions; -1 when none does.
	 */
	public static int getIndexFromConditionalList(List<? extends ConditionalList> list, double value) {
		int low = 0;
		int high = list.size() - 1;
		int found = -1;
		while (low <= high) {
			final int middle = (low + high) >>> 1;
			if (list.get(middle).matchesCondition(value)) {
				found = middle;
				low = middle + 1;
			} else {
				high = middle - 1;
			}
		}
		return found;
	}
}
