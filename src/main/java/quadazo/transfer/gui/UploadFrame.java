/*
 * Builds the upload progress window: rows of captions and values for the current file name and
 * index, the upload URL, the current-file speed, overall amounts, and per-file and overall time
 * estimates, plus two progress bars and a row of buttons. run polls the FileUploadJob every 500 ms
 * through updateProgress until the task is no longer ready or stop is called. It then hides the
 * window and either refreshes the UI context or, if the transfer was aborted, shuts the engine
 * down. progressBar and timeLabel follow the current file through the inherited byte counts;
 * blockProgressBar and blockTimeLabel follow the whole job through the cached totalSize and
 * fileCount.
 */
package quadazo.transfer.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ComponentEvent;

import quadazo.transfer.dialog.ImageButton;
import quadazo.transfer.dialog.LayoutHelper;
import quadazo.transfer.dialog.ProgressBar;
import quadazo.transfer.dialog.ResourceLoader;
import quadazo.transfer.upload.FileUploadJob;

public class UploadFrame extends TransferFrame
{

    /**
     * Takes a FileUploadJob, so the cast in getUploadTask always holds for the task passed here.
     */
    public UploadFrame(FileUploadJob task, UploadUI ui)
    {
        super(task, ui);
    }

    /**
     * Fits the file line and URL again after a resize, because setFittedText shortens text based
     * on the label's width. fileIndex above 0 means updateProgress has already recorded a file.
     */
    public void componentResized(ComponentEvent componentevent)
    {
        if(fileIndex > 0)
            setFittedText(statusLabel, (new StringBuilder(String.valueOf(getTask().getCurrentFile()))).append(xorDecode2("")).append(fileIndex).append(" ").append(ofLiteral).append(" ").append(getFileCount()).append("").toString());
        if(getUploadTask().getUploadUrl() != null)
            setFittedText(fileLabel, getUploadTask().getUploadUrl().toString());
    }

