// Stand-in for the browser that hosts the applet: it does the browser's part and no more.
// It starts quadazo.transfer.gui.UploadUI in a Frame, with parameters from name=value
// arguments and the current folder as code base and document base; showStatus and
// showDocument print what they are given. There is no page scripting.
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import quadazo.transfer.gui.UploadUI;

public class AppletHost implements AppletStub, AppletContext
{
	private Hashtable parameters = new Hashtable();
	private Hashtable streams = new Hashtable();
	private URL base;
	private Applet applet;

	public static void main(String[] args) throws Exception
	{
		final AppletHost host = new AppletHost();
		for (int i = 0; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			if (eq != -1)
			{
				host.parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}
		host.base = new File(".").getCanonicalFile().toURI().toURL();
		host.applet = new UploadUI();
		host.applet.setStub(host);
		final Frame frame = new Frame("Applet host");
		frame.add(host.applet);
		frame.setSize(480, 320);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				host.applet.stop();
				host.applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		host.applet.init();
		frame.setVisible(true);
		host.applet.start();
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return base;
	}

	public URL getCodeBase()
	{
		return base;
	}

	public String getParameter(String name)
	{
		return (String) parameters.get(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
		// the applet has taken the new size itself; the frame's layout keeps it filled
	}

	public AudioClip getAudioClip(URL url)
	{
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration getApplets()
	{
		Vector applets = new Vector();
		applets.addElement(applet);
		return applets.elements();
	}

	public void showDocument(URL url)
	{
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target)
	{
		System.out.println("showDocument: " + url + " in " + target);
	}

	public void showStatus(String status)
	{
		System.out.println("showStatus: " + status);
	}

	public void setStream(String key, InputStream stream)
	{
		streams.put(key, stream);
	}

	public InputStream getStream(String key)
	{
		return (InputStream) streams.get(key);
	}

	public Iterator getStreamKeys()
	{
		return streams.keySet().iterator();
	}
}
