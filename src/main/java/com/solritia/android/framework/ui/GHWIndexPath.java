/*
 * A mutable pair of section and row that instance fills in one call.
 */
package com.solritia.android.framework.ui;

// 列表中的位置 [section, row]
public class GHWIndexPath {
	public int section = 0;
	public int row = 0;

	public static GHWIndexPath instance(int section, int row) {
		GHWIndexPath indexPath = new GHWIndexPath();
		indexPath.section = section;
		indexPath.row = row;
		return indexPath;
	}
}
