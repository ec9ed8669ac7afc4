/*
 * Carries one transfer notification from its source to listeners. The constructor records only the
 * source, and every other field is filled by setters afterwards, so listeners see 0 or null for
 * anything the sender left unset. The event type is an int compared against the ID constants. The
 * same object can carry progress counts, a message, an item index or drawing context.
 */
package quadazo.transfer.dialog;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.EventObject;

public class TransferEvent extends EventObject {
	/**
	 * Starts at 0, which matches none of the ID constants, until setEventType is called.
	 */
	private int eventType;

	private String message;
	public static int ID_FAILED = 3004;
	public static int ID_SUCCEEDED = 3001;

	public static int ID_COLUMNS_CHANGED = 3002;

	public static int ID_REPAINT = 3003;

	public static int ID_CANCELLED = 3005;

	public static int ID_FILE_DONE = 3006;

	public static int ID_ITEM_CLICKED = 3007;

	private int bytesDone;

	private int bytesTotal;

	private int fileCount;

	private int index;

	private Graphics graphics;

	private Rectangle[] rectangles;

	private FontMetrics fontMetrics;

	public TransferEvent(Object paramObject) {
		super(paramObject);
	}

	public int getIndex()
	{
		return this.index;
	}

	public FontMetrics getFontMetrics() {
		return this.fontMetrics;
	}

	public Graphics getGraphics() {
		return this.graphics;
	}

	/**
	 * Returns the stored array reference itself, so changes made by a listener are seen by every
	 * holder.
	 */
	public Rectangle[] getRectangles() {
		return this.rectangles;
	}

	public int getBytesDone() {
		return this.bytesDone;
	}

	public int getBytesTotal() {
		return this.bytesTotal;
	}

	public int getEventType() {
		return this.eventType;
	}

	public String getMessage() {
		return this.message;
	}

	public int getFileCount() {
		return this.fileCount;
	}

	/**
	 * Only an eventType equal to ID_SUCCEEDED (3001) gives true; failed (3004), cancelled (3005)
	 * and an unset 0 all give false.
	 */
	public boolean isSucceeded() {
		if (this.eventType != ID_SUCCEEDED) {
			return false;
		}
		return true;
	}

	public void setIndex(int paramInt)
	{
		this.index = paramInt;
	}

	public void setFontMetrics(FontMetrics paramFontMetrics) {
		this.fontMetrics = paramFontMetrics;
	}

	public void setGraphics(Graphics paramGraphics) {
		this.graphics = paramGraphics;
	}

	public void setRectangles(Rectangle[] paramArrayOfRectangle) {
		this.rectangles = paramArrayOfRectangle;
	}

	public void setBytesDone(int paramInt) {
		this.bytesDone = paramInt;
	}

	public void setBytesTotal(int paramInt) {
		this.bytesTotal = paramInt;
	}

	public void setEventType(int paramInt) {
		this.eventType = paramInt;
	}

	public void setMessage(String paramString) {
		this.message = paramString;
	}

	public void setFileCount(int paramInt) {
		this.fileCount = paramInt;
	}


}
