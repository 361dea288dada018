/*
 * Stand-in for the railway core's serializable data: read from a reader, written to a writer.
 */
package org.fenbetec.core.serializer;

public interface SerializedDataBase {

	void updateData(ReaderBase readerBase);

	void serializeData(WriterBase writerBase);
}
