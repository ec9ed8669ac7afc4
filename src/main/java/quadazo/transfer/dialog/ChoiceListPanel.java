/*
 * Combines a column header (ItemChooser), a scrolling ItemList and a vertical Scrollbar into one
 * bordered panel, with an optional message label. Action and item events from the list are
 * re-sent, with this panel as their source, to listeners registered here. Scrollbar moves go to
 * ItemList.scrollTo, and SelectionListener events update column rectangles, repaint or toggle a
 * row. selectedIndex tracks the single row chosen through toggleSelection or selectItem, with -1
 * meaning none.
 */
package quadazo.transfer.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class ChoiceListPanel extends Panel implements SelectionListener,
ItemListener, AdjustmentListener, ActionListener, ItemSelectable
{
	public ItemList itemList;
	public ItemChooser labelPanel;
	public Label messageLabel;
	public Scrollbar scrollBar;
	/**
	 * -1 means no row is selected through this panel; setItems resets it.
	 */
	public int selectedIndex;
	private transient Vector actionListeners;
	private transient Vector itemListeners;
	public Image image;
	public ChoiceListPanel(String[] labels, int[] alignments, float[] widthRatios, Object[] sampleValues, Image image, boolean useMessagePanel)
	{
		super();
		this.selectedIndex = -1;
		this.image = image;
		scrollBar = new Scrollbar(Scrollbar.VERTICAL);
		scrollBar.addAdjustmentListener(this);
		labelPanel = new ItemChooser(labels, alignments, widthRatios);
		labelPanel.addSelectionListener(this);
		// ItemList shares the scrollbar and takes its columns from the header, so the header has
		// to be built first.
		itemList = new ItemList(sampleValues, alignments, scrollBar, labelPanel
				.getColumns());
		itemList.addItemListener(this);
		itemList.addSelectionListener(this);
		itemList.addActionListener(this);
		Panel scrollPanel = new Panel();
		scrollPanel.setLayout(new BorderLayout(0, 0));
		scrollPanel.add(decryptText(""), scrollBar);
		Panel listPanel = new Panel();
		listPanel.setLayout(new BorderLayout(0, 0));
		listPanel.add(decryptText(""), labelPanel);
		listPanel.add(decryptText(""), itemList);
		scrollPanel.add(decryptText(""), listPanel);
		setLayout(new BorderLayout(0, 0));
		add(decryptText(""), scrollPanel);
		// messageLabel stays null without the message panel, and setMessage checks for that.
		if (useMessagePanel)
		{
			messageLabel = new Label(decryptText(""));
			Panel messagePanel = new Panel();
			messagePanel.setLayout(new BorderLayout(0, 0));
			messagePanel.add(decryptText(""), messageLabel);
			add(decryptText(""), messagePanel);
		}
		actionListeners = new Vector();
		itemListeners = new Vector();
	}
	/**
	 * Re-fires the list's action with this panel as source, keeping the action command.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == itemList)
		{
			fireAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, 
					e.getActionCommand()));
		}
	}
	public synchronized void addActionListener(ActionListener l)
	{
		actionListeners.addElement(l);
	}
	public synchronized void addItem(ChoiceItem item)
	{
		itemList.addItem(item);
	}
	public synchronized void addItemListener(ItemListener l)
	{
		itemListeners.addElement(l);
	}
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		if (e.getSource().equals(scrollBar))
		{
			itemList.scrollTo(e.getValue());
		}
	}
	/**
	 * Iterates over a clone so that a listener adding or removing listeners during dispatch does
	 * not disturb this loop.
	 */
	protected void fireAction(ActionEvent e)
	{
		Vector loopVector = (Vector) actionListeners.clone();
		for (int i = 0; i < loopVector.size(); i++)
		{
			ActionListener al = (ActionListener) loopVector.elementAt(i);
			al.actionPerformed(e);
		}
	}
	/**
	 * Uses the same cloning rule for item listeners.
	 */
	protected void fireItemStateChanged(ItemEvent e)
	{
		Vector loopVector = (Vector) itemListeners.clone();
		for (int i = 0; i < loopVector.size(); i++)
		{
			ItemListener il = (ItemListener) loopVector.elementAt(i);
			il.itemStateChanged(e);
		}
	}
	/**
	 * Builds a probe item whose first text is fileName, followed by two blank entries;
	 * ItemList.indexOf decides whether it matches.
	 */
	public int findIndex(String fileName)
	{
		return itemList.indexOf(new ChoiceItem(new String[] { fileName,
				"", "" },
				null));
	}
	/**
	 * Leaves room for the border lines that paint draws.
	 */
	public Insets getInsets()
	{
		return new Insets(1, 2, 2, 2);
	}
	public ChoiceItem getItem(int index)
	{
		return itemList.getItem(index);
	}
	public Image getImage()
	{
		return image;
	}
	public int getCount()
	{
		return itemList.getItemCount();
	}
	public int[] getIndices()
	{
		return itemList.getIndices();
	}
	public ChoiceItem[] getItems()
	{
		return itemList.getItems();
	}
	/**
	 * Returns every item from getItems, not only selected rows.
	 */
	public Object[] getSelectedObjects()
	{
		return getItems();
	}
	public void itemStateChanged(ItemEvent ie)
	{
		if (ie.getSource() == itemList)
		{
			fireItemStateChanged(new ItemEvent(this, ie.getID(), ie.getItem(), 
					ie.getStateChange()));
		}
	}
	/**
	 * Draws a two-pixel sunken frame with dark lines on the top and left and light lines on the
	 * bottom and right. Example: a 100x40 panel has w 99 and h 39, so the outer white lines run
	 * along x 99 and y 39.
	 */
	public void paint(Graphics g)
	{
		int w = getSize().width - 1;
		int h = getSize().height - 1;
		g.setColor(Color.black);
		g.drawLine(0, 0, w, 0);
		g.drawLine(0, 0, 0, h);
		g.setColor(Color.gray);
		g.drawLine(1, 1, 1, h - 1);
		g.setColor(Color.lightGray);
		g.drawLine(1, h - 1, w - 1, h - 1);
		g.drawLine(w - 1, h - 1, w - 1, 1);
		g.setColor(Color.white);
		g.drawLine(0, h, w, h);
		g.drawLine(w, h, w, 0);
	}
	/**
	 * Unregisters this panel from the header and list; call it before discarding the panel so
	 * those children stop calling back into it.
	 */
	public void detach()
	{
		labelPanel.removeSelectionListener(this);
		itemList.removeItemListener(this);
		itemList.removeSelectionListener(this);
		itemList.removeActionListener(this);
	}
	public void refresh()
	{
		repaint();
		itemList.repaint();
	}
	public synchronized void remove(int index)
	{
		itemList.removeItem(index);
	}
	public synchronized void removeItems(int[] indices)
	{
		// from the last index down, so the earlier ones still point at their rows
		for (int i = indices.length - 1; i >= 0; i--)
		{
			itemList.removeItem(indices[i]);
		}
	}
	public synchronized void removeActionListener(ActionListener l)
	{
		if (actionListeners.contains(l))
		{
			actionListeners.removeElement(l);
		}
	}
	public synchronized void removeAll()
	{
		itemList.removeAllItems();
	}
	public synchronized void removeItemListener(ItemListener l)
	{
		if (itemListeners.contains(l))
		{
			itemListeners.removeElement(l);
		}
	}
	public synchronized void setIndices(int[] indices)
	{
		itemList.setIndices(indices);
	}
	public void setBackground(Color color)
	{
		super.setBackground(color);
		repaint();
		itemList.repaint();
		labelPanel.repaint();
	}
	/**
	 * Invalidates both children and the panel, then validates the parent so the columns follow the
	 * new font. The panel must already be in a container because getParent() is dereferenced.
	 */
	public void setFont(Font font)
	{
		super.setFont(font);
		itemList.setFont(font);
		labelPanel.setFont(font);
		itemList.invalidate();
		labelPanel.invalidate();
		invalidate();
		getParent().validate();
		repaint();
	}
	public void setForeground(Color color)
	{
		super.setForeground(color);
		repaint();
		itemList.repaint();
		labelPanel.repaint();
	}
	public void setChoiceLabels(String[] headers)
	{
		labelPanel.setLabels(headers);
	}
	public void setMessage(String message)
	{
		if (messageLabel != null)
		{
			messageLabel.setText(message);
		}
	}
	/**
	 * selectedIndex is cleared first because the old index would point into the replaced rows.
	 */
	public synchronized void setItems(ChoiceItem[] items)
	{
		selectedIndex = -1;
		itemList.setItems(items);
	}
	public void setMultiple(boolean b)
	{
		itemList.setMultiple(b);
	}
	/**
	 * Keeps the header and the list at the same column count.
	 */
	public void setColumnCount(int n)
	{
		labelPanel.setColumnCount(n);
		itemList.setColumnCount(n);
	}
	/**
	 * Toggling the tracked row clears it, and any other index is selected and becomes
	 * selectedIndex. Example: with selectedIndex 3, toggling 3 gives -1 and toggling 5 gives 5.
	 * Exceptions from the list are swallowed and leave selectedIndex unchanged, and the finally
	 * block always restores the default cursor.
	 */
	public void toggleSelection(int index)
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			if (selectedIndex == index)
			{
				itemList.setSelected(index, false, getImage());
				selectedIndex = -1;
			}
			else
			{
				itemList.setSelected(index, true, getImage());
				selectedIndex = index;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	/**
	 * Always selects, unlike toggleSelection, so calling it again keeps the row selected.
	 */
	public void selectItem(int index)
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			itemList.setSelected(index, true, getImage());
			selectedIndex = index;
		}
		catch (Exception e)
		{
		}
		finally
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	/**
	 * Tests each event type on its own: column changes pass the new rectangles to the list,
	 * repaint requests redraw it, and item clicks toggle that row's selection.
	 */
	public void handleEvent(TransferEvent te)
	{
		if (te.getEventType() == TransferEvent.ID_COLUMNS_CHANGED)
		{
			itemList.setRectangles(te.getRectangles());
		}
		if (te.getEventType() == TransferEvent.ID_REPAINT)
		{
			itemList.repaint();
		}
		if (te.getEventType() == TransferEvent.ID_ITEM_CLICKED)
		{
			toggleSelection(te.getIndex());
		}
	}
	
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
		// Applies the same position-modulo-five XOR as ChoiceDialog, with its own values, so the
		// output length equals the input length.
		for (int i = 0, len = charArray.length; i < len; i++)
		{
			switch (j)
			{
			case 0:
				KEY = 30;
				break;
				
			case 1:
				KEY = 42;
				break;
				
			case 2:
				KEY = 77;
				break;
				
			case 3:
				KEY = 1;
				break;
			
			default:
				KEY = 46;
			}
			charArray[i] = (char) (charArray[i] ^ KEY);
			j = (j + 1) % 5;
		}
		return new String(charArray);
	}
}
