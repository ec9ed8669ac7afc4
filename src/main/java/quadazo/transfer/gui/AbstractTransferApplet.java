/*
 * Sets up a file-transfer applet by reading applet parameters into a TransferTask engine and a
 * file chooser dialog, and keeps track of how far setup has got. init asserts the platform
 * permissions, then calls startup, which fills in the engine step by step: request headers, local
 * settings, engine options, transfer mode, proxy, a subclass hook, and finally the redirect URLs.
 * After startup, init builds the dialog, passes page and browser details to the engine, and marks
 * the applet pending. start and stop run and halt the engine thread. destroy releases the
 * per-instance ResourceLoader entry that is keyed by instanceKey.
 */
package quadazo.transfer.gui;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

import quadazo.transfer.dialog.ResourceLoader;
import quadazo.transfer.upload.TransferTask;

public abstract class AbstractTransferApplet extends Applet
{
  /**
   * Browser window handle, set in startup when it can be obtained. loadConfiguration reads a
   * background colour through it. stop clears it.
   */
  protected JSObject window;
  protected boolean enabled = false;
  protected String label;
  private boolean allowedToSelectDirectories, allowedToRemoveFiles, allowedToShowCompleteDialog, allowedToShowFiles, allowedToShowTransferStatus, showTransferButton;
  private String directory, title;
  private TransferTask engine;
  private URL url;
  protected Dimension size;

  protected FileChooserFrame fileDialog;
  private Vector filters;
  private Hashtable fileIcons;

  /**
   * -1 means not initialized, 0 means pending (init has finished), 1 is set through
   * setInitialized(true); isInitialized and isPending test for 1 and 0.
   */
  private int initState = -1;
  private boolean destroyed;
  /**
   * Key for this applet's ResourceLoader instance and the engine session; destroy releases it.
   */
  protected Integer instanceKey;

  public AbstractTransferApplet()
  {
    // Built from hashCode, so every ResourceLoader lookup and the engine session id use the same
    // key for the life of this object.
    instanceKey = new Integer(hashCode());

    label = decrypt(""); //Default label text
    allowedToShowFiles = false;
    allowedToRemoveFiles = true;
    filters = new Vector();
    fileIcons = new Hashtable();
    directory = "";
    fileDialog = null;
    initState = -1;
    destroyed = false;
    url = null;
  }

  public AbstractTransferApplet(TransferTask engine)
  {
    this();
    // The engine is tagged with the session key before it is stored, so its work can be matched to
    // this applet's loader entry.
    engine.setSessionId(instanceKey);
    this.engine = engine;
  }

  /**
   * Sets initState back to -1 so that isInitialized and isPending both report false from now on,
   * then disposes the dialog and frees the loader entry before the Applet teardown.
   */
  public void destroy()
  {
    logMessage(decrypt(""));
    destroyed = true;
    initState = -1;
    if (fileDialog != null)
      fileDialog.dispose();
    ResourceLoader.release(instanceKey);
    super.destroy();
  }

  Integer getInstanceKey()
  {
    return instanceKey;
  }

  public String getDirectory()
  {
    return directory;
  }

  /**
   * Returns null when the engine has no error URL; otherwise returns the URL's string form.
   */
  public String getErrorURL()
  {
    if (getEngine().getErrorUrl() != null)
    {
      return getEngine().getErrorUrl().toString();
    }

    return null;
  }

  public Hashtable getFileIcons()
  {
    return fileIcons;
  }

  public Vector getFilters()
  {
    return filters;
  }

  public String getFinalURL()
  {
    if (getEngine().getFinalUrl() != null)
    {
      return getEngine().getFinalUrl();
    }

    return null;
  }

  public boolean getIsAllowedToRemoveFiles()
  {
    return allowedToRemoveFiles;
  }

  public boolean getIsAllowedToSelectDirectories()
  {
    return allowedToSelectDirectories;
  }

  public boolean getIsAllowedToShowCompleteDialog()
  {
    return allowedToShowCompleteDialog;
  }

  public boolean getIsAllowedToShowFiles()
  {
    return allowedToShowFiles;
  }

  public boolean getIsAllowedToShowTransferStatus()
  {
    return allowedToShowTransferStatus;
  }

  public boolean getIsURLTransfer()
  {
    return getEngine().isUrlTransfer();
  }

  protected TransferTask getEngine()
  {
    return engine;
  }

