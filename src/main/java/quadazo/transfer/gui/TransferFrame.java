/*
 * Shows an AWT window that tracks a TransferTask, with pause, resume and cancel buttons routed to
 * the task through actionPerformed. The constructor calls the subclass's buildLayout, which must
 * create the buttons, labels and progress bar this class later uses. begin calls reset and then
 * starts a thread that runs the subclass's run; stop and dispose set the shared stopped flag and
 * clear runThread, which ends that loop. pause and resume add paused milliseconds to pausedTime so
 * that subclasses can leave them out of elapsed time. Sizes read from the task are cached lazily,
 * and reset clears them.
 */
package quadazo.transfer.gui;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.text.NumberFormat;

import quadazo.transfer.dialog.ImageButton;
import quadazo.transfer.dialog.ProgressBar;
import quadazo.transfer.dialog.ResourceLoader;
import quadazo.transfer.upload.TransferTask;

// Base frame for transfer job.
// Specific information displayed by derived classes.
public abstract class TransferFrame extends Frame implements Runnable, ActionListener, ComponentListener {
    private TransferTask task;
    protected AbstractTransferApplet uiContext;

    protected ImageButton resumeButton;
    protected ImageButton cancelButton;
    protected ImageButton pauseButton;
    protected ProgressBar progressBar;
    protected Label statusLabel;
    protected int fileIndex;
    protected long fileStartTime;
    protected long totalBytes;
    protected Label fileLabel;
    protected Label timeLabel;
    protected long pauseStartTime;
    protected long pausedTime = 0L;
    protected boolean paused = false;
    protected String sizeCaption;
    protected String fileNameText;
    protected String timeCaption;
    protected String timeLeftText;
    protected String titleCompleted;
    protected String titleInProgress;
    protected String titlePaused;
    protected String titleCancelled;
    protected String titleUploading;
    protected String baseTitle;
    protected String textPause;
    protected String textCancel;
    protected String textResume;
    protected String extraText;
    protected int blockSize;

    protected String sourceCaption;
    protected String statusText;
    protected long lastBytes;
    protected Thread runThread;
    protected boolean stopped = false;

    protected String kbLiteral;
    protected String ofLiteral;
    protected Image icon;
    protected boolean titleEnabled;

    // Format double for output
    public static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    static {
        // Limits formatted rates to two fraction digits, so 12.3456 prints as 12.35 in the default
        // locale's number style.
        numberFormat.setMaximumFractionDigits(2);
    }

    /**
     * Matches the event source by identity against the three buttons and ignores events from any
     * other source.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == cancelButton) {
            cancelTransfer();
        } else if (event.getSource() == resumeButton) {
            resume();
        } else if (event.getSource() == pauseButton)
            pause();

    }

    /**
     * Disables all three buttons before aborting, so no later pause or resume click can reach a
     * task that is being cancelled.
     */
    protected void cancelTransfer() {
        resumeButton.setEnabled(false);
        pauseButton.setEnabled(false);
        cancelButton.setEnabled(false);
        setTitle(getBaseTitle() + " " + titleCancelled);
        getTask().abort();
    }

    @Override
    public void componentHidden(ComponentEvent componentevent) {

    }

    @Override
    public void componentMoved(ComponentEvent componentevent) {

    }

    @Override
    public void componentShown(ComponentEvent componentevent) {

    }

    protected abstract void buildLayout();

    /**
     * buildLayout runs inside this constructor, before any subclass field initializers run. A
     * value that buildLayout assigns to a subclass field which has its own initializer would be
     * overwritten once the subclass constructor continues.
     */
    public TransferFrame(TransferTask task, AbstractTransferApplet uiContext) {
        this.task = task;
        runThread = null;
        this.uiContext = uiContext;
        titleEnabled = !System.getProperty(xorDecode("")).startsWith(xorDecode(""));
        this.buildLayout();
    }

