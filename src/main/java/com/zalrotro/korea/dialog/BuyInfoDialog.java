/*
 * Shows a full-screen translucent dialog with cancel and buy image buttons. The caller supplies
 * both click listeners, and the dialog wires them to the buttons during onCreate.
 */
package com.zalrotro.korea.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.zalrotro.korea.couple.relayia.R;

public class BuyInfoDialog extends Dialog {
	
	private ImageButton cancelButton;
	private ImageButton buyButton;
	private View.OnClickListener cancelListener;
	private View.OnClickListener buyListener;

	public BuyInfoDialog(Context context, View.OnClickListener cancelListener, View.OnClickListener buyListener) {
		super(context, android.R.style.Theme_Translucent);
		this.cancelListener = cancelListener;
		this.buyListener = buyListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);		// 다이얼로그 타이틀을 제거한다.
		// A fresh LayoutParams replaces the window's attributes. FLAG_DIM_BEHIND with dimAmount
		// 0.5 darkens the screen behind the dialog at half strength.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_info_dialog);

		// The buttons exist only after setContentView, so the listeners are attached here rather
		// than in the constructor.
		cancelButton = (ImageButton) findViewById(R.id.ib_cancel);
		buyButton = (ImageButton) findViewById(R.id.ib_buy);
		cancelButton.setOnClickListener(cancelListener);
		buyButton.setOnClickListener(buyListener);
	}
	
}
