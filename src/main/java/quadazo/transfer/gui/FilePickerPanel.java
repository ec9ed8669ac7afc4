/*
 * A file-selection panel that keeps a list of local files with size and date columns, fed by a
 * chooser window, by initial paths and by addPath, and passed on to the owning UploadUI for
 * transfer. The panel runs either in its own Frame or inside the owner, and every window-only step
 * tests container against uploadUi to tell the two apart. Button and chooser events arrive in
 * actionPerformed and lead to add, remove or transfer calls. Each change to the list ends in
 * updateSummary, which refreshes the title, the column totals and a time estimate. Path checks use
 * the list itself as the only record of added files.
 */
package quadazo.transfer.gui;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import quadazo.transfer.dialog.ChoiceItem;
import quadazo.transfer.dialog.ChoiceListPanel;
import quadazo.transfer.dialog.ImageButton;
import quadazo.transfer.dialog.LayoutHelper;
import quadazo.transfer.dialog.ResourceLoader;

public class FilePickerPanel extends Panel implements ActionListener
{

   /**
    * Either a Frame made by the first constructor or the owner itself; comparing it with uploadUi
    * is how every method decides whether it is in window mode.
    */
   public Container container;
   public UploadUI uploadUi;
   public FileChooserFrame fileChooser;
   /**
    * Chosen once at construction; addPath and removeFile use it to decide which slash character is
    * rewritten to File.separatorChar.
    */
   public boolean separatorEmpty;
   /**
    * Set from a prefix test on a system property; the same test appears in both constructors.
    */
   protected boolean notWindows;

   /**
    * Short date and time format used for the third column of each row.
    */
   private final DateFormat dateFormat =
      DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

   private LayoutHelper layoutHelper;

   public ImageButton transferButton;
   public ImageButton addButton;
   public ImageButton removeButton;

   public ChoiceListPanel fileList;
   protected Image listBackground;
   protected Image defaultIcon; // default file icon
   protected Image removeIcon;
   protected Image addIcon;
   protected Image transferIcon;
   protected Image browseIcon;
   
   protected String nameHeader;
   protected String sizeHeader;
   protected String dateHeader;
   protected String clearLabel;
   protected String transferLabel;
   protected String addLabel;
   protected String removeLabel;
   protected String title;

   protected String[] columnHeaders;

   /**
    * Shared by all instances; the static block limits it to two decimals, so a total of 1234.567
    * is shown as 1234.57, with locale grouping added.
    */
   public static final NumberFormat numberFormat =
      NumberFormat.getNumberInstance();

   static
   {
      numberFormat.setMaximumFractionDigits(2);
   }

   /**
    * Window mode: the panel builds its own Frame with this title, and releaseResources later
    * disposes of it.
    */
   public FilePickerPanel(String title, String[] fileList, UploadUI owner,
         FileChooserFrame fileChooser)
   {
      this.title = title;
      // uploadUi must be assigned before buildUi, because loadImages and loadLabels read its
      // instance key.
      notWindows = !System.getProperty(decodeString(""))
            .startsWith(decodeString(""));
      this.uploadUi = owner;
      this.container = new Frame(title);
      this.fileChooser = fileChooser;
      this.separatorEmpty = File.separator.equals("");
      this.buildUi(fileList);
   } // end constructor

   /**
    * Embedded mode: the owner is the container, so title, icon and dispose steps are skipped, and
    * title stays null.
    */
   public FilePickerPanel(String[] fileList, UploadUI owner,
         FileChooserFrame fileChooser)
   {
      this.notWindows = !System.getProperty(decodeString(""))
            .startsWith(decodeString(""));
      this.uploadUi = owner;
      this.container = owner;
      this.fileChooser = fileChooser;
      this.separatorEmpty = File.separator.equals("");
      this.buildUi(fileList);
   } // end constructor

