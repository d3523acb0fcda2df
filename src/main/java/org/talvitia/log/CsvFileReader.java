package org.talvitia.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

/**
 * Reads a comma separated file row by row into a map.
 * 
 * input.csv --> col1, col2, col3, col4
 * 
 * 			 --> 1, 2, 3, 4
 * 			 --> 5, 6, 7, 8
 * 			 --> 9, 10, 11, 12
 * 
 * 			 output
 * 
 * 			 {col1=1, col2=2, col3=3, col4=4}
 * 			 {col1=5, col2=6, col3=7, col4=8}
 * 			 {col1=9, col2=10, col3=11, col4=12}
 * 
 * Note that column values are strings that are NOT converted to numbers or other data types, 
 * i.e. {col1=1} is actually {col1="1"}
 */
public class CsvFileReader {

	private static final String KEY_VALUE_PAIR_SEP = ",";
	private static final String EMPTY = "";

	/**
	 * The caller's map is overwritten in place on each updateMap call.
	 */
	final Map<String, String> map;

	BufferedReader reader;
	private String line, keys[], values[];
	
	/**
	 * @param tableFile the comma separated file (the first line is expected to contain the column captions)
	 * @param map the target map, the col vals are written into this map after "updateMap()" has been called
	 * @throws IOException
	 */
	public CsvFileReader (File tableFile, Map<String,String> map) throws IOException {
		this.map = map;
		reader = new BufferedReader( new FileReader(tableFile) );
		line = reader.readLine();
		if (line == null) reader.close();
		// The first line holds the column captions, and its split fixes the key order for every
		// row. An empty file makes readLine return null, so the reader is closed and the split
		// throws here.
		keys = line.split(KEY_VALUE_PAIR_SEP);
	}

	/**
	 * Updates the internal map's table values with the next row
	 * 
	 * @return true if a row was read; false if the end of the file was reached
	 */
	public boolean updateMap() throws IOException {
		boolean columnsLeft = false;
		line = reader.readLine();
		if (line != null) {
			columnsLeft = true;
			
			// Resets every column to "" first so a short row doesn't keep values from the previous
			// row.
			for (String key : keys) {
				map.put(key, EMPTY);
			}
			
			values = line.split(KEY_VALUE_PAIR_SEP);
			
			// Values beyond the captions are dropped and missing ones stay "". split also drops
			// trailing empty fields, so "1,2,," gives only two values.
			for (int i = 0; i < keys.length && i < values.length; i++) {
				map.put(keys[i], values[i]);
			}
		}
		return columnsLeft;
	}
	
	public void close() {
		try {
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
