/*
 * Paints one image at the top-left corner and reports the image's own size as both its preferred
 * and its minimum size.
 */
package quadazo.transfer.dialog;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Draws one image, at its own size.
 */
public class ImagePanel extends Canvas
{
	private Image image;
	public ImagePanel(Image image)
	{
		this.image = image;
	}
	public Dimension getPreferredSize()
	{
		// Sizes are -1 until the image has loaded, so they are clamped to 0.
		return new Dimension(Math.max(image.getWidth(this), 0), Math.max(image.getHeight(this), 0));
	}
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}
	public void paint(Graphics g)
	{
		g.drawImage(image, 0, 0, this);
	}
}
