/*
 * Implementations return true on success. CacheFileTool writes the version before Serialize runs,
 * so they write only their own data.
 */
package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Data that CacheFileTool writes to and reads from a cache file. Deserialize gets the version the
 * file was written with.
 */
public interface ISerializable {
	boolean Serialize(DataOutputStream writer) throws IOException;

	boolean Deserialize(DataInputStream reader, int version) throws IOException;
}