   /**
    * Dispatches by event source; at most one branch runs for each event.
    */
   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == this.addButton)
      {
         this.uploadUi.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         this.openChooser();
         this.uploadUi.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         return;
      }

      if (e.getSource() == this.removeButton)
      {
         this.removeSelectedFiles();
         return;
      }

      // Any chooser event hides the chooser; the selection is only added when the action command
      // matches the decoded constant.
      if (e.getSource() == this.fileChooser)
      {
         if (e.getActionCommand().equals(decodeString("")))
         {
            this.addChooserSelection();
            // Stores the chooser's current selection as the owner's directory, so the next
            // showFileChooser opens there.
            this.uploadUi.setDirectory(fileChooser.getCurrentSelection());
            this.fileChooser.setCursor(Cursor
                  .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }
         this.fileChooser.setVisible(false);
         return;
      }

      if (e.getSource() == this.transferButton)
      {
         this.startTransfer();
      }
   } // end actionPerformed

   private void openChooser()
   {
      this.showFileChooser();
   } // end openChooser

   /**
    * Returns false for a null path, a path already listed (compared ignoring case) or a path that
    * is neither a file nor a directory; a directory counts as a success even if it adds no files.
    */
   public boolean addPath(String path, boolean refresh)
   {
      String newPath;

      // Rewrites one slash style to the platform separator so the duplicate check compares paths
      // in one form.
      if (!this.separatorEmpty)
      { // map "\" to the platform separator
         newPath = path.replace('\\', File.separatorChar);
      }
      else
      { // map "/" to the platform separator
         newPath = path.replace('/', File.separatorChar);
      }

      boolean status = this.addPathEntry(newPath);

      if (status)
      {
         // With refresh set, the first row is selected after a successful add; the summary is
         // updated either way.
         if (refresh)
         {
            this.fileList.selectItem(0);
         }
         this.updateSummary();
      }

      return status;
   } // end addPath

   /**
    * Walks a directory depth first and adds each regular file it finds; addFileEntry drops paths
    * already listed.
    */
   private void addDirectoryContents(File f) // recursive methods to add contents
   {

      // list() gives null for an unreadable directory, which is skipped without error.
      String[] contents = f.list();
      if (contents == null)
      { // the directory cannot be read
         return;
      }
      for (int j = 0; j < contents.length; j++)
      {

         // The child path is built from the parent path, a separator and the entry name.
         File subFile =
            new File(f + File.separator + contents[j]);

         if (subFile.exists() && subFile.isFile())
         {
            addFileEntry(subFile);
         } // end continue directory traversal

         if (subFile.exists() && subFile.isDirectory())
         { // recurse down directory
            addDirectoryContents(subFile);
         } // end dir test

      } // end directory traversal
   } // end addDirectoryContents

   /**
    * Skips the file when its path already matches a listed path ignoring case, otherwise adds a
    * row with details and an icon.
    */
   private void addFileEntry(File file) // add unique file
   {
      String[] fileList = this.getFilePaths();
      for (int i = 0; i < fileList.length; i++)
      { // check to see if any file
         if (fileList[i].equalsIgnoreCase(file
               .getPath()))
         { // match was found. end.
            return;
         } // end if
      } // end file list traversal  

      // Row text is name, size and date, in the column order set up in buildUi.
      String[] itemText = this.getFileDetails(file);
      Image itemImage = null;
      int pos =
         file.getPath().lastIndexOf("");

      if (pos == -1)
         itemImage = this.defaultIcon;
      else
      {
         String extension =
            file.getPath().substring(
                  file.getPath().lastIndexOf("")
                        + 1).trim().toLowerCase();
         // The trimmed, lower-cased extension is the key into the owner's icon map; a missing key
         // falls back to defaultIcon.
         itemImage =
            (Image)this.uploadUi.getFileIcons().get(extension);
         if (itemImage == null)
         {
            itemImage = this.defaultIcon;
         } // end if no icon
      } // end if itemImage

      this.fileList.addItem(new ChoiceItem(itemText, itemImage));
   } // end addFileEntry

   /**
    * Filters out null and duplicates, then dispatches on file type; unlike addPath it neither
    * rewrites separators nor updates the summary.
    */
   private boolean addPathEntry(String path) // add paths
   {
      if (path == null)
      {
         return false;
      } // end trap
      // The permission is asserted before any File call in this method and the helpers it reaches.
      PolicyEngine.assertPermission(PermissionID.SYSTEM);

      String[] fileList = this.getFilePaths();

      for (int i = 0; i < fileList.length; i++)
      {
         if (fileList[i].equalsIgnoreCase(path))
         {
            return false;
         }
      }

      File file = new File(path);

      if (file.exists() && file.isFile())
      {
         this.addFileEntry(file);
         return true;
      }

      if (file.exists() && file.isDirectory())
      {
         this.addDirectoryContents(file);
         return true;
      }

      // Paths that do not exist, or are neither file nor directory, are rejected here.
      return (false);
   } // end addPathEntry

   /**
    * Adds every selected path with no per-path refresh, then selects the first row and rebuilds
    * the summary once; rejected paths are dropped silently.
    */
   private void addChooserSelection()
   {
      String[] selectedFiles = this.fileChooser.getSelectedFiles();
      for (int i = 0; i < selectedFiles.length; i++)
      {
         this.addPathEntry(selectedFiles[i]);
      }
      this.uploadUi.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      this.fileList.selectItem(0);
      this.updateSummary();
      this.uploadUi.setCursor(Cursor
            .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   } // end addChooserSelection

   /**
    * Undoes the listeners added in buildUi and drops the owner and chooser references, so the
    * panel must not be used after this call.
    */
   public void releaseResources() // releases listeners and the owning window
   {
      this.fileChooser.removeActionListener(this);
      this.addButton.removeActionListener(this);
      this.removeButton.removeActionListener(this);
      this.fileList.removeActionListener(this);

      if (this.transferButton != null)
      { // transfer button
         this.transferButton.removeActionListener(this);
      } // end transfer button
      // Only a Frame made by this panel is disposed; an embedded owner stays open.
      if (this.container != this.uploadUi)
      { // window dispose
         ((Frame)this.container).dispose();
         this.container = null;
      } // end window disposal
      this.uploadUi = null;
      this.fileChooser = null;
   } // end releaseResources

   /**
    * Builds the three row strings: full path, size in kilobytes cut to a fixed number of
    * characters with a decoded suffix, and last-modified time.
    */
   protected String[] getFileDetails(File item)
   {
      String[] details = new String[3];
      details[0] = item.toString();
      // Size in kilobytes as text; for example 2048 bytes gives "2.0".
      String size = String.valueOf((double)item.length() / 1024.0);
      int sizeLoc =
         (size.lastIndexOf("") + 2 < size.length()) ? size
               .lastIndexOf("") + 2 : size.lastIndexOf("") + 1;
      details[1] = size.substring(0, sizeLoc + 1) + decodeString("");
      details[2] =
         this.dateFormat.format(new Date(item.lastModified()));

      return (details);
   } // end getFileDetails

   public int getFileCount()
   {
      return (this.fileList.getCount());
   } // end getFileCount

   /**
    * Index is one-based: 1 reads row 0, and 0 or any value above the count returns null;
    * getFileName and removeFileAt use the same range.
    */
   public String getFileDate(int index)
   {
      if (index > 0 && index <= this.getFileCount())
      {
         return (this.fileList.getItem(index - 1).getText(2));
      }

      return null;
   } // end getFileDate

   public String getFileName(int index)
   {
      if (index > 0 && index <= this.getFileCount())
      {
         return (this.fileList.getItem(index - 1).getFirstText());
      }

      return null;
   } // end getFileName

   /**
    * Reads the size text of a one-based row, drops its last three characters and parses the rest;
    * out-of-range indices return -1.
    */
   public double getFileSizeKb(int index)
   {
      String numString;

      if (index > 0 && index <= this.getFileCount())
      {
         numString = this.fileList.getItem(index - 1).getText(1);
         return Double.valueOf(
               numString.substring(0, numString.length() - 3))
               .doubleValue();
      }

      return -1;
   } // end getFileSizeKb

   /**
    * Returns the first column, the path, of each row in list order; the duplicate checks in
    * addFileEntry and addPathEntry build on it.
    */
   public synchronized String[] getFilePaths()
   {
      int count = this.fileList.getCount();
      String[] fileList = new String[count];
      for (int i = 0; i < count; i++)
      {
         fileList[i] = this.fileList.getItem(i).getFirstText();
      }

      return fileList;
   } // end getFilePaths

   public int[] getSelectedIndices()
   {
      return (this.fileList.getIndices());
   } // end getSelectedIndices

   /**
    * Every image is fetched through the ResourceLoader for the owner's instance key, so uploadUi
    * must be set first.
    */
   protected void loadImages()
   {
      this.listBackground = ResourceLoader.getInstance(this.uploadUi.getInstanceKey())
            .getImage(
                  decodeString(""), this);
      this.defaultIcon = ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getImage(
      decodeString(""), this);
      this.removeIcon = ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getImage(
      decodeString(""), this);
      this.addIcon = ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getImage(
      decodeString(""), this);
      this.transferIcon = ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getImage(
      decodeString(""), this);
      this.browseIcon = ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getImage(
      decodeString(""), this);
   } // end loadImages

   /**
    * Loads header and button text the same way as loadImages; buildUi calls both before creating
    * any button or column.
    */
   protected void loadLabels()
   {
      this.nameHeader = ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getString(decodeString(""));
      this.sizeHeader = ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getString(decodeString(""));
      this.dateHeader =
         ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getString(decodeString(""));
      this.clearLabel = ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getString(decodeString(""));
      this.transferLabel =
         ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getString(decodeString(""));
      this.addLabel = ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getString(decodeString(""));
      this.removeLabel =
         ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).getString(decodeString(""));
   } // end loadLabels

   /**
    * A chooser that is already showing is brought to the front; while the owner is transferring,
    * the call does nothing.
    */
   public void showFileChooser()
   { // file chooser
      if (this.fileChooser.isShowing())
      {
         this.fileChooser.toFront();
         return;
      }

      if (this.uploadUi.isTransferring())
      {
         return;
      }
      this.uploadUi.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      this.fileChooser.setFilterChoices(this.uploadUi.getFilters());
      this.fileChooser.setIconMap(this.uploadUi.getFileIcons());
      // The chooser is reconfigured from the owner's settings each time it opens, so changes to
      // filters, icons or directory take effect on the next open.
      this.fileChooser.setFolderMode(true);
      this.fileChooser.changeDirectory(this.uploadUi.getDirectory());
      this.fileChooser.setSelectFiles(this.uploadUi
            .getIsAllowedToSelectDirectories());
      // The chooser's path is reset to an empty string before it is shown.
      this.fileChooser.setPath("");
      this.fileChooser.setDefaultFilter(this.uploadUi.getFileMask());
      this.fileChooser.setVisible(true);
      this.uploadUi.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   } // end showFileChooser

   /**
    * The summary is rebuilt even when the list was already empty.
    */
   public void removeAll()
   {
      if (this.getFileCount() > 0)
      {
         this.fileList.removeAll();
      } // end if nothing there
      this.updateSummary();
   } // end removeAll

   public void removeSelected()
   {
      if (this.getFileCount() > 0)
      {
         this.fileList.removeItems(this.fileList.getIndices());
      }
      this.updateSummary();
   } // end removeSelected

   /**
    * Button handler: removal is blocked during a transfer, and the summary is only rebuilt when
    * something was selected.
    */
   private void removeSelectedFiles()
   {
      if (this.uploadUi.isTransferring())
      { // no removal while transferring
         return;
      } // end if transferring
      int[] indices = this.fileList.getIndices();
      if (indices.length > 0)
      {
         this.fileList.removeItems(indices);
         this.updateSummary();
      }
   } // end removeSelectedFiles

   public void removeFileAt(int index)
   {
      if (index > 0 && index <= this.getFileCount())
      {
         this.fileList.remove(index - 1);
         this.updateSummary();
      }
   } // end removeFileAt

   /**
    * Rewrites separators as addPath does, then removes the zero-based row findIndex reports; -1
    * means no match and returns false.
    */
   public boolean removeFile(String fileName)
   {
      if (fileName == null)
      {
         return false;
      }

      String newName;

      if (!this.separatorEmpty)
      { // map "\" to the platform separator
         newName = fileName.replace('\\', File.separatorChar);
      }
      else
      { // map "/" to the platform separator
         newName = fileName.replace('/', File.separatorChar);
      }

      int itemIndex = this.fileList.findIndex(newName);

      if (itemIndex != -1)
      {
         this.fileList.remove(itemIndex);
         this.updateSummary();
         return true;
      }

      return false;
   } // end removeFile

   /**
    * Passes the cursor to the list and, in window mode, to the Frame as well.
    */
   public void setCursor(Cursor newCursor)
   {
      super.setCursor(newCursor);
      this.fileList.setCursor(newCursor);
      if (this.container != this.uploadUi)
      {
         this.container.setCursor(newCursor);
      } // end set cursor
   } // end setCursor

   public void setWindowIcon(Image iconImage)
   {

      if (this.container != this.uploadUi)
      {
         ((Frame)this.container).setIconImage(iconImage);
      }
   } // end setWindowIcon

   /**
    * Only a Frame gets a title; a restricted ResourceLoader adds a decoded prefix before the text.
    */
   public void setTitleText(String newTitle)
   {
      if (this.container != this.uploadUi)
      {
         if (ResourceLoader.getInstance(this.uploadUi.getInstanceKey()).isRestricted())
            ((Frame)this.container).setTitle(decodeString("") + newTitle);
         else ((Frame)this.container).setTitle(newTitle);
      } // end if window
   } // end setTitleText

   /**
    * Images and labels are loaded first because the buttons and column headers below use them.
    */
   private void buildUi(String[] initialFiles)
   {
      this.loadImages();
      this.loadLabels();
      // In window mode, a DialogCloseAdapter on the Frame handles its close events.
      if (this.container != this.uploadUi)
      { // window
         ((Frame)this.container).addWindowListener(new DialogCloseAdapter(
               this));
      } // end if window
      this.fileChooser.addActionListener(this);
      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      this.container.setLayout(gbl);
      this.layoutHelper = new LayoutHelper();
      this.addButton = new ImageButton(this.addIcon, this.addLabel);
      this.addButton.addActionListener(this);
      this.removeButton = new ImageButton(this.removeIcon, this.removeLabel);
      this.removeButton.addActionListener(this);
      // Embedded, the panel takes the owner's font; a window starts at 400 by 200 on light gray
      // and only takes the Frame's font in debug mode.
      if (this.container == this.uploadUi)
      {
         this.setFont(this.container.getFont());
      }
      else
      { // window
         this.container.setSize(400, 200);
         this.container.setBackground(Color.lightGray);
         if (AbstractTransferApplet.debugMode)
            this.setFont(this.container.getFont());
      } // end if window

      String[] itemTitles = {nameHeader, sizeHeader, dateHeader};
      this.columnHeaders = itemTitles;
      int[] justification = {Label.LEFT, Label.RIGHT, Label.LEFT};
      Object[] fillerData = {decodeString(""), Double.valueOf(""), new Date()};
      // Column widths as shares of the list: 0.6 for the path, 0.2 each for size and date.
      float[] widths = {0.6f, 0.2f, 0.2f};
      this.fileList =
            new ChoiceListPanel(itemTitles, justification, widths,
                  fillerData, this.listBackground, this.uploadUi
                        .getShouldShowEstimatedTime());
      this.fileList.addActionListener(this);
      this.fileList.setMultiple(true);
      this.layoutHelper
            .addComponent(this.fileList, -1, -1, -1, 0, 1, new Insets(4, 4, 4, 4),
                  GridBagConstraints.NORTH, 1, 1);
      // Add and remove buttons always exist but are only laid out when the owner allows adding or
      // removing.
      if (this.uploadUi.getIsAllowedToAddFiles())
         this.layoutHelper.addComponent(this.addButton, -1, -1, 0, 1, 0, new Insets(4,
               4, 4, 4), GridBagConstraints.NORTH, 0, 0);
      if (this.uploadUi.getIsAllowedToRemoveFiles())
         this.layoutHelper.addComponent(this.removeButton, -1, -1, 0, 1, 0, new Insets(
               4, 4, 4, 4), GridBagConstraints.NORTH, 0, 0);
      if (this.uploadUi.shouldShowTransferButton())
      { // transfer button
         this.transferButton = new ImageButton(this.transferIcon,
               this.transferLabel);
         this.transferButton.addActionListener(this);
         this.layoutHelper.addComponent(this.transferButton, -1, -1, 0, 1, 0,
               new Insets(4, 4, 4, 4), GridBagConstraints.NORTH, 0, 0);
      } // end transfer button
      // Initial paths are added after fileList exists, since addPathEntry reads the list; the
      // summary is not built here.
      for (int i = 0; i < initialFiles.length; i++)
      {
         this.addPathEntry(initialFiles[i]);
      }
      this.fileList.setBackground(Color.white);
      this.fileList.setForeground(Color.black);
      // Add and remove share the larger of their minimum sizes; remove at 60x20 and add at 70x18
      // both become 70x20, and the transfer button takes it too.
      Dimension buttonDim = this.removeButton.getMinimumSize();
      Dimension addDim = this.addButton.getMinimumSize();
      if (addDim.width > buttonDim.width)
      {
         buttonDim.width = addDim.width;
      }
      if (addDim.height > buttonDim.height)
      {
         buttonDim.height = addDim.height;
      }
      this.removeButton.setSize(buttonDim);
      this.addButton.setSize(buttonDim);
      if (this.uploadUi.shouldShowTransferButton())
      {
         this.transferButton.setSize(buttonDim);
      }

      // The helper holding all components is placed in the container's GridBagLayout last, after
      // every component has been added.
      ResourceLoader.addWithConstraints(this.container, this.layoutHelper, 0, 0, 1, 1, 1,
            new Insets(0, 0, 0, 0), 10, 1, 1, gbl, gbc);
   } // end buildUi

   /**
    * Only window mode shows or hides anything; an embedded panel ignores both calls.
    */
   public void setVisible(boolean visible)
   {
      if (!visible)
      {
         if (this.container != this.uploadUi)
         {
            this.uploadUi.setCursor(Cursor
                  .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            this.container.setVisible(visible);
         }
         return;
      }

      if (this.container != this.uploadUi)
      {
         // The summary is rebuilt just before the window appears.
         this.updateSummary();
         Dimension mySize = this.container.getSize();
         // Centers the Frame: a 400x200 window on a 1280x1024 screen goes to (440, 412).
         this.container.setLocation(
               (this.getToolkit().getScreenSize().width - mySize.width) / 2,
               (this.getToolkit().getScreenSize().height - mySize.height) / 2);
         this.container.setVisible(visible);
         // The size read before showing is set again after setVisible.
         this.container.setSize(mySize);
      }
   } // end setVisible

   /**
    * Recomputes all summary text from the rows themselves, so it stays right after any add or
    * remove path.
    */
   private void updateSummary()
   { // updates window title, list summary and estimate message
      // update title in UI
      int fileCount = this.fileList.getCount();
      // The count decides the title suffix: exactly 1 picks one decoded ending, any other count
      // the other.
      this.setTitleText(this.title
            + decodeString("") + fileCount + (fileCount == 1 ? decodeString("")
            : decodeString("")));

      // update summary in list box
      String[] listInfo = new String[3];
      listInfo[0] = this.columnHeaders[0] + "" + fileCount + "";
      float totalKb = 0;
      for (int i = 0; i < fileCount; i++)
      {
         String sizeString = this.fileList.getItem(i).getText(1);
         // Sums the size column as getFileSizeKb parses it, dropping the last three characters of
         // each entry.
         totalKb += Float.valueOf(
               sizeString.substring(0, sizeString.length() - 3)).floatValue();
      }
      listInfo[1] = this.columnHeaders[1] + ""
            + this.numberFormat.format(totalKb) + decodeString("");
      listInfo[2] = this.columnHeaders[2];
      this.fileList.setChoiceLabels(listInfo);

      // update blurb
      if (this.uploadUi.getIsUsingZip())
         totalKb *= .25f;
      // The two figures are totalKb*8/50 and totalKb*8/250, rounded: 1000 KB gives 160 and 32, or
      // 40 and 8 after the zip factor of 0.25.
      this.fileList.setMessage(decodeString("")
            + Math.round(totalKb * 8 / 50f) + decodeString("")
            + Math.round(totalKb * 8 / 250f) + decodeString(""));
   } // end updateSummary

   /**
    * The transfer itself is run by the owner.
    */
   private void startTransfer()
   {
      this.uploadUi.startTransfer();
   } // end startTransfer
   

// decodes an XOR-obfuscated string
private static String decodeString(String s) {
	// XORs each character with one of five key values, chosen by position modulo 5; XOR is its own
	// inverse, so the same call turns the result back into the input, and an empty input returns
	// an empty string.
	char[] chars = s.toCharArray();
	for (int i=0, len=chars.length; i<len; i++) {
	    chars[i] = (char) (chars[i] ^ ((i % 5) == 0
		    ? 0x22
		    : ((i % 5) == 1
			    ? 0x46
			    : ((i % 5) == 2
				    ? 0xD
				    : ((i % 5) == 3
					    ? 0x56
					    : 0x22)))));
	}
	return new String(chars);

}

} // end class
