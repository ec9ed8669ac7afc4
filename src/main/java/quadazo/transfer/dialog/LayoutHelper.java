/*
 * A Panel with its own GridBagLayout. addComponent passes the placement values, a new
 * GridBagConstraints and this layout to ResourceLoader.addWithConstraints, which adds the
 * component.
 */
package quadazo.transfer.dialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A panel on a GridBagLayout that places each component by its constraint values.
 */
public class LayoutHelper extends Panel
{
	/**
	 * The same layout instance is passed with every addition.
	 */
	private GridBagLayout grid = new GridBagLayout();
	public LayoutHelper()
	{
		setLayout(grid);
	}
	public void addComponent(Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, Insets insets, int anchor, int weightx, int weighty)
	{
		ResourceLoader.addWithConstraints(this, component, gridx, gridy, gridwidth, gridheight, fill, insets, anchor, weightx, weighty, grid, new GridBagConstraints());
	}
}
