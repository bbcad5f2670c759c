package com.lanvovel.output.azure.blob;

// TODO skeleton, to be written
public class AzureBlobOutput {

	public BlobClient getAppendClient(String blobName, ClientSettings settings) {
		throw new UnsupportedOperationException();
	}

	public BlobClient getBlockClient(String blobName, ClientSettings settings) {
		throw new UnsupportedOperationException();
	}
}
