/*
 * Presents three coin choices in a single-selection list, labelled for the default locale, with
 * cancel and buy buttons driven by caller listeners. ProductAdapter renders ListItem rows. Tapping
 * a row checks only that row, enables buy and passes the row's index to the hosting Start_Activity
 * through setPurchaseIndex, where the buy listener can act on it. The dialog and the adapter share
 * one items list, and the adapter redraws from it after each tap.
 */
package com.zalrotro.korea.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.couple.relayia.R;

import java.util.ArrayList;
import java.util.Locale;

public class BuyListDialog extends Dialog {
	
	private ProductAdapter adapter;
	private ArrayList<ListItem> items;
	private ImageButton cancelButton;
	private ImageButton buyButton;
	private View.OnClickListener cancelListener;
	private View.OnClickListener buyListener;
	private String[] labels = new String[3];
	/**
	 * The row listener casts this context to Start_Activity, so the dialog must be built with one
	 * or a tap throws ClassCastException.
	 */
	private Context context;

	public BuyListDialog(Context context, View.OnClickListener cancelListener, View.OnClickListener buyListener) {
		super(context, android.R.style.Theme_Translucent);
		this.context = context;
		this.cancelListener = cancelListener;
		this.buyListener = buyListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);		// 다이얼로그 타이틀을 제거한다.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_list_dialog);

		ListView listView = (ListView) findViewById(R.id.lv_buy_listview);
		cancelButton = (ImageButton) findViewById(R.id.ib_cancel);
		buyButton = (ImageButton) findViewById(R.id.ib_buy);
		// Buy stays disabled until a row is tapped, so it cannot be pressed with nothing selected.
		buyButton.setEnabled(false);
		cancelButton.setOnClickListener(cancelListener);
		buyButton.setOnClickListener(buyListener);
		
		
		labels[0] = "100 Coins";
		labels[1] = "500 Coins";
		labels[2] = "Free Coin Charge";
		// Locale.equals compares language and country, so only exact defaults such as ko_KR switch
		// the labels. A device set to plain ko or to en_US keeps the English labels.
		if (Locale.getDefault().equals(Locale.KOREA)) {
			labels[0] = "코인 100개(1,100원)";
			labels[1] = "코인 500개(3,300원)";
			labels[2] = "무료 코인 충전";
		}
		if (Locale.getDefault().equals(Locale.CHINA)) {
			labels[0] = "100個 Coins";
			labels[1] = "500個 Coins";
			labels[2] = "免费充值";
		}
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			labels[0] = "コイン100個";
			labels[1] = "コイン500個";
			labels[2] = "無料コイン充電";
		}
		
		items = new ArrayList<ListItem>();
		// Each item's position equals its list index, 0 to 2, and the click listener relies on
		// this to map a tapped row back to items.
		items.add(new ListItem(labels[0], false, 0));
		items.add(new ListItem(labels[1], false, 1));
		items.add(new ListItem(labels[2], false, 2));

		adapter = new ProductAdapter(context, items);
		listView.setAdapter(adapter);
	}
	
	
	class ProductAdapter extends ArrayAdapter<ListItem> {

		private ArrayList<ListItem> items;
		private Context context;

		public ProductAdapter(Context context, ArrayList<ListItem> items) {
			super(context, R.layout.inapp_item, items);
			this.context = context;
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder = new ViewHolder();
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.inapp_item, parent, false);
				viewHolder.nameView = (TextView)v.findViewById(R.id.bt_name);
				viewHolder.checkBox = (CheckBox)v.findViewById(R.id.bt_check);
				viewHolder.positionView = (TextView)v.findViewById(R.id.list_position);
				// The listener is set only when a row is inflated. It still works on recycled rows
				// because it reads the index from the row's position text instead of capturing it.
				v.setOnClickListener(itemClickListener);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)v.getTag();
			}

			// Recycled rows carry their holder in the tag. Every field is rebound on each call, so
			// a reused view never keeps another row's name, check or color.
			viewHolder.nameView.setText(items.get(position).getName());
			viewHolder.checkBox.setChecked(items.get(position).isChecked());
			viewHolder.positionView.setText(String.valueOf(items.get(position).getPosition()));
			if (items.get(position).isChecked()) {
				viewHolder.nameView.setTextColor(Color.parseColor("#ffffff00"));
			} else {
				viewHolder.nameView.setTextColor(Color.parseColor("#ccffffff"));
			}

			return v;
		}

		// Selects the tapped item alone and reports its index to the activity
		View.OnClickListener itemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buyButton.setEnabled(true);
				TextView tv = (TextView)v.findViewById(R.id.list_position);
				// Example: tapping the third row reads "2" and reports index 2. Items 0 and 1 are
				// unchecked and item 2 is checked, then notifyDataSetChanged redraws so only that
				// row shows the checked color.
				int position = Integer.valueOf(tv.getText().toString());
				((Start_Activity)BuyListDialog.this.context).setPurchaseIndex(position);
				for (int i=0; i<items.size(); i++) {
					if (i != position) {
						items.get(i).setChecked(false);
					} else {
						items.get(i).setChecked(true);
					}
				}
				notifyDataSetChanged();
			}
			
		};

		class ViewHolder {
			private TextView nameView;
			private CheckBox checkBox;
			private TextView positionView;
		}

	}

}
