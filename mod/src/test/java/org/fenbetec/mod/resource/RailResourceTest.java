/*
 * Checks RailResource reading and writing. A resource read from JSON with three keys fills the
 * rest with empty strings, false and 0.0, and toString lists every key in a fixed order.
 * updateData takes runSoundIndex but ignores the new name, and the written JSON holds every key.
 */
package org.fenbetec.mod.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.fenbetec.core.serializer.JsonReader;
import org.fenbetec.core.tool.Utilities;
import org.fenbetec.libraries.com.google.gson.JsonObject;
import org.fenbetec.libraries.com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class RailResourceTest {

	@Test
	void aRailResourceReadFromJsonKeepsItsKeysChangesOnlyItsRunSoundAndWritesEveryKey() {
		final RailResource resource = new RailResource(new JsonReader(json("{\"id\":\"ballast\",\"repeatInterval\":2.5,\"runSoundIndex\":3}")), resource1 -> "");
		assertEquals("id: ballast\nname: \ncolor: \nmodelResource: \ntextureResource: \nflipTextureV: false\nrepeatInterval: 2.5\nmodelYOffset: 0.0\nrunSoundIndex: 3\n", resource.toString());

		// The name in this update is ignored, so the JSON below still has an empty name while
		// runSoundIndex becomes 7.
		resource.updateData(new JsonReader(json("{\"name\":\"renamed\",\"runSoundIndex\":7}")));
		final JsonObject written = Utilities.getJsonObjectFromData(resource);
		assertEquals(json("{\"id\":\"ballast\",\"name\":\"\",\"color\":\"\",\"modelResource\":\"\",\"textureResource\":\"\",\"flipTextureV\":false,\"repeatInterval\":2.5,\"modelYOffset\":0.0,\"runSoundIndex\":7}"), written);
	}

	private static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}
}