    /**
     * Stops the polling thread before removing listeners and dropping references. After this,
     * getTask and getUiContext return null; run's finally returns early when stopped is set,
     * before it would use the UI context.
     */
    public void dispose() {
        stop();
        pauseButton.removeActionListener(this);
        cancelButton.removeActionListener(this);
        resumeButton.removeActionListener(this);
        uiContext = null;
        task = null;
        super.dispose();
    }

    /**
     * Zero stands for "not loaded yet", so a task whose file size really is zero is queried again
     * on every call.
     */
    protected long getTotalBytes() {
        if (totalBytes == 0L)
            totalBytes = getTask().getFileSize();
        return totalBytes;
    }

    /**
     * Uses the same lazy pattern as getTotalBytes, with zero meaning not loaded yet; reset sets it
     * back to zero.
     */
    protected long getBlockSize() {
        if (blockSize == 0)
            blockSize = getTask().getBufferSize();
        return blockSize;
    }

    protected AbstractTransferApplet getUiContext() {
        return uiContext;
    }

    /**
     * Uses integer division plus one, so 1000 bytes with 256-byte blocks gives 3 + 1 = 4, and an
     * exact 1024 gives 5. The long result is clamped to Integer.MAX_VALUE so it fits a progress
     * bar's int maximum.
     */
    protected int getTotalBlocks() {
        long totalBlocks = getTotalBytes() / getBlockSize() + 1L;
        if (totalBlocks > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) totalBlocks;
        }
    }

    protected TransferTask getTask() {
        return task;
    }

    public String getBaseTitle() {
        return baseTitle;
    }

    /**
     * Rounds the bar's fraction to a whole percent, so 0.456 becomes 46.
     */
    public int getPercent() {
        return (int) Math.round(progressBar.getFraction() * 100D);
    }

    /**
     * Puts back the initial label texts and title, clears the timing fields, and zeroes the cached
     * sizes so the getters query the task again. It leaves the buttons in the running state: pause
     * and cancel on, resume off.
     */
    protected void reset() {
        statusLabel.setText(statusText);
        fileLabel.setText(fileNameText);
        timeLabel.setText(timeLeftText);
        setTitle(getBaseTitle() + xorDecode("") + titleInProgress);
        progressBar.reset();

        fileStartTime = 0L;
        lastBytes = 0L;

        totalBytes = 0L;
        fileIndex = 0;
        pauseStartTime = 0L;
        pausedTime = 0L;
        blockSize = 0;
        resumeButton.setEnabled(false);
        pauseButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    protected void loadResources() {
    }

    /**
     * Every string comes from the ResourceLoader tied to the UI context's instance key, so
     * uiContext must be set first; the constructor assigns it before it calls buildLayout.
     */
    protected void loadStrings() {
        sizeCaption = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        fileNameText = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        sourceCaption = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        statusText = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        timeCaption = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        timeLeftText = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        textResume = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        textPause = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        textCancel = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        titleUploading = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        titleInProgress = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        titlePaused = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        titleCompleted = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        titleCancelled = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        ofLiteral = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        kbLiteral = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
        extraText = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode(""));
    }

    protected abstract void updateProgress();

    /**
     * Values under 10, including negative ones, get a prefix; all other values are returned as
     * plain decimal text.
     */
    protected String formatTwoDigits(int i) {
        if (i < 10) {
            return String.valueOf("") + String.valueOf(i);
        } else {
            return String.valueOf(i);
        }
    }

    /**
     * Records pauseStartTime after pausing the task, so resume can add the exact length of the
     * pause to pausedTime.
     */
    protected void pause() {
        pauseButton.setEnabled(false);
        getTask().pause();
        setTitle(getBaseTitle() + xorDecode("") + titlePaused);
        paused = true;
        resumeButton.setEnabled(true);
        pauseStartTime = System.currentTimeMillis();
    }

    /**
     * Adds the time since pauseStartTime to pausedTime. For example, a pause at 10 000 ms and a
     * resume at 13 500 ms add 3 500. The total keeps growing over several pauses until reset or a
     * subclass clears it.
     */
    protected void resume() {
        resumeButton.setEnabled(false);
        getTask().resume();
        setTitle(getBaseTitle() + xorDecode("") + titleUploading);
        paused = false;
        pauseButton.setEnabled(true);
        pausedTime += System.currentTimeMillis() - pauseStartTime;
    }

    /**
     * Estimates how many characters fit by dividing the label width by the width of '0'. Text that
     * is too long keeps its part up to the first separator found after index 0, then the middle
     * literal, then everything from the last separator on. This needs getGraphics to return a
     * graphics context.
     */
    protected void setFittedText(Label label, String text) {
        FontMetrics fontMetrics = getGraphics().getFontMetrics();
        int fittingChars;
        if ((fittingChars = label.getSize().width / fontMetrics.charWidth('0')) >= text.length())
            label.setText(text);
        else {
            // Tries the platform separator first and falls back to '/', so URLs can be shortened
            // even where the platform separator differs.
            char separator = File.separatorChar;
            int first;
            if ((first = text.indexOf(separator, 1)) == -1) {
                separator = '/';
                first = text.indexOf(separator, 1);
            }
            int last;
            // With one separator, or none at all (first and last both -1), last becomes 0 and the
            // whole text is kept as the tail. For "C:/dir/sub/f.txt", first is 2 and last is 10,
            // giving "C:/" + literal + "/f.txt".
            if ((last = text.lastIndexOf(separator)) == first)
                last = 0;
            label.setText(text.substring(0, first + 1) + xorDecode("") + text.substring(last));
        }
    }

    /**
     * All title changes in this class hierarchy pass through here; when the resource loader is in
     * debug mode, a prefix is added in front of each title.
     */
    public void setTitle(String s) {
        if (ResourceLoader.getInstance(uiContext.getInstanceKey()).isDebug())
            super.setTitle(xorDecode("") + s);
        else
            super.setTitle(s);
    }

    /**
     * Showing waits 200 ms before calling toFront. Hiding clears runThread first, then restores
     * the applet's default cursor if a UI context is still set. Interruptions during the sleeps
     * are ignored.
     */
    public void setVisible(boolean flag) {
        if (flag) {
            super.setVisible(flag);
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {
            }
            toFront();
        } else {
            runThread = null;
            super.setVisible(flag);
            try {
                Thread.sleep(200L);
            } catch (Exception exception1) {
            }
            if (getUiContext() != null)
                getUiContext().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Starts a thread only when none is registered, so calling this again while running does
     * nothing.
     */
    public void begin() {
        if (runThread == null) {
            reset();
            runThread = new Thread(this);
            runThread.start();
        }
    }

    /**
     * Signals the polling loop through stopped instead of interrupting it; the loop notices on its
     * next check, up to one polling sleep later.
     */
    public void stop() {
        if (runThread != null) {
            stopped = true;
            runThread = null;
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {
            }
            if (getUiContext() != null)
                getUiContext().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    @Override
    public abstract void run();

    public abstract void componentResized(ComponentEvent componentevent);

    /**
     * Returns a string of the same length in which each char is XORed with a key chosen by its
     * position mod 5; position 7, for example, uses the key for case 2. Applying it twice gives
     * back the input.
     */
    private static String xorDecode(String paramString) {
        char[] arrayOfChar = paramString.toCharArray();
        int i = arrayOfChar.length;
        for (int j = 0; j < i; j++) {
            int k;
            switch (j % 5) {
                case 0:
                    k = 101;
                    break;
                case 1:
                    k = 96;
                    break;
                case 2:
                    k = 40;
                    break;
                case 3:
                    k = 64;
                    break;
                default:
                    k = 26;
            }
            arrayOfChar[j] = (char) (arrayOfChar[j] ^ k);
        }
        return new String(arrayOfChar);
    }
}
