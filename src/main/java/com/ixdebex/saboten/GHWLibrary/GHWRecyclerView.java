/*
 * A vertical list view that flattens sectioned data into one sequence of positions: an optional
 * header view first, then for each section one section row followed by its rows, then an optional
 * footer view. A DataSource supplies the counts and creates and fills the holders. A Delegate is
 * told about taps and long presses, already turned into section/row paths. The adapter built in
 * each constructor reads this view's header, footer, dataSource and delegate fields at every call,
 * so counts come from the data source each time they are needed. With no data source the count is
 * zero and nothing is laid out.
 */
package com.ixdebex.saboten.GHWLibrary;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solritia.android.framework.ui.GHWIndexPath;

public class GHWRecyclerView extends RecyclerView {

    /**
     * A non-static inner class, so each instance belongs to one GHWRecyclerView. It is its own
     * click and long-click listener, which lets onCreateViewHolder register the same adapter
     * object on every row view.
     */
    public abstract class GHWRecyclerAdapter extends Adapter implements View.OnClickListener, View.OnLongClickListener {
        // Maps an adapter position to a section/row; a row of -1 marks a section header.
        public abstract GHWIndexPath indexPathForPosition(int position);
    }

    /**
     * A plain holder that wraps the header and footer views as they are, since those two are never
     * bound.
     */
    public static class GHWViewHolder extends RecyclerView.ViewHolder {

        public GHWViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives presses already translated from a list position into a section/row path. A row of
     * -1 means a section's own row was pressed rather than one of its rows.
     */
    public interface Delegate {
        void didSelectRowAtIndexPath(View cell, GHWIndexPath indexPath);
        void didLongPressRowAtIndexPath(View cell, GHWIndexPath indexPath);
    }

    /**
     * A section count of zero switches the list to flat mode: only section 0's row count is used
     * and no section rows appear. The methods returning a ViewHolder create the holder for one
     * position. The void methods fill a holder created earlier, and are called from
     * onBindViewHolder.
     */
    public interface DataSource {
        int numberOfSectionsInListView(GHWRecyclerAdapter adapter);
        int numberOfRowsInSection(GHWRecyclerAdapter adapter, int section);
        ViewHolder getSectionViewHolder(RecyclerView listView, int section);
        void getSectionView(ViewHolder convertView, int section);
        ViewHolder getItemViewHolder(RecyclerView listView, GHWIndexPath indexPath);
        void getItemView(ViewHolder convertView, GHWIndexPath indexPath);
    }

    /**
     * May stay null; presses are then only logged, and long presses still count as handled.
     */
    public Delegate delegate = null;
    /**
     * While null, getItemCount reports zero, so no holder is created or bound.
     * indexPathForPosition needs it set.
     */
    public DataSource dataSource = null;
    /**
     * Built in each constructor; reloadData installs this same instance again.
     */
    public GHWRecyclerAdapter adapter;
    // View types 0 and 1 are reserved for header and footer; other types are position + 2.
    private static int sHEADER = 0;
    private View mHeaderView;
    private static int sFOOTER = 1;
    private View mFooterView;

    public View getmHeaderView() {
        return mHeaderView;
    }

    public void setmHeaderView(View mHeaderView) {
        this.mHeaderView = mHeaderView;
        // The header view always sits at position 0 and moves every row down one, so the whole
        // list is rebuilt. adapter is set in every constructor before this can be called.
        reloadData();
    }

    public View getmFooterView() {
        return mFooterView;
    }

    public void setmFooterView(View mFooterView) {
        this.mFooterView = mFooterView;
        // The footer takes the last position and can change the count, so the whole list is
        // rebuilt.
        reloadData();
    }

    public void reloadData() {
        // Call this after the data source's sections or rows change; counts are re-read from it on
        // every call. Each position has its own view type, so a holder made for the old rows
        // could meet a section of the new ones: setting the adapter again drops every holder,
        // and the layout keeps its scroll position.
        Parcelable scrollState = getLayoutManager().onSaveInstanceState();
        setAdapter(adapter);
        getLayoutManager().onRestoreInstanceState(scrollState);
    }

