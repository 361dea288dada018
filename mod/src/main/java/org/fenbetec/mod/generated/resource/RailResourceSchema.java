/*
 * Holds one rail resource's descriptive properties and converts them to and from the serializer's
 * key-value form. A subclass builds it either from explicit values or from a ReaderBase, where a
 * missing key falls back to an empty string, false or 0.0. serializeData writes the same keys
 * back, and toString prints them one per line. Only runSoundIndex can change after construction,
 * through updateData. Its write is routed through the protected serializeRunSoundIndex, which a
 * subclass can override.
 */
package org.fenbetec.mod.generated.resource;

import javax.annotation.Nonnull;

import org.fenbetec.core.serializer.ReaderBase;
import org.fenbetec.core.serializer.SerializedDataBase;
import org.fenbetec.core.serializer.WriterBase;
import org.fenbetec.mod.resource.ResourceProvider;

public abstract class RailResourceSchema implements SerializedDataBase {

	protected final String id;
	protected final String name;
	protected final String color;
	protected final String modelResource;
	protected final String textureResource;
	protected final boolean flipTextureV;
	protected final double repeatInterval;
	protected final double modelYOffset;
	/**
	 * Starts at 0 and is set by neither constructor. Only updateData changes it.
	 */
	protected long runSoundIndex = 0;
	protected final ResourceProvider resourceProvider;

	protected RailResourceSchema(String id, String name, String color, String modelResource, String textureResource, boolean flipTextureV, double repeatInterval, double modelYOffset, ResourceProvider resourceProvider) {
		this.id = id;
		this.name = name;
		this.color = color;
		this.modelResource = modelResource;
		this.textureResource = textureResource;
		this.flipTextureV = flipTextureV;
		this.repeatInterval = repeatInterval;
		this.modelYOffset = modelYOffset;
		this.resourceProvider = resourceProvider;
	}

	/**
	 * Reads the fixed fields once. runSoundIndex stays 0 here even if the reader holds that key,
	 * so a later updateData call is needed to apply it.
	 */
	protected RailResourceSchema(ReaderBase readerBase, ResourceProvider resourceProvider) {
		id = readerBase.getString("id", "");
		name = readerBase.getString("name", "");
		color = readerBase.getString("color", "");
		modelResource = readerBase.getString("modelResource", "");
		textureResource = readerBase.getString("textureResource", "");
		flipTextureV = readerBase.getBoolean("flipTextureV", false);
		repeatInterval = readerBase.getDouble("repeatInterval", 0.0);
		modelYOffset = readerBase.getDouble("modelYOffset", 0.0);
		this.resourceProvider = resourceProvider;
	}

	@Override
	public void updateData(ReaderBase readerBase) {
		// Only runSoundIndex is refreshed. The final fields keep their constructed values whatever
		// the reader holds.
		readerBase.unpackLong("runSoundIndex", value -> runSoundIndex = value);
	}

	@Override
	public void serializeData(WriterBase writerBase) {
		writerBase.writeString("id", id);
		writerBase.writeString("name", name);
		writerBase.writeString("color", color);
		writerBase.writeString("modelResource", modelResource);
		writerBase.writeString("textureResource", textureResource);
		writerBase.writeBoolean("flipTextureV", flipTextureV);
		writerBase.writeDouble("repeatInterval", repeatInterval);
		writerBase.writeDouble("modelYOffset", modelYOffset);
		// Written last, through the overridable helper rather than inline, so a subclass can
		// change how this key is written without touching the other keys.
		serializeRunSoundIndex(writerBase);
	}

	@Nonnull
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("id: ").append(id).append("\n");
		builder.append("name: ").append(name).append("\n");
		builder.append("color: ").append(color).append("\n");
		builder.append("modelResource: ").append(modelResource).append("\n");
		builder.append("textureResource: ").append(textureResource).append("\n");
		builder.append("flipTextureV: ").append(flipTextureV).append("\n");
		builder.append("repeatInterval: ").append(repeatInterval).append("\n");
		builder.append("modelYOffset: ").append(modelYOffset).append("\n");
		builder.append("runSoundIndex: ").append(runSoundIndex).append("\n");
		return builder.toString();
	}

	protected void serializeRunSoundIndex(WriterBase writerBase) {
		writerBase.writeLong("runSoundIndex", runSoundIndex);
	}
}
