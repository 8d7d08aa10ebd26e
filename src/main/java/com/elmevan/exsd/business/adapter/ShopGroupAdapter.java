/*
 * Lists shop groups by name and marks at most one of them as selected. The selection is only an
 * index kept in the adapter: setSelectedPosition stores it and forces a rebind, and getView
 * compares each row's position with it to choose the check icon and the text colour. Rows are
 * recycled through a GroupViewHolder held in the view tag.
 */
package com.elmevan.exsd.business.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.vo.BusinessGroupVo;

import java.util.List;

/**
 * <p>文件描述：店铺分组适配器
 */
public class ShopGroupAdapter extends BaseAdapter {

	private Context context;
	private List<BusinessGroupVo> groups;

	public ShopGroupAdapter(Context context, List<BusinessGroupVo> groups) {
		this.context = context;
		this.groups = groups;
	}

	public BusinessGroupVo getGroup(int position) {
		return groups != null ? groups.get(position) : null;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public Object getItem(int position) {
		return getGroup(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * -1 matches no row, so nothing is highlighted until a position is set.
	 */
	private int selectedPosition = -1;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		View v = convertView;
		if (convertView == null) {
			v = View.inflate(context, R.layout.item_list_edit_shop_group,
					null);
			holder = new GroupViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (GroupViewHolder) v.getTag();
		}
		BusinessGroupVo grp = groups.get(position);
		holder.nameView.setText(grp.getGroupName());

		// Both branches set the icon and the colour, so a recycled row that was highlighted is
		// reset when it shows an unselected group.
		if (selectedPosition == position) {
			holder.checkIcon.setImageResource(R.mipmap.common_cb2_selected);
			holder.nameView.setTextColor(context.getResources().getColor(R.color.color_2eadff));
		} else {
			holder.checkIcon.setImageResource(R.mipmap.common_cb2_normal);
			holder.nameView.setTextColor(context.getResources().getColor(R.color.color_5d646e));
		}
		return v;
	}

	static class GroupViewHolder {

		private TextView nameView;
		private ImageView checkIcon;

		public GroupViewHolder(View v) {
			nameView = v.findViewById(R.id.tv_group_name);
			checkIcon = v.findViewById(R.id.iv_is_selecte);
		}
	}
}
