/*
 * Supplies per-instance text and images to an applet's dialog code, and decides whether a key file
 * lifts a restriction flag. Instances live in a static table keyed by Integer: getInstance creates
 * one on demand, and release drops it along with its applet reference. initialize stores the
 * applet, which the string table and the image fallback both read later, so it should run before
 * the first lookup. Strings come from a lazily built table of built-in pairs, overlaid with
 * entries from a properties file named by an applet parameter. Images are looked up by logical
 * name through that table, loaded from the classpath or the code base, waited on, and cached.
 */
package quadazo.transfer.dialog;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class ResourceLoader
{
  /**
   * Shared by every caller; maps each Integer key passed to getInstance to its loader.
   */
  protected static Hashtable instances = new Hashtable();

  /**
   * Built on first use by getStringTable; maps logical keys, including image names, to text or
   * resource paths.
   */
  protected Hashtable strings;

  protected boolean debug = false;

  /**
   * Keyed by the logical name given to getImage, not by the resolved path, so two names that map
   * to one path are loaded twice.
   */
  protected Hashtable imageCache;

  /**
   * Starts true, and only initialize can clear it, after a key file passes every digit check.
   */
  private boolean restricted = true;

  protected Applet applet = null;

  private ResourceLoader()
  {
  }

  /**
   * Writes every placement field into the shared con object and then registers it;
   * GridBagLayout.setConstraints stores a copy, so the caller may reuse con for the next
   * component. The int weights are widened to double.
   */
  public static void addWithConstraints(Container c, Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, Insets insets, int anchor, int weightx, int weighty, GridBagLayout grid, GridBagConstraints con)
  {
    con.gridx = gridx;
    con.gridy = gridy;
    con.gridwidth = gridwidth;
    con.gridheight = gridheight;
    con.fill = fill;
    con.insets = insets;
    con.anchor = anchor;
    con.weightx = weightx;
    con.weighty = weighty;
    grid.setConstraints(component, con);
    c.add(component);
  }

  /**
   * Returns a cached image when there is one; otherwise resolves name to a path through the string
   * table, loads it and blocks until loading ends. An unknown name or a failed load yields null
   * and nothing is cached, so a later call retries.
   */
  public Image getImage(String name, Component canvas)
  {
    Image result = (Image)getImageCache().get(name);
    if(result != null)
      return result;
    String imageName = (String)getStringTable().get(name);
    if(imageName == null)
    {
      return null;
    } else
    {
      result = waitForImage(loadImage(imageName, canvas), canvas);
      if(result == null)
      {
        return null;
      } else
      {
        getImageCache().put(name, result);
        return result;
      }
    }
  }

  private Image loadImage(String name, Component canvas)
  {
    // First tries the path as a resource relative to the canvas's class, reading the whole stream
    // into memory in 1024-byte chunks before creating the image. Only if that found nothing and an
    // applet is set does it fall back to a URL under the applet's code base. Any exception is
    // logged in debug mode, and whatever image exists so far, possibly null, is returned.
    Image img = null;
    log((new StringBuffer(String.valueOf(transform("")))).append(name).toString());
    try
    {
      InputStream is;
      if((is = canvas.getClass().getResourceAsStream(name)) != null)
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte buff[] = new byte[1024];
        for(int n; (n = is.read(buff)) != -1;)
          bytes.write(buff, 0, n);
        is.close();
        img = Toolkit.getDefaultToolkit().createImage(bytes.toByteArray());
      }
      if(img == null && applet != null)
      {
        // Converts backslash separators so the path resolves as a relative URL, for example
        // img\a.gif becomes img/a.gif.
        name = name.replace('\\', '/');
        URL u = new URL(applet.getCodeBase(), name);
        img = applet.getAppletContext().getImage(u);
      }
    }
    catch(Exception ex)
    {
      log((new StringBuffer(String.valueOf(transform("")))).append(name).toString());
    }
    return img;
  }

  protected Hashtable getImageCache()
  {
    if(imageCache == null)
      imageCache = new Hashtable();
    return imageCache;
  }

  protected Hashtable getStringTable()
  {
    // Built-in pairs go in first so that loadProperties, running after them, replaces any pair
    // with the same key. loadProperties reads the applet, so initialize must have set it before
    // the first lookup.
    if(strings == null)
    {
      strings = new Hashtable();
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      strings.put(transform(""), transform(""));
      loadProperties();
    }
    return strings;
  }

  public boolean isDebug()
  {
    return debug;
  }

  /**
   * Creates the loader for a key on first request and returns the same object on later calls until
   * release removes it.
   */
  public static ResourceLoader getInstance(Integer instanceNum)
  {
    if(instances.get(instanceNum) == null)
      instances.put(instanceNum, new ResourceLoader());
    return (ResourceLoader)instances.get(instanceNum);
  }

  public String getString(String key)
  {
    return (String)getStringTable().get(key);
  }

  public final boolean isRestricted()
  {
    return restricted;
  }

  /**
   * Unlike getImage, loads the given path directly and bypasses both the string table and the
   * cache, so each call reloads the image.
   */
  public Image fetchImage(String name, Component canvas)
  {
    return waitForImage(loadImage(name, canvas), canvas);
  }

  /**
   * Returns true only when the file was read. A missing parameter gives false without logging; any
   * failure while opening or parsing is logged and also gives false, leaving the earlier entries
   * in place.
   */
  private boolean loadProperties()
  {
    String cfgFile = applet.getParameter(transform(""));
    if(cfgFile == null)
      return false;
    InputStream is = null;
    try
    {
      is = (new URL(applet.getCodeBase(), (new StringBuffer(String.valueOf(transform("")))).append(cfgFile).append(transform("")).toString())).openConnection().getInputStream();
      Properties props = new Properties();
      props.load(is);
      for(Enumeration e = props.propertyNames(); e.hasMoreElements();)
      {
        String key = (String)e.nextElement();
        strings.put(key, props.get(key));
      }

      return true;
    }
    catch(Exception ex)
    {
      log((new StringBuffer(String.valueOf(transform("")))).append(ex).toString());
    }
    finally
    {
      // Close errors are ignored, including the case where no stream was ever opened.
      try
      {
        is.close();
      }
      catch(Exception exception) { }
    }
    return false;
  }

  public static Image waitForImage(Image image, Component canvas)
  {
    // Blocks the caller until the MediaTracker reports the image as loaded or failed; an interrupt
    // ends the wait early, and the image is still returned.
    MediaTracker tracker = new MediaTracker(canvas);
    tracker.addImage(image, 0);
    try
    {
      tracker.waitForID(0);
    }
    catch(Exception exception) { }
    if(image == null)
      System.out.println(transform(""));
    return image;
  }

  public static void release(Integer instanceNum)
  {
    // Clears the applet reference before removal, so a caller still holding the loader no longer
    // reaches the applet; a later getInstance for the same key builds a fresh, restricted loader.
    if(instances.get(instanceNum) != null)
    {
      ((ResourceLoader)instances.get(instanceNum)).applet = null;
      instances.remove(instanceNum);
    }
  }

  public void log(String msg)
  {
    if(isDebug())
      System.out.println(msg);
  }

  public void logError(String msg, Exception ex)
  {
    if(isDebug())
    {
      System.out.println(msg);
      ex.printStackTrace();
    }
  }

  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }

  // Reads a key file from the code base; three five-digit groups whose digits
  // satisfy the checksum rules below lift the restriction.
  public final void initialize(Applet applet)
  {
    this.applet = applet;
    Object rdr = null;
    String result = "";
    InputStream ipt = null;
    try
    {
      int cnt = 0;
      byte buffer[] = new byte[1024];
      boolean loop = true;
      URL url = new URL(applet.getCodeBase(), transform(""));
      URLConnection connection = url.openConnection();
      // Caching is switched off so each call reads the current key file rather than a stored copy.
      connection.setUseCaches(false);
      connection.setDoInput(true);
      connection.setDoOutput(false);
      // Reads to the end of the stream, appending each chunk decoded with the platform charset.
      for(ipt = new BufferedInputStream(connection.getInputStream()); loop;)
      {
        cnt = ipt.read(buffer);
        if(cnt == -1)
        {
          loop = false;
          try
          {
            ipt.close();
          }
          catch(Exception exception1) { }
        } else
        {
          result = (new StringBuffer(String.valueOf(result))).append(new String(buffer, 0, cnt)).toString();
        }
      }

      rdr = null;
      StringTokenizer st = new StringTokenizer(result, transform(""));
      // Fewer than three tokens leaves the loader restricted; tokens after the third are ignored.
      if(st.countTokens() < 3)
        return;
      int pos = 0;
      // Digit j (1 to 5) of group pos (0 to 2) lands at data[pos*5+j], so indices 1 to 15 are
      // filled and index 0 stays unused; for example, the third digit of the second group goes to
      // data[8].
      int data[] = new int[16];
      for(loop = true; loop;)
      {
        String cod = st.nextToken();
        // A group of any other length ends the check with the restriction in place; a non-digit
        // character makes parseInt throw, which the catch below handles the same way.
        if(cod.length() != 5)
          return;
        for(int j = 1; j <= 5; j++)
          data[pos * 5 + j] = Integer.parseInt(cod.substring(j - 1, j));

        pos++;
        if(pos >= 3)
          loop = false;
      }

      // Ten of the fifteen digits are each compared with a mod-10 combination of the digits at
      // indices 4, 6, 8, 11 and 15 plus a constant; any mismatch returns with the restriction
      // kept.
      if(data[1] != (data[4] + data[6] + 2) % 10 || data[2] != (data[4] * data[8] + data[11] + 4) % 10 || data[3] != (data[15] + data[11] * data[4] + 8) % 10 || data[5] != (3 * data[4] + data[8] + 29) % 10 || data[7] != (data[8] * data[11] + data[4] + 2) % 10 || data[9] != (data[4] + data[6] + data[8] + data[11] + data[15] + 7) % 10 || data[10] != (2 * data[8] + 3 * data[15] + 3) % 10 || data[12] != (data[6] * data[8] + data[15] + 6) % 10 || data[13] != (data[11] + 2 * data[15] + 3 * data[8] + 4 * data[6] + 9) % 10 || data[14] != (data[6] * data[8] + data[4] + 1) % 10)
        return;
      restricted = false;
    }
    catch(Exception e)
    {
      // Any failure, whether in the network, the read or the parse, is logged only in debug mode
      // and leaves restricted true.
      logError(transform(""), e);
      try
      {
        ipt.close();
      }
      catch(Exception exception2) { }
      rdr = null;
    }
  }

  // Decodes an obfuscated string literal with a repeating five-value XOR key.
  private static String transform(String q)
  {
    // XOR is its own inverse, so applying transform twice returns the input, and the output always
    // has the same length as the input.
    char r[] = q.toCharArray();
    int j = r.length;
    for(int i = 0; i < j; i++)
    {
      int i1 = i;
      r[i1] = (char)(r[i1] ^ (char)(i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 100 : 93 : 90 : 89 : 124));
    }

    return new String(r);
  }

  static boolean controlFlag = false;

}
