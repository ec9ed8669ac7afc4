/*
 * Holds the shared settings and progress of one transfer and drives it on a worker thread, leaving
 * the actual transfer work to a subclass's doWork. Most configuration setters, and addParam, act
 * only while the state is 0 (idle), so settings are fixed before the task starts running. run
 * loops doWork then awaitSignal until stopThread sets stopRequested; reset or stopThread sets
 * notified, which is what lets the loop go round again. setState and the synchronized thread
 * methods share this object's monitor, so every state change wakes both awaitSignal and
 * waitUntilReady to recheck their conditions.
 */
package quadazo.transfer.upload;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

import quadazo.transfer.dialog.ResourceLoader;

public abstract class TransferTask implements Runnable {
    public final static String EMPTY = "";
    public final static long UNSET = -1;

    public final static String NEWLINE = "\r\n";
    public final static String BOUNDARY = "--------";
    public final static String SEPARATOR = "";

    private boolean proxyEnabled;
    private boolean urlTransfer;

    /**
     * Proxy URL
     */
    private URL proxyUrl;
    protected URL originalUrl;
    private URL errorUrl;

    public int priority;

    private long fileSize;

    /**
     * uploaded grows on both addUploaded and addTransferred, while transferred grows only on
     * addTransferred, so uploaded is never smaller than transferred unless setTransferred
     * overwrites it.
     */
    private long uploaded;
    private long transferred;

    private String currentFile;

    private int fileIndex;
    private String lastMessage;

    /**
     * Buffer size
     */
    private int bufferSize;
    /**
     * Timeout
     */
    private int timeout;
    /**
     * Keep-Alive
     */
    private boolean keepAlive;

    /**
     * List of entries
     */
    private Vector entries;

    /**
     * Header and parameter lists, each key mapped to a Vector of values
     */
    private Hashtable headers, extraParams;

    private String finalUrl;

    private JSObject jsObject;

    protected String status;

    protected String lastError;

    /**
     * Worker thread
     */
    protected Thread thread;

    /**
     * State information
     */
    private int state = 0;
    // wakes the worker loop
    private boolean notified = false;

    /**
     *  Client referrer
     */
    protected String referrer;

    protected boolean ended = false;

    protected boolean aborted = false;

    /**
     * Predefined states
     */
    public final int STATE_COMPLETED = 1;
    /**
     * State 0, which has no constant, is the idle state set at construction and by reset; the
     * setters guarded by isIdle change nothing outside it.
     */
    public final int STATE_FAILED = 2;
    public final int STATE_RUNNING = 3;
    public final int STATE_PAUSED = 4;
    public final int STATE_ABORTED = 5;

    /**
     * Stops the worker loop
     */
    private boolean stopRequested = false;

    /**
     * Session associated with task...
     */
    protected Integer sessionId;

    public static boolean debug;



    /**
     * Timeout and keepAlive keep their defaults of 0 and false until set; the buffer starts at
     * 2048 bytes.
     */
    public TransferTask() {
        uploaded = 0;
        extraParams = new Hashtable();
        headers = new Hashtable();
        entries = new Vector();
        fileSize = 0;
        currentFile = null;
        transferred = 0;
        bufferSize = 2048;
    }

    /**
     * Headers are not limited to the idle state, and a repeated name collects every value in
     * order, e.g. adding the same name twice leaves a two-element Vector that buildHeaders emits
     * as two lines.
     */
    public void addHeader(String headerName, String headerValue) {
        if (headerName != null && headerValue != null) {
            Hashtable allHeaders = getHeaders();
            if (!allHeaders.containsKey(headerName)) {
                allHeaders.put(headerName, new Vector());
            }
            Vector values = (Vector) allHeaders.get(headerName);
            values.addElement(headerValue);
            logMessage(decodeString("") + headerName + decodeString("") + headerValue);
        } else {
            logMessage(decodeString(""));
        }
    }

    /**
     * Same list-per-name scheme as addHeader, but a call outside the idle state is silently
     * ignored, with nothing logged.
     */
    public void addParam(String paramName, String paramValue) {
        if (isIdle()) { //only while idle
            if (paramName == null || paramValue == null) {
                logMessage(decodeString(""));
                return;
            }
            Hashtable allParams = getParams();
            if (!allParams.containsKey(paramName)) {
                allParams.put(paramName, new Vector());
            }
            Vector values = (Vector) allParams.get(paramName);
            values.addElement(paramValue);
            logMessage(decodeString("") + paramName + decodeString("") + paramValue);
        }
    }

    /**
     * Counts bytes both as transferred and, through addUploaded, as uploaded, so one call with 100
     * raises both totals by 100.
     */
    protected void addTransferred(long size) {
        addUploaded(size);
        transferred += size;
    }

    protected void addUploaded(long size) {
        uploaded += size;
    }