  /**
   * A single row with three entries, following the Applet convention of name, type and
   * description.
   */
  public String[][] getParameterInfo()
  {
    String aParam[][] =
      {
      {
      decrypt(""),
      decrypt(""),
      decrypt("")}
    };
    return (aParam);
  }

  public abstract int[] getSelectedFiles();

  /**
   * Returns null when the subclass reports null, an empty string for an empty array, and otherwise
   * the indices appended in array order.
   */
  public String getSelectedFilesAsString()
  {
    String result = "";
    int[] selectedFiles = getSelectedFiles();

    if (selectedFiles == null)
    {
      return null;
    }

    if (selectedFiles.length == 0)
    {
      return result;
    }

    result += selectedFiles[0];

    for (int i = 1; i < selectedFiles.length; i++)
    {
      result += ("" + selectedFiles[i]);
    }

    return result;
  }

  /**
   * If the permission check fails, init logs it and then either redirects or shows a status
   * message; it returns with initState still -1, so the engine is never configured.
   */
  public void init()
  {
    System.out.print(getAppletInfo());
    applyDebugSetting();
    boolean permitted = false;
    try
    {
      PolicyEngine.assertPermission(PermissionID.SYSTEM);
      permitted = true;
    }
    catch (Exception ex)
    {
      logError(decrypt(""), ex);
    }
    if (!permitted)
    {
      // Without the permission, redirect to the url parameter if there is
      // one; otherwise show the error in the status bar
      url = getURLParameter(decrypt(""), (URL) null);
      if (url == null)
      {
        getAppletContext().showStatus(ResourceLoader.getInstance(instanceKey).getString(decrypt("")));
      }
      else
      {
        getAppletContext().showDocument(url, decrypt(""));
      }
      return;
    }
    PolicyEngine.assertPermission(PermissionID.FILEIO);
    PolicyEngine.assertPermission(PermissionID.SYSTEM);
    // startup must come first, because the dialog constructor reads the directory-selection flag
    // that loadConfiguration sets.
    startup();
    // The dialog is built only once; stop only hides it, so a later init reuses the existing
    // frame.
    if (fileDialog == null)
    {
      String title = getStringParameter(decrypt(""), ResourceLoader.getInstance(instanceKey).getString(decrypt("")));
      fileDialog = new FileChooserFrame(title, true, getIsAllowedToSelectDirectories(), instanceKey);
      fileDialog.showRootEntries = getBooleanParameter(decrypt(""), false);
      fileDialog.acceptSpecialNames = getBooleanParameter(decrypt(""), false);
    }
    getEngine().setOriginalUrl(getDocumentBase());
    getEngine().setAborted(System.getProperty(decrypt("")).startsWith(decrypt("")));
    if (System.getProperty(decrypt("")) != null && System.getProperty(decrypt("")).equalsIgnoreCase(decrypt("")))
    {
      getEngine().setReferrer(decrypt(""));
    }
    else
    {
      getEngine().setReferrer(System.getProperty(decrypt("")));
    }
    // The applet stays pending until a subclass calls setInitialized(true).
    initState = 0;
  }

  protected boolean isDestroyed()
  {
    return destroyed;
  }

  public boolean isFileDialogOpen()
  {
    return fileDialog != null && fileDialog.isShowing();
  }

  public boolean isInitialized()
  {
    if (initState != 1)
      return false;
    return true;
  }

  protected boolean isPending()
  {
    if (initState != 0)
      return false;
    return true;
  }

  protected boolean isTransferAborted()
  {
    return getEngine().isAborted();
  }

  /**
   * Any engine state other than idle counts as transferring.
   */
  public boolean isTransferring()
  {
    if (getEngine().isIdle())
    {
      return false;
    }

    return true;
  }

  protected abstract void refresh();

  protected boolean getBooleanParameter(String name, boolean defaultValue)
  {
    // Process boolean parameter.  Returns the parameter's boolean value if it is present, else returns defaultValue
    String param = getParameter(name);
    if (param != null)
    {
      return Boolean.valueOf(param).booleanValue();
    }
    return defaultValue; //return defaultValue if param is not present
  }

  /**
   * Only the six characters after the first are parsed as RGB hex. For example, FF8000 gives n =
   * 16744448, which is red 255, green 128, blue 0. A value of the wrong length or with bad hex
   * digits returns defaultColor.
   */
  protected Color getColorParameter(String name, Color defaultColor)
  {
    // Process color parameter.  Value is 7 characters long: a prefix character followed by six hex digits
    String param = getParameter(name);
    if (param != null && param.length() == 7 && param.startsWith(""))
    {
      try
      {
        int n = Integer.parseInt(param.substring(1), 16);
        return new Color(n);
      }
      catch (NumberFormatException nfe)
      {
      }
    }
    return defaultColor; //return defaultColor if param is not present or is invalid
  }

