/*
 * Checks ResourceLoader against applets whose code base is a local folder, and provides stubAt and
 * appletAt for other test classes. One test uses a folder holding a key file that is not a valid
 * key, and another uses a folder that does not exist; both loaders must stay restricted. The other
 * test reads a PNG through a class loader whose stream hands out at most 16 bytes per read, and
 * checks that fetchImage still gets the whole image.
 */
package quadazo.transfer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceLoaderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A stub whose document base and code base are both the given URL, with no parameters and no
	 * applet context.
	 */
	public static AppletStub stubAt(final URL codeBase)
	{
		return new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		};
	}

	public static Applet appletAt(URL codeBase)
	{
		Applet applet = new Applet();
		applet.setStub(stubAt(codeBase));
		return applet;
	}

	/**
	 * PiecemealLoader defines this class again, so resource lookups made through that copy's class
	 * reach PiecemealLoader.
	 */
	public static class Probe extends Canvas
	{
	}

	/**
	 * Defines its own Probe class, whose resources are read from a stream that, like one
	 * from the network, comes in pieces and tells of no more than the piece at hand.
	 */
	private static class PiecemealLoader extends ClassLoader
	{
		private final byte[] resource;
		PiecemealLoader(byte[] resource)
		{
			this.resource = resource;
		}
		Component probe() throws Exception
		{
			// Reads Probe's own class bytes and defines them in this loader; a null name lets the
			// class name come from the bytes.
			byte[] code = Probe.class.getResourceAsStream("ResourceLoaderTest$Probe.class").readAllBytes();
			return (Component) defineClass(null, code, 0, code.length).getDeclaredConstructor().newInstance();
		}
		public InputStream getResourceAsStream(String name)
		{
			// Every resource name gets the same bytes, in a new stream for each call.
			return new ByteArrayInputStream(resource)
			{
				public synchronized int available()
				{
					// available reports at most 16 bytes and each read returns at most 16, so a
					// reader that relies on available or on a single read gets only a piece.
					return Math.min(super.available(), 16);
				}
				public synchronized int read(byte[] b, int off, int len)
				{
					return super.read(b, off, Math.min(len, 16));
				}
			};
		}
	}

	@Test
	public void licenceStaysRestrictedWithoutAValidKey() throws Exception
	{
		// The key file is placed in the folder that serves as the code base.
		FileWriter key = new FileWriter(new File(folder.getRoot(), "key.txt"));
		key.write("12345 67890 13579");
		key.close();
		// A different id is passed to getInstance for each loader in these tests.
		ResourceLoader withFile = ResourceLoader.getInstance(Integer.valueOf(1));
		withFile.initialize(appletAt(folder.getRoot().toURI().toURL()));
		assertTrue(withFile.isRestricted());

		ResourceLoader missing = ResourceLoader.getInstance(Integer.valueOf(2));
		// A code base whose folder does not exist, so no key file can be read there.
		missing.initialize(appletAt(new File(folder.getRoot(), "absent/").toURI().toURL()));
		assertTrue(missing.isRestricted());
	}

	@Test
	public void imageIsReadWholeFromAStreamThatComesInPieces() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 30 image; checking a width of 40 after fetching shows that the image was decoded
		// in full.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		Component probe = new PiecemealLoader(png.toByteArray()).probe();
		assertEquals(40, ResourceLoader.getInstance(Integer.valueOf(3)).fetchImage("/logo.png", probe).getWidth(null));
	}
}
