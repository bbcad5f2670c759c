/*
 * Thrown by BlobClient.put once a failed block write marked the blob invalid.
 */
package com.lanvovel.output.azure.blob;

public class InvalidAzureBlobStateException extends AzureBlobException {

	public InvalidAzureBlobStateException(String message) {
		super(message);
	}
}