    /**
     * Allow the loop to recognize an abort...
     */
    public void abort() {
        setState(STATE_ABORTED);
        logMessage(decodeString(""));
    }

    /**
     * A failure after abort is dropped so the aborted state is kept; when an error URL is set, its
     * text becomes the last message in place of the error text.
     */
    protected void fail(String err) {
        if (isAborted()) { //discard failure if any...
            return;
        }
        if (err != null) {
            logMessage(err);
            setLastMessage(getErrorUrl() != null ? getErrorUrl().toString() : err);
        }
        setState(STATE_FAILED);
    }

    /**
     * Moves only an idle or paused task to running; a completed, failed or aborted task is left
     * alone.
     */
    protected void prepare() {
        if (getState() == STATE_PAUSED || getState() == 0) {
            setState(STATE_RUNNING);
            logMessage(decodeString(""));
        }
    }

    protected void complete() {
        setState(STATE_COMPLETED);
        logMessage(decodeString(""));
    }

    /**
     * Hashtable key order is not insertion order, so header order in the result is not defined;
     * the joining text is added only between entries, never before the first or after the last.
     */
    protected String buildHeaders() {
        Hashtable allHeaders = getHeaders();
        Enumeration headerKeys = allHeaders.keys();
        // Capacity is only a size hint of 20 characters per header name; the buffer grows as
        // needed.
        StringBuffer headersBuffer = new StringBuffer(allHeaders.size() * 20); //estimate
        boolean first = true;
        while (headerKeys.hasMoreElements()) {
            String headerKey = (String) headerKeys.nextElement();
            //the same header key may appear many times, so its values are a list...
            Vector headerValues = (Vector) getHeaders().get(headerKey);
            Enumeration values = headerValues.elements();
            while (values.hasMoreElements()) {
                if (first) {
                    first = false;
                } else {
                    headersBuffer.append(decodeString(""));
                }
                headersBuffer.
                        append(headerKey).
                        append(SEPARATOR).
                        append((String) values.nextElement());
            }
        }
        return headersBuffer.toString();
    }

    public long getTransferred() {
        return transferred;
    }

    private Hashtable getHeaders() {
        return headers;
    }

