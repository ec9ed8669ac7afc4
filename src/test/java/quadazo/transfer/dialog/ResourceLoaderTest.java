package quadazo.transfer.dialog;

import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceLoaderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Applet appletAt(final URL codeBase)
	{
		Applet applet = new Applet();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		return applet;
	}

	@Test
	public void licenceStaysRestrictedWithoutAValidKey() throws Exception
	{
		FileWriter key = new FileWriter(new File(folder.getRoot(), "key.txt"));
		key.write("12345 67890 13579");
		key.close();
		ResourceLoader withFile = ResourceLoader.getInstance(Integer.valueOf(1));
		withFile.initialize(appletAt(folder.getRoot().toURI().toURL()));
		assertTrue(withFile.isRestricted());

		ResourceLoader missing = ResourceLoader.getInstance(Integer.valueOf(2));
		missing.initialize(appletAt(new File(folder.getRoot(), "absent/").toURI().toURL()));
		assertTrue(missing.isRestricted());
	}
}
