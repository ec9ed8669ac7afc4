/*
 * Draws a row of raised header cells, one for each shown column, and computes each column's
 * rectangle from the component width and the width ratios of the shown columns. Every layout is
 * done at construction, in setBounds and in setColumnCount. Each one sends the selection listeners
 * a columns-changed event and then a repaint event, both carrying the rectangles.
 */
package quadazo.transfer.dialog;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * The column headers over an ItemList. The shown columns share the width by
 * their ratios; each layout of the columns is handed to the selection listeners.
 */
public class ItemChooser extends Canvas
{
	private String[] labels;
	private int[] alignments;
	private float[] widthRatios;
	/**
	 * How many leading columns are shown; the columns after them get zero width.
	 */
	private int shown;
	/**
	 * The array object is kept and only its elements are replaced, so anyone holding the result of
	 * getColumns sees each new layout.
	 */
	private Rectangle[] columns;
	private transient Vector selectionListeners = new Vector();
	public ItemChooser(String[] labels, int[] alignments, float[] widthRatios)
	{
		this.labels = labels;
		this.alignments = alignments;
		this.widthRatios = widthRatios;
		shown = labels.length;
		columns = new Rectangle[labels.length];
		// The size is still 0 here, so every column starts with width 0.
		layoutColumns();
	}
	public synchronized void addSelectionListener(SelectionListener l)
	{
		selectionListeners.addElement(l);
	}
	public synchronized void removeSelectionListener(SelectionListener l)
	{
		selectionListeners.removeElement(l);
	}
	public Rectangle[] getColumns()
	{
		return columns;
	}
	public void setLabels(String[] labels)
	{
		this.labels = labels;
		repaint();
	}
	/**
	 * Shows the first n columns.
	 */
	public void setColumnCount(int n)
	{
		shown = n;
		layoutColumns();
		repaint();
	}
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		// AWT's setSize also ends up here, so any resize lays the columns out again.
		layoutColumns();
	}
	protected void layoutColumns()
	{
		int width = getSize().width;
		int height = getSize().height;
		float total = 0f;
		// The ratios are summed over the shown columns only, so a single shown column gets the
		// full width.
		for (int i = 0; i < shown; i++)
		{
			total += widthRatios[i];
		}
		int x = 0;
		for (int i = 0; i < columns.length; i++)
		{
			int w = 0;
			// The last shown column takes whatever width is left, so rounding leaves no gap. At
			// 200 wide with ratios 0.6, 0.2 and 0.2, the widths are 120, 40 and 200-160=40.
			if (i == shown - 1)
			{
				w = width - x;
			}
			else if (i < shown)
			{
				w = Math.round(width * widthRatios[i] / total);
			}
			columns[i] = new Rectangle(x, 0, w, height);
			x += w;
		}
		fireEvent(TransferEvent.ID_COLUMNS_CHANGED);
		fireEvent(TransferEvent.ID_REPAINT);
	}
	protected void fireEvent(int type)
	{
		TransferEvent te = new TransferEvent(this);
		te.setEventType(type);
		te.setRectangles(columns);
		Vector loopVector = (Vector) selectionListeners.clone();
		for (int i = 0; i < loopVector.size(); i++)
		{
			((SelectionListener) loopVector.elementAt(i)).handleEvent(te);
		}
	}
	public Dimension getPreferredSize()
	{
		// A fixed width of 100, and a height of one text line plus 6 pixels.
		return new Dimension(100, ItemList.metricsOf(this).getHeight() + 6);
	}
	public void paint(Graphics g)
	{
		FontMetrics fm = ItemList.metricsOf(this);
		g.setFont(getFont());
		for (int i = 0; i < shown && i < columns.length; i++)
		{
			Rectangle r = columns[i];
			g.setColor(Color.lightGray);
			g.fillRect(r.x, r.y, r.width, r.height);
			g.setColor(Color.white);
			g.drawLine(r.x, r.y, r.x + r.width - 1, r.y);
			g.drawLine(r.x, r.y, r.x, r.y + r.height - 1);
			g.setColor(Color.gray);
			g.drawLine(r.x, r.y + r.height - 1, r.x + r.width - 1, r.y + r.height - 1);
			g.drawLine(r.x + r.width - 1, r.y, r.x + r.width - 1, r.y + r.height - 1);
			if (labels != null && i < labels.length && labels[i] != null)
			{
				g.setColor(Color.black);
				ItemList.drawAligned(g, fm, labels[i], r, alignments[i]);
			}
		}
	}
}
