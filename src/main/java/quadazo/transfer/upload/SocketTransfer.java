/*
 * Speaks HTTP over a plain socket for the upload. connect opens a socket to either the proxy or
 * the upload URL's host, writes the request line and headers through a ZipUploadStream, and leaves
 * that writer for AbstractTransfer to stream the body. readResponse reads the reply from the same
 * socket: marked header lines feed the job's entry list or the final message, and body lines are
 * collected when no marked header supplied one. closeWriter also closes the socket.
 */
package quadazo.transfer.upload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

class SocketTransfer extends AbstractTransfer
{
    /**
     * The same job passed to the superclass, kept here because the superclass field is private.
     */
    private FileUploadJob job;
    /**
     * Opened by openSocket on each connect, read by readResponse, and closed by closeWriter.
     */
    private Socket socket;
    
    /**
     * With a proxy, the socket goes to the proxy and the request carries the full upload URL;
     * without one, it goes to the URL's host and carries the file part, with the reference
     * appended after a fixed separator when present.
     */
    private void openSocket() throws IOException {
        int port;
        String host;
        String path;
        if (this.job.isProxyEnabled()) {
            port = this.job.getProxyPort();
            host = this.job.getProxyHost();
            path = this.job.getUploadUrl().toString();
        }
        else {
            final URL uploadUrl = this.job.getUploadUrl();
            port = uploadUrl.getPort();
            host = uploadUrl.getHost();
            path = uploadUrl.getFile();
            if (uploadUrl.getRef() != null) {
                path = new StringBuffer(String.valueOf(path)).append("").append(uploadUrl.getRef()).toString();
            }
        }
        // spaces in the request path are replaced token by token
        final StringTokenizer stringTokenizer = new StringTokenizer(path, " ");
        // StringTokenizer drops empty tokens, so runs of spaces and leading or trailing spaces
        // collapse; for example, "/a b  c" becomes "/a", "b" and "c" joined by two separators.
        final StringBuffer sb = new StringBuffer();
        while (stringTokenizer.hasMoreTokens()) {
            sb.append(stringTokenizer.nextToken());
            if (stringTokenizer.hasMoreTokens()) {
                sb.append(decrypt(""));
            }
        }
        final String requestLine = new StringBuffer(decrypt("")).append(sb.toString()).append(decrypt("")).toString();
        // A URL without an explicit port reports -1, which falls back to 80.
        this.socket = new Socket(host, (port != -1) ? port : 80);
        // Reads on this socket give up after the job's timeout.
        this.socket.setSoTimeout(this.job.getTimeout());
        try {
            // The request line is the first thing written, before any header.
            this.writer = new ZipUploadStream(this.job, this.socket.getOutputStream());
            this.writer.writeText(requestLine);
            this.job.logMessage(decrypt(""));
        }
        catch (IOException ex) {
            this.job.logError(decrypt(""), ex);
            throw ex;
        }
    }
    
    /**
     * Each parameter pair becomes one header line: name, separator, value, line end.
     */
    private void writeParams() throws IOException {
        final Enumeration elements = this.job.getParamPairs().elements();
        while (elements.hasMoreElements()) {
            final String[] pair = (String[]) elements.nextElement();
            this.writer.writeText(new StringBuffer(String.valueOf(pair[0])).append(decrypt("")).append(pair[1]).append(decrypt("")).toString());
        }
    }
    
    /**
     * Nothing is written when buildHeaders returns an empty string.
     */
    private void writeCustomHeaders() throws IOException {
        final String headers = this.job.buildHeaders();
        if (headers.length() > 0) {
            this.writer.writeText(new StringBuffer(decrypt("")).append(headers).append(decrypt("")).toString());
        }
    }
    