    /**
     * Notifying makes the adapter read its count from the new source and rebind what is shown.
     * Unlike reloadData, the adapter stays installed instead of being set again.
     */
    public void setDataSource(DataSource ds) {
        dataSource = ds;
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the adapter, installs it, then sets a vertical, non-reversed linear layout, which
     * reloadData later reads through getLayoutManager.
     */
    public GHWRecyclerView(Context context) {
        super(context);
        // An anonymous subclass of the inner adapter. It reads mHeaderView, mFooterView,
        // dataSource and delegate at each call, not copies taken here.
        adapter = new GHWRecyclerAdapter() {
            // Takes a position with the header view already removed. Each section takes rows + 1
            // positions, with its section row first. With row counts 2 and 3, 0 gives (0,-1) and 2
            // gives (0,1). For 3, section 0 fails 3 < 3, so the position is cut to 0 and section 1
            // gives (1,-1). In flat mode the position is the row of section 0.
            @Override
            public GHWIndexPath indexPathForPosition(int position) {
                int sections = dataSource.numberOfSectionsInListView(this);
                if (sections == 0) {
                    return GHWIndexPath.instance(0, position);
                }

                // At each step, position is relative to the current section's first position. A
                // section with no rows holds only its section row, so anything past position 0
                // just drops by one.
                for (int section = 0; section < sections; section++) {
                    int rows = dataSource.numberOfRowsInSection(this, section);
                    if (position == 0) {
                        return GHWIndexPath.instance(section, -1);
                    } else {
                        if (position != 0 && (rows != 0) && position < rows + 1) {
                            return GHWIndexPath.instance(section, position - 1);
                        } else {
                            position -= rows + 1;
                        }
                    }
                }
                // Reached when the position lies past the last section's rows.
                return null;
            }

            // getItemViewType gives each data position a type of its own, so the type alone tells
            // which position the holder is for. The position is type - 2, less one more when a
            // header view holds position 0. For example, with a header, type 5 is position 3,
            // which is data position 2.
            @Override
            public @NonNull
            ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                if ((mHeaderView != null) && (viewType == sHEADER)) {
                    return new GHWViewHolder(mHeaderView);
                } else if ((mFooterView != null) && (viewType == sFOOTER)) {
                    return new GHWViewHolder(mFooterView);
                } else {
                    int pos = viewType - 2;
                    GHWIndexPath indexPath;
                    if (mHeaderView != null) {
                        indexPath = indexPathForPosition(pos - 1);
                    } else {
                        indexPath = indexPathForPosition(pos);
                    }

                    ViewHolder itemViewHolder;
                    // A negative row marks a section row, so the section holder is asked for; any
                    // other row gets an item holder.
                    if (indexPath.row < 0) {
                        itemViewHolder = dataSource.getSectionViewHolder((GHWRecyclerView) parent, indexPath.section);
                    } else {
                        itemViewHolder = dataSource.getItemViewHolder((GHWRecyclerView) parent, indexPath);
                    }
                    // Every section and item holder gets this adapter as its listeners. The header
                    // and footer holders returned above get none.
                    itemViewHolder.itemView.setOnClickListener(this);
                    itemViewHolder.itemView.setOnLongClickListener(this);
                    return itemViewHolder;
                }
            }

            // The header and footer views are shown as they were set, so binding skips those two
            // positions.
            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                if ((mHeaderView != null) && (position == 0)) return;
                if ((mFooterView != null) && (position == getItemCount() - 1)) return;

                // Removes the header view's slot, so the position matches what
                // indexPathForPosition and the data source expect.
                if (mHeaderView != null) {
                    position = position - 1;
                }
                GHWIndexPath indexPath = indexPathForPosition(position);
                if (indexPath.row < 0) {
                    dataSource.getSectionView(holder, indexPath.section);
                } else {
                    dataSource.getItemView(holder, indexPath);
                }
                // The tag holds the position with the header removed, the form
                // indexPathForPosition takes. onClick can then turn the pressed view back into a
                // path with no header offset.
                holder.itemView.setTag(position);
            }

            private int _count = 0;
            // One extra position is counted for each of the header and footer views that is set.
            // Then either section 0's rows alone are added in flat mode, or each section's rows
            // plus its section row. For example, header and footer set with row counts 2 and 3
            // gives 2 + 3 + 4 = 9.
            @Override
            public int getItemCount() {
                if (dataSource == null) {
                    return 0;
                }

                int count = 0;
                // && binds tighter than ||, so this adds one when exactly one of the header and
                // footer views is set. When both are set, control falls to the branch below.
                if ((mHeaderView != null) &&
                        ((mFooterView == null)) ||
                        ((mHeaderView == null) & (mFooterView != null))) {
                    count = count + 1;
                } else if ((mHeaderView != null) && (mFooterView != null)) {
                    count = count + 2;
                }

                // Flat mode has no section rows, so only section 0's rows are added.
                if (dataSource.numberOfSectionsInListView(this) == 0) {
                    _count = count + dataSource.numberOfRowsInSection(this,0);
                    return _count;
                }

                // Each section adds one position for its section row on top of its rows.
                for (int i=0; i<dataSource.numberOfSectionsInListView(this); i++) {
                    count = count + (dataSource.numberOfRowsInSection(this,i) + 1);
                }

                _count = count;
                return count;
            }

            // Types 0 and 1 only ever go to the header and footer views. Every other position gets
            // a type of its own, so while the data stays the same, a holder is reused only at the
            // position it was made for. This is also why reloadData sets the adapter again after
            // changes.
            @Override
            public int getItemViewType(int position) {
                if ((mHeaderView != null) && (position == 0)) {
                    return sHEADER;
                } else if ((mFooterView != null) && (position == getItemCount() - 1)) {
                    return sFOOTER;
                } else {
                    return position + 2;
                }
            }

            // Reads the tag written in onBindViewHolder. With no delegate, the press is only
            // logged.
            @Override
            public void onClick(View v) {
                Log.d("DEVDEBUG","recycerview click");
                if (delegate != null) {
                    delegate.didSelectRowAtIndexPath(v,adapter.indexPathForPosition((Integer) v.getTag()));
                }
            }

            // Returns true even with no delegate, so the long press counts as handled and the view
            // does not also report a click on release.
            @Override
            public boolean onLongClick(View v) {
                Log.d("DEVDEBUG","recycerview long click");
                if (delegate != null) {
                    delegate.didLongPressRowAtIndexPath(v, adapter.indexPathForPosition((Integer) v.getTag()));
                }

                return true;
            }
        };

