/*
 * Blob output exception subtype with only a message, catchable as AzureBlobException.
 */
package com.lanvovel.output.azure.blob;

public class AzureBlobSizeExceededException extends AzureBlobException {

	public AzureBlobSizeExceededException(String message) {
		super(message);
	}
}
