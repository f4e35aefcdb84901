/*
 * Decodes one record of nine fixed-width byte fields into trimmed strings, then reshapes them:
 * fields 4 and 5 merge into one title, fields 6 to 8 shift down a slot, and slot 8 gets the
 * combined text.
 */
package com.zalrotro.korea.utils;

public class FixedWidthRecordParser {

	public static String[] parseRecord(byte[] buffer)
	{
	
		int[] field_length_array = {1,1,24,1,40,40,40,10,60};
		// Slot 9 is filled only when field 4 is longer than two characters; otherwise it stays
		// null.
		String[] data = new String[10];
	
		int current = 0;
		String value;
		
		for(int i=0;i < field_length_array.length;i++)
		{
			value = DictionaryUtils.decodeKsc(buffer, current, current+field_length_array[i]-1);
			current += field_length_array[i];
			
			data[i] = value.trim();
		}
		
		String fullRomanizedTitle = "";
		if(data[4].length() > 2)
		{
			fullRomanizedTitle = data[4] + " " + data[5];
			data[9] = "* " + data[4];
			data[4] = fullRomanizedTitle;
			
		}
		
		data[5] = data[6];
		data[6] = data[7];
		data[7] = data[8];
		
		if(data[5].length() > 3)
		{
			fullRomanizedTitle = fullRomanizedTitle + "\n" + data[5];
		}
		
		
		if(data[0].length() < 1)
		{
			data[0] = "9";
		}
		
		if(fullRomanizedTitle.length() > 2) {
			data[8] = fullRomanizedTitle.replaceFirst(" \\(", "\\\n\\(");
		} else {
			data[8] = fullRomanizedTitle;
		}
		
		return data;
	}
	
}
