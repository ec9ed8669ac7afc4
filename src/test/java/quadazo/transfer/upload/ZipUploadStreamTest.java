/*
 * Writes a text header and then two zip entries through ZipUploadStream into memory, and reads
 * them back. The header must come out as plain bytes ahead of the zip data. ZipInputStream then
 * reads the entries starting at offset 6, which is the header's length.
 */
package quadazo.transfer.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class ZipUploadStreamTest
{
	@Test
	public void entriesReadBackAfterTheTextHeader() throws Exception
	{
		FileUploadJob job = new FileUploadJob();
		job.setSessionId(Integer.valueOf(8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipUploadStream stream = new ZipUploadStream(job, out);
		stream.writeText("head\r\n");
		// The zip data starts here, directly after the text header.
		stream.beginZip();
		stream.putEntry(new ZipEntry("a.txt"));
		stream.write("alpha".getBytes(), 0, 5);
		stream.closeEntry();
		stream.putEntry(new ZipEntry("b.txt"));
		stream.write("beta".getBytes(), 0, 4);
		stream.closeEntry();
		stream.finishZip();

		byte[] bytes = out.toByteArray();
		assertEquals("head\r\n", new String(bytes, 0, 6));
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes, 6, bytes.length - 6));
		assertEquals("a.txt", in.getNextEntry().getName());
		assertEquals("alpha", new String(in.readAllBytes()));
		assertEquals("b.txt", in.getNextEntry().getName());
		assertEquals("beta", new String(in.readAllBytes()));
		// There is no third entry; the archive ends after b.txt.
		assertNull(in.getNextEntry());
	}
}
