package quadazo.transfer.gui;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import quadazo.transfer.dialog.ChoiceItem;
import quadazo.transfer.dialog.ChoiceListPanel;
import quadazo.transfer.dialog.ImageButton;
import quadazo.transfer.dialog.LayoutHelper;
import quadazo.transfer.dialog.ResourceLoader;

/**
 * File chooser frame for browsing local files. It can be used in file selection mode or
 * in folder selection mode.
 */
public class FileChooserFrame
	extends Frame
	implements ActionListener, ItemListener, KeyListener {

	private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	protected Image folderIcon;
	protected Image fileIcon;
	protected Image driveIcon;
	protected Image upIcon;
	protected Image listIcon;
	protected Image detailIcon;
	protected Image okIcon;
	protected Image cancelIcon;
	protected Image newFolderIcon;

	protected String cancelLabel;
	protected String okLabel;
	protected String lookInText;
	protected String nameHeader;
	protected String sizeHeader;
	protected String dateHeader;
	protected String createFolderText;
	protected String fileNameText;
	protected String fileTypeText;
	protected String allFilesLabel;
	protected String rootLabel;
	
	private String currentDir;
	private Vector filters;
	private boolean isWindows;
	private boolean isNotWindows;
	private boolean usesUnixPaths;
	private boolean detailsView;
	private Hashtable iconsByType;
	private ImageButton okButton;
	private ImageButton createFolderOkButton;
	private ImageButton createFolderCancelButton;
	private ImageButton cancelButton;
	private ImageButton upButton;
	private ImageButton listViewButton;
	private ImageButton detailViewButton;
	private ImageButton newFolderButton;
	private TextField pathField;
	private TextField newFolderField;
	private Label lookInLabel;
	private Label createFolderLabel;
	private ChoiceListPanel fileList;
	private Choice filterChoice;
	private TextField fileNameField;
	private Label fileTypeLabel;
	private Label fileNameLabel;
	private Panel filterPanel;
	
	// Whether the selection mode is folder mode (folders only), or file mode (files only)
	private boolean folderMode;
	
	// Whether selected folders stand for the matching files they contain
	private boolean selectFiles;
	
	// Whether files are left out of the directory listing
	private boolean ignoreFilters;

	// Layouts
	private LayoutHelper mainPanel;
	private LayoutHelper switchPanel;
	private LayoutHelper pathPanel;
	private LayoutHelper newFolderPanel;
	
	private transient Vector actionListeners;
	
	public boolean showRootEntries = false;
	public boolean acceptSpecialNames = false;
	
	private Integer resourceKey;

	/**
	 * Creates a new file chooser frame with specified title, intended for selecting files
	 *
	 * @param title the window title
	 */
	public FileChooserFrame(String title, Integer resourceKey) {
		this(title, false, false, resourceKey);
	}

	/**
	 * Creates a new file chooser frame with specified title.
	 *
	 * @param title the window title
	 * @param folderMode whether the chooser is in folder mode or not (false for file mode)
	 * @param selectFiles whether selected folders stand for the files they contain
	 */
	public FileChooserFrame(String title, boolean folderMode, boolean selectFiles, Integer resourceKey) {
		super(title);
		this.resourceKey = resourceKey;
		currentDir = "";
		filters = new Vector();
		detailsView = false;
		iconsByType = new Hashtable();
		actionListeners = new Vector();
		
		this.folderMode = folderMode;
		this.selectFiles = selectFiles;
		ignoreFilters = false;

		isWindows = System.getProperty(decode("")).startsWith(decode(""));
		isNotWindows = !System.getProperty(decode("")).startsWith(decode(""));
		usesUnixPaths = File.separator.equals("");

		// Build interface
		buildLayout();
	}

	private boolean matchesFilter(String fileName) {
		// See if all files match
		for (int i = 0; i < filters.size(); i++) {
			if (((String)filters.elementAt(i)).equals(decode(""))) {
				return true;
			}
		}
		
		// See if name matches one of the filters
		for (int i = 0; i < filters.size(); i++) {
			String currentFilter = (String)filters.elementAt(i);
			String startWith = currentFilter.substring(0, currentFilter.indexOf("")).toUpperCase();
			String endWith = currentFilter.substring(currentFilter.lastIndexOf("") + 1).toUpperCase();

			if (fileName.toUpperCase().startsWith(startWith) &&
					fileName.toUpperCase().endsWith(endWith)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Performs proper event handling in response of an ActionEvent.
	 */
	public void actionPerformed(ActionEvent evt) {
		// Handle ok button press
		if (evt.getSource() == okButton) {
			if (fileNameField.getText().indexOf("") == -1) {
				// Non-folder name specified
				if (!isFolderMode() || getCurrentSelection().length() > 0) {
					// If not folder mode, verify that selected file matches filters
					if (isFolderMode() || matchesFilter(fileNameField.getText())) {
						notifyApproved();
					}
				}
			}
			else {
				String newDir = fileNameField.getText();
				parseFilters("" + newDir);
				refreshList();
			}
		}

		// Handle ok button click in new folder panel
		else if (evt.getSource() == createFolderOkButton) {
			createFolder();
		}

		// Handle cancel button click in new folder panel
		else if (evt.getSource() == createFolderCancelButton) {
			hideNewFolderPanel();
		}

		// Handle new folder button click
		else if (evt.getSource() == newFolderButton) {
			showNewFolderPanel();
		}

		// Handle details view click
		else if (evt.getSource() == detailViewButton) {
			detailsView = true;
			detailViewButton.setClickable(false);
			listViewButton.setClickable(true);
			refreshList();

			// Refresh gui
			repaint();
		}

		// Handle list view click
		else if (evt.getSource() == listViewButton) {
			detailsView = false;
			detailViewButton.setClickable(true);
			listViewButton.setClickable(false);
			refreshList();

			// Refresh gui
			repaint();
		}

		// Handle cancel button press
		else if (evt.getSource() == cancelButton) {
			notifyCancelled();
			return;
		}

		// Handle up button click
		else if (evt.getSource() == upButton) {
			int pos;

			pos = currentDir.lastIndexOf(File.separator);

			if (pos != -1) {
				changeDirectory(currentDir.substring(0, pos));
			}
			else {
				changeDirectory("");
			}
		}

		// Handle manual path change
		else if (evt.getSource() == pathField) {
			changeDirectory(pathField.getText());
		}

		// Handle item double-click
		else if (evt.getSource() == fileList) {

			ChoiceItem selected = fileList.getItem(Integer.parseInt(evt.getActionCommand()));

			if (selected.getImage() == folderIcon || selected.getImage() == driveIcon) {
				if (currentDir.equals("") && usesUnixPaths) {
					changeDirectory(currentDir + selected.getFirstText());
				}
				else {
					changeDirectory(currentDir + File.separator + selected.getFirstText());
				}
			}
			else {
				// Notify that ok button has been pressed
				notifyApproved();
			}
		}

		// Handle filter selection through combo box
		else if (evt.getSource() == filterChoice) {
			parseFilters(filterChoice.getSelectedItem());
			refreshList();
		}
	}

	public synchronized void addActionListener(ActionListener listener) {
		actionListeners.addElement(listener);
	}

	/**
	 * Notifies that the file chooser has been closed without sending any change.<br>
	 * All currently registered action listeners and any thread waiting on this object are notified.
	 */
	private synchronized void notifyCancelled() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, decode("")));

		// Notify any thread waiting on this object
		notifyAll();
	}

	private void showNewFolderPanel() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Disable ok button
		fileList.setEnabled(false);
		okButton.setEnabled(false);

		// Remove old panel
		switchPanel.removeAll();

		// Get ready for new text
		newFolderField.setText("");

		// Build its interface
		switchPanel.addComponent(newFolderPanel, -1, -1, 0, 1 ,1, new Insets(0, 0, 0, 0), 18, 1, 0);

		// Show new panel
		switchPanel.validate();

		// Give focus to new folder field
		newFolderField.requestFocus();

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Disposes the form, removing this frame from the listeners of its components.
	 */
	public void dispose() {
		fileList.removeActionListener(this);
		fileList.removeItemListener(this);
		upButton.removeActionListener(this);
		newFolderButton.removeActionListener(this);
		listViewButton.removeActionListener(this);
		detailViewButton.removeActionListener(this);
		createFolderOkButton.removeActionListener(this);
		createFolderCancelButton.removeActionListener(this);
		fileNameField.removeKeyListener(this);
		okButton.removeActionListener(this);
		filterChoice.removeItemListener(this);
		cancelButton.removeActionListener(this);
		
		super.dispose();
	}
	
	/**
	 * Responds to the enter key being pressed on the file name field by emulating the click on the ok button.
	 */
	public void keyPressed(KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			transferFocus();	
			if (fileNameField.getText().indexOf("") == -1) {
				// Non-folder name specified
				if (!isFolderMode() || getCurrentSelection().length() > 0) {
					// If not folder mode, verify that selected file matches filters
					if (isFolderMode() || matchesFilter(fileNameField.getText())) {
						notifyApproved();
					}
				}
			}

			else {
				String newDir = fileNameField.getText();
				parseFilters("" + newDir);
				refreshList();
			}
		}
	}
	
	// Nothing to do
	public void keyTyped(KeyEvent evt) {
	}
	
	// Nothing to do
	public void keyReleased(KeyEvent evt) {
	}
	
	/**
	 * Responds to an item selection change by setting the file name field to the
	 * current selection, or to a filter change by rereading the filters.
	 */
	public void itemStateChanged(ItemEvent evt) {
		if (evt.getSource() == fileList) {
			if (evt.getStateChange() == ItemEvent.SELECTED || evt.getStateChange() == ItemEvent.DESELECTED) {
				// Single/multiple selection change
				updateFileName();
			}
			else {
				ChoiceItem selected = (ChoiceItem)evt.getItem();
	
				if (selected.getImage() != folderIcon && selected.getImage() != driveIcon) {
					updateFileName();
				}
			}
		}
		
		else if (evt.getSource() == filterChoice) {
			// Reread filters
			parseFilters(filterChoice.getSelectedItem());
			refreshList();
		}
	}

	/**
	 * Loads the icons for the different entries. Applications can override this
	 * method to change the icons.
	 */
	protected void loadIcons() {
		folderIcon = ResourceLoader.getInstance(resourceKey).getImage(decode(""), this);
		fileIcon = ResourceLoader.getInstance(resourceKey).getImage(decode(""), this);
		driveIcon = ResourceLoader.getInstance(resourceKey).getImage(decode(""), this);
		upIcon = ResourceLoader.getInstance(resourceKey).getImage(decode(""), this);
		newFolderIcon = ResourceLoader.getInstance(resourceKey).getImage(decode(""), this);
		detailIcon = ResourceLoader.getInstance(resourceKey).getImage(decode(""), this);
		listIcon = ResourceLoader.getInstance(resourceKey).getImage(decode(""), this);
		okIcon = ResourceLoader.getInstance(resourceKey).getImage(decode(""), this);
		cancelIcon = ResourceLoader.getInstance(resourceKey).getImage(decode(""), this);
	}

	/**
	 * Loads the various labels used in the file chooser frame for the current language.
	 * Applications may override this method to use different values.
	 */
	protected void loadLabels() {
		lookInText = ResourceLoader.getInstance(resourceKey).getString(decode(""));
		createFolderText = ResourceLoader.getInstance(resourceKey).getString(decode(""));
		nameHeader = ResourceLoader.getInstance(resourceKey).getString(decode(""));
		cancelLabel = ResourceLoader.getInstance(resourceKey).getString(decode(""));
		sizeHeader = ResourceLoader.getInstance(resourceKey).getString(decode(""));
		dateHeader = ResourceLoader.getInstance(resourceKey).getString(decode(""));
		fileNameText = ResourceLoader.getInstance(resourceKey).getString(decode(""));
		fileTypeText = ResourceLoader.getInstance(resourceKey).getString(decode(""));
		okLabel = ResourceLoader.getInstance(resourceKey).getString(decode(""));
		allFilesLabel = ResourceLoader.getInstance(resourceKey).getString(decode(""));
		rootLabel = ResourceLoader.getInstance(resourceKey).getString(decode(""));
	}
	
	private void hideNewFolderPanel() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Remove old panel
		switchPanel.removeAll();

		// Get ready for new text
		newFolderField.setText("");

		// Build its interface
		switchPanel.addComponent(pathPanel, -1, -1, 0, 1 ,1, new Insets(0, 0, 0, 0), 18, 1, 0);

		// Refresh panel
		switchPanel.validate();

		fileList.setEnabled(true);
		okButton.setEnabled(true);

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	private void createFolder() {
		// If empty name, exit
		if (newFolderField.getText().trim().equals("")) {
			hideNewFolderPanel();
			return;
		}

		PolicyEngine.assertPermission(PermissionID.SYSTEM);

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Get full path to new dir
		String newPath = newFolderField.getText().trim();

		if (!newPath.endsWith(File.separator)) {
			newPath += File.separator;
		}

		newPath = currentDir + File.separator + newPath;

		if (new File(newPath).mkdirs()) {
			changeDirectory(newPath);
		}

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		hideNewFolderPanel();
	}

	/**
	 * Notifies that the user has pressed the okay button.<br>
	 * All currently registered action listeners are notified and any thread waiting on this object 
	 * is notified.
	 */
	private synchronized void notifyApproved() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, decode("")));

		// Notify any thread waiting on this object
		notifyAll();
	}
	
	private boolean refreshList() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		try {
			PolicyEngine.assertPermission(PermissionID.SYSTEM);

			// Get files in current dir
			if (fileList.getCount() > 0) {
				fileList.removeAll();
			}

			String rootFiles[] = new String[] {decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode("")};
			String excludeRootFiles[] = new String[] {decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode("")};

			String[] files = showRootEntries ? rootFiles : excludeRootFiles;

			// Check special case
			if (!(currentDir.equals("") && usesUnixPaths)) {
				if (isWindows && currentDir.equals("")) {
					// Set to drive root
					PolicyEngine.assertPermission(PermissionID.SYSTEM);
					String tmp = System.getProperty(decode(""));
					currentDir = tmp.substring(0, tmp.indexOf("", 1));

					// Refresh path in view
					pathField.setText(currentDir + File.separator);
				}

				// Look for current dir
				File dir = new File(appendSeparator(currentDir));

				if (!dir.exists()) {
					return false;
				}

				// Update label for current folder
				pathField.setText(currentDir + File.separator);

				files = dir.list();

				if (usesUnixPaths) {
					if (files == null) {
						String path = currentDir;
						
						files = new File(path).list();
					}
				}
			}
			else {
				pathField.setText(rootLabel);
			}

			ChoiceItem items[] = new ChoiceItem[files.length];
			int count = 0;
			for (int n = 0; n < files.length; n++) {
				String parts[];
				File f;

				if (currentDir.equals("")) {
					if (usesUnixPaths) {
						f = new File(files[n]);
					}
					else {
						f = new File(File.separator, files[n]);
					}
				}
				else {
					f = new File(appendSeparator(currentDir), files[n]);
				}

				if (detailsView) {
					parts = new String[3];
				}
				else {
					parts = new String[1];
				}

				if (detailsView) {
					parts[2] = dateFormat.format(new Date(f.lastModified()));
				}

				// Folders and root entries
				if ((f.exists() || (acceptSpecialNames && files[n].equalsIgnoreCase(decode(""))))
						&& (currentDir.equals("") || f.isDirectory())) {
					parts[0] = files[n];
					if (detailsView) {
						parts[1] = "";
					}

					if (currentDir.equals("") && usesUnixPaths) {
						if (detailsView) {
							parts[2] = "";
						}

						items[count++] = new ChoiceItem(parts, driveIcon);
						continue;
					}

					items[count++] = new ChoiceItem(parts, folderIcon);
					continue;
				}

				// Files matching the current filters
				if (f.exists() && !ignoreFilters && matchesFilter(files[n])) {
					parts[0] = files[n];
					if (detailsView) {
						String representation = Double.toString(f.length() / 1024.0);

						int end = representation.lastIndexOf("") + 2 < representation.length() ?
							representation.lastIndexOf("") + 2 :
							representation.lastIndexOf("") + 1;
						representation = representation.substring(0, end + 1);
						parts[1] = representation + decode("");
					}

					// Check for specific icon
					String type = files[n].substring(files[n].lastIndexOf("")+1).trim().toLowerCase();
					Image icon = (Image)iconsByType.get(type);

					if (icon == null) {
						items[count++] = new ChoiceItem(parts, fileIcon);
					}
					else {
						items[count++] = new ChoiceItem(parts, icon);
					}
				}
			}

			ChoiceItem newItems[] = new ChoiceItem[count];
			System.arraycopy(items, 0, newItems, 0, count);
			fileList.setItems(newItems);
			
			if (detailsView) {
				fileList.setColumnCount(3);
			}
			else {
				fileList.setColumnCount(1);
			}
			fileList.toggleSelection(0);

			// Make sure filename pane refreshes itself
			if (isFolderMode() || selectFiles) {
				updateFileName();
			}

			System.gc();

			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * Lists all matching files under the specified path. This recurses the specified directory searching
	 * for files that match current filters.
	 *
	 * @param path the path to search for files
	 * @return an array of fully qualified file names that match the current filters
	 */
	public String[] listMatchingFiles(String path) {
		PolicyEngine.assertPermission(PermissionID.SYSTEM);

		String[] files = new File(path).list();

		if (files == null) {
			return null;
		}

		String[] allPaths = new String[files.length];
		int count = 0;

		for (int n = 0; n < files.length; n++) {
			File f = new File(path + File.separator + files[n]);

			if (f.isFile()) {
				if (matchesFilter(files[n])) {
					allPaths[count++] = f.getPath();
				}
			}
			else {
				String[] subdirPaths = listMatchingFiles(path + File.separator + files[n]);

				if (subdirPaths != null) {
					String[] newAllPaths = new String[subdirPaths.length + allPaths.length];
					System.arraycopy(allPaths, 0, newAllPaths, 0, count);
					System.arraycopy(subdirPaths, 0, newAllPaths, count, subdirPaths.length);
					count += subdirPaths.length;
					allPaths = newAllPaths;
				}
			}
		}

		String[] newAllPaths = new String[count];

		if (count > 0) {
			System.arraycopy(allPaths, 0, newAllPaths, 0, count);
		}

		return newAllPaths;
	}

	public synchronized void removeActionListener(ActionListener listener) {
		if (actionListeners.contains(listener)) {
			actionListeners.removeElement(listener);
		}
	}

	/**
	 * Sets whether selected folders stand for the files they contain
	 */
	public void setSelectFiles(boolean flag) {
		selectFiles = flag;
	}

	/**
	 * Changes to the specified directory.<br>
	 * If the directory cannot be listed, returns to the previous directory, or to the root
	 * when it was the same one.
	 */
	public void changeDirectory(String path) {
		String oldDir = currentDir;
		String newDir;
		if (!usesUnixPaths) {
			newDir = path.replace('\\', File.separatorChar);
		}
		else {
			newDir = path.replace('/', File.separatorChar);
		}

		if (newDir.endsWith(File.separator)) {
			newDir = newDir.substring(0, newDir.length() - 1);
		}

		currentDir = newDir;

		if (!refreshList()) {
			// Revert to last one
			if (oldDir.equals(newDir)) {
				currentDir = "";
			}
			else {
				currentDir = oldDir;
			}
			refreshList();
		}

	}
	
	public synchronized void setCursor(Cursor cursor) {
		// Change its cursor
		super.setCursor(cursor);
		
		// And its file list's
		fileList.setCursor(cursor);
	}
	
	private String appendSeparator(String path) {
		if (isWindows) {
			return path + File.separator;
		}
		else {
			return path + File.separator + "";
		}
	}
	
	public String getOkLabel() {
		return okLabel;
	}

	/**
	 * Returns the current directory, or the last selected folder when selected folders
	 * stand for the files they contain.
	 */
	public String getCurrentSelection() {
		if (selectFiles) {
			ChoiceItem selections[] = fileList.getItems();
	
			for (int n = selections.length - 1; n >= 0; n--) {
				// Verify it's a folder still
				if (selections[n].getImage() == folderIcon) {
					return currentDir + File.separator + selections[n].getFirstText();
				}
				else if (selections[n].getImage() == driveIcon) {
					return selections[n].getFirstText();
				}
			}
		}
		
		return currentDir;
	}

	/**
	 * Returns the name of the file that has been selected, or null in folder mode.
	 */
	public String getFileName() {
		if (isFolderMode()) {
			return null;
		}
		
		if (currentDir.length() == 0) {
			return fileNameField.getText();
		}
		else {
			return currentDir + File.separator + fileNameField.getText();
		}
	}

	/**
	 * Returns all the files that have been selected.<br>
	 * If some component is a folder and selected folders stand for their files, all files
	 * under that folder that match the current filters are returned.
	 */
	public String[] getSelectedFiles() {
		PolicyEngine.assertPermission(PermissionID.SYSTEM);

		ChoiceItem selections[] = fileList.getItems();
		String allFiles[] = new String[selections.length];
	
		int count = 0;
		
		for (int n = 0; n < selections.length; n++) {
			// Verify it's a folder still
			if (selections[n].getImage() == folderIcon || selections[n].getImage() == driveIcon) {
				if (selectFiles) {					
					String matches[];
					
					if (currentDir.length() == 0) {
						// Root files?
						if (new File(selections[n].getFirstText()).exists()) {
							matches = listMatchingFiles(selections[n].getFirstText());
						}
						else {
							matches = new String[0];
						}
					}
					else {
						matches = listMatchingFiles(currentDir + File.separator + selections[n].getFirstText());
					}
					// Folders that cannot be listed give no files
					if (matches != null && matches.length > 0) {
						String newCurrentSelection[] = new String[matches.length + allFiles.length];
						System.arraycopy(allFiles, 0, newCurrentSelection, 0, count);
						System.arraycopy(matches, 0, newCurrentSelection, count, matches.length);
						count += matches.length;
						allFiles = newCurrentSelection;
					}
				}
			}
			else {
				allFiles[count++] = currentDir + File.separator + selections[n].getFirstText();
			}
		}

		String newAllFiles[] = new String[count];
		if (count > 0) {
			System.arraycopy(allFiles, 0, newAllFiles, 0, count);
		}
		return newAllFiles;
	}
	
	/**
	 * Returns whether the file chooser is configured in folder mode (folders only) or not.
	 */
	public boolean isFolderMode() {
		return folderMode;
	}
	
	protected void fireActionEvent(ActionEvent evt) {
		Vector listeners = (Vector)actionListeners.clone();

		for (int n = 0; n < listeners.size(); n++) {
			((ActionListener)listeners.elementAt(n)).actionPerformed(evt);
		}
	}
	
	/**
	 * Changes the filters used for this file dialog box from the specified filter text.
	 */
	private void parseFilters(String filter) {
		filters.removeAllElements();

		StringTokenizer tokens = new StringTokenizer(filter.substring(filter.indexOf("")), decode(""));
			
		while (tokens.hasMoreTokens()) {
			String currentFilter = tokens.nextToken();
			filters.addElement(currentFilter);
		}
	}
	
	public void setDefaultFilter(String defaultFilter) {
		// Apply filter in combo
		parseFilters(filterChoice.getItem(0));
		
		// Apply default filter to text field
		if (defaultFilter.indexOf("") != -1) {
			parseFilters("" + defaultFilter);
		}
		
		if (defaultFilter.length() > 0) {
			fileNameField.setText(defaultFilter);
		}
	}
	
	/**
	 * Replaces the list of filter choices with the specified vector of strings.<br>
	 * If given an empty list, a single choice built from the all files label is used.
	 */
	public void setFilterChoices(Vector choices) {
		filterChoice.removeItemListener(this);
		filterChoice = new Choice();
		filterChoice.addItemListener(this);
		
		filterPanel.removeAll();
		filterPanel.add(decode(""), filterChoice);
			
		Enumeration elements = choices.elements();
		
		while (elements.hasMoreElements()) {
			filterChoice.addItem((String)elements.nextElement());
		}

		if (filterChoice.getItemCount() == 0) {
			filterChoice.addItem(allFilesLabel + decode(""));
		}

		parseFilters(filterChoice.getItem(0));
	}
	
	/**
	 * Sets whether the chooser is in folder mode, which also allows multiple selection
	 */
	public void setFolderMode(boolean flag) {
		if (folderMode == flag) {
			return;
		}
		folderMode = flag;
		fileList.setMultiple(flag);
	}
	
	/**
	 * Changes mapping between custom file icons and file types.<br>
	 * The hashtable should contain Image objects keyed by the lower-case file extension.
	 */
	public void setIconMap(Hashtable map) {
		iconsByType = map;
	}
	
	public void setIgnoreFilters(boolean ignoreFilters) {
		this.ignoreFilters = ignoreFilters;
	}
	
	/**
	 * Changes to the directory of the specified path and puts its file name, if any,
	 * in the file name field.
	 */
	public void setPath(String path) {
		// Handle special case
		if (path.equals("")) {
			fileNameField.setText(path);
			return;
		}
		
		// Replace path separator with file separator
		String correctedPath;
		if (!usesUnixPaths) {
			correctedPath = path.replace('\\', File.separatorChar);
		}
		else {
			correctedPath = path.replace('/', File.separatorChar);
		}

		// If ends with separator, entire path
		if (correctedPath.endsWith(File.separator)) {
			changeDirectory(correctedPath.substring(0, correctedPath.length() - 1));
			return;
		}

		// Otherwise, some filename
		else {
			int pos = correctedPath.lastIndexOf(File.separator);

			// Change dir
			if (pos != -1) {
				changeDirectory(correctedPath.substring(0, pos));
				String fileName = correctedPath.substring(pos + 1).trim();
				fileNameField.setText(fileName);

				// Make sure if it's selected, it can be deleted immediately
				fileNameField.selectAll();
			}
			else {
				fileNameField.setText(correctedPath.trim());
			}
		}
	}
	
	/**
	 * Sets the frame title, with a prefix when the resources ask for one.
	 */
	public synchronized void setTitle(String title) {
		if (ResourceLoader.getInstance(resourceKey).isRestricted()) {
			super.setTitle(decode("") + title);
		}
		else {
			super.setTitle(title);
		}
	}
	
	private void buildLayout() {
		loadIcons();
		
		loadLabels();
		
		setTitle(getTitle());

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		setLayout(gridbag);
		addNotify();

		mainPanel = new LayoutHelper();
		
		// Top panel contains path field
		switchPanel = new LayoutHelper();
		
		// Path panel
		pathPanel = new LayoutHelper();
		
		lookInLabel = new Label(lookInText + "", Label.LEFT);
		lookInLabel.setBackground(Color.lightGray);
		pathPanel.addComponent(lookInLabel, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);

		pathField = new TextField();
		pathField.setEditable(false);
		pathPanel.addComponent(pathField, -1, -1, 1, 1, 1, new Insets(4, 4, 4, 4), 18, 1, 0);

		upButton = new ImageButton(upIcon);
		upButton.addActionListener(this);
		pathPanel.addComponent(upButton, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);

		newFolderButton = new ImageButton(newFolderIcon);
		newFolderButton.addActionListener(this);
		pathPanel.addComponent(newFolderButton, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);

		listViewButton = new ImageButton(listIcon);
		listViewButton.addActionListener(this);
		pathPanel.addComponent(listViewButton, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		listViewButton.setClickable(false);

		detailViewButton = new ImageButton(detailIcon);
		detailViewButton.addActionListener(this);
		pathPanel.addComponent(detailViewButton, -1, -1, 0, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		
		// Create new folder panel
		newFolderPanel = new LayoutHelper();

		createFolderLabel = new Label(createFolderText, Label.LEFT);
		createFolderLabel.setBackground(Color.lightGray);
		newFolderPanel.addComponent(createFolderLabel, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);

		newFolderField = new TextField();
		newFolderField.setEditable(true);
		newFolderPanel.addComponent(newFolderField, -1, -1, 1, 1, 1, new Insets(4, 4, 4, 4), 18, 1, 0);

		createFolderOkButton = new ImageButton(okIcon, okLabel);
		createFolderOkButton.addActionListener(this);
		newFolderPanel.addComponent(createFolderOkButton, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);

		createFolderCancelButton = new ImageButton(cancelIcon, cancelLabel);
		createFolderCancelButton.addActionListener(this);
		newFolderPanel.addComponent(createFolderCancelButton, -1, -1, 0, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		
		// Add path panel
		switchPanel.addComponent(pathPanel, -1, -1, 0, 1 ,1, new Insets(0, 0, 0, 0), 18, 1, 0);

		//Add top panel
		mainPanel.addComponent(switchPanel, -1, -1, 0, 1 ,1, new Insets(0, 0, 0, 0), 18, 1, 0);
		
		String[] headers = { nameHeader, sizeHeader, dateHeader };
		int[] alignments = { Label.LEFT, Label.RIGHT, Label.LEFT };
		Object[] sampleValues = { decode(""), Double.valueOf(""), new Date() };
		float[] widthFactors = { 0.6f, 0.2f, 0.2f };
		
		// Create list of choice elements
		fileList = new ChoiceListPanel(headers, alignments, widthFactors, sampleValues, folderIcon, false);
		fileList.addActionListener(this);
		fileList.addItemListener(this);
		fileList.setMultiple(folderMode);
		mainPanel.addComponent(fileList, -1, -1, 0, 1 ,1, new Insets(4, 4, 4, 4), 18, 1, 1);

		// Create file name field
		fileNameLabel = new Label(fileNameText + "", Label.LEFT);
		fileNameLabel.setBackground(Color.lightGray);
		mainPanel.addComponent(fileNameLabel, -1, -1, 1, -1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);

		fileNameField = new TextField("");
		fileNameField.setBackground(Color.white);
		fileNameField.addKeyListener(this);
		mainPanel.addComponent(fileNameField, -1, -1, -1, -1, 1, new Insets(4, 4, 4, 4), 18, 1, 0);

		// OK Button
		okButton = new ImageButton(okIcon, okLabel);
		okButton.addActionListener(this);
		mainPanel.addComponent(okButton, -1, -1, 0, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
	
		fileTypeLabel = new Label(fileTypeText + "", Label.LEFT);
		fileTypeLabel.setBackground(Color.lightGray);
		mainPanel.addComponent(fileTypeLabel, -1, -1, 1, 0, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		
		filterChoice = new Choice();
		filterPanel = new Panel();
		filterPanel.setLayout(new BorderLayout(0, 0));
		filterPanel.add(decode(""), filterChoice);
		mainPanel.addComponent(filterPanel, -1, -1, -1, 0, 1, new Insets(4, 4, 4, 4), 18, 1, 0);
		filterChoice.addItem(allFilesLabel + decode(""));
		filterChoice.setBackground(Color.white);
		parseFilters(filterChoice.getItem(0));
		filterChoice.addItemListener(this);

		// Cancel Button
		cancelButton = new ImageButton(cancelIcon, cancelLabel);
		cancelButton.addActionListener(this);
		mainPanel.addComponent(cancelButton, -1, -1, 0, 0, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
		
		setBackground(Color.lightGray);
		fileList.setBackground(Color.white);
		
		Dimension buttonSize = cancelButton.getMinimumSize();
		Dimension okSize = okButton.getMinimumSize();
		if (okSize.width > buttonSize.width) {
			buttonSize.width = okSize.width;
		}
		if (okSize.height > buttonSize.height) {
			buttonSize.height = okSize.height;
		}
		cancelButton.setSize(buttonSize);
		okButton.setSize(buttonSize);

		ResourceLoader.addWithConstraints(this, mainPanel, 0, 0, 1, 1, 1, new Insets(0, 0, 0, 0), 10, 1, 1, gridbag, c);
	    
		pack();
	    
		setSize(400, 322);
	}
	
	public void setVisible(boolean flag) {
		if (!flag) {
			// Change cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		
		// Center
		Dimension thisSize = getToolkit().getScreenSize();
		setLocation((thisSize.width - getSize().width) / 2, (thisSize.height - getSize().height) / 2);
	
		// Set new visibility
		super.setVisible(flag);

		// Wait a little
		try {
			Thread.sleep(200);
		}
		catch (Exception ignore) {
		}
		
		if (flag) {
			// If ok button disabled from previous showing
			if (!okButton.isEnabled()) {
				hideNewFolderPanel();
			}
	
			// Populate list
			refreshList();
	
			// Get focus
			fileNameField.requestFocus();

			toFront();

		}

	}
	
	private void updateFileName() {
		// Make sure filename pane refreshes itself
		ChoiceItem selections[] = fileList.getItems();

		if (!isFolderMode() && selections.length > 0 && selectFiles) {
			fileNameField.setText(selections[0].getFirstText());
		}
		else if (!isFolderMode() && selections.length > 0 && !selectFiles && selections[0].getImage() != folderIcon && selections[0].getImage() != driveIcon) {
			fileNameField.setText(selections[0].getFirstText());
		}
		else {
			String allSelections = "";
			
			String separator = " ";
			
			for (int n = 0; n < selections.length; n++) {
				// Verify it's a folder still
				if (selections[n].getImage() != folderIcon && selections[n].getImage() != driveIcon) {
					allSelections += separator + "" + selections[n].getFirstText() + "";
				}
				else if (selectFiles) {
					allSelections += separator + decode("") + selections[n].getFirstText() + decode("");
				}
			}
			
			// Only update if there any changes
			if ((allSelections.length() > 0 ||
				(!isFolderMode() || selectFiles) && fileNameField.getText().indexOf("") == -1) &&
				(ignoreFilters || isFolderMode() || !allSelections.equals(""))) {
				fileNameField.setText(allSelections);
			}
		}
	}


	private static String decode(String str) {
		char[] buf = str.toCharArray();
		int	n = buf.length;
		for (int i = 0; i < n; i++) {
			switch (i % 5) {
			case 0:
				buf[i] = (char)(buf[i] ^ (char)0x37);
				break;
			case 1:
				buf[i] = (char)(buf[i] ^ (char)0x69);
				break;
			case 2:
				buf[i] = (char)(buf[i] ^ (char)0x33);
				break;
			case 3:
				buf[i] = (char)(buf[i] ^ (char)0x42);
				break;
			default:
				buf[i] = (char)(buf[i] ^ (char)0x5d);
				break;
			}
		}
		return new String(buf);
	}
}
