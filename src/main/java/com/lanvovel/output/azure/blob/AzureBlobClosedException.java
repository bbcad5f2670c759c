/*
 * Blob output exception subtype with only a message, catchable as AzureBlobException.
 */
package com.lanvovel.output.azure.blob;

public class AzureBlobClosedException extends AzureBlobException {

	public AzureBlobClosedException(String message) {
		super(message);
	}
}
