/*
 * Draws a bevelled button from an optional image and an optional caption, and turns a mouse press
 * followed by a release, with no exit in between, into an action event for every registered
 * listener. processMouseEvent sets and clears the pressed flag, and paint reads it to draw the
 * button sunken. fireAction passes the caption as the command. getMinimumSize adds up the image,
 * gap and caption widths, paint uses that size to centre the content, and getPreferredSize never
 * returns less than it.
 */
package quadazo.transfer.dialog;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * A button that shows an image, a caption, or both. A button that is not
 * clickable stays shown, drawn pressed, and fires nothing.
 */
public class ImageButton extends Canvas
{
	private static final int GAP = 4;
	private Image image;
	private String caption;
	/**
	 * While false, mouse events change nothing and paint draws the button sunken.
	 */
	private boolean clickable = true;
	private boolean pressed;
	/**
	 * Not serialized with the component.
	 */
	private transient Vector actionListeners = new Vector();
	public ImageButton(Image image)
	{
		this(image, null);
	}
	public ImageButton(Image image, String caption)
	{
		this.image = image;
		this.caption = caption;
		// Without this, AWT calls processMouseEvent only when a MouseListener is registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}
	public synchronized void addActionListener(ActionListener l)
	{
		actionListeners.addElement(l);
	}
	public synchronized void removeActionListener(ActionListener l)
	{
		actionListeners.removeElement(l);
	}
	public String getCaption()
	{
		return caption;
	}
	public void setClickable(boolean clickable)
	{
		this.clickable = clickable;
		// Clears any press in progress, so a release after clickable turns true again cannot fire.
		pressed = false;
		repaint();
	}
	protected void fireAction()
	{
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, caption);
		// Loops over a copy, so a listener that adds or removes listeners during the call does not
		// disturb the loop.
		Vector loopVector = (Vector) actionListeners.clone();
		for (int i = 0; i < loopVector.size(); i++)
		{
			((ActionListener) loopVector.elementAt(i)).actionPerformed(e);
		}
	}
	protected void processMouseEvent(MouseEvent e)
	{
		// Only a press arms the button, and leaving while armed disarms it, so pressing, dragging
		// off and releasing fires nothing.
		if (isEnabled() && clickable)
		{
			if (e.getID() == MouseEvent.MOUSE_PRESSED)
			{
				pressed = true;
				repaint();
			}
			else if (e.getID() == MouseEvent.MOUSE_EXITED && pressed)
			{
				pressed = false;
				repaint();
			}
			else if (e.getID() == MouseEvent.MOUSE_RELEASED && pressed)
			{
				pressed = false;
				repaint();
				fireAction();
			}
		}
		// Always passed on, so registered MouseListeners get the event even when the button is
		// disabled or not clickable.
		super.processMouseEvent(e);
	}
	private int imageWidth()
	{
		// getWidth returns -1 while the image is still loading, so the result is clamped to 0.
		return image == null ? 0 : Math.max(image.getWidth(this), 0);
	}
	private int imageHeight()
	{
		return image == null ? 0 : Math.max(image.getHeight(this), 0);
	}
	public Dimension getMinimumSize()
	{
		FontMetrics fm = ItemList.metricsOf(this);
		int width = imageWidth();
		int height = imageHeight();
		if (caption != null && caption.length() > 0)
		{
			// A 16-wide image and a 30-wide caption give 16+4+30=50, then 16 more for padding, so
			// 66. With no image, no GAP is added before the caption.
			width += (width > 0 ? GAP : 0) + fm.stringWidth(caption);
			height = Math.max(height, fm.getHeight());
		}
		return new Dimension(width + 4 * GAP, height + 2 * GAP);
	}
	public Dimension getPreferredSize()
	{
		// a size given by the caller, to size buttons alike, is kept
		Dimension min = getMinimumSize();
		Dimension size = getSize();
		return new Dimension(Math.max(min.width, size.width), Math.max(min.height, size.height));
	}
	public void paint(Graphics g)
	{
		// The minus one keeps the right and bottom bevel lines inside the component.
		int w = getSize().width - 1;
		int h = getSize().height - 1;
		// A button that is not clickable is drawn pressed. The one-pixel shift moves the content
		// down and to the right while it is pressed.
		boolean down = pressed || !clickable;
		g.setColor(Color.lightGray);
		g.fillRect(0, 0, w, h);
		g.setColor(down ? Color.gray : Color.white);
		g.drawLine(0, 0, w, 0);
		g.drawLine(0, 0, 0, h);
		g.setColor(down ? Color.white : Color.gray);
		g.drawLine(0, h, w, h);
		g.drawLine(w, 0, w, h);
		Dimension content = getMinimumSize();
		// The minimum width includes 4*GAP of padding, and adding 2*GAP skips the left half of it.
		// For a width of 100 and content of 66: (99+1-66)/2+8 = 25.
		int x = (w + 1 - content.width) / 2 + 2 * GAP + (down ? 1 : 0);
		// The vertical centre; the image and the caption are both centred on it.
		int y = (h + 1) / 2 + (down ? 1 : 0);
		if (image != null)
		{
			g.drawImage(image, x, y - imageHeight() / 2, this);
			x += imageWidth() + GAP;
		}
		if (caption != null)
		{
			FontMetrics fm = ItemList.metricsOf(this);
			g.setFont(getFont());
			g.setColor(isEnabled() ? Color.black : Color.gray);
			// Puts the baseline so that the span from ascent to descent is centred on y.
			g.drawString(caption, x, y + (fm.getAscent() - fm.getDescent()) / 2);
		}
	}
}
