package com.alterel.xcamera.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用列表适配器
 */
public abstract class HolderAdapter<T, VH extends HolderAdapter.ViewHolder> extends BaseAdapter{
	/** 上下文 */
	protected Context context;
	/** 列表集 */
	protected List<T> items = new ArrayList<T>();
	/** 需要额外显示的个数 */
	protected int extraCount = 0;

	/**
	 * 构造
	 * @param context 上下文
	 */
	public HolderAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 设置额外显示个数，该值用以增加listview的显示行数
	 * @param count 个数
	 */
	public void setExtraCount(int count) {
		extraCount = count;
		this.notifyDataSetChanged();
	}

	/**
	 * 获取额外显示个数
	 * @return 个数
	 */
	public int getExtraCount() {
		return extraCount;
	}

	/**
	 * 是否可用
	 */
	@Override
	public boolean isEnabled(int position) {
		// Only real items are enabled; the extra rows counted by getCount sit past items.size()
		// and cannot be clicked.
		return items != null && position < items.size();
	}

	/**
	 * 清空列表集
	 */
	public void clear() {
		if(items != null) {
			items.clear();
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 设置列表集
	 * @param items 列表集
	 */
	public void setItems(List<T> items) {
		// The caller's list is copied into the adapter's own list, so later changes to it don't
		// show until setItems runs again; null just empties the adapter.
		this.items.clear();
		if(items != null) {
			this.items.addAll(items);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 列表个数为列表内容的个数加上额外显示的个数
	 * @See {@link #getExtraCount()}
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		int size = (items != null ? items.size() : 0);
		// Example: 5 items with extraCount 2 gives 7 rows, and rows 5 and 6 have no item behind
		// them.
		return size + extraCount;
	}

	@Override
	public T getItem(int position) {
		// Returns null for the extra rows past the end of the list, so bindViewHolder must handle
		// a null item there.
		return (items != null && position < items.size() ? items.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VH holder;
		// A recycled view is reused only if its tag is a ViewHolder; otherwise a new view and
		// holder are built.
		if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
			holder = (VH) convertView.getTag();
		} else {
			convertView = createView(position, parent);
			holder = createViewHolder(position, convertView);
			// createView may return null; the holder is then still bound but is not stored on any
			// view.
			if (convertView != null)
				convertView.setTag(holder);
		}
		bindViewHolder(position, holder);
		return convertView;
	}

	/**
	 * 创建VIEW
	 * @param position 再列表集中的位置
	 * @param parent 父容器
	 * @return VIEW
	 */
	protected abstract View createView(int position, ViewGroup parent);

	/**
	 * 创建HOLDER
	 * @param position 再列表集中的位置
	 * @param view VIEW
	 * @return HOLDER
	 */
	protected abstract VH createViewHolder(int position, View view);

	/**
	 * 绑定HOLDER
	 * @param position 再列表集中的位置
	 * @param holder HOLDER
	 */
	protected abstract void bindViewHolder(int position, VH holder);

	/**
	 * 列表HOLDER
	 */
	public static class ViewHolder {
		/** VIEW */
		public View view;

		/**
		 * 构造
		 * @param view VIEW
		 */
		public ViewHolder(View view) {
			this.view = view;
		}
	}
}
