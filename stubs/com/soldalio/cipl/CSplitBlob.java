/*
 * Stand-in for the maker's DTV engine (com.soldalio.cipl), which can't be had here: a table of
 * text split into rows (one a line) and columns (tab separated), as the engine's show() returns.
 */
package com.soldalio.cipl;

public class CSplitBlob {
	public static final String ROW_SEPARATOR = "\n";
	public static final String COLUMN_SEPARATOR = "\t";

	private final String[][] mItems;

	public CSplitBlob(String text) {
		String[] rows = text.isEmpty() ? new String[0] : text.split(ROW_SEPARATOR);
		mItems = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			mItems[i] = rows[i].split(COLUMN_SEPARATOR, -1);
		}
	}

	public int getNumberRows() {
		return mItems.length;
	}

	public int getNumberCols(int row) {
		return mItems[row].length;
	}

	public String getItem(int row, int col) {
		return mItems[row][col];
	}
}