    /**
     * Resources and strings are loaded first because every label and button is built from them.
     * addNotify creates the native peer before the buttons' minimum sizes are read.
     */
    protected void buildLayout()
    {
        loadResources();
        loadStrings();
        setTitle((new StringBuilder(String.valueOf(getBaseTitle()))).append(xorDecode2("")).append(titleInProgress).toString());
        if(icon != null)
            setIconImage(icon);
        GridBagLayout gridbaglayout = new GridBagLayout();
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        setLayout(gridbaglayout);
        addNotify();
        LayoutHelper layoutHelper = new LayoutHelper();
        Label sourceLabel = new Label(sourceCaption, Label.LEFT);
        sourceLabel.setBackground(Color.lightGray);
        layoutHelper.addComponent(sourceLabel, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
        statusLabel = new Label(statusText, Label.LEFT);
        layoutHelper.addComponent(statusLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), 18, 0, 0);
        layoutHelper.addComponent(new Label(sizeCaption, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
        fileLabel = new Label(fileNameText, Label.LEFT);
        layoutHelper.addComponent(fileLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), 18, 0, 0);
        layoutHelper.addComponent(new Label(speedCaption, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
        speedLabel = new Label(speedText, Label.LEFT);
        layoutHelper.addComponent(speedLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), 18, 0, 0);
        layoutHelper.addComponent(new Label(remainingCaption, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
        remainingLabel = new Label(remainingText, Label.LEFT);
        layoutHelper.addComponent(remainingLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), 18, 0, 0);
        layoutHelper.addComponent(new Label(timeCaption, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
        timeLabel = new Label(timeLeftText, Label.LEFT);
        layoutHelper.addComponent(timeLabel, -1, -1, 1, 1, 2, new Insets(4, 4, 4, 4), 18, 0, 0);
        // The bar starts with maximum 1; updateProgress treats a maximum of 1 as not yet sized and
        // replaces it with the real block count.
        progressBar = new ProgressBar(Scrollbar.HORIZONTAL, 0, 0, 1);
        layoutHelper.addComponent(progressBar, -1, -1, 0, 1, 1, new Insets(4, 4, 4, 4), 18, 0, 0);
        layoutHelper.addComponent(new Label(blockTimeCaption, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), 18, 0, 0);
        blockTimeLabel = new Label(blockTimeText, Label.LEFT);
        layoutHelper.addComponent(blockTimeLabel, -1, -1, 1, 1, 2, new Insets(4, 4, 4, 4), 18, 0, 0);
        blockProgressBar = new ProgressBar(Scrollbar.HORIZONTAL, 0, 0, 1);
        layoutHelper.addComponent(blockProgressBar, -1, -1, 0, 1, 1, new Insets(4, 4, 4, 4), 18, 0, 0);
        Container container = new Panel();
        pauseButton = new ImageButton(null, textPause);
        pauseButton.addActionListener(this);
        resumeButton = new ImageButton(null, textResume);
        resumeButton.addActionListener(this);
        resumeButton.setEnabled(false);
        cancelButton = new ImageButton(null, textCancel);
        cancelButton.addActionListener(this);
        container.add(pauseButton);
        container.add(resumeButton);
        container.add(cancelButton);
        // Gives all three buttons the largest width and the largest height of the three. For
        // widths cancel 80, resume 60 and pause 70, resume is raised to 80 first, then pause is
        // set to 80.
        Dimension cancelSize = cancelButton.getMinimumSize();
        Dimension resumeSize = resumeButton.getMinimumSize();
        Dimension pauseSize = pauseButton.getMinimumSize();
        if(cancelSize.width > resumeSize.width)
        {
            resumeSize.width = cancelSize.width;
            if(AbstractTransferApplet.debugMode)
            {
                cancelSize.width = resumeSize.width;
            }
        } else
        {
            cancelSize.width = resumeSize.width;
        }
        if(pauseSize.width > cancelSize.width)
        {
            resumeSize.width = pauseSize.width;
            cancelSize.width = pauseSize.width;
            if(AbstractTransferApplet.debugMode)
                pauseSize.width = cancelSize.width;
        } else
        {
            pauseSize.width = cancelSize.width;
        }
        if(cancelSize.height > resumeSize.height)
        {
            resumeSize.height = cancelSize.height;
            if(AbstractTransferApplet.debugMode)
                cancelSize.height = resumeSize.height;
        } else
        {
            cancelSize.height = resumeSize.height;
        }
        if(pauseSize.height > cancelSize.height)
        {
            resumeSize.height = pauseSize.height;
            cancelSize.height = pauseSize.height;
            if(AbstractTransferApplet.debugMode)
            {
                pauseSize.height = cancelSize.height;
            }
        } else
        {
            pauseSize.height = cancelSize.height;
        }
        cancelButton.setSize(cancelSize);
        resumeButton.setSize(resumeSize);
        pauseButton.setSize(pauseSize);
        layoutHelper.addComponent(container, -1, -1, 0, 1, 1, new Insets(4, 4, 4, 4), 18, 1, 1);
        setBackground(Color.lightGray);
        ResourceLoader.addWithConstraints(this, layoutHelper, 0, 0, 1, 1, 1, new Insets(0, 0, 0, 0), 10, 1, 1, gridbaglayout, gridbagconstraints);
        pack();
        // Keeps the packed height but fixes the width at 450, then centres the frame; on a
        // 1920×1080 screen a 450×300 frame is placed at (735, 390).
        setSize(450, getSize().height);
        Dimension screenSize = getToolkit().getScreenSize();
        setLocation((screenSize.width - getSize().width) / 2, (screenSize.height - getSize().height) / 2);
        setResizable(false);
        addComponentListener(this);
    }

    /**
     * Uses the same formula as getTotalBlocks, but over the whole job's size. A 5 000-byte job
     * with 1 024-byte blocks gives 4 + 1 = 5 steps for blockProgressBar.
     */
    protected int getBlockCount()
    {
        long totalBlocks = getTotalSize() / getBlockSize() + 1L;
        if(totalBlocks > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        else
            return (int)totalBlocks;
    }

    /**
     * Zero means not loaded yet; reset sets it back to zero so it is read again from the job.
     */
    protected long getTotalSize()
    {
        if(totalSize == 0L)
            totalSize = getUploadTask().getTotalSize();
        return totalSize;
    }

    /**
     * Cached like totalSize, with zero meaning not loaded yet; updateProgress and componentResized
     * use it in the "index of count" text.
     */
    protected int getFileCount()
    {
        if(fileCount == 0)
            fileCount = getUploadTask().getFileCount();
        return fileCount;
    }

    /**
     * Clears this class's labels, its bar and its cached job totals, then hands off to the base
     * reset for the shared labels, the timing fields and the buttons.
     */
    protected void reset()
    {
        speedLabel.setText(speedText);
        remainingLabel.setText(remainingText);
        blockTimeLabel.setText(blockTimeText);
        blockProgressBar.reset();
        totalSize = 0L;
        fileCount = 0;
        super.reset();
    }

    /**
     * The icon must be ready before buildLayout passes it to setIconImage, which is why
     * buildLayout calls this first.
     */
    protected void loadResources()
    {
        icon = ResourceLoader.getInstance(uiContext.getInstanceKey()).getImage(xorDecode2(""), this);
        super.loadResources();
    }

    protected void loadStrings()
    {
        blockTimeCaption = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode2(""));
        blockTimeText = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode2(""));
        baseTitle = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode2(""));
        speedCaption = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode2(""));
        speedText = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode2(""));
        remainingCaption = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode2(""));
        remainingText = ResourceLoader.getInstance(uiContext.getInstanceKey()).getString(xorDecode2(""));
        super.loadStrings();
    }

