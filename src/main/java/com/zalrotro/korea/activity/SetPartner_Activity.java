/*
 * Links this phone with a partner phone over Bluetooth and stores the partner in GamePrefs.
 * Pressing pair hides the content and asks the system for 3600 seconds of discoverability, unless
 * the phone is already discoverable. It then opens a DeviceListDialog, and choosing an entry
 * connects through BluetoothService. Service events reach MessageHandler through the handler. On
 * connect each side sends "%C" plus its nickname, and receiving that stores the partner and closes
 * the screen. A "^" message from either side also ends pairing. The clear button forgets the
 * stored partner.
 */
package com.zalrotro.korea.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zalrotro.korea.bluetooth.BluetoothService;
import com.zalrotro.korea.bluetooth.DeviceItem;
import com.zalrotro.korea.bluetooth.DeviceListDialog;
import com.zalrotro.korea.couple.relayia.R;
import com.zalrotro.korea.prefs.GamePrefs;
import com.zalrotro.korea.utils.DictionaryUtils;
import com.zalrotro.korea.utils.ScreenUtils;

import java.util.ArrayList;

public class SetPartner_Activity extends Activity {
	private String myName;
	WifiManager wifiManager;
	private TextView partnerNameView;
	private LinearLayout contentLayout;
	private ImageButton pairButton;
	private ImageButton clearButton;
	/**
	 * Indexed by GamePrefs.getStartColor(). There are twelve entries, so index 11 selects
	 * gradient30 and values above 11 are out of range.
	 */
	private int[] gradients = new int[] { R.drawable.gradient0,
			R.drawable.gradient1, R.drawable.gradient2, R.drawable.gradient3,
			R.drawable.gradient4, R.drawable.gradient5, R.drawable.gradient6,
			R.drawable.gradient7, R.drawable.gradient8, R.drawable.gradient9,
			R.drawable.gradient10, R.drawable.gradient30, };

	/**
	 * Created during construction on the main thread, so service messages are handled on the UI
	 * thread.
	 */
	public Handler handler = new Handler(new MessageHandler());

	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothService connection = null;
	private ArrayList<DeviceItem> partners;
	private DeviceListDialog dialog = null;
	/**
	 * Becomes true only after the partner's "%C" handshake has been received.
	 */
	private boolean paired = false;
	private String partnerName = "";
	private String partnerAddress = "";
	/**
	 * Changed through setSelectedIndex and read when a device is chosen. Its default of 0 picks
	 * the first entry.
	 */
	private int selectedIndex = 0;
	/**
	 * Cleared in onDestroy only if it still refers to that instance, so a newer screen keeps its
	 * reference.
	 */
	private static Activity activity;

