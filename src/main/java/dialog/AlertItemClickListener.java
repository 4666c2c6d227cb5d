/*
 * Forwards a list row tap to the builder's item listener with the dialog and the row position. It
 * then dismisses the dialog unless the list is single choice, in which case the dialog stays open.
 */
package dialog;

import android.view.View;
import android.widget.AdapterView;

public final class AlertItemClickListener implements AdapterView.OnItemClickListener {
    public final AlertController.AlertParams params;
    public final AlertController controller;

    public AlertItemClickListener(AlertController.AlertParams params, AlertController controller) {
        this.params = params;
        this.controller = controller;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.params.itemClickListener.onClick(this.controller.dialogInterface, position);
        if (!this.params.isSingleChoice) {
            this.controller.dialogInterface.dismiss();
        }
		
    }
}
