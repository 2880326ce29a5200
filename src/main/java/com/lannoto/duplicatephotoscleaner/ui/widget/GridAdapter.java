package com.lannoto.duplicatephotoscleaner.ui.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * Base of the grid adapters: the column count and the square cells' height, set by
 * GridBaseFragment once the grid's width is known.
 */
public abstract class GridAdapter extends BaseAdapter {
    protected final Context mContext;
    protected int mItemHeight = 0;
    protected GridView.LayoutParams mViewLayoutParams;
    private int mNumColumns = 0;

    public GridAdapter(Context context) {
        mContext = context;
        mViewLayoutParams = new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    public void setItemHeight(int height) {
        mItemHeight = height;
        mViewLayoutParams = new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
        notifyDataSetChanged();
    }
}
