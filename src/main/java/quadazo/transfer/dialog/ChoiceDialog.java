/*
 * Builds and shows a blocking AWT message window with a row of equal-width buttons, an optional
 * icon and an optional text input, and reports which button was pressed. The static show methods
 * construct a dialog and call setVisible(true), which parks the calling thread in wait() until
 * close() runs notifyAll after a button click or a window close. They then turn the stored result
 * into an option index or CLOSED_RESULT. The constructor runs setMode, loadImages, loadLabels,
 * setLayoutType and buildLayout in that order because each step reads fields that the earlier ones
 * fill.
 */
package quadazo.transfer.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

public class ChoiceDialog extends Frame implements ActionListener, WindowListener
{
	/**
	 * Passed to ResourceLoader.getInstance for every image and label lookup.
	 */
	private Integer resourceKey;
	public static final String EMPTY = "";
	protected Component defaultButton;
	public static final int PLAIN_MESSAGE = -1;
	public static final int ERROR_MESSAGE = 0;
	public static final int INFORMATION_MESSAGE = 1;
	public static final int WARNING_MESSAGE = 2;
	public static final int YES_NO_OPTION = 0;
	public static final int YES_NO_CANCEL_OPTION = 1;
	public static final int OK_CANCEL_OPTION = 2;
	/**
	 * Result codes are option indices, so YES and OK share 0 because each is the first button of
	 * its layout.
	 */
	public static final int YES_RESULT = 0;
	public static final int CLOSED_RESULT = -1;
	public static final int OK_RESULT = 0;
	public static final int NO_RESULT = 1;
	public static final int CANCEL_RESULT = 2;
	public static final int EXTRA_RESULT = 3;
	public static final int NO_SELECTION = -1;
	protected transient Image icon;
	protected transient String message;
	protected transient String[] options;
	/**
	 * Index into options of the button that gets initial focus; a value outside the range leaves
	 * defaultButton null.
	 */
	protected transient int defaultIndex;
	protected int mode;
	protected int layoutType;
	/**
	 * Holds an Integer option index after a matching click, null after the window is closed, and
	 * otherwise the String set by the constructor.
	 */
	protected transient Object result;
	protected boolean showInput;
	protected TextField inputField;
	/**
	 * Set after the first activation, so focus is pushed to the default button once and not on
	 * every reactivation.
	 */
	boolean focusRequested = false;
	protected ImageButton[] buttons;
	public ChoiceDialog(String title, String message,
			int mode, int layoutType, Image image, String[] options, int defaultIndex, boolean showInput, Integer resourceKey)
	{
		super(title);

		this.resourceKey = resourceKey;
		this.message = message;
		this.options = options;
		this.defaultIndex = defaultIndex;
		icon = image;
		this.showInput = showInput;
		setMode(mode);
		// Seeds result with a String, which showOptionDialog maps to CLOSED_RESULT if the dialog
		// ends without a matching button click.
		result = decryptText("");
		loadImages();
		// Labels must be loaded before setLayoutType, which copies them into options; buildLayout
		// then creates one button per option.
		loadLabels();
		setLayoutType(layoutType);
		buildLayout();
	}
	/**
	 * Maps the clicked button's caption back to its position in options. With duplicate captions
	 * the last match wins because the loop does not stop early. Example: in a YES_NO_CANCEL layout
	 * the third button stores 2, which is CANCEL_RESULT. The dialog closes even when no caption
	 * matches.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() instanceof ImageButton)
		{
			String cmd = ((ImageButton) e.getSource()).getCaption();
			for (int i = 0; i < options.length; i++)
			{
				if (options[i].equals(cmd))
				{
					setResult(new Integer(i));
				}
			}
			close();
			return;
		}
	}
	/**
	 * Synchronized so that notifyAll runs while holding the monitor that setVisible waits on,
	 * which releases the thread blocked in setVisible(true).
	 */
	private synchronized void close()
	{
		dispose();
		notifyAll();
	}
	private void buildLayout()
	{
		this.setBackground(Color.lightGray);
		this.setForeground(Color.black);
		Panel messagePanel = new Panel();
		Panel imagePanel = new Panel();
		Panel buttonPanel = new Panel();
		Panel contentPanel = new Panel();
		contentPanel.setLayout(new BorderLayout());
		// Creates one Label per line; StringTokenizer skips empty tokens, so "A\n\nB" yields two
		// rows, not three.
		StringTokenizer st = new StringTokenizer(message, "\n");
		int len = st.countTokens();
		messagePanel.setLayout(new GridLayout(len, 1));
		while (st.hasMoreTokens())
		{
			messagePanel.add(new Label(st.nextToken()));
		}
		// All buttons get the widest minimum width among them; for example, minimum widths of 40
		// and 65 make both buttons 65 wide.
		int buttonWidth = 0;
		buttons = new ImageButton[options.length];
		for (int p = 0; p < options.length; p++)
		{
			ImageButton button = new ImageButton(null, options[p]);
			buttons[p] = button;
			if (defaultIndex == p)
			{
				defaultButton = button;
			}
			button.addActionListener(this);
			buttonPanel.add(button);
			if (button.getMinimumSize().width > buttonWidth)
			{
				buttonWidth = button.getMinimumSize().width;
			}
		}
		for (int p2 = 0; p2 < buttons.length; p2++)
		{
			buttons[p2].setSize(new Dimension(buttonWidth,
					buttons[p2].getMinimumSize().height));
		}
		if (icon != null)
		{
			imagePanel.add(new ImagePanel(icon));
			add(decryptText(""), imagePanel);
		}
		if (showInput)
		{
			contentPanel.add(decryptText(""), messagePanel);
			inputField = new TextField(20);
			inputField.setBackground(Color.white);
			contentPanel.add(decryptText(""), inputField);
			if (ResourceLoader.controlFlag)
			{
				contentPanel.add(decryptText(""), messagePanel);
			}
		}
		else
		{
			contentPanel.add(decryptText(""), messagePanel);
		}
		add(decryptText(""), contentPanel);
		add(decryptText(""), buttonPanel);
		setResizable(false);
		pack();
		// Each dimension takes the larger of the preferred and minimum size; with getMinimumSize
		// fixed at 200x50, a preferred size of 150x80 becomes 200x80.
		int width = this.getPreferredSize().width < this.getMinimumSize().width ? this.getMinimumSize().width
				: this.getPreferredSize().width;
		int height = this.getPreferredSize().height < this.getMinimumSize().height ? this.getMinimumSize().height
				: this.getPreferredSize().height;
		setSize(new Dimension(width, height));
		addWindowListener(this);
	}
	/**
	 * Unhooks this dialog from every button and clears the array, so a second call skips the loop
	 * before the frame is disposed.
	 */
	public void dispose()
	{
		if (buttons != null)
		{
			for (int i = 0; i < buttons.length; i++)
			{
				buttons[i].removeActionListener(this);
			}
			buttons = null;
		}
		super.dispose();
	}
	/**
	 * inputField exists only when the dialog was built with showInput true. Returns the field's
	 * text unless it is a single space, in which case the decryptText result is returned.
	 */
	public Object getInput()
	{
		if (inputField.getText() != null)
			if (!inputField.getText().equals(" "))
				return inputField.getText();
		return decryptText("");
	}
	/**
	 * Fixed floor that buildLayout uses when choosing the window size.
	 */
	public Dimension getMinimumSize()
	{
		return new Dimension(200, 50);
	}
	public Object getResult()
	{
		return result;
	}
	/**
	 * Picks the icon from the mode and replaces any image passed to the constructor for modes 0 to
	 * 3, while PLAIN_MESSAGE keeps the caller's image. The four border images are loaded in every
	 * mode.
	 */
	protected void loadImages()
	{
		if (mode == ERROR_MESSAGE)
		{
			icon = ResourceLoader.getInstance(resourceKey).getImage(decryptText(""), this);
		}
		if (mode == INFORMATION_MESSAGE)
		{
			icon = ResourceLoader.getInstance(resourceKey).getImage(decryptText(""), this);
		}
		if (mode == WARNING_MESSAGE)
		{
			icon = ResourceLoader.getInstance(resourceKey).getImage(decryptText(""), this);
		}
		if (mode == 3)
		{
			icon = ResourceLoader.getInstance(resourceKey).getImage(decryptText(""), this);
		}
		buttonImage = ResourceLoader.getInstance(resourceKey).getImage(decryptText(""), this);
		leftImage = ResourceLoader.getInstance(resourceKey).getImage(decryptText(""), this);
		bottomImage = ResourceLoader.getInstance(resourceKey).getImage(decryptText(""), this);
		rightImage = ResourceLoader.getInstance(resourceKey).getImage(decryptText(""), this);
	}
	protected void loadLabels()
	{
		cancelLabel = ResourceLoader.getInstance(resourceKey).getString(decryptText(""));
		okLabel = ResourceLoader.getInstance(resourceKey).getString(decryptText(""));
		noLabel = ResourceLoader.getInstance(resourceKey).getString(decryptText(""));
		yesLabel = ResourceLoader.getInstance(resourceKey).getString(decryptText(""));
	}
	public void focusInitial()
	{
		if (defaultButton != null)
			defaultButton.requestFocus();
	}
	/**
	 * Stores the index only; defaultButton was chosen while buildLayout ran, so a later call does
	 * not move initial focus.
	 */
	public void setDefaultIndex(int index)
	{
		defaultIndex = index;
	}
	/**
	 * Accepts -1 to 3, which are the message constants plus mode 3 handled by loadImages; any
	 * other value throws RuntimeException before mode changes.
	 */
	public void setMode(int type)
	{
		if (type != 0 && type != 1 && type != 2 && type != 3 && type != -1)
		{
			throw new RuntimeException(decryptText(""));
		}
		mode = type;
	}
	/**
	 * Accepts -1 to 2. Every layout except PLAIN_MESSAGE replaces options with the loaded labels
	 * and discards the caller's options. PLAIN_MESSAGE keeps the caller's options and falls back
	 * to a single OK button only when options is null.
	 */
	public void setLayoutType(int type)
	{
		if (type != -1 && type != 0 && type != 1 && type != 2)
		{
			throw new RuntimeException(decryptText(""));
		}
		layoutType = type;
		if (layoutType == PLAIN_MESSAGE && options == null)
		{
			options = new String[1];
			options[0] = okLabel;
		}
		if (layoutType == YES_NO_OPTION)
		{
			options = new String[2];
			options[0] = yesLabel;
			options[1] = noLabel;
		}
		if (layoutType == YES_NO_CANCEL_OPTION)
		{
			options = new String[3];
			options[0] = yesLabel;
			options[1] = noLabel;
			options[2] = cancelLabel;
		}
		if (layoutType == OK_CANCEL_OPTION)
		{
			options = new String[2];
			options[0] = okLabel;
			options[1] = cancelLabel;
		}
	}
	public void setResult(Object value)
	{
		result = value;
	}
	/**
	 * Beeps on every call, centres the window when showing it, then waits up to 200 ms on this
	 * monitor. When showing, it brings the window forward and blocks in wait() until close() calls
	 * notifyAll; an interrupt ends the wait early with whatever result is stored.
	 */
	public synchronized void setVisible(boolean b)
	{
		Toolkit.getDefaultToolkit().beep();
		if (b)
		{
			Dimension screenSize = getToolkit().getScreenSize();
			// Example: a 1280x800 screen and a 200x80 window place the top-left corner at 540,
			// 360.
			setLocation((screenSize.width - getSize().width) / 2,
					(screenSize.height - getSize().height) / 2);
		}
		super.setVisible(b);
		
		try
		{
			wait(200L);
		}
		catch (Exception e)
		{
		}
		
		if (!b)
		{
			return;
		}
		toFront();
		try
		{
			wait();
		}
		catch (InterruptedException e)
		{
		}
	}
	/**
	 * Returns the pressed button's index or CLOSED_RESULT; buttonStyle becomes layoutType and
	 * messageType becomes mode.
	 */
	public static int showDialog(String title, String message, int buttonStyle,
			int messageType, Image icon, Integer resourceKey)
	{
		int r = showOptionDialog(title, message, buttonStyle, messageType,
				icon, null, 0, resourceKey);
		return r;
	}
	/**
	 * PLAIN_MESSAGE with null options yields a single OK button, and the result is discarded.
	 */
	public static void showMessage(String title, String message,
			int messageType, Image icon, Integer resourceKey)
	{
		showOptionDialog(title, message, PLAIN_MESSAGE, messageType, icon, null, 0, resourceKey);
	}
	public static void showTypedMessage(String title, String message,
			int messageType, Integer resourceKey)
	{
		showMessage(title, message, messageType, null, resourceKey);
	}
	public static void showAlert(String title, String message, Integer resourceKey)
	{
		showTypedMessage(title, message, INFORMATION_MESSAGE, resourceKey);
	}
	/**
	 * The constructor takes mode before layoutType, the reverse of this method's parameters, and
	 * the input field is always off here. Blocks until the dialog closes, then returns the Integer
	 * index, or CLOSED_RESULT for null or any other value.
	 */
	public static int showOptionDialog(String title, String message,
			int layoutType, int mode, Image image, String[] options,
			int defaultIndex, Integer resourceKey)
	{
		ChoiceDialog dialog = new ChoiceDialog(title, message, mode, layoutType,
				image, options, defaultIndex, false, resourceKey);
		dialog.setDefaultIndex(defaultIndex);
		dialog.focusInitial();
		dialog.setVisible(true);
		Object value = dialog.getResult();
		if (value == null)
		{
			return CLOSED_RESULT;
		}
		if (value instanceof Integer)
		{
			return ((Integer) value).intValue();
		}
		return CLOSED_RESULT;
	}
	public void windowActivated(WindowEvent e)
	{
		if (!focusRequested)
		{
			focusInitial();
			focusRequested = true;
		}
	}
	public void windowClosed(WindowEvent e)
	{
	}
	/**
	 * Clearing result makes showOptionDialog return CLOSED_RESULT when the window's close box is
	 * used.
	 */
	public void windowClosing(WindowEvent e)
	{
		setResult(null);
		close();
	}
	/**
	 * Pulls the dialog back to the front whenever it loses activation, keeping it above other
	 * windows while it blocks.
	 */
	public void windowDeactivated(WindowEvent e)
	{
		toFront();
	}
	public void windowDeiconified(WindowEvent e)
	{
	}
	public void windowIconified(WindowEvent e)
	{
	}
	public void windowOpened(WindowEvent e)
	{
	}
	/**
	 * Border images and button captions filled by loadImages and loadLabels.
	 */
	Image buttonImage;
	Image leftImage;
	Image rightImage;
	Image bottomImage;
	String cancelLabel;
	String okLabel;
	String noLabel;
	String yesLabel;
	
	/**
	 * Decrypt data
	 * 
	 * @param s
	 *            encrypted data
	 * @return decrypted data
	 */
	private static String decryptText(String s)
	{
		int KEY;
		char charArray[] = s.toCharArray();
		int j = 0;
		// XORs each character with one of five values picked by its position modulo five, so the
		// output has the input's length and a second pass restores the input.
		for (int i = 0, len = charArray.length; i < len; i++)
		{
			switch (j)
			{
			case 0:
				KEY = 68;
				break;
				
			case 1:
				KEY = 76;
				break;
				
			case 2:
				KEY = 35;
				break;
				
			case 3:
				KEY = 69;
				break;
			
			default:
				KEY = 61;
			}
			charArray[i] = (char) (charArray[i] ^ KEY);
			j = (j + 1) % 5;
		}
		return new String(charArray);
	}
}
