/*
 * Holds one row of a choice list as parallel arrays of texts and labels indexed by column, plus an
 * optional image.
 */
package quadazo.transfer.dialog;

import java.awt.Image;
import java.util.Vector;

public class ChoiceItem
{
	public String[] texts;
	public String[] labels;
	public Image image;
	/**
	 * Uses one array for both texts and labels, so setText and setLabel on an item built here
	 * change both views.
	 */
	public ChoiceItem(String[] labels, Image image)
	{
		texts = labels;
		this.labels = labels;
		this.image = image;
	}
	/**
	 * Each Vector element must be a String[] with at least two entries: element 0 becomes the text
	 * and element 1 the label.
	 */
	public ChoiceItem(Vector labelsAndTexts, Image image)
	{
		texts = new String[labelsAndTexts.size()];
		labels = new String[labelsAndTexts.size()];
		for (int i = 0; i < labelsAndTexts.size(); i++)
		{
			String[] s = (String[]) labelsAndTexts.elementAt(i);
			texts[i] = s[0];
			labels[i] = s[1];
		}
		this.image = image;
	}
	public String getLabel(int position)
	{
		return labels[position];
	}
	/**
	 * The getters return the stored arrays themselves, so changes made through them affect this
	 * item.
	 */
	public String[] getLabels()
	{
		return labels;
	}
	public String getText(int position)
	{
		return texts[position];
	}
	public String[] getTexts()
	{
		return texts;
	}
	public Image getImage()
	{
		return image;
	}
	public String getFirstText()
	{
		return texts[0];
	}
	public void setLabel(int position, String value)
	{
		labels[position] = value;
	}
	public void setText(int position, String value)
	{
		texts[position] = value;
	}
}