  /**
   * Any parse failure, including a number outside the int range, returns defaultValue.
   */
  protected int getIntParameter(String name, int defaultValue)
  {
    // Process integer parameter.  Returns value of parameter if it is present and is a number, else returns defaultValue
    String param = getParameter(name);
    if (param != null)
    {
      try
      {
        return Integer.parseInt(param);
      }
      catch (Exception ex)
      {
      }
    }
    return defaultValue; //return defaultValue if param is not present
  }

  protected long getLongParameter(String name, long defaultValue)
  {
    // Process long parameter.  Returns value of parameter if it is present and is a long, else returns defaultValue
    String param = getParameter(name);
    if (param != null)
    {
      try
      {
        return Long.parseLong(param);
      }
      catch (Exception ex)
      {
      }
    }
    return defaultValue; //return defaultValue if param is not present
  }

  protected String getStringParameter(String paramName, String defaultValue)
  {
    // Process string parameter.  Returns value of parameter if it is present, else returns defaultValue
    String param = getParameter(paramName);
    if (param != null)
    {
      return param; //return parameter if it is present
    }
    return defaultValue; //return defaultValue if param is not present
  }

  /**
   * First tries the string as an absolute URL, then resolves it against the page's document base,
   * so a bare file name points into the page's directory. Returns null for null input or when both
   * attempts fail.
   */
  protected URL toURL(String param)
  {
    if (param != null)
    {
      try
      {
        return new URL(param);
      }
      catch (MalformedURLException ex)
      {
        try
        {
          return new URL(getDocumentBase(), param);
        }
        catch (MalformedURLException ex2)
        {
        }
      }
    }

    return null;
  }

  /**
   * Resolves the value the same way as toURL, but returns defaultValue instead of null when
   * parsing fails.
   */
  protected URL getURLParameter(String paramName, URL defaultValue)
  {
    // Process URL parameter.  Returns value of parameter if it is present and is a valid URL, else returns defaultValue
    String param = getParameter(paramName);
    if (param != null)
    {
      try
      {
        return new URL(param);
      }
      catch (MalformedURLException ex)
      {
        try
        {
          return new URL(getDocumentBase(), param);
        }
        catch (MalformedURLException ex2)
        {
        }
      }
    }

    return defaultValue; //return defaultValue if param is not present or is invalid
  }

  /**
   * The timeout (default 300000) is set only in socket mode. URL-transfer mode is always the
   * opposite of the socket flag. The buffer size defaults to 2048.
   */
  protected void configureTransfer()
  {
    boolean socketTransfer = getBooleanParameter(decrypt(""), true);
    int timeout = getIntParameter(decrypt(""), 300000);
    if (socketTransfer)
    {
      getEngine().setTimeout(timeout);
    }
    getEngine().setUrlTransfer(!socketTransfer);
    int bufferSize = getIntParameter(decrypt(""), 2048);
    getEngine().setBufferSize(bufferSize);
  }

  /**
   * Reads numbered parameters starting at 1 and stops at the first index that is missing. If
   * entries 1, 2 and 4 exist, only 1 and 2 are read. Each entry is split at the first separator
   * into a header name and value; entries without a separator are skipped.
   */
  protected void loadHeaders()
  {
    for (int index = 1; getStringParameter(decrypt("") + index, null) != null; index++)
    {
      String header = getStringParameter(decrypt("") + index, null);
      if (header.indexOf("") != -1)
      {
        int separator = header.indexOf("");
        getEngine().addHeader(header.substring(0, separator), header.substring(separator + 1));
      }
    }
  }

  /**
   * Called from init before the permission check and again from startup, so debug logging follows
   * the parameter even when init exits early.
   */
  protected void applyDebugSetting()
  {
    boolean debugEnabled = getBooleanParameter(decrypt(""), false);
    ResourceLoader.getInstance(instanceKey).setDebug(debugEnabled);
  }

  /**
   * Runs after the proxy settings and before applyUrls, so any error or final URL parameter that
   * is present replaces a value set here.
   */
  protected void onSetup()
  {
    // one extra hook for descendant classes
  }

