/*
 * Shows a small dialog-style screen whose content depends on an integer type passed in the
 * launching intent, and returns a result to the caller. onCreate dims the window behind by half,
 * reads "extras_dialog_type" and hands it to setupDialog. setupDialog wires three buttons, then
 * shows or hides the icon, title, message and hint views for types 2, 11 and 12345. Every button
 * and the back key close the screen with the same slide transition.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotro.korea.couple.relayia.R;

public class Exit_Activity extends Activity {

	/**
	 * Buttons are wired before the switch, so every type gets working handlers. A type that
	 * matches no case, including the 0 used when there are no extras, leaves the views as the
	 * layout inflates them.
	 */
	private void setupDialog(int type) {
		ImageButton btnCancel = (ImageButton) findViewById(R.id.ib_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel reports RESULT_CANCELED, so the caller can tell a cancel apart from
				// either confirming button.
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
		});
		ImageButton btnExit = (ImageButton) findViewById(R.id.ib_ok);
		btnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
		});
		ImageButton btnHintOutOfRange = (ImageButton) findViewById(R.id.ib_hint);
		btnHintOutOfRange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The hint button reports RESULT_OK like the ok button, so the caller cannot tell
				// the two apart by result code.
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
		});

		ImageView ivExitImage = (ImageView) findViewById(R.id.iv_exit_icon);
		ImageView ivExitTitle = (ImageView) findViewById(R.id.iv_exit_title);
		TextView tvExitMsg = (TextView) findViewById(R.id.tv_exit_msg);
		TextView tvHintMsg = (TextView) findViewById(R.id.tv_hint_msg);

		TextView tvHintNum = (TextView) findViewById(R.id.iv_hint_num);

		String returnExitMsg = getString(R.string.dialog_exit_msg);
		String returnHintMsg = getString(R.string.buycoin);
		
		switch (type) {
		case 2:
			ivExitImage.setBackgroundResource(R.drawable.img_popup_relay_icn);
			ivExitTitle.setBackgroundResource(R.drawable.img_popup_relay_text);
			ivExitTitle.setVisibility(View.VISIBLE);
			
			tvExitMsg.setVisibility(View.VISIBLE);
			tvExitMsg.setText(returnExitMsg);
			break;

		case 11:

			// Type 11 hides both normal buttons and leaves the hint button as the only way out
			// besides the back key.
			btnCancel.setVisibility(View.GONE);
			btnExit.setVisibility(View.GONE);
			btnHintOutOfRange.setVisibility(View.VISIBLE);
			tvHintMsg.setVisibility(View.VISIBLE);
			tvHintNum.setVisibility(View.VISIBLE);
			ivExitImage.setBackgroundResource(R.drawable.coin);
			// trim() on the literal changes nothing, so the key read is exactly "hint".
			String hint = getIntent().getExtras().getString("hint".trim());

			tvHintNum.setText(hint);
			tvHintMsg.setText(returnHintMsg);
			break;

		case 12345:
			ivExitTitle.setVisibility(View.GONE);
			// INVISIBLE, unlike GONE, keeps the hint message's space in the layout, so the other
			// views stay where they are.
			tvHintMsg.setVisibility(View.INVISIBLE);
			tvHintNum.setVisibility(View.VISIBLE);
			tvExitMsg.setVisibility(View.VISIBLE);
			ivExitImage.setBackgroundResource(R.drawable.partner);
			String gameStartMsg = getString(R.string.gamestart3);
			String returnpartnermsg = getString(R.string.gotocouplesetting);
			tvHintNum.setText(gameStartMsg);
			tvExitMsg.setText(returnpartnermsg);
			break;
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView. The dim flag with 0.5 darkens the
		// caller's screen by half behind this one.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lParam = new WindowManager.LayoutParams();
		lParam.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lParam.dimAmount = 0.5f;
		getWindow().setAttributes(lParam);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.exit_activity);
		// Called right after the content is set, so the slide applies to this screen's own
		// opening.
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
		Bundle bundle = getIntent().getExtras();
		// Stays 0 when the intent has no extras, and 0 matches no case in setupDialog.
		int type = 0;
		if (bundle != null){
			type = bundle.getInt("extras_dialog_type");
		}
		
		setupDialog(type);
	}
}
