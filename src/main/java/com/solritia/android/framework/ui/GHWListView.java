/*
 * Flattens a DataSource's sections and rows into a ListView adapter and passes taps on to a
 * Delegate. In sectioned mode each section takes one header position followed by its rows, and
 * positions are mapped back to index paths by walking the sections. The adapter asks the data
 * source again on every call, so reloadData only has to notify it.
 */
package com.solritia.android.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * ListView 的分段列表 [section / row]
 * numberOfSectionsInListView 返回 0 时为不分段的列表，只使用 section 0 的 row
 */
public class GHWListView extends ListView {

	public interface Delegate {
		void didSelectRowAtIndexPath(View cell, GHWIndexPath indexPath);
	}

	public interface DataSource {
		int numberOfSectionsInListView(GHWBaseAdapter adapter);
		int numberOfRowsInSection(GHWBaseAdapter adapter, int section);
		View getItemView(GHWListView listView, View convertView, GHWIndexPath indexPath);
		View getSectionView(GHWListView listView, View convertView, int section);
	}

	public Delegate delegate = null;
	public DataSource dataSource = null;
	/**
	 * Created with the field, before the constructor body runs, so setAdapter already has it.
	 */
	private GHWBaseAdapter adapter = new GHWBaseAdapter();

	public GHWListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// footer 与 header 不在 adapter 中
				position -= getHeaderViewsCount();
				if (delegate != null && position >= 0 && position < adapter.getCount()) {
					delegate.didSelectRowAtIndexPath(view, adapter.indexPathForPosition(position));
				}
			}
		});
	}

	// 数据改变后重新读取 dataSource
	public void reloadData() {
		adapter.notifyDataSetChanged();
	}

	public class GHWBaseAdapter extends BaseAdapter {
		// 段头的 row 为 -1
		public GHWIndexPath indexPathForPosition(int position) {
			int sections = dataSource.numberOfSectionsInListView(this);
			if (sections == 0) {
				return GHWIndexPath.instance(0, position);
			}
			// With rows {2, 0, 1}, position 0 gives (0,-1), the header, and 2 gives (0,1).
			// Position 3 gives (1,-1), 4 gives (2,-1) and 5 gives (2,0). Each section spans rows +
			// 1 positions, which the loop subtracts before moving on.
			for (int section = 0; section < sections; section++) {
				int rows = dataSource.numberOfRowsInSection(this, section);
				if (position <= rows) {
					return GHWIndexPath.instance(section, position - 1);
				}
				position -= rows + 1;
			}
			// A position past the last section gives null.
			return null;
		}

		public int getCount() {
			if (dataSource == null) {
				return 0;
			}
			int sections = dataSource.numberOfSectionsInListView(this);
			if (sections == 0) {
				return dataSource.numberOfRowsInSection(this, 0);
			}
			// Starts from the section count, one header per section, and then adds each section's
			// rows.
			int count = sections;
			for (int section = 0; section < sections; section++) {
				count += dataSource.numberOfRowsInSection(this, section);
			}
			return count;
		}

		public Object getItem(int position) {
			return indexPathForPosition(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getViewTypeCount() {
			// Headers are type 1 and rows type 0, so convert views are reused only within the same
			// kind.
			return 2;
		}

		public int getItemViewType(int position) {
			return indexPathForPosition(position).row == -1 ? 1 : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			GHWIndexPath indexPath = indexPathForPosition(position);
			if (indexPath.row == -1) {
				return dataSource.getSectionView(GHWListView.this, convertView, indexPath.section);
			}
			return dataSource.getItemView(GHWListView.this, convertView, indexPath);
		}
	}
}
