/*
 * Shows the caller's DeviceItem list in a translucent window that dims what is behind it, and
 * fills that list from Bluetooth discovery broadcasts. onCreate wires the three buttons, registers
 * the ACTION_FOUND receiver and restarts discovery. The receiver appends each new named device
 * with the next running position. Tapping a row reads the row's hidden position text, passes it to
 * SetPartner_Activity, marks only that item and enables Connect. Refresh empties the list and
 * scans again, and onStop unregisters the receiver.
 */
package com.zalrotro.korea.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.zalrotro.korea.activity.SetPartner_Activity;

import java.util.ArrayList;

/**
 * The partner picker of SetPartner_Activity: lists the devices that discovery finds, each once,
 * with one selectable row. The device list is the caller's own, so the caller reads the pick from it.
 */
public class DeviceListDialog extends Dialog 
{
	private BluetoothAdapter mBTAdapter;
	private ImageButton connectButton;
	private Context context;
	private ArrayList<DeviceItem> devices;
	private View.OnClickListener cancelListener, connectListener;
	private DeviceAdapter adapter;
	
	/**
	 * Position given to the next appended item; since items are only appended, and the list is
	 * only cleared together with this reset, it always equals the new item's list index.
	 */
	private int deviceCount = 0;
	
	public DeviceListDialog(Context context, View.OnClickListener cancelListener, View.OnClickListener connectListener,
			ArrayList<DeviceItem> devices)
	{
		// The translucent theme lets the caller's screen show through; the dimming set in onCreate
		// darkens it.
		super(context, android.R.style.Theme_Translucent);
		this.context = context;
		this.cancelListener = cancelListener;
		this.connectListener = connectListener;
		this.devices = devices;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The title feature has to be requested before setContentView adds content, so this stays
		// at the top.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		// FLAG_DIM_BEHIND with 0.5 darkens everything behind the dialog by half.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.5f;
		
		// The fresh LayoutParams carries only the dim settings beyond its defaults, and it
		// replaces the window's attributes before the content is set.
		getWindow().setAttributes(lp);
		
		super.onCreate(savedInstanceState);
		this.setContentView(com.zalrotro.korea.couple.relayia.R.layout.bluetooth_dialog);
		
		ListView deviceList = (ListView)findViewById(com.zalrotro.korea.couple.relayia.R.id.lv_bt_listview);
		ImageButton refreshButton = (ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.bt_refresh);
		ImageButton cancelButton = (ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.ib_cancel);
		connectButton = (ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.ib_connect);
		
		// Stays off until a row is tapped.
		connectButton.setEnabled(false);
		
		refreshButton.setOnClickListener(refreshListener);
		cancelButton.setOnClickListener(cancelListener);
		connectButton.setOnClickListener(connectListener);
		
		// Registered on the constructor's context; onStop must unregister on that same context.
		context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// The adapter wraps the very list the receiver and the refresh button change, so each
		// change needs only notifyDataSetChanged to redraw.
		adapter = new DeviceAdapter(context, devices);
		deviceList.setAdapter(adapter);
		
		// A scan already running is cancelled first, so startDiscovery always begins a fresh one.
		if (mBTAdapter.isDiscovering()) 
		{
			mBTAdapter.cancelDiscovery();
		}

		mBTAdapter.startDiscovery();
	}
	
	private View.OnClickListener refreshListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Reset together with the clear so each new item's position equals its list index.
			deviceCount = 0;
			
			devices.clear();
			connectButton.setEnabled(false);
			adapter.notifyDataSetChanged();
			mBTAdapter.cancelDiscovery();
			mBTAdapter.startDiscovery();
		}
	};
	
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			// Devices with no name, or a blank name or address, are never listed.
			if (device == null 
					|| device.getName() == null
					|| device.getAddress() == null
					|| "".equals(device.getName().trim())
					|| "".equals(device.getAddress().trim()))
			{
				return;
			}
			
			// Duplicates are matched by address and the first name seen is kept: a phone found
			// twice stays one row.
			for (DeviceItem item : devices)
			{
				if (item.getAddress().equals(device.getAddress()))
				{
					return;
				}
			}
			
			// Example: after a refresh, the first device found gets position 0 and the second gets
			// position 1.
			devices.add(new DeviceItem(device.getName(), device.getAddress(), false, deviceCount));
			deviceCount++;
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onStop() 
	{
		// Pairs with the registration in onCreate; unregistering twice throws.
		context.unregisterReceiver(discoveryReceiver);
		
		super.onStop();
	}

	class DeviceAdapter extends ArrayAdapter<DeviceItem> 
	{
		/**
		 * The same list object the dialog holds, so get(position) sees every append and clear.
		 */
		private ArrayList<DeviceItem> devices;

		private DeviceAdapter(Context context, ArrayList<DeviceItem> devices) 
		{
			super(context, com.zalrotro.korea.couple.relayia.R.layout.bt_device_name, devices);
			this.devices = devices;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// The click listener is attached once, when the row is inflated; because the position
			// text is rewritten on every bind, a reused row reports the item it shows now.
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(context).inflate(com.zalrotro.korea.couple.relayia.R.layout.bt_device_name, parent, false);
				convertView.setOnClickListener(itemClickListener);
			}
			
			DeviceItem item = devices.get(position);
			TextView nameView = (TextView) convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.bt_name);
			
			nameView.setText(item.getName());
			// The selected row's name is drawn black and every other row grey.
			nameView.setTextColor(Color.parseColor(item.isSelected() ? "#000000" : "#808285"));
			((CheckBox) convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.bt_check)).setChecked(item.isSelected());
			((TextView) convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.list_position)).setText(String.valueOf(item.getPosition()));
			
			return convertView;
		}

		View.OnClickListener itemClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The hidden position text is the row's index, as positions count from 0 after the
				// last clear.
				int position = Integer.valueOf(((TextView)view.findViewById(com.zalrotro.korea.couple.relayia.R.id.list_position)).getText().toString());
				((SetPartner_Activity)SetPartner_Activity.getActivity()).setSelectedIndex(position);
				
				// Leaves exactly one item selected: tapping row 0 after row 1 clears row 1's
				// check.
				for (int i = 0; i < devices.size(); i++)
				{
					devices.get(i).setSelected(i == position);
				}
				// Connect becomes usable only here; a refresh turns it off again.
				connectButton.setEnabled(true);
				notifyDataSetChanged();
			}
		};
	}
}