	public static Activity getActivity() {
		return activity;
	}

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
			finish();
		}
	};

	/**
	 * Returning false only lets the Handler run its own handleMessage, which this plain Handler
	 * does not override.
	 */
	class MessageHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case BluetoothService.MESSAGE_STATE_CHANGE:
					switch (msg.arg1) {
					case BluetoothService.STATE_CONNECTED:
						dialog.dismiss();
						// the linked phone, whichever of the two connected
						partnerAddress = ((BluetoothDevice) msg.obj).getAddress();
						// Both phones send this on connect, so each one learns the other's
						// nickname.
						connection.write(("%C" + myName).getBytes());
						break;
					}
					break;
				case BluetoothService.MESSAGE_READ:
					byte[] readBuf = (byte[]) msg.obj;
					// Only the first arg1 bytes hold the message. The first character selects the
					// kind, and an empty read makes substring throw into the catch.
					String readStr = new String(readBuf, 0, msg.arg1);

					String kind = readStr.substring(0, 1);

					if ("$".equals(kind)) {
					} else if ("%".equals(kind)) {
						// A message such as "%CBlue" stores "Blue" as partner name, together with
						// the address from 513, and closes with paired set.
						if (readStr.substring(1, 2).equals("C")) {
							partnerName = readStr.substring(2);
							DictionaryUtils
									.createToast(
											partnerName
													+ getString(R.string.relay_toast_couple_connect),
											Toast.LENGTH_LONG).show();
							GamePrefs.setYourName(partnerName);
							GamePrefs.setLinkDevice(partnerAddress);
							GamePrefs.setPartnerDevice(true);
							paired = true;
							finish();
						} else {
							// Any other "%" message is refused. The "^" reply makes the other side
							// close too, as handled at 547.
							DictionaryUtils.createToast(
									partnerName + getString(R.string.notcouple),
									Toast.LENGTH_LONG).show();
							String message = "^";
							connection.write(message.getBytes());
							finish();
						}
						return false;
					} else if ("^".equals(kind)) {
						finish();
						return false;
					}
					break;
				// The toast uses partnerName, which is still empty unless a handshake already
				// arrived.
				case BluetoothService.MESSAGE_CONNECTION_FAILED:
					DictionaryUtils.createToast(
							partnerName
									+ getString(R.string.relay_toast_multi_fail),
							Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:

					break;
				}

			} catch (Exception ex) {
				// Any failure is logged and the message code is toasted instead of crashing the UI
				// thread.
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(),
						String.valueOf(msg.what), Toast.LENGTH_SHORT).show();
			}

			return true;
		}
	}

	/* 블루투스 연결 */
	private void connectDevice(String address) {
		// Looks up the device by the address of the chosen DeviceItem and hands it to the service.
		BluetoothDevice desiredDevice = bluetoothAdapter
				.getRemoteDevice(address);
		connection.connect(desiredDevice);
	}

	private View.OnClickListener selectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// selectedIndex must be inside partners, the list passed to the dialog.
			connectDevice(partners.get(selectedIndex).getAddress());
			dialog.dismiss();
		}
	};

	/**
	 * Both branches request the same permission with code 100 and differ only in the toast shown.
	 * The answer arrives in onRequestPermissionsResult.
	 */
	private void requestLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Runtime
																// 퍼미션
			int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat
						.shouldShowRequestPermissionRationale(
								this,
								Manifest.permission.ACCESS_COARSE_LOCATION)) {
					Toast.makeText(
									getApplicationContext(),
									"위치 접근을 허용하셔야 다른 단말기 블루투스를 검색할 수 있습니다 !",
									Toast.LENGTH_LONG).show();
					ActivityCompat.requestPermissions(this,
									new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
									100);

				} else {
					Toast.makeText(
									getApplicationContext(),
									"위치 접근을 승인하시면 다른 단말기 블루투스를 검색할 수 있습니다 !",
									Toast.LENGTH_LONG).show();
					ActivityCompat.requestPermissions(this,
									new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
									100);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The result only produces a toast and does not stop the pairing flow.
		if (requestCode == 100) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getApplicationContext(), "위치 권한 동의", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),
						"위치 권한 거부로 다른 단말기 블루투스를 검색할 수 없습니다 !", Toast.LENGTH_LONG).show();
			}
		}
	}

	/* 짝꿍 연결 대화상자 */
	private void showPartnerDialog(int duration) {
		// Only one BluetoothService is made per activity. It is started only while its state is
		// STATE_NONE.
		if (connection == null) {
			connection = new BluetoothService(handler);
			if (connection != null && connection.getState() == BluetoothService.STATE_NONE) {
				connection.start();
			}
		}

		// Each call creates a new list and dialog, while the service above is kept.
		partners = new ArrayList<>();
		dialog = new DeviceListDialog(this, cancelListener, selectListener,
				partners);

		dialog.show();
	}

	@SuppressLint("WifiManagerLeak")
	private void initViews() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		RelativeLayout partnerBody = (RelativeLayout) findViewById(R.id.partner_body);
		contentLayout = (LinearLayout) findViewById(R.id.ll_content);
		pairButton = (ImageButton) findViewById(R.id.g_ib_ok);
		clearButton = (ImageButton) findViewById(R.id.g_ib_keyboard_key_clear);
		partnerNameView = (TextView) findViewById(R.id.partner_name);
		myName = GamePrefs.getNickName();
		String yourName = GamePrefs.getYourName();

		int startColor = GamePrefs.getStartColor();

		// startColor must stay within the twelve gradients.
		partnerBody.setBackgroundResource(gradients[startColor]);

		/* 짝궁 설정 */
		partnerNameView
				.setText(GamePrefs.isPartnerDevice() ? myName + " ♡ " + yourName
						: "No Partner");
	}


	private void initBluetooth() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		makeDiscoverable();
	}

	/**
	 * If the phone is already connectable and discoverable, the list opens at once. Otherwise the
	 * system prompt's answer comes back with request code 16.
	 */
	private void makeDiscoverable() {
		if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent();
			discoverableIntent.setAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
			startActivityForResult(discoverableIntent, 16);
		} else {
			showPartnerDialog(15);
		}
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// the discoverable request returns the granted duration as its result code
		if (requestCode == 16) {
			// Any other result, including a refusal or a different duration, closes the screen.
			if (3600 == resultCode) {
				showPartnerDialog(15);
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and keep-screen-on flag are set before super.onCreate and the layout, and the
		// screen stays on while pairing.
		setTheme(R.style.Theme_TypeA);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setpartner_activity);

		activity = this;
		initViews();

		/* 와이파이 해제 */
		if (GamePrefs.isWifiSetting()) {
			// Runs only when the Wi-Fi setting is enabled in GamePrefs.
			wifiManager.setWifiEnabled(false);
			DictionaryUtils.createToast(getString(R.string.offwifi1), Toast.LENGTH_SHORT).show();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Runtime
																// 퍼미션
			requestLocationPermission();
		}

		pairButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the content before the Bluetooth prompt or device list appears.
				contentLayout.setVisibility(View.GONE);
				initBluetooth();
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the three partner preferences to "0", false and the default nickname
				// string, and updates the label at once.
				GamePrefs.setLinkDevice("0");
				GamePrefs.setPartnerDevice(false);
				GamePrefs.setYourName(getString(R.string.your_nickname));
				partnerNameView.setText("No Partner");
			}
		});
	}

	@Override
	protected void onDestroy() {
		ScreenUtils.recycle(getWindow().getDecorView());
		System.gc();

		if (connection != null) {
			// Stops the service only if pairing got far enough to create it.
			connection.stop();
		}
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When a connection exists, "^" tells the partner to close as well, whether or not pairing
		// finished.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!paired) {
				finish();
			}

			if (connection != null) {
				String message = "^";
				byte[] buffer = message.getBytes();
				connection.write(buffer);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
