/*
 * A modal dialog that uses the default layout and adds nothing.
 */
package com.sytatro.bestrecipes2.dialogs;

import android.content.Context;

public class ConfirmModalDialog extends AbstractModalDialog
{
	public ConfirmModalDialog(Context ctx)
	{
		super(ctx);
	}

}