    public String getCurrentFile() {
        return currentFile;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public long getFileSize() {
        return fileSize;
    }

    public URL getErrorUrl() {
        return errorUrl;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    private Hashtable getParams() {
        return extraParams;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public boolean isUrlTransfer() {
        return urlTransfer;
    }

    protected String getProxyHost() {
        if (isProxyEnabled() && getProxyUrl() != null) {
            return getProxyUrl().getHost();
        }
        return null;
    }

    /**
     * Port of the proxy URL, 80 when none is given
     */
    protected int getProxyPort() {
        // Returns -1 with no proxy URL, and unlike getProxyHost it does not check whether the
        // proxy is enabled.
        if (getProxyUrl() == null) {
            return -1;
        }
        int port = getProxyUrl().getPort();
        return port != -1 ? port : 80;
    }

    public URL getProxyUrl() {
        return proxyUrl;
    }

    public int getTimeout() {
        return timeout;
    }

    public Vector getEntries() {
        return entries;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    protected synchronized int getState() {
        return state;
    }

    public long getUploaded() {
        return uploaded;
    }

    /**
     * Calculate UTF value
     */
    public int utf8Length(String value) {
        int count = 0;
        for (int i = 0, len = value.length(); i < len; i++) {
            char ch = value.charAt(i);
            if (ch >= 0x0001 && ch <= 0x007f) {
                count++;
            } else if (ch > 0x07ff) {
                count += 3;
            } else {
                count += 2;
            }
        }
        return count;
    }

    protected JSObject getJsObject() {
        return jsObject;
    }

    /**
     * Flattens the parameter lists into String[2] name/value pairs, one per value, so a name with
     * values x and y yields two pairs; order follows the Hashtable keys.
     */
    protected Vector getParamPairs() {
        Enumeration paramKeys = getParams().keys();
        Vector paramPairs = new Vector();
        while (paramKeys.hasMoreElements()) {
            String paramKey = (String) paramKeys.nextElement();
            Vector paramValues = (Vector) getParams().get(paramKey);
            Enumeration enumValues = paramValues.elements();
            while (enumValues.hasMoreElements()) {
                String[] pair = new String[2];
                pair[0] = paramKey;
                pair[1] = (String) enumValues.nextElement();
                paramPairs.addElement(pair);
            }
        }
        return paramPairs;
    }

    protected void incrementFileIndex() {
        fileIndex++;
    }

    public boolean isReady() {
        // Idle, paused and running count as ready; completed, failed and aborted do not.
        if (state == STATE_RUNNING || state == STATE_PAUSED || state == 0) {
            return true;
        }
        return false;
    }

    public boolean isIdle() {
        return (getState() == 0);
    }

    public boolean isAborted() {
        return (getState() == STATE_ABORTED);
    }

    public boolean isFailed() {
        return (getState() == STATE_FAILED);
    }

    public boolean isRunning() {
        return (getState() == STATE_RUNNING);
    }

    public boolean isPaused() {
        return (getState() == STATE_PAUSED);
    }

    public boolean isCompleted() {
        return (getState() == STATE_COMPLETED);
    }

    protected boolean isHttps() {
        return (isProxyEnabled() && getProxyUrl() != null && getProxyUrl().getProtocol().equals(decodeString("")));
    }

    private synchronized void wakeWaiters() {
        // wake all the threads that are waiting.
        notifyAll();
    }

    /**
     * Only a running task can be paused; other states are left as they are.
     */
    public void pause() {
        if (getState() == STATE_RUNNING) {
            setState(STATE_PAUSED);
            logMessage(decodeString(""));
        }
    }

    public void logMessage(String msg) {
        ResourceLoader.getInstance(sessionId).log(msg);
    }

    public void logError(String msg, Exception e) {
        ResourceLoader.getInstance(sessionId).logError(msg, e);
    }

    /**
     * Clears progress and the entry list but keeps headers, parameters and settings; setting
     * notified lets a worker blocked in awaitSignal run doWork again.
     */
    public void reset() {
        currentFile = null;
        fileIndex = 0;
        fileSize = 0;
        uploaded = 0;
        transferred = 0;
        entries = new Vector();
        notified = true;
        setState(0);
        logMessage(decodeString(""));
    }

    public void resume() {
        if (getState() == STATE_PAUSED || getState() == 0) {
            setState(STATE_RUNNING);
            logMessage(decodeString(""));
        }
    }

    /**
     * Final so that subclasses only supply doWork; each pass does one unit of work and then blocks
     * until reset or stopThread signals.
     */
    public final void run() {
        while (keepRunning()) { //loop until stop instructed...
            doWork();
            awaitSignal();
        }
    }

    // a worker that stops lets go of the thread slot in the same step, so that
    // startThread either keeps it running or starts the one that follows it
    private synchronized boolean keepRunning() {
        if (stopRequested) {
            thread = null;
        }
        return !stopRequested;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The value is stored only while idle; otherwise the call just logs.
     */
    public void setStatus(String status) {
        if (isIdle()) {
            this.status = status;
            logMessage(decodeString(""));
        } else {
            logMessage(decodeString(""));
        }
    }

    protected void setTransferred(long transferred) {
        this.transferred = transferred;
    }

    protected void setCurrentFile(String currentFile) {
        this.currentFile = currentFile;
    }

    protected void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    protected void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setOriginalUrl(URL url) {
        this.originalUrl = url;
    }

    public boolean setErrorUrl(URL url) {
        if (isIdle()) {
            errorUrl = url;
            logMessage(decodeString("") + url);
            return true;
        } else {
            logMessage(decodeString(""));
            return false;
        }
    }

    /**
     * Only sizes from 1009 to 1048575 are accepted; anything else keeps the current size.
     */
    public void setBufferSize(int size) {
        if (isIdle()) {
            if (size > 1008 && size < 1048576) {
                bufferSize = size;
                logMessage(decodeString("") + size);
            } else {
                logMessage(decodeString(""));
            }
        }
    }

    public boolean setFinalUrl(String url) {
        if (isIdle()) {
            this.finalUrl = url;
            logMessage(decodeString("") + url);
            return true;
        } else {
            logMessage(decodeString(""));
            return false;
        }
    }

    public void setUrlTransfer(boolean state) {
        this.urlTransfer = state;
        logMessage(state ? decodeString("") : decodeString(""));
    }

    public void setProxyEnabled(boolean state) {
        this.proxyEnabled = state;
        logMessage(state ? decodeString("") : decodeString(""));
    }

    public void markEnded() {
        ended = true;
    }

    public void setAborted(boolean state) {
        this.aborted = state;
    }

    public void setProxyUrl(URL url) {
        if (isIdle()) {
            this.proxyUrl = url;
            logMessage(decodeString("") + url);
        }
    }

    public boolean setTimeout(int seconds) {
        if (isIdle()) {
            timeout = seconds;
            logMessage(decodeString("") + seconds + decodeString(""));
            return true;
        } else {
            logMessage(decodeString(""));
            return false;
        }
    }

    public boolean setKeepAlive(boolean alive) {
        if (isIdle()) {
            keepAlive = alive;
            logMessage(decodeString("") + alive);
            return true;
        } else {
            logMessage(decodeString(""));
            return false;
        }
    }

    protected void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
        if (lastMessage != null) {
            logMessage(decodeString(""));
            logMessage(lastMessage);
        }
    }

    /**
     * Every change notifies all waiters, so waitUntilReady and stopThread's timed wait recheck at
     * once; awaitSignal wakes too but waits again unless notified or stopRequested is set.
     */
    protected synchronized void setState(int state) {
        this.state = state;
        wakeWaiters();
    }

    public void setReferrer(String url) {
        this.referrer = url;
    }

    public void setJsObject(JSObject target) {
        if (isIdle()) {
            this.jsObject = target;
            logMessage(decodeString(""));
        }
    }

    /**
     * Returns true for idle, paused and completed when no stop is requested, so waitUntilReady
     * keeps blocking in those states.
     */
    protected boolean shouldWait() {
        if (state == STATE_RUNNING || state == STATE_FAILED ||
                state == STATE_ABORTED || stopRequested) {
            return false;
        }
        return true;
    }

    //--------THREAD----------------------------------------------------------------//

    public synchronized void prepareSafely() {
        if (getState() == 0 || getState() == STATE_PAUSED) {
            setState(STATE_RUNNING);
            logMessage(decodeString(""));
        }
    }

    public synchronized void startThread() {
        // If a worker still exists, clearing the flag lets its next keepRunning call continue the
        // loop instead of starting a second thread.
        stopRequested = false; //reset any prior stop requests; a worker still winding down goes on
        if (thread == null) {
            notified = false;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clears jsObject so no further script calls can reach it; the wait of up to 200 ms releases
     * the monitor so the worker can reach keepRunning, and a state change may end the wait early.
     */
    public synchronized void stopThread() {
        stopRequested = true;
        notified = true;
        jsObject = null;
        if (thread != null) {
            //this may implicitly wait less than requested. if we get
            //an early notification return early.
            try {
                wait(200);
            } catch (Exception err) {
            }
            // Wakes any thread still blocked in awaitSignal or waitUntilReady so it sees
            // stopRequested.
            wakeWaiters();
        }
    }

    protected abstract void doWork();

    /**
     * Reads header tokens from the JavaScript object and adds them as headers.
     */
    protected boolean parseJsHeaders() {
        JSObject form;
        String headerText = null;
        try {
            form = (JSObject) jsObject.getMember(decodeString(""));
            headerText = (String) form.getMember(decodeString(""));
        } catch (Exception err) {
            logError(decodeString(""), err);
        }
        if (headerText == null) { //do not accept null
            return false;
        }
        // Splits on the default StringTokenizer delimiters (space, tab, newline, carriage return,
        // form feed); tokens without the key/value delimiter are skipped.
        StringTokenizer st = new StringTokenizer(headerText);
        while (st.hasMoreTokens()) {
            String token = st.nextToken(); //key:value token
            int index = token.indexOf("");
            if (index != -1) {
                String headerKey = token.substring(0, index);
                String headerValue;
                // Only the last token keeps its final character; every earlier token loses one.
                if (st.hasMoreTokens()) {
                    // drop the trailing delimiter when more tokens follow
                    headerValue = token.substring(index + 1, token.length() - 1);
                } else {
                    headerValue = token.substring(index + 1, token.length());
                }
                addHeader(headerKey, headerValue);
            }
        }
        return true;
    }

    /**
     * On failure only lastError is set; the state is not changed here.
     */
    protected boolean checkUrl() {
        if (isProxyEnabled() && getProxyUrl() == null) {
            lastError = ResourceLoader.getInstance(sessionId).getString(decodeString(""));
            return false;
        }
        return true;
    }

    /**
     * Waking alone is not enough: a setState notification loops back into wait unless notified or
     * stopRequested is set, and notified is cleared on the way out so the next signal is needed
     * for the next pass.
     */
    protected synchronized void awaitSignal() {
        // wait till we are notified or we are supposed to stop.
        while (!stopRequested && !notified) {
            try {
                wait();
            } catch (InterruptedException ignore) {
            }
        }
        notified = false;
    }

    /**
     * Interrupts are logged and the wait resumes; the result is true only when the task ended up
     * running, and false for failed, aborted, or a stop request.
     */
    public synchronized boolean waitUntilReady() {
        while (shouldWait()) {
            try {
                wait();
            } catch (InterruptedException err) {
                logError(decodeString(""), err);
            }
        }
        return (getState() == STATE_RUNNING);
    }

    /**
     * XORs each char with a key that repeats every five positions, so applying the method twice
     * returns the input; an empty input returns an empty string.
     */
    private static String decodeString(String src) {
        char[] ca = src.toCharArray();
        int len = ca.length;
        int key = 0;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0: key = '1';
                    break;
                case 1: key = 'y';
                    break;
                case 2: key = '4';
                    break;
                case 3: key = 'A';
                    break;
                default: key = 'F';
            }
            ca[i] = (char) (ca[i] ^ key);
        }
        return new String(ca);
    }
}
