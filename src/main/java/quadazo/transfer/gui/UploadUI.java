package quadazo.transfer.gui;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Cursor;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import netscape.javascript.JSObject;

import quadazo.transfer.dialog.ChoiceDialog;
import quadazo.transfer.dialog.ResourceLoader;
import quadazo.transfer.upload.FileUploadJob;

/**
 * Subclass of the Applet class which actually implements
 * the GUI and the features that the external JavaScript
 * API needs access to.
 */
public class UploadUI extends AbstractTransferApplet {
    /**
     * Vector of file paths to go in the file
     * listing when the applet first activates.
     */
    private Vector fileList = new Vector();

    private boolean allowedToAddFiles = true;

    /**
     * File mask used to filter files.
     */
    private String fileMask = "";

    private java.util.Vector fileNames;

    private String label;

    /**
     * Wrapper window for the FileList component.
     */
    private FilePickerPanel fileListWindow = null;

    /**
     * Dialog shown during the transfer,
     * which hosts the progress meter.
     */
    private UploadFrame transferDialog = null;

    /**
     * Object associated with the upload request.
     */
    private Object formKey;

    private String formName;

    private boolean showEstimatedTime;
    private boolean usingZip;

    /**
     * Text that getAppletInfo() appends; what it held is not known.
     */
    private String appletInfo = "";

    /**
     * Creates the applet with a file upload engine.
     */
    public UploadUI() {
        super(new FileUploadJob());
    }

    // file pickers --------------------------

    /**
     * Add one source path entry to the list of files we will upload.
     */
    public synchronized boolean addFileToUpload(String path) {
        // don't allow addPath if we are transferring
        if (isInitialized() && !isTransferring()) {
            // addPath to selection
            return fileListWindow.addPath(path, true);
        }

        return false;
    }

    /**
     * Add one source path entry to the list of files we will upload.
     */
    public synchronized boolean addFileToUpload(String path, boolean includeSubdirs) {
        // don't allow addPath if we are transferring
        if (isInitialized() && !isTransferring()) {
            // addPath to selection
            return fileListWindow.addPath(path, includeSubdirs);
        }

        return false;
    }

    /**
     * Overrides the superclass destroy() method to log a message and close the dialogs.
     */
    public void destroy() {
        logMessage(decodeString(""));

        // close dialogs
        if (transferDialog != null) {
            transferDialog.dispose();
        }
        if (fileListWindow != null) {
            fileListWindow.releaseResources();
        }

        // let superclass destroy things
        super.destroy();
    }

    /**
     * Displays information about the applet.
     *
     * @return The applet information
     */
    public String getAppletInfo() {
        return new StringBuffer(decodeString("")).append(appletInfo).toString();
    }

    /**
     * Called from JavaScript to ask how many files we are uploading.
     */
    public int getFileCount() {
        if (isInitialized()) {
            return fileListWindow.getFileCount();
        }

        return -1;
    }

    /**
     * Return the date of source file #index.
     */
    public String getFileDate(int index) {
        if (isInitialized()) {
            return fileListWindow.getFileDate(index);
        } else {
            return null;
        }
    }

    /**
     * Return the file mask used to filter files.
     */
    public String getFileMask() {
        return fileMask;
    }

    public boolean getShouldShowEstimatedTime() {
        return showEstimatedTime;
    }

    public boolean getIsUsingZip() {
        return usingZip;
    }

    /**
     * Return the name of source file #index.
     */
    public String getFileName(int index) {
        if (isInitialized()) {
            return fileListWindow.getFileName(index);
        } else {
            return null;
        }
    }

    /**
     * Return the size of source file #index.
     */
    public double getFileSize(int index) {
        if (isInitialized()) {
            return fileListWindow.getFileSizeKb(index);
        } else {
            return -1.0;
        }
    }

    /**
     * Gets an array of Strings describing which files have been picked for upload.
     */
    protected String[] getQueuedFiles() {
        String[] array = new String[fileList.size()];

        Enumeration i = fileList.elements();
        int j = 0;

        while (i.hasMoreElements()) {
            array[j] = (String) i.nextElement();
            j++;
        }

        return array;
    }

    public boolean getIsAllowedToAddFiles() {
        return allowedToAddFiles;
    }

    /**
     * Returns the current upload overall completion percentage.
     */
    public int getPercentComplete() {
        if (isInitialized()) {
            return transferDialog.getPercent();
        } else {
            return 0;
        }
    }

    /**
     * Returns an integer array filled with the one-based indexes of the selected files.
     */
    public int[] getSelectedFiles() {
        if (isInitialized()) {
            int[] indexList = fileListWindow.getSelectedIndices();
            int[] oneBasedList = new int[indexList.length];

            for (int i = 0; i < indexList.length; i++) {
                oneBasedList[i] = indexList[i] + 1;
            }

            return oneBasedList;
        }

        return null;
    }