    /**
     * Returns early while paused and once the title shows the completed state, which freezes the
     * last figures shown. When the task's file index changes, it refreshes the name and URL,
     * resizes the bar for the new file's block count, and restarts the per-file clock with
     * pausedTime set to zero.
     */
    protected void updateProgress()
    {
        if(paused)
            return;
        if(getTitle().indexOf((new StringBuilder(String.valueOf(getBaseTitle()))).append(xorDecode2("")).append(titleCompleted).toString()) != -1)
            return;
        if(getTask().getFileIndex() != fileIndex)
        {
            fileIndex = getTask().getFileIndex();
            totalBytes = getTask().getFileSize();
            setFittedText(statusLabel, (new StringBuilder(String.valueOf(getTask().getCurrentFile()))).append(xorDecode2("")).append(fileIndex).append(" ").append(ofLiteral).append(" ").append(getFileCount()).append("").toString());
            setFittedText(fileLabel, getUploadTask().getUploadUrl().toString());
            progressBar.setValue(0);
            progressBar.setMaximum(getTotalBlocks());
            fileStartTime = System.currentTimeMillis();
            pausedTime = 0L;
        }
        // Covers bars that still have their initial maximum of 1, such as when the first file's
        // index matched fileIndex and the branch above was skipped.
        if(progressBar.getMaximum() == 1)
            progressBar.setMaximum(getTotalBlocks());
        if(blockProgressBar.getMaximum() == 1)
            blockProgressBar.setMaximum(getBlockCount());
        long transferred = getTask().getTransferred();
        long uploaded = getTask().getUploaded();
        // Computes KB per second for the current file after subtracting paused time. For example,
        // 512 000 bytes in 4 000 ms gives 125. A zero denominator gives Infinity, which is capped
        // at 10 000, or NaN, which becomes 0; negative values also become 0.
        double speed = transferred / 1024.0 * 1000.0 / (double)((System.currentTimeMillis() - fileStartTime) - pausedTime);
        if(speed >= 0.0D && !Double.isNaN(speed))
        {
            if(speed > 10000D)
                speed = 10000D;
        } else
        {
            speed = 0.0D;
        }
        speedLabel.setText((new StringBuilder(String.valueOf(transferred / 1024L))).append(xorDecode2("")).append(kbLiteral).append(" ").append(ofLiteral).append(" ").append(getTotalBytes() / 1024L).append(xorDecode2("")).append(numberFormat.format(speed)).append(xorDecode2("")).toString());
        // The title moves from in-progress to uploading after the first uploaded byte, and from
        // uploading to completed when uploaded equals the job total. Each step checks the current
        // title, so each change happens only once and in order.
        if(uploaded > 0L && getTitle().indexOf((new StringBuilder(String.valueOf(getBaseTitle()))).append(xorDecode2("")).append(titleInProgress).toString()) != -1)
            setTitle((new StringBuilder(String.valueOf(getBaseTitle()))).append(xorDecode2("")).append(titleUploading).toString());
        if(uploaded == getTotalSize() && getTitle().indexOf((new StringBuilder(String.valueOf(getBaseTitle()))).append(xorDecode2("")).append(titleUploading).toString()) != -1)
            setTitle((new StringBuilder(String.valueOf(getBaseTitle()))).append(xorDecode2("")).append(titleCompleted).toString());
        // The overall line shows the uploaded KB and, once anything has been uploaded, the overall
        // rate measured from runStartTime.
        if(uploaded == 0L)
        {
            remainingLabel.setText((new StringBuilder(xorDecode2(""))).append(kbLiteral).append(" ").append(ofLiteral).append(" ").append(getTotalSize() / 1024L).append(xorDecode2("")).toString());
        } else
        {
            remainingLabel.setText((new StringBuilder(String.valueOf(uploaded / 1024L))).append(xorDecode2("")).append(kbLiteral).append(" ").append(ofLiteral).append(" ").append(getTotalSize() / 1024L).append(xorDecode2("")).append(numberFormat.format(uploaded / 1024.0 * 1000.0 / (double)((System.currentTimeMillis() - runStartTime) - pausedTime))).append(xorDecode2("")).toString());
        }
        // Estimates and the file bar need a nonzero count and a nonzero size. The bar value is
        // maximum × transferred / size, worked out in long before dividing: a maximum of 4 at 300
        // of 1000 bytes gives 1.
        if(transferred != 0L && getTotalBytes() != 0L)
        {
            updateEstimates(transferred, getTotalBytes(), uploaded, getTotalSize());
            progressBar.setValue((int)((long)progressBar.getMaximum() * transferred / getTotalBytes()));
        } else
        {
            progressBar.setValue(0);
            timeLabel.setText(timeLeftText);
        }
        if(uploaded == 0L)
        {
            blockProgressBar.setValue(0);
            blockTimeLabel.setText(blockTimeText);
        } else
        {
            // Uses the same proportional formula as the file bar, over uploaded and the job's
            // total size.
            blockProgressBar.setValue((int)((long)blockProgressBar.getMaximum() * uploaded / getTotalSize()));
        }
    }