  /**
   * The directory is cleared to empty when it names something that is not an existing directory,
   * unless the override parameter is true. Filters and icons are added to the existing
   * collections, so a second call adds the same entries again.
   */
  protected void loadConfiguration()
  {
    String newDirectory = getStringParameter(decrypt(""), "");
    allowedToSelectDirectories = getBooleanParameter(decrypt(""), true);
    allowedToShowFiles = getBooleanParameter(decrypt(""), true);
    allowedToShowCompleteDialog = getBooleanParameter(decrypt(""), true);
    allowedToShowTransferStatus = getBooleanParameter(decrypt(""), true);
    directory = newDirectory;
    boolean removedAllowed = getBooleanParameter(decrypt(""), false);
    if (!removedAllowed && !directory.equals("") && !((new File(directory)).isDirectory()))
    {
      logMessage(decrypt("") + directory);
      directory = "";
    }
    allowedToRemoveFiles = getBooleanParameter(decrypt(""), true);

    for (int filterIndex = 1; getStringParameter(decrypt("") + filterIndex, null) != null; filterIndex++)
    {
      filters.addElement(getStringParameter(decrypt("") + filterIndex, null));
    }

    for (int iconIndex = 1; getStringParameter(decrypt("") + iconIndex, null) != null; iconIndex++)
    {
      String iconLine = getStringParameter(decrypt("") + iconIndex, null);
      // The image name is the trimmed text before the first separator; the text from that
      // separator onward is split into file extensions.
      Image newIcon = ResourceLoader.getInstance(instanceKey).getImage(iconLine.substring(0, iconLine.indexOf("")).trim(), this);
      if (newIcon != null)
      {
        StringTokenizer t = new StringTokenizer(iconLine.substring(iconLine.indexOf("")), decrypt(""));
        while (t.hasMoreTokens())
        {
          // set ext in lowercase
          String ext = t.nextToken().toLowerCase();

          // Extensions are stored in lowercase, so lookups must lowercase too; if an extension
          // appears on a later line, that line's image replaces the earlier one.
          fileIcons.put(ext, newIcon);
        }
      }
    }

    Color bg = getColorParameter(decrypt(""), null);
    if (bg != null)
      setBackground(bg);
    else
    {
      // Without a colour parameter, the colour is read through the browser window. If window is
      // null or the value cannot be parsed, the exception is logged and the background stays as it
      // was.
      try
      {
        String par = (String) ((JSObject) window.getMember(decrypt(""))).getMember(decrypt(""));
        setBackground(new Color(Integer.parseInt(par.substring(1), 16)));
      }
      catch (Exception ex)
      {
        logError(decrypt(""), ex);
      }
    }

    showTransferButton = getBooleanParameter(decrypt(""), true);
  }

  /**
   * Uses the same numbering and separator rules as loadHeaders, but passes each pair to the engine
   * as a parameter instead of a header.
   */
  protected void loadEngineOptions()
  {
    for (int index = 1; getStringParameter(decrypt("") + index, null) != null; index++)
    {
      String option = getStringParameter(decrypt("") + index, null);
      if (option.indexOf("") != -1)
      {
        int separator = option.indexOf("");
        getEngine().addParam(option.substring(0, separator), option.substring(separator + 1));
      }
    }
  }

  /**
   * The steps run in a fixed order: the debug flag and ResourceLoader initialization come before
   * anything that logs or loads images, and applyUrls runs last so its parameters win over
   * onSetup.
   */
  protected void startup()
  {
    PolicyEngine.assertPermission(PermissionID.FILEIO);
    PolicyEngine.assertPermission(PermissionID.SYSTEM);
    try
    {
      window = JSObject.getWindow(this);
      getEngine().setJsObject(window);
    }
    catch (Exception ex)
    {
      // If the browser window is unavailable, window stays null; loadConfiguration's fallback
      // catches the resulting failure.
      logError(decrypt(""), ex); // not vital
    }
    applyDebugSetting();
    ResourceLoader.getInstance(instanceKey).initialize(this);
    loadHeaders();
    loadConfiguration();
    loadEngineOptions();
    configureTransfer();
    applyProxySettings();
    onSetup();
    applyUrls();
  }