    /**
     * Return a string representation of the server URL.
     */
    public String getUploadURL() {
        if (((FileUploadJob) getEngine()).getUploadUrl() != null) {
            return ((FileUploadJob) getEngine()).getUploadUrl().toString();
        } else {
            return null;
        }
    }

    /**
     * Called by the browser or applet viewer to inform
     * this applet that it has been loaded into the system. It is always
     * called before the first time that the <code>start() </code> method is
     * called.
     */
    public void init() {
        // let superclass do things first
        super.init();

        if (!isPending()) {
            return;
        }

        PolicyEngine.assertPermission(PermissionID.SYSTEM);

        // create windows
        if (getIsAllowedToShowFiles()) {
            fileListWindow = new FilePickerPanel(getQueuedFiles(), this, fileDialog);
            fileListWindow.setVisible(true);
        } else {
            resize(1, 1);
            String selectButtonLabel = getStringParameter(decodeString(""),
                    ResourceLoader.getInstance(instanceKey).getString(decodeString("")));
            fileListWindow = new FilePickerPanel(selectButtonLabel, getQueuedFiles(), this, fileDialog);
            fileListWindow.setWindowIcon(ResourceLoader.getInstance(instanceKey).getImage(decodeString(""), this));
        }

        // create dialog
        transferDialog = new UploadFrame((FileUploadJob) getEngine(), this);

        // set window icon
        fileDialog.setIconImage(ResourceLoader.getInstance(instanceKey).getImage(decodeString(""), this));

        // we're ready to start
        setInitialized(true);
    }

    /**
     * Return true if the file list window is shown.
     */
    public boolean isFileListShown() {
        return fileListWindow.isShowing();
    }

    /**
     * Call to programmatically have the applet invoke the file browser dialog.
     */
    public void openFileDialog() {
        if (isInitialized()) {
            fileListWindow.showFileChooser();
        }
    }

    protected void refresh() {
        // keep track of whether we have shown the user anything yet notifying them that we're done
        boolean completionDialogShown = false;

        // get engine's state before resetting it
        String errMessage = getEngine().getLastMessage();

        String redirectUrlPrefix = getEngine().getFinalUrl();

        if (!getEngine().isCompleted() && errMessage == null) {
            // nothing to report
            return;
        }

        try {
            PolicyEngine.assertPermission(PermissionID.SYSTEM);

            if (!getEngine().isCompleted()) {
                if (getEngine().getErrorUrl() != null) {
                    getAppletContext().showDocument(getEngine().getErrorUrl(), decodeString(""));
                    completionDialogShown = true;
                } else {
                    ChoiceDialog.showAlert(ResourceLoader.getInstance(instanceKey).getString(decodeString("")),
                            errMessage, instanceKey);
                    completionDialogShown = true;
                }
            } else {
                if (errMessage == null) {
                    // nothing to do
                    return;
                }

                if (errMessage.startsWith(decodeString(""))) {

                    // the rest of the message after the prefix is a URL to show
                    URL url = new URL(errMessage.substring(12));
                    getAppletContext().showDocument(url, decodeString(""));
                    completionDialogShown = true;
                } else {

                    if (redirectUrlPrefix == null || errMessage.indexOf(decodeString("")) != -1 ||
                            errMessage.indexOf(decodeString("")) != -1) {
                        // hand the result to the page through JavaScript
                        JSObject redirectFrame = (JSObject) window.getMember(decodeString(""));
                        redirectFrame.call(decodeString(""), null);
                        redirectFrame.call(decodeString(""), null);
                        String[] errList = {null};

                        int start = errMessage.indexOf(decodeString(""));
                        if (start == -1) {
                            start = errMessage.indexOf(decodeString(""));
                        }

                        StringBuffer buf = new StringBuffer();
                        if (start == -1) {
                            int body = errMessage.indexOf(decodeString(""));
                            if (body == -1) {
                                body = errMessage.indexOf(decodeString(""));
                            }

                            int gt = errMessage.indexOf("", body);
                            buf.append(errMessage.substring(0, gt + 1));
                            buf.append(decodeString(""));
                            buf.append(decodeString(""));
                            buf.append(((FileUploadJob) getEngine()).getUploadUrl().toString()
                                    .substring(0,
                                            ((FileUploadJob) getEngine()).getUploadUrl().toString()
                                                    .lastIndexOf("") + 1));
                            buf.append(decodeString(""));
                            buf.append(decodeString(""));
                            buf.append(decodeString(""));
                            buf.append(errMessage.substring(gt + 1));
                        }
                        if (start != -1) {
                            buf.append(errMessage.substring(0, start + 6));
                            buf.append(decodeString(""));
                            buf.append(((FileUploadJob) getEngine()).getUploadUrl().toString()
                                    .substring(0,
                                            ((FileUploadJob) getEngine()).getUploadUrl().toString()
                                                    .lastIndexOf("") + 1));
                            buf.append(decodeString(""));
                            buf.append(decodeString(""));
                            buf.append(errMessage.substring(start + 6));
                        }

                        logMessage(decodeString(""));
                        errList[0] = buf.toString();
                        redirectFrame.call(decodeString(""), errList);

                        // pass every entry of the engine to the frame
                        Vector entries = getEngine().getEntries();
                        String entry = null;
                        Enumeration entryList = entries.elements();
                        while (true) {
                            if (!entryList.hasMoreElements()) {
                                redirectFrame.call(decodeString(""), null);
                                break;
                            } else {
                                entry = (String) entryList.nextElement();
                            }
                            redirectFrame.setMember(decodeString(""), entry);
                        }
                        completionDialogShown = true;
                    } else {
                        // redirect to a URL carrying the encoded message
                        StringBuffer redirectUrl = new StringBuffer();
                        String encodedMessage = URLEncoder.encode(errMessage);
                        redirectUrl.append(redirectUrlPrefix);
                        // determine delimiter
                        if (redirectUrlPrefix.indexOf("") != -1) {
                            redirectUrl.append(decodeString(""));
                            if (debugMode) {
                                redirectUrl.append(decodeString(""));
                            }
                        } else {
                            redirectUrl.append(decodeString(""));
                        }
                        // make sure this new redirect URL isn't going to be over 2K.
                        if (redirectUrl.length() + encodedMessage.length() > 2000) {
                            logMessage(decodeString(""));
                            encodedMessage = decodeString("");
                        }
                        redirectUrl.append(encodedMessage);
                        // send the user to the results URL
                        logMessage(new StringBuffer(decodeString("")).append(redirectUrl.toString()).toString());
                        URL url = new URL(redirectUrl.toString());
                        getAppletContext().showDocument(url, decodeString(""));
                        completionDialogShown = true;
                    }
                }
            }
        } catch (Exception e) {
            logError(decodeString(""), e);
        } finally {
            // We are completely done now
            if (getIsAllowedToShowCompleteDialog() && !completionDialogShown &&
                    getEngine().isCompleted()) {
                ChoiceDialog.showAlert(ResourceLoader.getInstance(instanceKey).getString(decodeString("")),
                        ResourceLoader.getInstance(instanceKey).
                        getString(decodeString("")), instanceKey);
            }

            shutdownEngine();
        }

    } // end of refresh()

