package com.zalrotro.korea.bluetooth;

/**
 * One row of a device list: a found Bluetooth device, its place in the list, and whether the user
 * picked it.
 */
public class DeviceItem {
	private String name;
	private String address;
	private boolean selected;
	private int position;
	
	public DeviceItem(String name, String address, boolean selected, int position) {
		this.name = name;
		this.address = address;
		this.selected = selected;
		this.position = position;
	}

	public String getName() {
		return name;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public int getPosition() {
		return position;
	}

}
