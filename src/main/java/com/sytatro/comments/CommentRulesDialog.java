/*
 * Activity-based dialog that shows the comment rules: after the base setup it sets the title and
 * rule text, relabels OK and hides Cancel, and OK closes it.
 */
package com.sytatro.comments;

import android.os.Bundle;
import android.view.View;

import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.dialogs.AbstractDialog;

public class CommentRulesDialog extends AbstractDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The text changes follow super.onCreate, which runs the base dialog setup first.
        super.onCreate(savedInstanceState);
        dialogTitle.setText(R.string.commentDialogRules_DialogTitle);
        dialogDescription.setText(R.string.commentDialogRules_RulesText);
        buttonOk.setText(R.string.shopingCartButtonOkText);
        buttonCancel.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View clikView) {
        switch (clikView.getId()) {
        case R.id.buttonOk:
            this.finish();
            break;
        default:
            break;
        }
    }

}