    /**
     * The order is parameters, custom headers, optional referrer and status lines, host, original
     * URL, boundary and total size. The size line is written last with an extra trailing piece,
     * and the body written by AbstractTransfer follows it directly.
     */
    private void writeRequestHeaders() throws IOException {
        this.writeParams();
        this.writeCustomHeaders();
        if (this.job.referrer != null) {
            this.writer.writeText(new StringBuffer(decrypt("")).append(this.job.referrer).append(decrypt("")).toString());
        }
        if (this.job.status != null) {
            this.writer.writeText(new StringBuffer(decrypt("")).append(this.job.status).append(decrypt("")).toString());
        }
        final URL uploadUrl = this.job.getUploadUrl();
        // The port is appended only when the URL names one explicitly.
        this.writer.writeText(new StringBuffer(decrypt("")).append(uploadUrl.getHost()).append((uploadUrl.getPort() != -1) ? new StringBuffer("").append(uploadUrl.getPort()).toString() : "").append(decrypt("")).toString());
        this.writer.writeText(new StringBuffer(decrypt("")).append(this.job.originalUrl.toString()).append(decrypt("")).toString());
        this.writer.writeText(new StringBuffer(decrypt("")).append(this.job.getBoundary()).append(decrypt("")).toString());
        this.writer.writeText(new StringBuffer(decrypt("")).append(Long.toString(this.job.getTotalSize())).append(decrypt("")).append(decrypt("")).toString());
    }
    
    /**
     * For HTTPS jobs the job is failed and no socket is opened; transfer sees the job no longer
     * running after connect and stops.
     */
    public void connect() throws IOException {
        if (this.job.isHttps()) {
            this.job.fail(decrypt(""));
            return;
        }
        this.openSocket();
        this.writeRequestHeaders();
    }
    
    /**
     * Header lines are read until an empty line or end of stream. Lines with the first marker add
     * their value (text after the first colon, trimmed) to the job's entries. Lines with the
     * second marker append their value to the message and set found. A marked header therefore
     * takes precedence over the body as the message.
     */
    protected void readResponse() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            final StringBuffer sb = new StringBuffer();
            boolean found = false;
            int result;
            while (true) {
                String line;
                if ((line = this.readLine(reader)) != null) {
                    result = line.length();
                    if (flag != 0) {
                        break;
                    }
                    if (result != 0) {
                        if (line.indexOf(decrypt("")) != -1) {
                            final int index = line.indexOf(':');
                            if (index != -1) {
                                final String value = line.substring(index + 1, line.length()).trim();
                                this.job.getEntries().addElement(value);
                            }
                        }
                        if (line.indexOf(decrypt("")) != -1) {
                            final int index = line.indexOf(':');
                            result = index;
                            if (flag == 0) {
                                if (result != -1) {
                                    sb.append(decrypt(""));
                                    sb.append(line.substring(index + 1, line.length()).trim());
                                    result = 1;
                                    if (flag == 0) {
                                        found = true;
                                        continue;
                                    }
                                    break;
                                }
                                continue;
                            }
                            break;
                        }
                        continue;
                    }
                }
                // end of the response headers: collect the body
                String bodyLine = this.readLine(reader);
                // Body lines, each followed by a fixed separator, are appended only while
                // waitUntilReady holds and no marked header was found; a null line, a found header
                // or a not-ready job ends collection.
                boolean check = flag == 0;
                while (true) {
                    if (check) {
                        if (bodyLine != null) {
                            result = this.job.waitUntilReady() ? 1 : 0;
                            if (flag != 0) {
                                break;
                            }
                            if (result != 0 && !found) {
                                check = false;
                                continue;
                            }
                        }
                        result = this.job.waitUntilReady() ? 1 : 0;
                        break;
                    }
                    sb.append(bodyLine);
                    sb.append(decrypt(""));
                    bodyLine = this.readLine(reader);
                    check = true;
                }
                break;
            }
            // result holds the outcome of the last waitUntilReady call, so the message is stored
            // only if the job was still ready at that point.
            if (result != 0) {
                this.job.setLastMessage(sb.toString().trim());
            }
        }
        catch (Exception ex) {
            this.job.logError(decrypt(""), ex);
            try {
                reader.close();
            }
            catch (Exception ex2) {}
        }
        finally {
            // Runs on success and on failure, so a ready job is completed even when reading the
            // reply threw.
            if (this.job.waitUntilReady()) {
                this.job.complete();
            }
        }
    }
    
    /**
     * Closes the writer first, then the socket, ignoring errors from either.
     */
    protected void closeWriter() {
        super.closeWriter();
        try {
            this.socket.close();
        }
        catch (Exception ex) {}
    }
    
    SocketTransfer(final FileUploadJob job) {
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
                    key = 18;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 73;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        return new String(charArray);
    }
}
