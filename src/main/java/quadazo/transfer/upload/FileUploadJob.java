/*
 * Builds and sends a multipart form upload: local files named by source paths and values read from
 * a page form through JSObject become the parts of one request body. doWork sets the order: it
 * collects files, loads form fields (which may also supply the upload URL), reads headers,
 * validates, and then hands itself to a UrlTransfer or SocketTransfer producer that connects,
 * writes headers and transfers. Validation checks the URL, file count and per-file size, then
 * predicts the body length part by part. In zip mode the files are first compressed into a
 * temporary archive so its length can be measured. Limits of -1 mean no limit, and most setters
 * act only while the job is idle.
 */
package quadazo.transfer.upload;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import netscape.javascript.JSObject;

import quadazo.transfer.dialog.ChoiceDialog;
import quadazo.transfer.dialog.ResourceLoader;

/**
 * Fields such as lastError, sessionId, referrer and originalUrl, and the idle and running checks,
 * come from TransferTask; doWork is the step this class supplies.
 */
public class FileUploadJob extends TransferTask implements Runnable {

	/**
	 * Filled once by the static initializer; keys are looked up lowercased by getMimeType, and a
	 * later put with the same key replaces the earlier one.
	 */
	private static Hashtable mimeTypes; // extension -> mime type
	/**
	 * Returned by getMimeType when the path is null, has no dot, or has an extension missing from
	 * mimeTypes.
	 */
	private static String defaultMimeType;
	private URL uploadUrl;
	/**
	 * The constructor replaces this with a prefix plus randomBoundary(), so each job gets its own
	 * boundary; its length enters every part's size.
	 */
	private String boundary = textOf("");
	/**
	 * Set only by validate after every check passes; reset sets it back to 0.
	 */
	private long totalSize;
	/**
	 * Maps a field name to a Vector of values, so a name that occurs several times keeps each
	 * value in the order it was added.
	 */
	private Hashtable formFields;
	private final String lineBreak = textOf("");
	private final String disposition = textOf("");
	private final String contentTypeHeader = textOf("");
	/**
	 * Order matters: the part counter in computeFilesSize starts at 1 for the first element.
	 */
	private Vector files;
	private boolean includeDate;
	/**
	 * Each limit uses -1 for no limit; the setters reject anything below -1.
	 */
	private int maxFileCount;
	private int minFileCount;
	private long maxFileSize;
	private long maxTotalSize;
	/**
	 * loadFormFields uses formName first and falls back to formKey only when formName is null.
	 */
	private Object formKey;
	private String formName;
	/**
	 * Turned into File entries by addSourceFiles at the start of doWork and cleared by reset.
	 */
	private String[] sourcePaths;
	/**
	 * Not cleared by reset, so the restricted-mode notice in doWork appears at most once per job
	 * instance.
	 */
	private boolean warned = false;
	/**
	 * Static, so all instances share one formatter configured by the static initializer.
	 */
	private static SimpleDateFormat dateFormat = null;
	private boolean recursive = false;
	/**
	 * Selects computeZipSize instead of computeFilesSize when sizing the body.
	 */
	private boolean zipMode = false;
	/**
	 * Names both the temporary archive file, under a directory from a system property, and the
	 * file name counted in the zip part.
	 */
	private String archiveName = textOf("");

	static {
		// Must run before any getMimeType call; the static block runs once when the class is
		// loaded.
		initMimeTypes();
		// getDateInstance is declared to return DateFormat, so the cast is needed to call
		// applyPattern; the time zone and pattern then apply to every instance.
		dateFormat = (SimpleDateFormat) DateFormat.getDateInstance();
		dateFormat.setTimeZone(TimeZone.getTimeZone(textOf("")));
		dateFormat.applyPattern(textOf(""));
	}

	public FileUploadJob() {
		// All four limits start disabled; includeDate starts on, so each file part counts a date
		// line.
		maxFileCount = -1;
		minFileCount = -1;
		maxFileSize = -1;
		maxTotalSize = -1;
		totalSize = 0;
		includeDate = true;
		files = new Vector();
		formFields = new Hashtable();
		uploadUrl = null;
		boundary = new StringBuffer(textOf("")).append(randomBoundary()).toString();
		referrer = null;
	}

