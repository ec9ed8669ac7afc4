/*
 * Sends the upload through a java.net.URLConnection instead of a raw socket. connect opens the
 * connection with output enabled and caching off, sets request properties from the job, and only
 * then wraps the connection's output stream in a ZipUploadStream for AbstractTransfer.
 * readResponse reads the reply from that connection, using one named response header as the
 * message if it exists and the body text otherwise, then completes the job.
 */
package quadazo.transfer.upload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.Enumeration;

class UrlTransfer extends AbstractTransfer
{
    private FileUploadJob job;
    /**
     * Created anew by each connect; cleared by closeWriter.
     */
    private URLConnection urlConnection;
    
    /**
     * URLConnection rejects request properties after it has connected, so connect sets them after
     * this call and before asking for the output stream.
     */
    private void openConnection() throws IOException {
        try {
            this.urlConnection = this.job.getUploadUrl().openConnection();
            this.urlConnection.setAllowUserInteraction(false);
            this.urlConnection.setDoOutput(true);
            this.urlConnection.setDoInput(true);
            this.urlConnection.setUseCaches(false);
        }
        catch (IOException ex) {
            this.job.logError(decrypt(""), ex);
            throw ex;
        }
    }
    
    private void setParams() {
        final Enumeration elements = this.job.getParamPairs().elements();
        while (elements.hasMoreElements()) {
            final String[] pair = (String[]) elements.nextElement();
            // Each parameter pair becomes a request property, name then value.
            this.urlConnection.setRequestProperty(pair[0], pair[1]);
        }
    }
    
    private void setCustomHeaders() {
        final String headers = this.job.buildHeaders();
        if (headers.length() > 0) {
            // The built header string is set under two property names; nothing is set when it is
            // empty.
            this.urlConnection.setRequestProperty(decrypt(""), headers);
            this.urlConnection.setRequestProperty(decrypt(""), headers);
        }
    }
    
    private void setRequestHeaders() throws IOException {
        this.setParams();
        this.setCustomHeaders();
        // The value is a fixed prefix followed by the job's boundary, matching the boundary used
        // in the part headers AbstractTransfer writes.
        this.urlConnection.setRequestProperty(decrypt(""), new StringBuffer(decrypt("")).append(this.job.getBoundary()).toString());
        // The total size is sent as a decimal string.
        this.urlConnection.setRequestProperty(decrypt(""), Long.toString(this.job.getTotalSize()));
        this.urlConnection.setRequestProperty(decrypt(""), this.job.originalUrl.toString());
    }
    
    /**
     * The order matters: opening, then properties, then getOutputStream, which connects;
     * requesting the stream earlier would make the property calls fail.
     */
    public void connect() throws IOException {
        this.openConnection();
        this.setRequestHeaders();
        try {
            this.writer = new ZipUploadStream(this.job, this.urlConnection.getOutputStream());
        }
        catch (IOException ex) {
            this.job.logError(decrypt(""), ex);
            throw ex;
        }
    }
    
    /**
     * For HTTPS jobs the writer is closed before the input stream is requested; a failure there is
     * logged and reading goes on. When the named response header exists, its value becomes the
     * message and the body is not collected. Otherwise body lines, each followed by a fixed
     * separator, are appended while waitUntilReady holds.
     */
    protected void readResponse() {
        BufferedReader reader = null;
        if (this.job.isHttps()) {
            try {
                this.writer.close();
            }
            catch (Exception ex) {
                this.job.logError(decrypt(""), ex);
            }
        }
        try {
            reader = new BufferedReader(new InputStreamReader(this.urlConnection.getInputStream()));
            final StringBuffer sb = new StringBuffer();
            boolean found = false;
            final String headerField = this.urlConnection.getHeaderField(decrypt(""));
            if (headerField != null) {
                sb.append(decrypt(""));
                sb.append(headerField);
                found = true;
            }
            String line = this.readLine(reader);
            boolean check = flag == 0;
            while (true) {
                if (check) {
                    boolean ready;
                    if (line != null) {
                        ready = this.job.waitUntilReady();
                        if (flag == 0) {
                            if (ready && !found) {
                                check = false;
                                continue;
                            }
                            ready = this.job.waitUntilReady();
                        }
                    }
                    else {
                        ready = this.job.waitUntilReady();
                    }
                    if (ready) {
                        this.job.setLastMessage(sb.toString().trim());
                    }
                    // The reader is closed here on the normal path and in the catch block when
                    // reading fails.
                    reader.close();
                    return;
                }
                sb.append(line);
                sb.append(decrypt(""));
                line = this.readLine(reader);
                check = true;
            }
        }
        catch (Exception ex2) {
            this.job.logError(decrypt(""), ex2);
            try {
                reader.close();
            }
            catch (Exception ex3) {}
        }
        finally {
            // Runs after success or failure, completing the job whenever waitUntilReady returns
            // true.
            if (this.job.waitUntilReady()) {
                this.job.complete();
            }
        }
    }
    
    /**
     * URLConnection has no close method, so dropping the reference and closing the writer's stream
     * is all the cleanup done here.
     */
    protected void closeWriter() {
        this.urlConnection = null;
        super.closeWriter();
    }
    
    UrlTransfer(final FileUploadJob job) {
        super(job);
        this.job = job;
    }
    
    /**
     * Same position-keyed XOR scheme with this class's own five keys.
     */
    private static String decrypt(final String s) {
        final char[] charArray = s.toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 28;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        return new String(charArray);
    }
}
