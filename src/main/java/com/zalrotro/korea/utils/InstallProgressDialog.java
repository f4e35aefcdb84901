/*
 * A full-screen translucent dialog that dims the screen behind it by half, shows the file-copy
 * layout and cannot be cancelled; mode 0 fills its title and message with the install texts.
 */
package com.zalrotro.korea.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrotro.korea.couple.relayia.R;

public class InstallProgressDialog extends Dialog {

	private int mode = 0;
	public InstallProgressDialog(Context context, int mode) {
		super(context, android.R.style.Theme_Translucent);
		this.mode = mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and attributes are set before the content view, because
		// requestWindowFeature must run before any content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.5f; // dim the content behind the dialog by 50%
		this.getWindow().setAttributes(lp);

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.file_copy_dialog);
		this.setCancelable(false);

		TextView title = (TextView) this.findViewById(R.id.progress_title);
		TextView msg = (TextView) this.findViewById(R.id.progress_msg);

		// Any other mode keeps the texts the layout defines.
		if (mode == 0) {
			title.setText(R.string.dialog_install_title);
			msg.setText(R.string.dialog_install_msg);
		}
	}

}
