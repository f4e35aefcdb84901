/*
 * Holds one purchase row: its label, whether it is the selected row, and its fixed index, which
 * the adapter shows in the row so a tap maps back.
 */
package com.zalrotro.korea.dialog;

public class ListItem {
	private String name;
	private boolean checked;
	private int position;
	
	public ListItem(String name, boolean checked, int position) {
		this.name = name;
		this.checked = checked;
		this.position = position;
	}

	public String getName() {
		return name;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public int getPosition() {
		return position;
	}

}
