/*
 * Unchecked base type of the blob output exceptions, carrying only a message.
 */
package com.lanvovel.output.azure.blob;

public class AzureBlobException extends RuntimeException {

	public AzureBlobException(String message) {
		super(message);
	}
}