	/**
	 * Asserts FILEIO before touching the file system; null, missing and directory entries are
	 * logged and skipped, and unreadable files are logged and skipped.
	 */
	private void addFile(File file) {
		PolicyEngine.assertPermission(PermissionID.FILEIO);
		if (file != null && file.exists() && !file.isDirectory()) {
			if (!file.canRead()) {
				logMessage(new StringBuffer(textOf("")).append(file).toString());
				return;
			}

			getFiles().addElement(file);  // if file was added already, it will be added again
			logMessage(new StringBuffer(textOf("")).append(file.toString()).append(textOf("")).toString());
		} else {
			logMessage(new StringBuffer(textOf("")).append(file).toString());
		}
	}

	/**
	 * A null value becomes an empty string so the size sums and later writes never meet null; a
	 * null name is logged and dropped.
	 */
	private void addFormField(String name, String value) {
		if (value == null)
			value = "";
		if (name == null) {
			logMessage(textOf(""));
			return;
		}
		// The first value for a name creates its Vector; later values append to it.
		if (!formFields.containsKey(name)) {
			formFields.put(name, new Vector());
		}
		((Vector) formFields.get(name)).addElement(value);
		logMessage(new StringBuffer(textOf("")).append(name).append(textOf("")).append(value).toString());
	}

	/**
	 * Sums the length of one body part per file, matching the layout computeTotalSize assumes:
	 * framing, name line, content type, optional date, blank line, data.
	 */
	private long computeFilesSize(int sizeOfBoundary, int sizeOfLineBreak, int sizeOfDisposition,
	                              int sizeOfLineEnd, int sizeOfHeaderName) {
		Enumeration enumeration;
		enumeration = getFiles().elements();
		long result = 0L;
		PolicyEngine.assertPermission(PermissionID.FILEIO);
		// The counter's decimal digits are part of each part's name, so the 9th file adds 1
		// character and the 10th adds 2.
		for (int counter = 1; enumeration.hasMoreElements(); counter++) {
			File file = (File) enumeration.nextElement();
			// Per-part framing: header name, boundary, line end and line break.
			result += sizeOfHeaderName + sizeOfBoundary + sizeOfLineEnd + sizeOfLineBreak;
			result += textOf("").length() + String.valueOf(counter).length() + textOf("").length();
			try {
				// The path is measured in encoded bytes, not chars, plus one separator; if the
				// encoding is unsupported this term is left out and a message logged.
				result += file.toString().getBytes(textOf("")).length + 1 + sizeOfLineEnd + sizeOfDisposition;
			} catch (UnsupportedEncodingException uee) {
				logMessage(textOf(""));
			}
			// Content-type line: the type found by extension plus a line end.
			result += getMimeType(file.toString()).length() + sizeOfLineEnd;
			// The date line counts only when includeDate is set; it uses the shared dateFormat on
			// the file's lastModified time.
			if (isIncludeDate()) {
				result += getDateLabel().length() + dateFormat.format(new Date(file.lastModified())).length() + sizeOfLineEnd;
			}
			// The blank line between part headers and data.
			result += sizeOfLineEnd;
			// Data length is File.length() in bytes, followed by one more line end.
			result += file.length() + sizeOfLineEnd;
		}
		return result;
	}

