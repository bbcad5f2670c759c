/*
 * Blob kinds a consumer can write; getById maps an ordinal to a constant.
 */
package com.lanvovel.output.azure.blob;

public enum BlobType {
	APPEND, BLOCK;

	/**
	 * 0 gives APPEND and 1 gives BLOCK; other values throw ArrayIndexOutOfBoundsException.
	 */
	public static BlobType getById(final int id) {
		return BlobType.values()[id];
	}
}