    protected void onSetup() {
        super.onSetup();

        int fileCount = 1;
        while (getStringParameter(new StringBuffer(decodeString("")).append(fileCount).toString(), (String) null) != null) {
            String rawPath = getStringParameter(new StringBuffer(decodeString("")).append(fileCount).toString(), (String) null);
            String path = null;
            if (File.separatorChar != '\\') {
                path = rawPath.replace('\\', File.separatorChar);
            } else {
                path = rawPath.replace('/', File.separatorChar);
            }
            fileList.addElement(path);
            fileCount++;
        }

        // get file mask
        fileMask = getStringParameter(decodeString(""), "");
        // get page config params
        ((FileUploadJob) getEngine()).setIncludeDate(getBooleanParameter(decodeString(""), true));

        ((FileUploadJob) getEngine()).setMaxFileCount(getIntParameter(decodeString(""), -1));
        ((FileUploadJob) getEngine()).setMinFileCount(getIntParameter(decodeString(""), -1));
        ((FileUploadJob) getEngine()).setMaxFileSize(getLongParameter(decodeString(""), -1L));
        ((FileUploadJob) getEngine()).setMaxTotalSize(getLongParameter(decodeString(""), -1L));
        ((FileUploadJob) getEngine()).setRecursive(getBooleanParameter(decodeString(""), false));

        // zip mode and archive name
        usingZip = getBooleanParameter(decodeString(""), false);
        ((FileUploadJob) getEngine()).setZipMode(usingZip);
        ((FileUploadJob) getEngine()).setArchiveName(getStringParameter(decodeString(""), decodeString("")));
    }

    protected void loadConfiguration() {
        super.loadConfiguration();

        formName = getStringParameter(decodeString(""), (String) null);
        allowedToAddFiles = getBooleanParameter(decodeString(""), true);
        showEstimatedTime = getBooleanParameter(decodeString(""), false);
    }

    protected void applyUrls() {
        super.applyUrls();

        if (getURLParameter(decodeString(""), (URL) null) != null) {
            ((FileUploadJob) getEngine()).setUploadUrl(getURLParameter(decodeString(""), (URL) null));
        }
    }

