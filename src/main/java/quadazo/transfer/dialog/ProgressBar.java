/*
 * Paints a white box that is filled in blue by value over maximum: from the left when horizontal,
 * and from the bottom up otherwise.
 */
package quadazo.transfer.dialog;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Scrollbar;

/**
 * A bar filled by the fraction of value over maximum.
 */
public class ProgressBar extends Canvas
{
	/**
	 * Compared with Scrollbar.HORIZONTAL; any other value draws a vertical bar.
	 */
	private int orientation;
	private int value;
	/**
	 * Used only by reset; getFraction ignores it.
	 */
	private int minimum;
	private int maximum;
	public ProgressBar(int orientation, int value, int minimum, int maximum)
	{
		this.orientation = orientation;
		this.value = value;
		this.minimum = minimum;
		this.maximum = maximum;
	}
	public int getValue()
	{
		return value;
	}
	public void setValue(int value)
	{
		this.value = value;
		repaint();
	}
	public int getMaximum()
	{
		return maximum;
	}
	public void setMaximum(int maximum)
	{
		this.maximum = maximum;
		repaint();
	}
	public void reset()
	{
		setValue(minimum);
	}
	public float getFraction()
	{
		// A maximum of 0 gives 0 instead of the Infinity or NaN of a float division.
		if (maximum == 0)
		{
			return 0f;
		}
		return (float) value / maximum;
	}
	public Dimension getPreferredSize()
	{
		return orientation == Scrollbar.HORIZONTAL ? new Dimension(100, 16) : new Dimension(16, 100);
	}
	public void paint(Graphics g)
	{
		int w = getSize().width;
		int h = getSize().height;
		// Clamped to 0..1, so a value above the maximum draws a full bar. A value of 50 out of 200
		// fills 25 pixels of a 100-pixel bar.
		float fraction = Math.min(Math.max(getFraction(), 0f), 1f);
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.blue);
		if (orientation == Scrollbar.HORIZONTAL)
		{
			g.fillRect(0, 0, Math.round(w * fraction), h);
		}
		else
		{
			int filled = Math.round(h * fraction);
			g.fillRect(0, h - filled, w, filled);
		}
		g.setColor(Color.gray);
		g.drawRect(0, 0, w - 1, h - 1);
	}
}
