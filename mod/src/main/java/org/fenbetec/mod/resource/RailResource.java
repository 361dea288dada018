package org.fenbetec.mod.resource;

import org.fenbetec.core.serializer.ReaderBase;
import org.fenbetec.mod.generated.resource.RailResourceSchema;

/**
 * A rail style resource: its model, texture and run sound, as read from a resource pack.
 */
public final class RailResource extends RailResourceSchema {

	public RailResource(String id, String name, String color, String modelResource, String textureResource, boolean flipTextureV, double repeatInterval, double modelYOffset, ResourceProvider resourceProvider) {
		super(id, name, color, modelResource, textureResource, flipTextureV, repeatInterval, modelYOffset, resourceProvider);
	}

	public RailResource(ReaderBase readerBase, ResourceProvider resourceProvider) {
		super(readerBase, resourceProvider);
		updateData(readerBase);
	}
}
