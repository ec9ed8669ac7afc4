/*
 * Writes upload output to a wrapped stream, first as plain bytes and, after beginZip, through a
 * ZIP archive layered on the same stream. The caller must call beginZip before putEntry,
 * closeEntry or finishZip, and array writes go through the archive only once it exists. close
 * closes the archive first, then the wrapped stream.
 */
package quadazo.transfer.upload;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Extends DataOutputStream with ZipOutputStream
 */

class ZipUploadStream extends DataOutputStream {
	private ZipOutputStream zipOut;
  	private FileUploadJob logger;

	public ZipUploadStream(FileUploadJob task, OutputStream out) {
		super(out);
		logger = task;
	}

	/**
	 * Logs the text through the owning job, then writes the low eight bits of each char.
	 */
	public void writeText(String str) throws IOException {
		logger.logMessage(str);
		super.writeBytes(str);
	}

	public void beginZip() {
		// Wraps the same underlying stream, so anything already written stays as a plain prefix
		// before the archive data.
		zipOut = new ZipOutputStream(out);
		zipOut.setLevel(Deflater.BEST_COMPRESSION);
	}

	public void putEntry(ZipEntry entry) throws IOException {
		zipOut.putNextEntry(entry);
	}

	public void closeEntry() throws IOException {
		zipOut.closeEntry();
	}

	/**
	 * Ends the archive without closing the underlying stream.
	 */
	public void finishZip() throws IOException {
		zipOut.finish();
	}

	public void write(byte[] buf, int offset, int size) throws IOException {
		if (zipOut != null) {
			zipOut.write(buf, offset, size);
		} else {
			super.write(buf, offset, size);
		}
	}

	public void close() throws IOException {
		if (zipOut != null) {
			zipOut.close();
		}
		super.close();
	}
}