        // The adapter is installed first. The layout manager set next is the one reloadData saves
        // and restores scroll state through.
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false ));
        init();
    }

    /**
     * Used when the view is inflated from a layout. It builds the same adapter as the one-argument
     * constructor, so a change to that adapter has to be made in all three constructors.
     */
    public GHWRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Identical to the adapter in the first constructor: the same position mapping, view
        // types, counting and listeners.
        adapter = new GHWRecyclerAdapter() {
            @Override
            public GHWIndexPath indexPathForPosition(int position) {
                // The same section walk as the first constructor's: each section takes its rows +
                // 1 positions, and a zero section count means flat mode.
                int sections = dataSource.numberOfSectionsInListView(this);
                if (sections == 0) {
                    return GHWIndexPath.instance(0, position);
                }

                for (int section = 0; section < sections; section++) {
                    int rows = dataSource.numberOfRowsInSection(this, section);
                    if (position == 0) {
                        return GHWIndexPath.instance(section, -1);
                    } else {
                        if (position != 0 && (rows != 0) && position < rows + 1) {
                            return GHWIndexPath.instance(section, position - 1);
                        } else {
                            position -= rows + 1;
                        }
                    }
                }
                return null;
            }

            @Override
            public @NonNull
            ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                if ((mHeaderView != null) && (viewType == sHEADER)) {
                    return new GHWViewHolder(mHeaderView);
                } else if ((mFooterView != null) && (viewType == sFOOTER)) {
                    return new GHWViewHolder(mFooterView);
                } else {
                    // The type encodes the position, less two for the reserved header and footer
                    // types.
                    int pos = viewType - 2;
                    GHWIndexPath indexPath;
                    if (mHeaderView != null) {
                        indexPath = indexPathForPosition(pos - 1);
                    } else {
                        indexPath = indexPathForPosition(pos);
                    }

                    ViewHolder itemViewHolder;
                    if (indexPath.row < 0) {
                        itemViewHolder = dataSource.getSectionViewHolder((GHWRecyclerView) parent, indexPath.section);
                    } else {
                        itemViewHolder = dataSource.getItemViewHolder((GHWRecyclerView) parent, indexPath);
                    }
                    itemViewHolder.itemView.setOnClickListener(this);
                    itemViewHolder.itemView.setOnLongClickListener(this);
                    return itemViewHolder;
                }
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                if ((mHeaderView != null) && (position == 0)) return;
                if ((mFooterView != null) && (position == getItemCount() - 1)) return;

                if (mHeaderView != null) {
                    position = position - 1;
                }
                GHWIndexPath indexPath = indexPathForPosition(position);
                if (indexPath.row < 0) {
                    dataSource.getSectionView(holder, indexPath.section);
                } else {
                    dataSource.getItemView(holder, indexPath);
                }
                // Stores the position with the header removed for the click handlers below.
                holder.itemView.setTag(position);
            }

            private int _count = 0;
            @Override
            public int getItemCount() {
                if (dataSource == null) {
                    return 0;
                }

                int count = 0;
                // Adds one when exactly one of the header and footer views is set, and two below
                // when both are.
                if ((mHeaderView != null) &&
                        ((mFooterView == null)) ||
                        ((mHeaderView == null) & (mFooterView != null))) {
                    count = count + 1;
                } else if ((mHeaderView != null) && (mFooterView != null)) {
                    count = count + 2;
                }

                if (dataSource.numberOfSectionsInListView(this) == 0) {
                    _count = count + dataSource.numberOfRowsInSection(this,0);
                    return _count;
                }

                for (int i=0; i<dataSource.numberOfSectionsInListView(this); i++) {
                    count = count + (dataSource.numberOfRowsInSection(this,i) + 1);
                }

                _count = count;
                return count;
            }

            @Override
            public int getItemViewType(int position) {
                if ((mHeaderView != null) && (position == 0)) {
                    return sHEADER;
                } else if ((mFooterView != null) && (position == getItemCount() - 1)) {
                    return sFOOTER;
                } else {
                    return position + 2;
                }
            }

            @Override
            public void onClick(View v) {
                Log.d("DEVDEBUG","recycerview click");
                if (delegate != null) {
                    delegate.didSelectRowAtIndexPath(v,adapter.indexPathForPosition((Integer) v.getTag()));
                }
            }

            @Override
            public boolean onLongClick(View v) {
                Log.d("DEVDEBUG","recycerview long click");
                if (delegate != null) {
                    // The tag is read back as an Integer and mapped to a path just as in onClick.
                    delegate.didLongPressRowAtIndexPath(v, adapter.indexPathForPosition((Integer) v.getTag()));
                }

                return true;
            }
        };

        // Same order as the first constructor: the adapter, then the vertical linear layout.
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false ));
        init();
    }

    /**
     * Also takes a default style attribute; otherwise the same as the two constructors above.
     */
    public GHWRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A third copy of the same adapter. Edits to its mapping or counting must match the two
        // copies above.
        adapter = new GHWRecyclerAdapter() {
            @Override
            public GHWIndexPath indexPathForPosition(int position) {
                // With a section count of zero, the position is used directly as a row of section
                // 0.
                int sections = dataSource.numberOfSectionsInListView(this);
                if (sections == 0) {
                    return GHWIndexPath.instance(0, position);
                }

                for (int section = 0; section < sections; section++) {
                    int rows = dataSource.numberOfRowsInSection(this, section);
                    if (position == 0) {
                        return GHWIndexPath.instance(section, -1);
                    } else {
                        if (position != 0 && (rows != 0) && position < rows + 1) {
                            return GHWIndexPath.instance(section, position - 1);
                        } else {
                            position -= rows + 1;
                        }
                    }
                }
                return null;
            }

            @Override
            public @NonNull
            ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                if ((mHeaderView != null) && (viewType == sHEADER)) {
                    return new GHWViewHolder(mHeaderView);
                } else if ((mFooterView != null) && (viewType == sFOOTER)) {
                    return new GHWViewHolder(mFooterView);
                } else {
                    int pos = viewType - 2;
                    GHWIndexPath indexPath;
                    if (mHeaderView != null) {
                        indexPath = indexPathForPosition(pos - 1);
                    } else {
                        indexPath = indexPathForPosition(pos);
                    }

                    ViewHolder itemViewHolder;
                    if (indexPath.row < 0) {
                        itemViewHolder = dataSource.getSectionViewHolder((GHWRecyclerView) parent, indexPath.section);
                    } else {
                        itemViewHolder = dataSource.getItemViewHolder((GHWRecyclerView) parent, indexPath);
                    }
                    itemViewHolder.itemView.setOnClickListener(this);
                    itemViewHolder.itemView.setOnLongClickListener(this);
                    return itemViewHolder;
                }
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                if ((mHeaderView != null) && (position == 0)) return;
                if ((mFooterView != null) && (position == getItemCount() - 1)) return;

                if (mHeaderView != null) {
                    position = position - 1;
                }
                GHWIndexPath indexPath = indexPathForPosition(position);
                if (indexPath.row < 0) {
                    dataSource.getSectionView(holder, indexPath.section);
                } else {
                    dataSource.getItemView(holder, indexPath);
                }
                holder.itemView.setTag(position);
            }

            private int _count = 0;
            @Override
            public int getItemCount() {
                if (dataSource == null) {
                    return 0;
                }

                int count = 0;
                // As in the other copies, && binds first, so this branch covers exactly one of the
                // header and footer views being set.
                if ((mHeaderView != null) &&
                        ((mFooterView == null)) ||
                        ((mHeaderView == null) & (mFooterView != null))) {
                    count = count + 1;
                } else if ((mHeaderView != null) && (mFooterView != null)) {
                    count = count + 2;
                }

                if (dataSource.numberOfSectionsInListView(this) == 0) {
                    _count = count + dataSource.numberOfRowsInSection(this,0);
                    return _count;
                }

                for (int i=0; i<dataSource.numberOfSectionsInListView(this); i++) {
                    count = count + (dataSource.numberOfRowsInSection(this,i) + 1);
                }
                _count = count;
                return count;
            }

            @Override
            public int getItemViewType(int position) {
                if ((mHeaderView != null) && (position == 0)) {
                    return sHEADER;
                } else if ((mFooterView != null) && (position == getItemCount() - 1)) {
                    return sFOOTER;
                } else {
                    // Offsets every data position past the reserved types 0 and 1.
                    return position + 2;
                }
            }

            @Override
            public void onClick(View v) {
                Log.d("DEVDEBUG","recycerview click");
                if (delegate != null) {
                    delegate.didSelectRowAtIndexPath(v,adapter.indexPathForPosition((Integer) v.getTag()));
                }
            }

            @Override
            public boolean onLongClick(View v) {
                Log.d("DEVDEBUG","recycerview long click");
                if (delegate != null) {
                    delegate.didLongPressRowAtIndexPath(v, adapter.indexPathForPosition((Integer) v.getTag()));
                }

                return true;
            }
        };

        setAdapter(adapter);
        // Sets the same vertical, non-reversed linear layout as the other constructors.
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        init();
    }

    /**
     * Called last by every constructor, after the adapter and layout manager are in place.
     */
    private void init() {

    }
}