	/**
	 * Compresses every listed file into a temporary archive, measures it, and sums a single part
	 * sized from that archive; the archive is deleted before returning.
	 */
	private long computeZipSize(int sizeOfBoundary, int sizeOfLineBreak, int sizeOfDisposition,
	                            int sizeOfLineEnd, int sizeOfHeaderName) {
		long result = 0L;
		File file = null;
		ZipOutputStream zos = null;
		try {
			// FILEIO covers writing the archive and SYSTEM covers reading the system property that
			// gives its directory.
			PolicyEngine.assertPermission(PermissionID.FILEIO);
			PolicyEngine.assertPermission(PermissionID.SYSTEM);
			zos = new ZipOutputStream(new BufferedOutputStream(
			new FileOutputStream(new File(new StringBuffer(String.valueOf(System.getProperty(textOf("")))).append(archiveName).toString()))));
			zos.setLevel(Deflater.BEST_COMPRESSION);
			Enumeration enumeration;
			enumeration = getFiles().elements();
			// One read buffer, sized by getBufferSize(), is reused for every file.
			byte dataBlock[] = new byte[getBufferSize()];
			for (int counter = 1; enumeration.hasMoreElements(); counter++) {
				file = (File) enumeration.nextElement();
				FileInputStream fi = null;
				try {
					fi = new FileInputStream(file);
					// Each entry is named by the file's full path string and stamped with its
					// lastModified time.
					ZipEntry entry = new ZipEntry(file.toString());
					entry.setTime(file.lastModified());
					zos.putNextEntry(entry);
					int readBytes = 0;
					while (readBytes != -1) {
						while ( (readBytes = fi.read(dataBlock)) != -1) {
							zos.write(dataBlock, 0, readBytes);
						}
					}
					fi.close();
					zos.closeEntry();
				} finally {
					if (fi != null) {
						try {
							fi.close();
						} catch (Exception ignored) {
						}
					}
				}
			}
			zos.flush();
			zos.close();
		} catch (Exception e) {
			logMessage(e.getMessage());
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (Exception ignored) {
				}
			}
		}
		// The same path is built again so the archive just written can be measured.
		file = new File(new StringBuffer(String.valueOf(System.getProperty(textOf("")))).append(archiveName).toString());
		result += sizeOfHeaderName + sizeOfBoundary + sizeOfLineEnd + sizeOfLineBreak;
		// The counter is fixed at 1 because the archive is the only file part.
		result += textOf("").length() + String.valueOf(1).length() + textOf("").length();
		try {
			// As in computeFilesSize, the archive name counts in encoded bytes plus one separator.
			result += archiveName.getBytes(textOf("")).length + 1 + sizeOfLineEnd + sizeOfDisposition;
		} catch (UnsupportedEncodingException uee) {
			logMessage(textOf(""));
		}
		result += getMimeType(archiveName).length() + sizeOfLineEnd;
		// No date line is counted for the archive part, unlike file parts with includeDate set.
		result += sizeOfLineEnd;
		result += file.length() + sizeOfLineEnd;

		// Only the length is kept; the archive file is removed here.
		file.delete();