  /**
   * The applet parameter is applied first. When the checked system property matches, a proxy URL
   * built from the system host and port replaces it and forces the proxy on. Any failure there is
   * logged and leaves the parameter-based settings in place.
   */
  protected void applyProxySettings()
  {
    URL proxyUrl = getURLParameter(decrypt(""), (URL) null);
    if (proxyUrl != null)
    {
      getEngine().setProxyUrl(proxyUrl);
    }

    getEngine().setProxyEnabled(getBooleanParameter(decrypt(""), false));
    try
    {
      if (System.getProperty(decrypt("")) != null && System.getProperty(decrypt("")).equals(decrypt("")))
      {
        String proxyHost = System.getProperty(decrypt(""));
        // Parsing through Double accepts values such as 8080.0; intValue drops the fraction.
        int proxyPort = Double.valueOf(System.getProperty(decrypt(""))).intValue();
        getEngine().setProxyUrl(new URL(decrypt("") + proxyHost + "" + proxyPort));
        getEngine().setProxyEnabled(true);
      }
    }
    catch (Exception ex)
    {
      logError(decrypt(""), ex);
    }

  }

  /**
   * An engine setting is changed only when its parameter is present; url itself is always
   * reassigned and becomes null when its parameter is missing.
   */
  protected void applyUrls()
  {
    URL errorURL = null;
    URL finalURL = null;
    String successURL = null;

    errorURL = getURLParameter(decrypt(""), (URL) null);
    if (errorURL != null)
    {
      getEngine().setErrorUrl(errorURL);
    }

    finalURL = getURLParameter(decrypt(""), (URL) null);
    if (finalURL != null)
    {
      getEngine().setFinalUrl(finalURL.toString());
    }

    successURL = getStringParameter(decrypt(""), (String) null);
    if (successURL != null)
    {
      getEngine().setStatus(getStringParameter(decrypt(""), (String) null));
    }

    url = getURLParameter(decrypt(""), (URL) null);
  }

  protected void logMessage(String message)
  {
    ResourceLoader.getInstance(instanceKey).log(message);
  }

  protected void logError(String message, Exception e)
  {
    ResourceLoader.getInstance(instanceKey).logError(message, e);
  }

  /**
   * Only resets the engine; unlike stop, it leaves the engine thread running.
   */
  protected void shutdownEngine()
  {
    getEngine().reset();
  }

  public void setDirectory(String directory)
  {
    this.directory = directory;
  }

  /**
   * Returns false when the string is null or cannot be resolved; otherwise returns whatever the
   * engine reports from accepting the URL.
   */
  public boolean setErrorURL(String errorURL)
  {
    URL url = toURL(errorURL);

    if (url != null)
    {
      return getEngine().setErrorUrl(url);
    }

    return false;
  }

  /**
   * Calls made before setInitialized(true) are ignored.
   */
  public void setFileDialogTitle(String title)
  {
    if (isInitialized())
    {
      fileDialog.setTitle(title);
    }
  }

  public boolean setFinalURL(String finalURL)
  {
    URL url = toURL(finalURL);

    if (url != null)
    {
      return getEngine().setFinalUrl(url.toString());
    }

    return false;
  }

  /**
   * Only init sets the pending state 0; this method moves between 1 and -1.
   */
  protected void setInitialized(boolean value)
  {
    // 1 = initialized, -1 = not initialized
    initState = value ? 1 : -1;
  }

  public boolean shouldShowTransferButton()
  {
    return showTransferButton;
  }

  /**
   * The engine thread is started before the Applet start.
   */
  public void start()
  {
    getEngine().startThread();
    super.start();
  }

  /**
   * Hides the dialog but keeps it, resets the engine before stopping its thread, and drops the
   * window handle that startup obtained.
   */
  public void stop()
  {
    logMessage(decrypt(""));
    if (fileDialog != null)
      fileDialog.setVisible(false);
    getEngine().reset();
    getEngine().stopThread();
    window = null;
    super.stop();
  }

  /**
   * Each character is XORed with one of five constants, chosen by its index modulo 5. Because XOR
   * undoes itself, applying the method twice gives back the input.
   */
  private static String decrypt(String args)
  {
    // XOR with a repeating five-value key
    char[] accum = args.toCharArray();
    int len = accum.length;

    for (int i = 0; i < len; i++)
    {
      char s1 = accum[i];

      switch (i % 5)
      {
        case 0:
          accum[i] = (char) (s1 ^ '\121');
          break;

        case 1:
          accum[i] = (char) (s1 ^ '\062');
          break;

        case 2:
          accum[i] = (char) (s1 ^ '\131');
          break;

        case 3:
          accum[i] = (char) (s1 ^ '\056');
          break;

        default:
          accum[i] = (char) (s1 ^ '\173');
      }
    }
    return new String(accum);
  }

  static boolean debugMode = false;
}
