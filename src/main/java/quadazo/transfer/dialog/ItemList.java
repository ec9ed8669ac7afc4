/*
 * Shows ChoiceItems as rows of fixed height, starting at row top, and draws each cell inside a
 * column rectangle that it shares with the header. The selected items are kept in a Vector, and
 * their indices are worked out from row order when asked for. setSelected changes the selection
 * and reports each change to the item listeners, while setItems and removeItem drop entries
 * without any event. A mouse press is mapped from its y position to a row. A single click only
 * reports the row to the selection listeners and does not select it, and a double click fires an
 * action. changed() keeps top and the scrollbar in step with the item count and the number of rows
 * that fit.
 */
package quadazo.transfer.dialog;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * The rows of ChoiceItems under an ItemChooser: each row shows the item's image
 * and its texts in the shown columns. A click on a row is handed to the selection
 * listeners, a change of selection to the item listeners, and a double click to
 * the action listeners with the row index as command.
 */
public class ItemList extends Canvas implements ItemSelectable
{
	/**
	 * Pixel size set aside for an item's image and for the selection mark; no row is shorter than
	 * this.
	 */
	private static final int ICON = 16;
	/**
	 * Used only to estimate the preferred width.
	 */
	private Object[] sampleValues;
	private int[] alignments;
	private Scrollbar scrollbar;
	private Rectangle[] columns;
	private int shown;
	/**
	 * Index of the first visible row; paint and the mouse mapping are both offset by it.
	 */
	private int top;
	private boolean multiple;
	/**
	 * Image drawn at the right of each selected row. The one passed last to setSelected is kept.
	 */
	private Image mark;
	private Vector items = new Vector();
	/**
	 * Kept in the order of selection, not row order; getIndices and getItems put the result in row
	 * order.
	 */
	private Vector selected = new Vector();
	private transient Vector selectionListeners = new Vector();
	private transient Vector itemListeners = new Vector();
	private transient Vector actionListeners = new Vector();
	public ItemList(Object[] sampleValues, int[] alignments, Scrollbar scrollbar, Rectangle[] columns)
	{
		this.sampleValues = sampleValues;
		this.alignments = alignments;
		this.scrollbar = scrollbar;
		this.columns = columns;
		// All given columns are shown until setColumnCount is called.
		shown = columns.length;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}
	public synchronized void addSelectionListener(SelectionListener l)
	{
		selectionListeners.addElement(l);
	}
	public synchronized void removeSelectionListener(SelectionListener l)
	{
		selectionListeners.removeElement(l);
	}
	public synchronized void addItemListener(ItemListener l)
	{
		itemListeners.addElement(l);
	}
	public synchronized void removeItemListener(ItemListener l)
	{
		itemListeners.removeElement(l);
	}
	public synchronized void addActionListener(ActionListener l)
	{
		actionListeners.addElement(l);
	}
	public synchronized void removeActionListener(ActionListener l)
	{
		actionListeners.removeElement(l);
	}
	public synchronized void addItem(ChoiceItem item)
	{
		items.addElement(item);
		changed();
	}
	public synchronized void setItems(ChoiceItem[] newItems)
	{
		// Replaces the items, clears the selection without item events, and scrolls back to the
		// first row.
		items = new Vector();
		for (int i = 0; i < newItems.length; i++)
		{
			items.addElement(newItems[i]);
		}
		selected = new Vector();
		top = 0;
		changed();
	}
	public ChoiceItem getItem(int index)
	{
		return (ChoiceItem) items.elementAt(index);
	}
	public int getItemCount()
	{
		return items.size();
	}
	public synchronized void removeItem(int index)
	{
		// The item leaves the selection without an item event, and every later row moves up one,
		// so its index drops by one.
		selected.removeElement(items.elementAt(index));
		items.removeElementAt(index);
		changed();
	}
	public synchronized void removeAllItems()
	{
		setItems(new ChoiceItem[0]);
	}
	/**
	 * Index of the first row whose first text is the item's, or -1.
	 */
	public int indexOf(ChoiceItem item)
	{
		// Only the first texts are compared; if two rows have the same first text, the earlier row
		// is returned.
		for (int i = 0; i < items.size(); i++)
		{
			if (getItem(i).getFirstText().equals(item.getFirstText()))
			{
				return i;
			}
		}
		return -1;
	}
	/**
	 * The selected items, in row order.
	 */
	public synchronized ChoiceItem[] getItems()
	{
		int[] indices = getIndices();
		ChoiceItem[] result = new ChoiceItem[indices.length];
		for (int i = 0; i < indices.length; i++)
		{
			result[i] = getItem(indices[i]);
		}
		return result;
	}
	public Object[] getSelectedObjects()
	{
		return getItems();
	}
	/**
	 * The indices of the selected rows, in row order.
	 */
	public synchronized int[] getIndices()
	{
		// Walks the rows, not the selection, so the result comes out in row order: selecting row 2
		// and then row 0 gives {0, 2}.
		int[] indices = new int[selected.size()];
		int count = 0;
		for (int i = 0; i < items.size(); i++)
		{
			if (selected.contains(items.elementAt(i)))
			{
				indices[count++] = i;
			}
		}
		return indices;
	}
	public synchronized void setIndices(int[] indices)
	{
		// Deselects the old rows one by one, firing an event for each, then selects the new
		// indices with the current mark. In single selection only the last index stays selected.
		int[] old = getIndices();
		for (int i = 0; i < old.length; i++)
		{
			setSelected(old[i], false, mark);
		}
		for (int i = 0; i < indices.length; i++)
		{
			setSelected(indices[i], true, mark);
		}
	}
	/**
	 * Selects or deselects a row; the image marks the selected rows. In single
	 * selection a new selection drops the old one.
	 */
	public synchronized void setSelected(int index, boolean select, Image image)
	{
		// The mark is replaced even when the call changes nothing else.
		mark = image;
		ChoiceItem item = getItem(index);
		// Returns with no event when the row already has the wanted state, so selecting a row
		// again fires nothing.
		if (select == selected.contains(item))
		{
			return;
		}
		if (select && !multiple)
		{
			// A deselect event is fired for each dropped item before the select event, so
			// listeners see -a and then +c.
			while (selected.size() > 0)
			{
				ChoiceItem old = (ChoiceItem) selected.elementAt(0);
				selected.removeElementAt(0);
				fireItemStateChanged(old, ItemEvent.DESELECTED);
			}
		}
		if (select)
		{
			selected.addElement(item);
		}
		else
		{
			selected.removeElement(item);
		}
		fireItemStateChanged(item, select ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
		repaint();
	}
	public void setMultiple(boolean multiple)
	{
		this.multiple = multiple;
	}
	/**
	 * Shows the first n columns.
	 */
	public void setColumnCount(int n)
	{
		shown = n;
		repaint();
	}
	public void setRectangles(Rectangle[] columns)
	{
		this.columns = columns;
		repaint();
	}
	public void scrollTo(int row)
	{
		top = row;
		repaint();
	}
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		changed();
	}
	protected void fireItemStateChanged(ChoiceItem item, int stateChange)
	{
		ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, stateChange);
		Vector loopVector = (Vector) itemListeners.clone();
		for (int i = 0; i < loopVector.size(); i++)
		{
			((ItemListener) loopVector.elementAt(i)).itemStateChanged(e);
		}
	}
	protected void processMouseEvent(MouseEvent e)
	{
		// Adds the number of whole rows above the pointer to top: with top 1, a y inside the first
		// drawn row gives row 1.
		int row = top + e.getY() / rowHeight();
		// Only presses count, and presses below the last item are ignored.
		if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled() && row < items.size())
		{
			// The first press of a double click arrives with count 1 and reports a click. The
			// second press has count 2 and fires only the action, with the row number as its
			// command.
			if (e.getClickCount() >= 2)
			{
				ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, String.valueOf(row));
				Vector loopVector = (Vector) actionListeners.clone();
				for (int i = 0; i < loopVector.size(); i++)
				{
					((ActionListener) loopVector.elementAt(i)).actionPerformed(ae);
				}
			}
			else
			{
				TransferEvent te = new TransferEvent(this);
				te.setEventType(TransferEvent.ID_ITEM_CLICKED);
				te.setIndex(row);
				Vector loopVector = (Vector) selectionListeners.clone();
				for (int i = 0; i < loopVector.size(); i++)
				{
					((SelectionListener) loopVector.elementAt(i)).handleEvent(te);
				}
			}
		}
		// Always passed on, so registered MouseListeners get the event.
		super.processMouseEvent(e);
	}
	/**
	 * Keeps the scrollbar to the row count and the rows that fit.
	 */
	private void changed()
	{
		// At least one row counts as visible, so a component of zero height still gives the
		// scrollbar a positive visible amount.
		int visible = Math.max(getSize().height / rowHeight(), 1);
		// Clamps top so that the last page is full: with 10 items and 4 visible rows, a top of 8
		// becomes 6. If every item fits, top becomes 0.
		top = Math.min(top, Math.max(items.size() - visible, 0));
		// Sets the scrollbar's value, visible amount, minimum 0 and maximum item count.
		scrollbar.setValues(top, visible, 0, items.size());
		repaint();
	}
	private int rowHeight()
	{
		// The text height or the icon size, whichever is larger, plus 2 pixels of spacing.
		return Math.max(metricsOf(this).getHeight(), ICON) + 2;
	}
	public Dimension getPreferredSize()
	{
		FontMetrics fm = metricsOf(this);
		int width = ICON;
		for (int i = 0; i < sampleValues.length; i++)
		{
			// Each sample value's text width plus an 8-pixel margin. The preferred height is eight
			// rows.
			width += fm.stringWidth(String.valueOf(sampleValues[i])) + 8;
		}
		return new Dimension(width, rowHeight() * 8);
	}
	/**
	 * The metrics of the component's font, or of the default font before it has one.
	 */
	static FontMetrics metricsOf(Component c)
	{
		Font font = c.getFont();
		// getFont can return null before the component has a font; the metrics of a plain 12-point
		// Dialog font are used then.
		return c.getFontMetrics(font != null ? font : new Font("Dialog", Font.PLAIN, 12));
	}
	static void drawAligned(Graphics g, FontMetrics fm, String text, Rectangle r, int alignment)
	{
		// Any alignment other than RIGHT or CENTER indents the text 3 pixels. RIGHT leaves 3
		// pixels at the end, and CENTER text wider than the cell starts left of r.x.
		int x = r.x + 3;
		if (alignment == Label.RIGHT)
		{
			x = r.x + r.width - 3 - fm.stringWidth(text);
		}
		else if (alignment == Label.CENTER)
		{
			x = r.x + (r.width - fm.stringWidth(text)) / 2;
		}
		// Draws through a copy clipped to the cell, so long text does not spill into the next
		// column. The translate puts the coordinates back into the caller's space.
		Graphics clip = g.create(r.x, r.y, r.width, r.height);
		clip.translate(-r.x, -r.y);
		// Puts the baseline so that ascent minus descent is centred vertically in the cell.
		clip.drawString(text, x, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
		clip.dispose();
	}
	public void paint(Graphics g)
	{
		FontMetrics fm = metricsOf(this);
		int height = rowHeight();
		g.setFont(getFont());
		// Stops at the last item or at the first row that starts below the bottom edge, so a
		// partly visible last row is still drawn.
		for (int row = top; row < items.size() && (row - top) * height < getSize().height; row++)
		{
			ChoiceItem item = getItem(row);
			int y = (row - top) * height;
			boolean isSelected = selected.contains(item);
			if (isSelected)
			{
				g.setColor(Color.blue);
				// A selected row is filled blue across its full width, and its texts are drawn in
				// white.
				g.fillRect(0, y, getSize().width, height);
				if (mark != null)
				{
					// The mark goes at the right edge of the row, over the blue fill and under the
					// texts drawn later.
					g.drawImage(mark, getSize().width - ICON - 2, y + 1, this);
				}
			}
			// Also stops at the first null rectangle.
			for (int c = 0; c < shown && c < columns.length && columns[c] != null; c++)
			{
				Rectangle r = new Rectangle(columns[c].x, y, columns[c].width, height);
				if (c == 0)
				{
					if (item.getImage() != null)
					{
						g.drawImage(item.getImage(), r.x + 2, y + 1, this);
					}
					// The first cell is narrowed by the icon space even when the item has no
					// image, so the names line up.
					r.x += ICON + 4;
					r.width -= ICON + 4;
				}
				// An item with fewer texts than columns leaves the remaining cells blank.
				if (c < item.getTexts().length && item.getText(c) != null)
				{
					g.setColor(isSelected ? Color.white : Color.black);
					drawAligned(g, fm, item.getText(c), r, alignments[c]);
				}
			}
		}
	}
}