    /**
     * Remove all of the items list in the list box of files to upload.
     */
    public synchronized void removeAll() {
        if (isInitialized()) {
            fileListWindow.removeAll();
        }
    }

    /**
     * Remove all of the selected items in the list box of files to upload.
     */
    public synchronized void removeAllSelected() {
        if (isInitialized()) {
            fileListWindow.removeSelected();
        }
    }

    /**
     * Remove one source path entry from the list of files we will upload,
     * and from the list box.
     */
    public synchronized boolean removeFileFromUpload(String path) {
        // don't allow removal if we are transferring
        if (isInitialized() && !isTransferring()) {
			return fileListWindow.removeFile(path);
		}

		return false;
	}

	/**
	 * Set the cursor for this applet.
	 *
	 * @param cursor New cursor object
	 */
	public synchronized void setCursor(Cursor cursor) {
		super.setCursor(cursor);
		fileListWindow.setCursor(cursor);
	}

	/**
	 * Set the file mask used to filter any upload that is based on
	 * a directory.
	 */
	public boolean setFileMask(String x) {
		if (isInitialized() && !isTransferring()) {
			this.fileMask = x;

			return true;
		}

		return false;
	}

	/**
	 * Attempts to establish a target URL for the upload process to
	 * post to.  Returns true upon success.
	 */
	public boolean setUploadURL(String text) {
		URL url = toURL(text);

		if (url != null) {
			return ((FileUploadJob)getEngine()).setUploadUrl(url);
		}

		return false;
	}

    /**
     * Called by the javascript function to show the file list window.
     */
    public void showFileList() {
        // show window
        super.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (isInitialized()) {
            fileListWindow.setVisible(true);
        }
        super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Overrides the superclass start method to bring up the file list when it is allowed.
     */
    public void start() {
        logMessage(decodeString(""));

        if (getIsAllowedToShowFiles() && !fileListWindow.isShowing()) {
            fileListWindow.setVisible(true);
        }

        super.start();
    }

    /**
     * Kicks off an upload job.
     */
    public boolean startTransfer() {
        return startTransfer(null);
    }

    /**
     * Kicks off an upload job, passing the given object along with the request.
     */
    public boolean startTransfer(Object formKey) {
        return startTransfer(formKey, true);
    }

    /**
     * Kicks off an upload job, passing the given object along with the request.
     */
    public boolean startTransfer(final Object formKey, boolean hidePick) {

        if (!getEngine().isIdle() || isDestroyed() || !isInitialized()) {
            return false;
        }

        if (fileListWindow.getFileCount() == 0 && (formKey == null) && (formName == null)) {
            return false;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try {
            // let pending events run first
            Thread.yield();

            if (hidePick && fileDialog.isShowing()) {
                fileDialog.setVisible(false);
            }

            // snapshot the selection list
            saveSelection();
            this.formKey = formKey;

            // pass the form to the engine and set it running
            applyTransferParams();
            getEngine().prepareSafely();

            // initialize controls
            if (getIsAllowedToShowTransferStatus()) {
                transferDialog.setVisible(true);
            }
            // start the transfer
            transferDialog.begin();
            return true;
        } catch (Exception e) {
            logError(decodeString(""), e);
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        return false;
    }

    /**
     * Hides the dialogs and stops the applet.
     */
    public void stop() {
        logMessage(decodeString(""));

        // hide dialogs
        if (transferDialog != null) {
            transferDialog.setVisible(false);
        }
        if (fileListWindow != null) {
            fileListWindow.setVisible(false);
        }

        // call superclass
        super.stop();
    }

    // internal functions ---------------------

    /**
     * Store the current selection in the engine before the transfer starts,
     * so the set of files doesn't change during the upload.
     */
    protected void saveSelection() {
        ((FileUploadJob) getEngine()).setSourcePaths(fileListWindow.getFilePaths());
    }

    /**
     * Hands the form to the engine.
     */
    protected void applyTransferParams() {
        ((FileUploadJob) getEngine()).setFormName(formName);
        ((FileUploadJob) getEngine()).setFormKey(formKey);
    }


    /**
     * Decodes a string that was encoded with a repeating five-value XOR.
     *
     * @param in encoded string
     * @return clear string
     */
    private static String decodeString(String in) {
        char[] chars = in.toCharArray();
        final int len = chars.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (0x0073 ^ chars[i]);
                    break;
                case 1:
                    chars[i] = (char) (0x001A ^ chars[i]);
                    break;
                case 2:
                    chars[i] = (char) (0x003B ^ chars[i]);
                    break;
                case 3:
                    chars[i] = (char) (0x0024 ^ chars[i]);
                    break;
                default:
                    chars[i] = (char) (0x0060 ^ chars[i]);
                    break;
            }
        }
        return new String(chars);
    }
}
