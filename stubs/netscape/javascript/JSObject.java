// Stand-in for the browser's LiveConnect object. The applet host in stubs/ has no page
// scripting, so getWindow says so with an unchecked exception and no page object exists.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		throw new UnsupportedOperationException("no page scripting in this host");
	}

	public abstract Object getMember(String name);

	public abstract void setMember(String name, Object value);

	public abstract Object call(String name, Object[] args);
}
