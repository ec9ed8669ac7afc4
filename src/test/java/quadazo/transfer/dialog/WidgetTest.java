/*
 * Checks that ImageButton fires only on a press and release while it is enabled and clickable, and
 * that ProgressBar's fraction is value over maximum, or 0 when the maximum is 0.
 */
package quadazo.transfer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.Test;

public class WidgetTest
{
	/**
	 * A press and a release at 2,2 with a click count of 1, sent straight through dispatchEvent.
	 */
	private static void click(ImageButton button)
	{
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0L, 0, 2, 2, 1, false));
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, 0L, 0, 2, 2, 1, false));
	}

	@Test
	public void buttonFiresOnlyWhenEnabledAndClickable()
	{
		final ImageButton button = new ImageButton(null, "OK");
		final Vector fired = new Vector();
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				assertSame(button, e.getSource());
				fired.addElement(((ImageButton) e.getSource()).getCaption());
			}
		});
		click(button);
		assertEquals(1, fired.size());
		button.setClickable(false);
		// The button is not clickable, so nothing fires.
		click(button);
		button.setClickable(true);
		button.setEnabled(false);
		// The button is disabled, so nothing fires either, and only the first click is recorded.
		click(button);
		assertEquals("[OK]", fired.toString());
	}

	@Test
	public void progressFractionIsValueOverMaximum()
	{
		// Orientation 0 and minimum 0, so reset brings the value back to 0.
		ProgressBar bar = new ProgressBar(0, 0, 0, 1);
		bar.setMaximum(200);
		bar.setValue(50);
		assertEquals(0.25f, bar.getFraction(), 0.0001f);
		bar.reset();
		assertEquals(0, bar.getValue());
		bar.setValue(5);
		bar.setMaximum(0);
		assertEquals(0f, bar.getFraction(), 0f);
	}
}