		logMessage(new StringBuffer(textOf("")).append(result).toString());
		return result;
	}

	/**
	 * Sizes one part per name/value pair: framing, name plus one separator, two line ends, value
	 * and a closing line end; names and values count in chars, not bytes.
	 */
	private long computeFormFieldsSize(int sizeOfBoundary, int sizeOfLineBreak, int sizeOfDisposition,
	                                   int sizeOfLineEnd, int sizeOfHeaderName) {
		Enumeration enumeration = collectFormFields().elements();
		long result = 0L;
		while (enumeration.hasMoreElements()) {
			String field[] = (String[]) enumeration.nextElement();
			result += sizeOfHeaderName + sizeOfBoundary + sizeOfLineEnd + sizeOfLineBreak + field[0].length() + 1 + 2 * sizeOfLineEnd + field[1].length() + sizeOfLineEnd;
		}
		return result;
	}

	private long computeTotalSize() {
		long result = 0L;
		int sizeOfBoundary = getBoundary().length();
		int sizeOfLineBreak = textOf("").length();
		int sizeOfDisposition = textOf("").length();
		int sizeOfLineEnd = textOf("").length();
		int sizeOfHeaderName = textOf("").length();
		// Form parts are summed first, then either the zip part or the per-file parts.
		result += computeFormFieldsSize(sizeOfBoundary, sizeOfLineBreak, sizeOfDisposition, sizeOfLineEnd, sizeOfHeaderName);
		if (zipMode) {
			result += computeZipSize(sizeOfBoundary, sizeOfLineBreak, sizeOfDisposition, sizeOfLineEnd, sizeOfHeaderName);
		} else {
			result += computeFilesSize(sizeOfBoundary, sizeOfLineBreak, sizeOfDisposition, sizeOfLineEnd, sizeOfHeaderName);
		}
		// Closing delimiter: the header-name string twice, the boundary and a line end. With no
		// fields and no files the total is just this term.
		result += sizeOfHeaderName * 2 + sizeOfBoundary + sizeOfLineEnd;
		return result;
	}

	/**
	 * Unlike most setters, this one and setArchiveName do not check isIdle().
	 */
	public void setZipMode(boolean mode) {
		zipMode = mode;
	}

	public void setArchiveName(String archiveName) {
		this.archiveName = archiveName;
	}

	/**
	 * Вычисление mime-типа выбранного файла, анализируется его расширение
	 *
	 * @param path полный путь к файлу
	 * @return если удаётся определить mime то он, иначе тип по умолчанию
	 */
	public static String getMimeType(String path) {
		int pos = -1;
		String extension;
		// Null input or a path with no dot gives the default type.
		if (path == null || (pos = (extension = path).lastIndexOf('.')) == -1)
			return getDefaultMimeType();
		// Takes the text after the last dot and lowercases it, so "/tmp/A.PDF" looks up "pdf",
		// while "dir.v2/file" looks up "v2/file" and falls back to the default.
		extension = extension.substring(pos + 1);
		extension = extension.toLowerCase();
		String mime = (String) mimeTypes.get(extension);
		return mime == null ? getDefaultMimeType() : mime;
	}

	/**
	 * Разворачивает поля формы
	 *
	 * @return коллекция вида n,m[]
	 */
	protected Vector collectFormFields() {
		Enumeration enumeration = formFields.keys();
		Vector result = new Vector();
		while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			Vector values = (Vector) formFields.get(name);
			Enumeration valueList = values.elements();
			while (valueList.hasMoreElements()) {
				String field[] = new String[2];
				field[0] = name;
				field[1] = (String) valueList.nextElement();
				result.addElement(field);
			}
		}
		return result;
	}

	/**
	 * Builds four groups of picks from a 15-entry table, with a separator appended between groups.
	 */
	private static String randomBoundary() {
		BoundedRandom random = new BoundedRandom();
		// Each group's pick count is nextInt(10)+1 raised to at least 5; a draw of 2 gives 3,
		// raised to 5, and a draw of 7 gives 8.
		int size1 = random.nextInt(10) + 1;
		size1 = size1 < 5 ? 5 : size1;
		int size2 = random.nextInt(10) + 1;
		size2 = size2 < 5 ? 5 : size2;
		int size3 = random.nextInt(10) + 1;
		size3 = size3 < 5 ? 5 : size3;
		int size4 = random.nextInt(10) + 1;
		size4 = size4 < 5 ? 5 : size4;
		StringBuffer buffer = new StringBuffer();
		String charmap[] = {
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		for (int counter = 0; counter < size1; counter++)
			buffer.append(charmap[random.nextInt(15)]);

		buffer.append("");
		for (int counter = 0; counter < size2; counter++)
			buffer.append(charmap[random.nextInt(15)]);

		buffer.append("");
		for (int counter = 0; counter < size3; counter++)
			buffer.append(charmap[random.nextInt(15)]);

		buffer.append("");
		for (int counter = 0; counter < size4; counter++)
			buffer.append(charmap[random.nextInt(15)]);

		return buffer.toString();
	}

	protected String getBoundary() {
		return boundary;
	}

	public static String getDefaultMimeType() {
		return defaultMimeType;
	}

	public Vector getFiles() {
		return files;
	}

	public boolean isIncludeDate() {
		return includeDate;
	}

	/**
	 * Protected, so a subclass can change the label; its length enters computeFilesSize.
	 */
	protected String getDateLabel() {
		return textOf("");
	}

	public int getMaxFileCount() {
		return maxFileCount;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public long getMaxTotalSize() {
		return maxTotalSize;
	}

	public int getMinFileCount() {
		return minFileCount;
	}

	public long getTotalSize() {
		return totalSize;
	}

	/**
	 * Counts every Vector entry, so a file added twice counts twice.
	 */
	public int getFileCount() {
		return getFiles().size();
	}

	public URL getUploadUrl() {
		return uploadUrl;
	}

	/**
	 * Called only from the static initializer; defaultMimeType is set last.
	 */
	private static void initMimeTypes() {
		mimeTypes = new Hashtable();
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put("", textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		mimeTypes.put(textOf(""), textOf(""));
		defaultMimeType = textOf("");
	}

	/**
	 * Runs the checks in order and stops at the first failure, which leaves a session-localized
	 * message in lastError; the total size is computed last because in zip mode it writes and
	 * reads a whole archive.
	 */
	private boolean validate() {
		if (getUploadUrl() == null) {
			lastError = ResourceLoader.getInstance(sessionId).getString(textOf(""));
			return false;
		}
		if (!checkUrl()) {
			return false;
		}
		if (!checkFileCount()) {
			return false;
		}
		if (!checkFileSizes()) {
			return false;
		}
		long size = computeTotalSize();
		// A size equal to the limit passes; -1 skips the check.
		if (getMaxTotalSize() != -1L && getMaxTotalSize() < size) {
			lastError = ResourceLoader.getInstance(sessionId).getString(textOf(""));
			return false;
		} else {
			// totalSize is stored only when validation succeeds.
			totalSize = size;
			return true;
		}
	}

	/**
	 * True when the superclass reports HTTPS or the upload URL's protocol matches a fixed string.
	 */
	protected boolean isHttps() {
		if (super.isHttps() || getUploadUrl() != null && getUploadUrl().getProtocol().equals(textOf("")))
			return true;
		return false;
	}

	/**
	 * Clears only per-upload inputs; limits, URL, boundary, zip mode and the warned flag survive,
	 * and the superclass reset runs last.
	 */
	public void reset() {
		formFields = new Hashtable();
		files = new Vector();
		sourcePaths = null;
		formName = null;
		formKey = null;
		totalSize = 0;
		super.reset();
	}

	public void setSourcePaths(String sourcePaths[]) {
		this.sourcePaths = sourcePaths;
	}

	/**
	 * When not idle, the name is kept unchanged and a message logged; setFormKey behaves the same
	 * way.
	 */
	public void setFormName(String name) {
		if (isIdle()) {
			formName = name;
		} else {
			logMessage(textOf(""));
		}
	}

	public void setFormKey(Object key) {
		if (isIdle()) {
			formKey = key;
		} else {
			logMessage(textOf(""));
		}
	}

	public void setIncludeDate(boolean includeDate) {
		this.includeDate = includeDate;
	}

	public void setMaxFileCount(int count) {
		if (isIdle()) {
			// The int is widened to long for the comparison; 0 and -1 are accepted. When not idle,
			// the call is ignored without a log.
			if (count >= -1L) {
				maxFileCount = count;
			} else {
				logMessage(textOf(""));
			}
		}
	}

	public void setMaxFileSize(long size) {
		if (isIdle()) {
			if (size >= -1L) {
				maxFileSize = size;
			} else {
				logMessage(textOf(""));
			}
		}
	}

	public void setMaxTotalSize(long size) {
		if (isIdle()) {
			if (size >= -1L) {
				maxTotalSize = size;
			} else {
				logMessage(textOf(""));
			}
		}
	}

	public void setMinFileCount(int count) {
		if (isIdle()) {
			if (count >= -1L) {
				minFileCount = count;
			} else {
				logMessage(textOf(""));
			}
		}
	}

	/**
	 * Returns whether the URL was stored: false for null or when the job is not idle.
	 */
	public boolean setUploadUrl(URL url) {
		if (isIdle()) {
			if (url != null) {
				uploadUrl = url;
				logMessage(new StringBuffer(textOf("")).append(url.toString()).toString());
				return true;
			} else {
				logMessage(textOf(""));
				return false;
			}
		} else {
			logMessage(textOf(""));
			return false;
		}
	}

	protected void doWork() {
		// waitUntilReady comes from the superclass; when it returns false nothing is collected or
		// sent.
		if (!waitUntilReady())
			return;
		// Files and form fields must be loaded before validate, which counts and sizes them;
		// loadFormFields can also fill a missing upload URL, which validate then requires.
		addSourceFiles();
		loadFormFields();
		parseJsHeaders();
		// On failure the job is failed, an alert shows lastError, and reset clears inputs so the
		// next run starts empty.
		if (!validate()) {
			fail(null);
			ChoiceDialog.showAlert(ResourceLoader.getInstance(sessionId).getString(textOf("")), lastError, sessionId);
			reset();
			return;
		}
		if (!warned) {
			if (ResourceLoader.getInstance(sessionId).isRestricted()) {
				ChoiceDialog.showAlert(textOf(""),
				textOf(""),
				sessionId);
				warned = true;
			}
		}
		AbstractTransfer producer = null;

		// Either producer is given this job.
		if (isUrlTransfer())
			producer = new UrlTransfer(this);
		else
			producer = new SocketTransfer(this);

		// isRunning checks between network steps let a stop take effect before the next step; this
		// first return happens before the try, so closeWriter does not run for it.
		if (!isRunning()) {
			return;
		}
		try {
			PolicyEngine.assertPermission(PermissionID.NETIO);
			producer.connect();
			if (!isRunning()) {
				return;
			}
			producer.writeHeaders();
			if (!isRunning()) {
				return;
			}
			producer.transfer();
		} catch (Exception ex) {
			// Uses the exception's localized message, or a fixed text when it has none.
			fail(new StringBuffer(textOf("")).append(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : textOf("")).toString());
		} finally {
			// Runs on every exit from the try, including the early returns after connect and
			// writeHeaders.
			producer.closeWriter();
			producer = null;
		}
		return;
	}

	private void addSourceFiles() {
		// A null sourcePaths array is tolerated by the loop condition.
		for (int i = 0; sourcePaths != null && i < sourcePaths.length; i++)
			addFile(new File(sourcePaths[i]));
	}

	private boolean loadFormFields() {
		try {
			PolicyEngine.assertPermission(PermissionID.SYSTEM);
			// Finds the form on the page's document object by name, else by key; with neither set
			// it returns false and loads nothing.
			JSObject document = (JSObject) getJsObject().getMember(textOf(""));
			JSObject form = null;
			if (formName != null)
				form = (JSObject) document.getMember(formName);
			else if (formKey != null)
				form = (JSObject) document.getMember(formKey.toString());
			else
				return false;
			// The form supplies the URL only when none was set; an absolute form is tried first,
			// then one relative to originalUrl.
			if (getUploadUrl() == null) {
				String url = (String) form.getMember(textOf(""));
				if (url == null || url.equals(textOf("")))
					return false;
				try {
					uploadUrl = new URL(url);
				} catch (MalformedURLException mfe) {
					try {
						uploadUrl = new URL(originalUrl, url);
					} catch (MalformedURLException mfe2) {
						return false;
					}
				}
			}

			// The element count can arrive as Integer, Double or String depending on the bridge;
			// any other class is logged and the count stays 0, so no elements are read.
			String objClass = form.getMember(textOf("")).getClass().getName();
			int elementCount = 0;
			if (objClass.equalsIgnoreCase(textOf("")))
				elementCount = ((Integer) form.getMember(textOf(""))).intValue();
			else if (objClass.equalsIgnoreCase(textOf("")))
				elementCount = (int) ((Double) form.getMember(textOf(""))).doubleValue();
			else if (objClass.equalsIgnoreCase(textOf(""))) {
				elementCount = Integer.parseInt((String) form.getMember(textOf("")));
			} else {
				logMessage(new StringBuffer(textOf("")).append(objClass).toString());
			}
			JSObject elements = (JSObject) form.getMember(textOf(""));
			// Three type lists choose how an element is read: per-option selection state, the
			// element's own boolean state, or its value taken as is.
			Vector booleanKeys = new Vector();
			booleanKeys.addElement(textOf(""));
			booleanKeys.addElement(textOf(""));
			Vector stringKeys = new Vector();
			stringKeys.addElement(textOf(""));
			stringKeys.addElement(textOf(""));
			stringKeys.addElement(textOf(""));
			stringKeys.addElement(textOf(""));
			stringKeys.addElement(textOf(""));
			stringKeys.addElement(textOf(""));
			stringKeys.addElement(textOf(""));
			Vector checkboxKeys = new Vector();
			checkboxKeys.addElement(textOf(""));
			checkboxKeys.addElement(textOf(""));
			int counter = 0;
			String index;
			// The loop body sets index and the update clause parses that element; with a count of
			// 2 it parses "0" and then "1" and stops when counter reaches 2.
			for (; counter < elementCount; parseFormElement(
			(JSObject) elements.getMember(index), booleanKeys, stringKeys, checkboxKeys))
				index = String.valueOf(counter++);
			return true;
		} catch (Exception e) {
			// Fields added before the failure remain in formFields.
			logError(textOf(""), e);
			return false;
		}
	}

	private boolean parseFormElement(JSObject element, Vector booleanKeys, Vector stringKeys, Vector checkboxKeys) {
		try {
			String elementName = (String) element.getMember(textOf(""));
			// An element whose type equals one fixed string is also skipped; a null type throws
			// inside equals and lands in the catch, returning false.
			if (elementName == null || elementName.length() == 0) // elements without a name are skipped
				return false;
			String type = (String) element.getMember(textOf(""));
			if(type.equals(textOf("")))
				return false;
			boolean condition = false;
			JSObject options = null;
			// For this list the code walks the element's options: each is read in turn, and every
			// selected one adds its value under the outer element's name.
			if (checkboxKeys.contains(type)) { // type is in checkboxKeys
				int optionCount = 0;
				String objClass = element.getMember(textOf("")).getClass().getName();
				if (objClass.equalsIgnoreCase(textOf("")))
					optionCount = ((Integer) element.getMember(textOf(""))).intValue();
				else if (objClass.equalsIgnoreCase(textOf("")))
					optionCount = (int) ((Double) element.getMember(textOf(""))).doubleValue();
				else if (objClass.equalsIgnoreCase(textOf(""))) {
					optionCount = Integer.parseInt((String) element.getMember(textOf("")));
				} else {
					logMessage(new StringBuffer(textOf("")).append(objClass).toString());
				}
				options = (JSObject) element.getMember(textOf(""));
				for (int j = 0; j < optionCount; j++) {
					element = (JSObject) options.getMember(String.valueOf(j));
					// The condition is reset per option so one selected option does not carry over
					// to the next.
					condition = false;
					String optionClass = element.getMember(textOf("")).getClass().getName();
					if (optionClass.equalsIgnoreCase(textOf("")))
						condition = ((Boolean) element.getMember(textOf(""))).booleanValue();
					else if (optionClass.equalsIgnoreCase(textOf("")))
						condition = Boolean.valueOf((String) element.getMember(textOf(""))).booleanValue();
					else {
						logMessage(new StringBuffer(textOf("")).append(optionClass).toString());
					}
					if (condition) {
						addFormField(elementName, (String) element.getMember(textOf("")));
					}
				}
			} else if (booleanKeys.contains(type)) {
				condition = false;
				String objClass = element.getMember(textOf("")).getClass().getName();
				if (objClass.equalsIgnoreCase(textOf("")))
					condition = ((Boolean) element.getMember(textOf(""))).booleanValue();
				else if (objClass.equalsIgnoreCase(textOf("")))
					condition = Boolean.valueOf((String) element.getMember(textOf(""))).booleanValue();
				else {
					logMessage(new StringBuffer(textOf("")).append(objClass).toString());
				}
				// The value is added only when the state reads true; an unrecognized state class
				// is logged and counts as false.
				if (condition) {
					addFormField(elementName, (String) element.getMember(textOf("")));
				}
			} else if (stringKeys.contains(type)) {
				// Types in this list add their value without any state check; types in no list are
				// ignored and still return true.
				addFormField(elementName, (String) element.getMember(textOf("")));
			}
		} catch (Exception e) {
			logError(textOf(""), e);
			e.printStackTrace();
			return false;
		}
		// false means the element was skipped or failed; loadFormFields ignores this result.
		return true;
	}

	private boolean checkFileSizes() {
		long maxFileSize = getMaxFileSize();
		// -1 skips the loop and the FILEIO assertion entirely.
		if (maxFileSize == -1L)
			return true;
		PolicyEngine.assertPermission(PermissionID.FILEIO);
		for (Enumeration enumeration = getFiles().elements(); enumeration.hasMoreElements();) {
			File file = (File) enumeration.nextElement();
			// A file exactly at the limit passes; the first larger file fails the whole check.
			if (file != null && file.length() > maxFileSize) {
				lastError = ResourceLoader.getInstance(sessionId).getString(textOf(""));
				return false;
			}
		}
		return true;
	}

	private boolean checkFileCount() {
		// The minimum needs no special case for -1 because a size is never below -1. With a
		// minimum of 2, one file fails; with a maximum of 3, four files fail.
		if (getFiles().size() < getMinFileCount() || getMaxFileCount() != -1L && getFiles().size() > getMaxFileCount()) {
			lastError = ResourceLoader.getInstance(sessionId).getString(textOf(""));
			return false;
		} else {
			return true;
		}
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * These final package-level accessors let same-package code read the header name, archive
	 * name, line end, shared date format and zip mode.
	 */
	final String getHeaderName() {
		return textOf("");
	}

	final String getArchiveName() {
		return archiveName;
	}

	final String getLineEnd() {
		return textOf("");
	}

	final static SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	final boolean isZipMode() {
		return zipMode;
	}

	  /**
	   * XORs each char with one of five constants picked by index mod 5 and returns a new String
	   * of the same length; XOR is its own inverse, so applying it twice gives back the input.
	   */
	  private static String textOf(String text) {
	    char[] chars = text.toCharArray();
	    for (int i = 0, len = chars.length; i < len; i++)
      chars[i] ^= i % 5 == 1 ? 0x6D : i % 5 == 3 ? 0x69 : i % 5 == 0 ? 0x08 : i % 5 == 2 ? 0x1E : 0x48;
	    return new String(chars);
	  }
}
