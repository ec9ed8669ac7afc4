/*
 * Receives TransferEvent notifications; ChoiceListPanel registers itself as one on its header and
 * list.
 */
package quadazo.transfer.dialog;

import java.util.EventListener;

public interface SelectionListener extends EventListener
{
	public void handleEvent(TransferEvent te);
}
