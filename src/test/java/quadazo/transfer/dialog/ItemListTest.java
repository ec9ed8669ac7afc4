/*
 * Checks ItemList's selection rules, its lookup by first text and its mouse handling, and
 * ItemChooser's column layout. setUp builds a header, hands its column array to a list and loads
 * three items a, b and c. It records each item event as + or - followed by the item's first text,
 * so the tests can compare the exact order of events.
 */
package quadazo.transfer.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class ItemListTest
{
	private ItemList list;
	private ChoiceItem a, b, c;
	private Vector events = new Vector();

	private static ChoiceItem item(String name)
	{
		// Each item has a name, a size and a date, and no image.
		return new ChoiceItem(new String[] { name, "1 KB", "today" }, null);
	}

	@Before
	public void setUp()
	{
		ItemChooser headers = new ItemChooser(new String[] { "Name", "Size", "Date" },
				new int[] { 0, 2, 0 }, new float[] { 0.6f, 0.2f, 0.2f });
		list = new ItemList(new Object[] { "", "", "" }, new int[] { 0, 2, 0 },
				new Scrollbar(Scrollbar.VERTICAL), headers.getColumns());
		a = item("a");
		b = item("b");
		c = item("c");
		list.setItems(new ChoiceItem[] { a, b, c });
		list.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				events.addElement((e.getStateChange() == ItemEvent.SELECTED ? "+" : "-")
						+ ((ChoiceItem) e.getItem()).getFirstText());
			}
		});
	}

	@Test
	public void singleSelectionDropsTheOldOne()
	{
		list.setMultiple(false);
		list.setSelected(0, true, null);
		list.setSelected(2, true, null);
		assertArrayEquals(new int[] { 2 }, list.getIndices());
		assertArrayEquals(new ChoiceItem[] { c }, list.getItems());
		// Selecting c in single selection first deselects a, so -a comes before +c.
		assertEquals("[+a, -a, +c]", events.toString());
	}

	@Test
	public void multipleSelectionKeepsEachUntilRemoved()
	{
		list.setMultiple(true);
		list.setSelected(2, true, null);
		list.setSelected(0, true, null);
		// Selecting an already selected row fires nothing.
		list.setSelected(0, true, null);
		assertArrayEquals(new int[] { 0, 2 }, list.getIndices());
		assertArrayEquals(new ChoiceItem[] { a, c }, list.getItems());
		assertEquals("[+c, +a]", events.toString());

		// Removing row 0 drops a from the selection without an event and moves c from row 2 to row
		// 1.
		list.removeItem(0);
		assertArrayEquals(new int[] { 1 }, list.getIndices());
		assertArrayEquals(new ChoiceItem[] { c }, list.getItems());
		list.setSelected(1, false, null);
		assertEquals(0, list.getIndices().length);
		assertEquals("[+c, +a, -c]", events.toString());
	}

	@Test
	public void indexOfMatchesTheFirstText()
	{
		assertEquals(1, list.indexOf(new ChoiceItem(new String[] { "b", "", "" }, null)));
		// "1 KB" is the second text of every item, so -1 shows that only the first text is
		// matched.
		assertEquals(-1, list.indexOf(new ChoiceItem(new String[] { "1 KB", "", "" }, null)));
	}

	@Test
	public void clicksTellTheRowAndDoubleClicksActOnIt()
	{
		final Vector seen = new Vector();
		list.addSelectionListener(new SelectionListener()
		{
			public void handleEvent(TransferEvent te)
			{
				seen.addElement(te.getEventType() + ":" + te.getIndex());
			}
		});
		list.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				seen.addElement("action:" + e.getActionCommand());
			}
		});
		// With top at 1, a press at y 5 falls in the first drawn row, which is row 1.
		list.scrollTo(1);
		// A click count of 1 gives a click event, and a count of 2 gives an action; both carry row
		// 1.
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0L, 0, 5, 1, 1, false));
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0L, 0, 5, 1, 2, false));
		assertEquals("[" + TransferEvent.ID_ITEM_CLICKED + ":1, action:1]", seen.toString());
	}

	@Test
	public void headersShareTheWidthAmongShownColumns()
	{
		ItemChooser headers = new ItemChooser(new String[] { "Name", "Size", "Date" },
				new int[] { 0, 2, 0 }, new float[] { 0.6f, 0.2f, 0.2f });
		final Vector laidOut = new Vector();
		headers.addSelectionListener(new SelectionListener()
		{
			public void handleEvent(TransferEvent te)
			{
				if (te.getEventType() == TransferEvent.ID_COLUMNS_CHANGED)
				{
					Rectangle[] r = te.getRectangles();
					laidOut.addElement(r[0].width + "," + r[1].width + "," + r[2].width);
				}
			}
		});
		// setSize lays out three shown columns: 0.6 of 200 is 120 and the last column takes the
		// remaining 40. Then one shown column gets all 200 and the others get 0.
		headers.setSize(200, 20);
		headers.setColumnCount(1);
		// The layout done in the constructor ran before the listener was added, so only two
		// layouts are recorded.
		assertEquals("[120,40,40, 200,0,0]", laidOut.toString());
	}
}
