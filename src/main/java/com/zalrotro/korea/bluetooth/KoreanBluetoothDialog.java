/*
 * Presents a translucent, dimmed dialog that runs a Bluetooth scan and lists the devices found so
 * the user can choose one. The devices list comes from the caller and is shared: the receiver
 * appends to it, the adapter draws it, refresh empties it, and the selection is kept as DeviceItem
 * flags in it. discoveryReceiver is registered on the given context in onCreate and unregistered
 * in onStop. A row is selected by a tap or, for a partner saved in GamePrefs, when the scan
 * reports its address; both paths turn on Connect and report a position to RelayKorean_Activity.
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

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalrotro.korea.activity.RelayKorean_Activity;
import com.zalrotro.korea.prefs.GamePrefs;

import java.util.ArrayList;

public class KoreanBluetoothDialog extends Dialog 
{
	private BluetoothAdapter mBTAdapter;
	private ListView deviceList;
	private ImageButton refreshButton, cancelButton, connectButton;
	private Context context;
	/**
	 * The caller's list, held by the adapter as well and changed in place by the receiver and
	 * refresh.
	 */
	private ArrayList<DeviceItem> devices;
	private View.OnClickListener cancelListener, connectListener;
	private KoreanDeviceAdapter adapter;
	/**
	 * Remain "0" unless a partner is saved, and getView shows savedName for a row whose address
	 * equals savedAddress, ignoring case.
	 */
	private String savedAddress = "0";
	private String savedName = "0";

	private AdView adView;
	
	/**
	 * Position for the next DeviceItem added, set back to zero by refresh, so after a refresh the
	 * first three found get 0, 1 and 2, matching their list indexes as itemClickListener expects;
	 * above zero it means something was added since the refresh.
	 */
	private int deviceCount = 0;
	
	public KoreanBluetoothDialog(Context context, View.OnClickListener cancelListener, View.OnClickListener connectListener,
			ArrayList<DeviceItem> devices)
	{
		super(context, android.R.style.Theme_Translucent);
		this.context = context;
		this.cancelListener = cancelListener;
		this.connectListener = connectListener;
		this.devices = devices;
	}
	
	private void loadAd() 
	{
        Bundle extras = new Bundle();
        // The bundle passes a max_ad_content_rating of "T" into the ad request.
        extras.putString("max_ad_content_rating", "T");
        AdRequest adRequest = new AdRequest.Builder()
    		// Admob ad 요청 객체 생성.
    		.a(AdMobAdapter.class, extras)
    		.a();
		
		adView.loadAd(adRequest);
		
		adView.setAdListener(new AdListener()
		{
			@Override
			public void d()
			{
			}
			
			@Override
			public void b()
			{
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
			}
			
			@Override
			public void c()
			{
				super.c();
			}
			
			@Override
			public void a()
			{
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Has to come before setContentView, since window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// A new LayoutParams replaces the window's attributes, and it only dims what lies behind
		// the dialog by half.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.5f;
		
		getWindow().setAttributes(lp);
		
		super.onCreate(savedInstanceState);
		this.setContentView(com.zalrotro.korea.couple.relayia.R.layout.bluetooth_dialog);
		
		adView = (AdView) findViewById(com.zalrotro.korea.couple.relayia.R.id.adView);
		loadAd();

		// Kept so getView can show the saved name on the partner's row.
		if (GamePrefs.isPartnerDevice())
		{
			savedAddress = GamePrefs.getLinkDevice();
			savedName = GamePrefs.getYourName();
		}
		
		deviceList = (ListView)findViewById(com.zalrotro.korea.couple.relayia.R.id.lv_bt_listview);
		refreshButton = (ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.bt_refresh);
		cancelButton = (ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.ib_cancel);
		connectButton = (ImageButton)findViewById(com.zalrotro.korea.couple.relayia.R.id.ib_connect);
		
		// Off until a tap or the receiver selects a row.
		connectButton.setEnabled(false);
		
		refreshButton.setOnClickListener(refreshListener);
		cancelButton.setOnClickListener(cancelListener);
		connectButton.setOnClickListener(connectListener);
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Uses the constructor's context, the same one onStop unregisters from.
		context.registerReceiver(discoveryReceiver, filter);
		
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		
		adapter = new KoreanDeviceAdapter(context, devices);
		deviceList.setAdapter(adapter);
		
		// Any scan already running is stopped so a fresh one starts for this dialog.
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
			// Emptying the list and zeroing the counter together keep new positions equal to list
			// indexes, and Connect turns off because nothing is selected.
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
			String action = intent.getAction();
			
			if (BluetoothDevice.ACTION_FOUND.equals(action)) 
			{
				// A local read from GamePrefs on each found event, which hides the field with the
				// same name.
				String savedAddress = GamePrefs.getLinkDevice();
				
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				// Devices whose name or address is null or blank are skipped.
				if (device != null 
						&& device.getName() != null
						&& device.getAddress() != null
						&& !"".equals(device.getName().trim())
						&& !"".equals(device.getAddress().trim()))
				{
					if (devices.size() != 0) 
					{
						// found marks a listed entry with the device's address: a phone found again is not added.
						boolean found = false;
						
						for (int i = 0; i < devices.size(); i++) 
						{
							if (device.getAddress().equals(devices.get(i).getAddress()))
							{
								found = true;
							}
						}
						
						if (!found) 
						{
							devices.add(new DeviceItem(device.getName(), device.getAddress(), false, deviceCount));
							
							deviceCount++;
						}
					}
					else
					{
						devices.add(new DeviceItem(device.getName(), device.getAddress(), false, deviceCount));
						deviceCount++;
					}
				}
				
				// Selects the saved partner on a found event while no row is picked (Connect still
				// off); deviceCount > 0 means something was added since the last refresh.
				for (int i = 0; i < devices.size(); i++)
				{
					if (savedAddress.equals(devices.get(i).getAddress())
							&& deviceCount > 0
							&& !connectButton.isEnabled()
							&& GamePrefs.isPartnerDevice())
					{
						
						devices.get(i).setSelected(true);
						connectButton.setEnabled(true);
					}
				}
			}
			
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				// If the scan found nothing, a placeholder row is added to the shared list, and
				// refresh removes it.
				if (adapter.getCount() == 0) 
				{
					adapter.add(new DeviceItem("No Devices", "", false, deviceCount));
				}
			}
			
			// Redraws after each broadcast, changed or not.
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onStop() 
	{
		// Matches the registration in onCreate, and unregistering a receiver that was never
		// registered throws.
		context.unregisterReceiver(discoveryReceiver);
		
		if (adView != null)
		{
			adView.b();
		}
		
		super.onStop();
	}

	/**
	 * Shares the dialog's list by reference, so additions and clears made elsewhere show after
	 * notifyDataSetChanged, and getCount returns its size.
	 */
	class KoreanDeviceAdapter extends ArrayAdapter<DeviceItem> 
	{

		private Context context;
		private ArrayList<DeviceItem> devices;

		private KoreanDeviceAdapter(Context context, ArrayList<DeviceItem> devices) 
		{
			super(context, com.zalrotro.korea.couple.relayia.R.layout.bt_device_name, devices);
			this.context = context;
			this.devices = devices;
		}

		@Override
		public int getCount() 
		{
			return devices.size();
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Each call builds a holder, but a recycled view's cached holder replaces it, so
			// lookups and the click listener happen once per inflated row.
			KoreanDeviceViewHolder viewHolder = new KoreanDeviceViewHolder();
			if (convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(com.zalrotro.korea.couple.relayia.R.layout.bt_device_name, parent, false);

				viewHolder.nameView = (TextView) convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.bt_name);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.bt_check);
				viewHolder.positionView = (TextView) convertView.findViewById(com.zalrotro.korea.couple.relayia.R.id.list_position);
				
				convertView.setOnClickListener(itemClickListener);
				
				convertView.setTag(viewHolder);
			} else 
			{
				viewHolder = (KoreanDeviceViewHolder) convertView.getTag();
			}

			String deviceName = devices.get(position).getName();
			
			if (savedAddress.equalsIgnoreCase(devices.get(position).getAddress()))
			{
				deviceName = savedName;
			}
			
			// Drawing a selected row sends its list index to the current RelayKorean_Activity, and
			// this is how the receiver's selection reaches the activity.
			if (devices.get(position).isSelected())
			{
				((RelayKorean_Activity)RelayKorean_Activity.getCurrentActivity()).setSelectedDevice(position);
			}
			
			viewHolder.nameView.setText(deviceName);
			viewHolder.checkBox.setChecked(devices.get(position).isSelected());
			// The DeviceItem position is stored in the row so itemClickListener can recover it
			// from the tapped view.
			viewHolder.positionView.setText(String.valueOf(devices.get(position).getPosition()));
			
			if (devices.get(position).isSelected())
			{
				viewHolder.nameView.setTextColor(Color.parseColor("#000000"));
			}
			else
			{
				viewHolder.nameView.setTextColor(Color.parseColor("#808285"));
			}
			
			return convertView;
		}

		View.OnClickListener itemClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int position;
				
				connectButton.setEnabled(true);
				// Parses the position that getView wrote: tapping the row showing 2 selects
				// devices[2] and clears every other entry, which is the tapped device only while
				// positions equal list indexes.
				position = Integer.valueOf(((TextView)view.findViewById(com.zalrotro.korea.couple.relayia.R.id.list_position)).getText().toString());
				((RelayKorean_Activity)RelayKorean_Activity.getCurrentActivity()).setSelectedDevice(position);
				
				for (int i = 0; i < devices.size(); i++)
				{
					if (i != position)
					{
						devices.get(i).setSelected(false);
					}
					else
					{
						devices.get(i).setSelected(true);
					}
				}
				// Redraws so that the checkboxes and colours show the one selected row.
				notifyDataSetChanged();
			}
		};
		
		class KoreanDeviceViewHolder
		{

			private TextView nameView;
			private CheckBox checkBox;
			private TextView positionView;
		}
	}
}
