/*
 * Checks that an UploadUI applet whose init stops with an IllegalArgumentException can still be
 * stopped and destroyed without throwing.
 */
package quadazo.transfer.gui;

import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import quadazo.transfer.dialog.ResourceLoaderTest;

public class UploadUITest
{
	@Test
	public void appletStopsAndIsDestroyedAfterItsInitEndedEarly() throws Exception
	{
		UploadUI ui = new UploadUI();
		// The code base is the working directory.
		ui.setStub(ResourceLoaderTest.stubAt(new File(".").toURI().toURL()));
		try
		{
			ui.init();
			fail("the file chooser needs a hidden string");
		}
		catch (IllegalArgumentException stopsAtAHiddenString)
		{
		}
		ui.stop();
		ui.destroy();
	}
}
