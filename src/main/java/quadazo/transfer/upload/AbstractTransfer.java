/*
 * Streams a job's files to an upload endpoint as a multipart body, adding every written byte count
 * to the job's progress. The constructor builds a boundary prefix once, writeHeaders emits one
 * part per form field, and transfer walks the job's file list, calling sendFile for each file.
 * Files go either as separate parts, each with its own header, or as entries of one zip archive
 * under a single archive header. Subclasses supply connect, which must assign writer, and
 * readResponse, which reads the reply after writeFooter. In recursive mode each file gets its own
 * connection, footer and response; otherwise one footer and one response follow all files.
 */
package quadazo.transfer.upload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import quadazo.transfer.dialog.ChoiceDialog;
import quadazo.transfer.dialog.ResourceLoader;

abstract class AbstractTransfer
{
    // Shared control flag; any non-zero value switches the transfer and response flows.
    static int flag;
    /**
     * The upload job that supplies files, settings and progress counters; subclasses keep their
     * own reference to the same object.
     */
    private FileUploadJob job;
    /**
     * Assigned by a subclass's connect; in non-recursive mode transfer writes to it without
     * calling connect, so the caller must have connected first.
     */
    protected ZipUploadStream writer;
    /**
     * Written at the start of every part header, so each form field, file and archive part begins
     * the same way.
     */
    private String boundaryPrefix;
    
    /**
     * Joins fixed pieces around the job's boundary and header name; the result is stored, so a
     * boundary changed on the job afterwards is not picked up here.
     */
    AbstractTransfer(final FileUploadJob job) {
        this.job = job;
        final StringBuffer sb = new StringBuffer();
        sb.append(decrypt(""));
        sb.append(job.getBoundary());
        sb.append(decrypt(""));
        sb.append(job.getHeaderName());
        this.boundaryPrefix = sb.toString();
    }
    
    /**
     * Opens the connection and assigns writer; transfer calls it before each file only in
     * recursive mode.
     */
    public abstract void connect() throws IOException;
    
    // Retries a read that fails with a SocketException, up to 30 times, one second apart.
    protected String readLine(final BufferedReader bufferedReader) throws Exception {
        int triesLeft = 30;
        String line = null;
        boolean done = false;
        while (!done) {
            try {
                line = bufferedReader.readLine();
                done = true;
            }
            catch (SocketException ex) {
                done = false;
                try {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException ex2) {}
                // After the thirtieth consecutive failure, the last SocketException is rethrown to
                // the caller.
                if (--triesLeft == 0) {
                    throw ex;
                }
                continue;
            }
            break;
        }
        return line;
    }
    
    /**
     * Swallows every exception so the cleanup paths in sendFile can call it without hiding the
     * exception they are about to rethrow; subclasses extend it to release their connection too.
     */
    protected void closeWriter() {
        try {
            this.writer.close();
        }
        catch (Exception ex) {}
    }
    
    private void reportUploaded(final long n) {
        this.job.addUploaded(n);
    }
    
    /**
     * Each element of collectFormFields is a name/value array; progress grows by the string's
     * character count, not by the length of the encoded bytes.
     */
    public void writeHeaders() throws IOException {
        final String separator = decrypt("");
        final Enumeration elements = this.job.collectFormFields().elements();
        while (elements.hasMoreElements()) {
            final StringBuffer sb = new StringBuffer();
            final String[] field = (String[]) elements.nextElement();
            sb.append(this.boundaryPrefix);
            sb.append(field[0]);
            sb.append(separator);
            sb.append(field[1]);
            sb.append(decrypt(""));
            this.writer.write(sb.toString().getBytes());
            this.reportUploaded(sb.toString().length());
        }
    }
    