    protected FileUploadJob getUploadTask()
    {
        return (FileUploadJob)super.getTask();
    }

    /**
     * runStartTime is set once per run and used for the overall rate and the overall time
     * estimate.
     */
    public void run()
    {
        try
        {
            runStartTime = System.currentTimeMillis();
            if(getUploadTask().getUploadUrl() != null)
                setFittedText(fileLabel, getUploadTask().getUploadUrl().toString());
            do
            {
                // The loop ends when the task reports it is no longer ready or when stop has been
                // called. Any exception, including an interruption during the sleep, also ends it
                // quietly.
                if(!getTask().isReady() || stopped)
                    break;
                updateProgress();
                Thread.sleep(500L);
            } while(true);
        }
        catch(Exception exception) { }
        finally
        {
            // A stopped run only clears runThread and returns, without touching the UI context,
            // which dispose sets to null.
            if(stopped)
            {
                runThread = null;
                return;
            }
            if(!getUiContext().isTransferAborted())
            {
                setVisible(false);
                getUiContext().refresh();
            } else
            {
                // Shows a wait cursor while shutdownEngine runs on this polling thread, then hides
                // the window.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                getUiContext().shutdownEngine();
                setVisible(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Remaining time is (1 − fraction done) divided by the fraction done per second. For example,
     * 25% done after 10 000 ms gives 0.025 per second, so 0.75 / 0.025 = 30 seconds. The file
     * estimate uses fileStartTime and the overall estimate uses runStartTime, and negative results
     * are clamped to 0.
     */
    public void updateEstimates(long currentFileBytes, long fileSize, long uploaded, long totalSize)
    {
        long currentTime = System.currentTimeMillis();
        long fileElapsed = (currentTime - fileStartTime) - pausedTime;
        long uploadElapsed = (currentTime - runStartTime) - pausedTime;
        double fileFraction = (double)currentFileBytes / (double)fileSize;
        double bytesPerSec = (fileFraction / (double)fileElapsed) * 1000D;
        double fileEstimated = (1.0D - fileFraction) / bytesPerSec;
        if(fileEstimated < 0.0D)
            fileEstimated = 0.0D;
        double uploadFraction = (double)uploaded / (double)totalSize;
        double uploadBytesPerSec = (uploadFraction / (double)uploadElapsed) * 1000D;
        double uploadEstimated = (1.0D - uploadFraction) / uploadBytesPerSec;
        if(uploadEstimated < 0.0D)
            uploadEstimated = 0.0D;
        // Minutes are the whole part of seconds / 60 and seconds are the remainder, each passed
        // through formatTwoDigits; 125.7 seconds gives 2 and 5.
        timeLabel.setText((new StringBuilder(String.valueOf(formatTwoDigits((int)(fileEstimated / 60D))))).append(xorDecode2("")).append(formatTwoDigits((int)(fileEstimated - (double)((int)(fileEstimated / 60D) * 60)))).append(xorDecode2("")).toString());
        blockTimeLabel.setText((new StringBuilder(String.valueOf(formatTwoDigits((int)(uploadEstimated / 60D))))).append(xorDecode2("")).append(formatTwoDigits((int)(uploadEstimated - (double)((int)(uploadEstimated / 60D) * 60)))).append(xorDecode2("")).toString());
    }

    protected Label speedLabel;
    protected Label remainingLabel;
    protected Label blockTimeLabel;
    protected ProgressBar blockProgressBar;
    /**
     * Set once when run starts; used as the start time for the overall rate and the overall
     * estimate.
     */
    protected long runStartTime;
    protected long totalSize = 0L;
    protected int fileCount = 0;
    protected String speedText;
    protected String remainingCaption;
    protected String remainingText;
    protected String speedCaption;
    protected String blockTimeCaption;
    protected String blockTimeText;

    /**
     * Uses the same position-mod-5 XOR scheme as the base class's private helper, with different
     * keys; that helper is private, so this class needs its own copy.
     */
    private static String xorDecode2(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        int i = arrayOfChar.length;
        for(int j = 0; j < i; j++)
        {
            int k;
            switch(j % 5)
            {
            case 0: // '\0'
                k = 40;
                break;

            case 1: // '\001'
                k = 101;
                break;

            case 2: // '\002'
                k = 46;
                break;

            case 3: // '\003'
                k = 10;
                break;

            default:
                k = 123;
                break;
            }
            arrayOfChar[j] = (char)(arrayOfChar[j] ^ k);
        }

        return new String(arrayOfChar);
    }
}
