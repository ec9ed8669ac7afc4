/*
 * A window listener that responds to a close request by hiding the wrapped FilePickerPanel,
 * leaving the object to be shown again.
 */
package quadazo.transfer.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogCloseAdapter extends WindowAdapter
{
  private final FilePickerPanel dialog;

  public void windowClosing(WindowEvent e)
  {
    dialog.setVisible(false);
  }

  DialogCloseAdapter(FilePickerPanel dialog)
  {
    this.dialog = dialog;
  }
}