    /**
     * Writes the single part header for the whole zip archive. The archive name is encoded with a
     * named charset, and its byte length, not its character count, is added to progress. The
     * header ends with the job's line end and the MIME type that getMimeType derives from the
     * archive name.
     */
    private void writeArchiveHeader() throws Exception {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.boundaryPrefix);
        sb.append(decrypt(""));
        sb.append("");
        sb.append(decrypt(""));
        this.writer.writeText(sb.toString());
        this.job.addUploaded(sb.toString().length());
        this.writer.write(this.job.getArchiveName().getBytes(decrypt("")));
        this.job.logMessage(this.job.getArchiveName());
        this.job.addUploaded(this.job.getArchiveName().getBytes(decrypt("")).length);
        final StringBuffer sb2 = new StringBuffer();
        sb2.append("");
        sb2.append(decrypt(""));
        sb2.append(this.job.getLineEnd());
        sb2.append(FileUploadJob.getMimeType(this.job.getArchiveName()));
        sb2.append(decrypt(""));
        sb2.append(decrypt(""));
        this.writer.writeText(sb2.toString());
        this.job.addUploaded(sb2.toString().length());
    }
    
    /**
     * Same layout as the archive header, with the part index n written into the first line. When
     * isIncludeDate is set, a line with the job's date label and the file's last-modified time,
     * formatted by the shared date format, is inserted before the closing text.
     */
    private void writeFileHeader(final File file, final int n) throws Exception {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.boundaryPrefix);
        sb.append(decrypt(""));
        sb.append(n);
        sb.append(decrypt(""));
        this.writer.writeText(sb.toString());
        this.job.addUploaded(sb.toString().length());
        this.writer.write(file.toString().getBytes(decrypt("")));
        this.job.logMessage(file.toString());
        this.job.addUploaded(file.toString().getBytes(decrypt("")).length);
        final StringBuffer sb2 = new StringBuffer();
        sb2.append("");
        sb2.append(decrypt(""));
        sb2.append(this.job.getLineEnd());
        sb2.append(FileUploadJob.getMimeType(file.toString()));
        sb2.append(decrypt(""));
        if (this.job.isIncludeDate()) {
            sb2.append(this.job.getDateLabel());
            sb2.append(FileUploadJob.getDateFormat().format(new Date(file.lastModified())));
            sb2.append(decrypt(""));
        }
        sb2.append(decrypt(""));
        this.writer.writeText(sb2.toString());
        this.job.addUploaded(sb2.toString().length());
    }
    
    /**
     * Each pass of the outer loop takes the next file; the inner loops decide whether to connect,
     * send, move on, or finish. A false return from sendFile (stopped or aborted) leads into the
     * same finishing steps as running out of files. In recursive mode, an exception asks the user
     * whether to go on with the next file; otherwise it is rethrown.
     */
    public void transfer() throws Exception {
        final Enumeration elements = this.job.getFiles().elements();
        // Counting starts at zero and incrementFileIndex runs before each send, so writeFileHeader
        // receives the index as it stands after that file's increment.
        this.job.setFileIndex(0);
        File file = null;
        // In zip mode the archive header is written once up front, and each file then becomes a
        // zip entry instead of its own part.
        if (this.job.isZipMode()) {
            this.writeArchiveHeader();
            this.writer.beginZip();
        }
    nextFile:
        while (true) {
            Object element = null;
            boolean noMoreFiles;
            if (!elements.hasMoreElements()) {
                noMoreFiles = true;
            }
            else {
                element = elements.nextElement();
                noMoreFiles = false;
            }
            while (true) {
                boolean reconnect = false;
                boolean ready;
                if (noMoreFiles) {
                    // Here reconnect is reused to mean zip mode: the archive must be finished and
                    // its closing text written before the footer.
                    reconnect = this.job.isZipMode();
                    if (flag == 0) {
                        if (reconnect) {
                            this.writer.finishZip();
                            this.writer.writeText(decrypt(""));
                            this.job.addUploaded(decrypt("").length());
                        }
                        // Without recursion, one footer and one response cover the whole request;
                        // with recursion, sendFile has already done this for each file, so only
                        // complete() remains.
                        if (!this.job.isRecursive() && this.job.waitUntilReady()) {
                            this.writeFooter();
                            this.readResponse();
                            return;
                        }
                        if (this.job.isRecursive() && this.job.waitUntilReady()) {
                            this.job.complete();
                        }
                        return;
                    }
                    ready = true;
                }
                else {
                    // Per-file progress is reset before sending so the transferred count restarts
                    // at zero for each file.
                    file = (File) element;
                    this.job.setCurrentFile(file.getAbsolutePath());
                    this.job.incrementFileIndex();
                    this.job.setTransferred(0L);
                    this.job.setFileSize(file.length());
                    // ready is false here, so the loop below first decides whether this file needs
                    // a fresh connection.
                    ready = false;
                }
                while (true) {
                stopped: {
                        try {
                            while (true) {
                                if (ready) {
                                    if (reconnect) {
                                        // connect can leave the job stopped without throwing
                                        // (SocketTransfer does this for HTTPS), so the running
                                        // state is checked before anything is written.
                                        this.connect();
                                        if (!this.job.isRunning()) {
                                            return;
                                        }
                                        this.writeHeaders();
                                        if (flag != 0) {
                                            TransferTask.debug = !TransferTask.debug;
                                            return;
                                        }
                                    }
                                    // After a successful send, recursive mode closes this file's
                                    // connection; otherwise the next file goes into the same open
                                    // stream.
                                    if (this.sendFile(file)) {
                                        if (this.job.isRecursive()) {
                                            this.closeWriter();
                                            break;
                                        }
                                        continue nextFile;
                                    }
                                    // A stopped or aborted send jumps past the exception handling
                                    // to mark the list finished, so the finishing steps still run.
                                    break stopped;
                                }
                                // in recursive mode every file gets its own connection
                                reconnect = this.job.isRecursive();
                                ready = true;
                            }
                        }
                        catch (Exception ex) {
                            this.job.logError(decrypt(""), ex);
                            if (this.job.isRecursive()) {
                                // Only a YES answer skips the failed file and continues; any other
                                // answer ends the transfer with the exception.
                                if (ChoiceDialog.showDialog(ResourceLoader.getInstance(this.job.sessionId).getString(decrypt("")), ResourceLoader.getInstance(this.job.sessionId).getString(decrypt("")), ChoiceDialog.YES_NO_OPTION, 3, null, this.job.sessionId) != ChoiceDialog.YES_RESULT) {
                                    element = ex;
                                    if (flag == 0) {
                                        throw ex;
                                    }
                                    noMoreFiles = false;
                                    break;
                                }
                                continue nextFile;
                            }
                            throw ex;
                        }
                        // Reached after a recursive file's writer is closed; the loop moves on to
                        // the next file.
                        if (flag == 0) {
                            continue nextFile;
                        }
                        ready = false;
                        continue;
                    }
                    noMoreFiles = true;
                    break;
                }
            }
        }
    }
    
    /**
     * Returns true once the whole file has been written, and false if the job becomes idle or
     * aborted mid-file; in that case the stream and writer are already closed. Any exception
     * closes both and is rethrown.
     */
    protected boolean sendFile(final File file) throws Exception {
        final byte[] buffer = new byte[this.job.getBufferSize()];
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            if (this.job.isZipMode()) {
                final ZipEntry entry = new ZipEntry(file.toString());
                entry.setTime(file.lastModified());
                this.writer.putEntry(entry);
            }
            else {
                this.writeFileHeader(file, this.job.getFileIndex());
            }
            // Starting at zero keeps the first pass from treating the file as already finished.
            int read = 0;
            while (true) {
                // End of file. Separate parts get closing text after their data, while zip entries
                // are closed instead. In recursive mode this file's request ends here with its own
                // footer and response.
                if (read == -1) {
                    stream.close();
                    if (!this.job.isZipMode()) {
                        this.writer.write(decrypt("").getBytes());
                        this.job.addUploaded(decrypt("").length());
                    }
                    if (this.job.isZipMode()) {
                        this.writer.closeEntry();
                    }
                    if (this.job.isRecursive()) {
                        this.writeFooter();
                        this.readResponse();
                    }
                    return true;
                }
                if (this.job.isRunning()) {
                    // Stops either at end of file (read becomes -1) or when the job stops running
                    // mid-file; read then holds the last chunk size and the checks below choose
                    // what happens next.
                    while (this.job.isRunning() && (read = stream.read(buffer)) != -1) {
                        this.writer.write(buffer, 0, read);
                        this.job.addTransferred(read);
                    }
                    continue;
                }
                // Paused, neither idle nor aborted. For URL transfers it blocks in waitUntilReady;
                // otherwise it loops and checks again at once.
                if (!this.job.isIdle() && !this.job.isAborted()) {
                    if (this.job.isUrlTransfer()) {
                        this.job.waitUntilReady();
                    }
                    continue;
                }
                // Idle or aborted: release the file and the connection and report the send as
                // unfinished.
                try {
                    stream.close();
                }
                catch (Exception ex) {}
                this.closeWriter();
                return false;
            }
        }
        catch (Exception ex) {
            try {
                stream.close();
            }
            catch (Exception ex2) {}
            this.closeWriter();
            throw ex;
        }
    }
    
    /**
     * The flush pushes the whole body out before readResponse starts reading the reply.
     */
    private void writeFooter() throws IOException {
        final StringBuffer sb = new StringBuffer();
        sb.append(decrypt(""));
        sb.append(this.job.getBoundary());
        sb.append(decrypt(""));
        sb.append(decrypt(""));
        this.writer.writeText(sb.toString());
        this.job.addUploaded(sb.toString().length());
        this.writer.flush();
        this.job.logMessage(decrypt(""));
    }
    
    /**
     * Runs after the footer; both subclasses finish by calling complete() on the job when
     * waitUntilReady returns true.
     */
    protected abstract void readResponse();
    
    /**
     * XORs each character with one of five fixed keys chosen by its position mod 5; for example,
     * index 7 uses the key for remainder 2. Applying it twice returns the input, since XOR with
     * the same key undoes itself.
     */
    private static String decrypt(final String s) {
        final char[] charArray = s.toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 55;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        return new String(charArray);
    }
}
