package gridfactory.common;

/**
 * Receives the progress of downloads. Implemented by the library's caller.
 */
public interface TransferStatusUpdateControl {

	/**
	 * @param url The URL being downloaded
	 * 
	 * @param bytesTransferred The number of bytes transferred so far
	 */
	void updateTransferStatus(String url, long bytesTransferred);
}
