/*
 * Shows a list of products that all share the status given at construction. Each row has the name,
 * price and first picture, plus the failure reason when the status is "4". In managing mode each
 * row shows a checkbox, and a tap toggles the product's id in selectedIds. notifySelection then
 * reports the count and a copy of the ids to the listener, and the list redraws. refresh replaces
 * the whole selection at once, for select-all or clear.
 */
package com.elmevan.exsd.business.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.vo.BusinessProductVo;
import com.elmevan.exsd.common.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表适配器：一个状态（"2"待审核、"3"出售中、"1"已下架、"4"审核未通过）的商品；管理模式下可多选。
 */
public class ProductAdapter extends BaseAdapter {

	public interface ProductAdapterListener {
		void onSelectCountChanged(int count);

		void onSelectedIdsChanged(List<String> selectedIds);
	}

	private Context context;
	private List<BusinessProductVo> products;
	private String status;
	private boolean managing;
	/**
	 * Product ids as strings, in the order they were selected; setManaging does not clear them.
	 */
	private List<String> selectedIds = new ArrayList<>();
	private ProductAdapterListener listener;
	/**
	 * Updated only in notifySelection, so refresh with notify false leaves the old count here.
	 */
	public int selectedCount;

	public ProductAdapter(Context context, List<BusinessProductVo> products, String status) {
		this.context = context;
		this.products = products;
		this.status = status;
	}

	public void setListener(ProductAdapterListener listener) {
		this.listener = listener;
	}

	public void setManaging(boolean managing) {
		this.managing = managing;
		// Redraws so that rows show or hide their checkbox; the selection is not cleared.
		notifyDataSetChanged();
	}

	/**
	 * Selects all shown products (true) or none (false); notify reports the new selection to the listener.
	 */
	public void refresh(boolean selectAll, boolean notify) {
		selectedIds.clear();
		if (selectAll) {
			for (BusinessProductVo product : products) {
				selectedIds.add(String.valueOf(product.getId()));
			}
		}
		if (notify) {
			notifySelection();
		}
		notifyDataSetChanged();
	}

	private void notifySelection() {
		selectedCount = selectedIds.size();
		if (listener != null) {
			listener.onSelectCountChanged(selectedCount);
			// Passes a copy, so the listener cannot change the adapter's own list.
			listener.onSelectedIdsChanged(new ArrayList<>(selectedIds));
		}
	}

	@Override
	public int getCount() {
		return products == null ? 0 : products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = View.inflate(context, R.layout.item_list_product, null);
		}
		BusinessProductVo product = products.get(position);
		final String id = String.valueOf(product.getId());
		((TextView) v.findViewById(R.id.tv_product_name)).setText(product.getCommodityName());
		((TextView) v.findViewById(R.id.tv_product_price)).setText(StringUtil.formatAmount(product.getPrice()));
		TextView reasonView = v.findViewById(R.id.tv_failure_reason);
		reasonView.setVisibility("4".equals(status) ? View.VISIBLE : View.GONE);
		// Filled even when hidden; a null reason shows as an empty string inside the message.
		reasonView.setText(context.getString(R.string.str_product_failure_reason, StringUtil.toStr(product.getFailureReason())));
		ImageView pictureView = v.findViewById(R.id.iv_product_picture);
		List<BusinessProductVo.CommodityAffixEntityListBean> affixes = product.getCommodityAffixEntityList();
		// Shows the first attached picture, or null when the product has none.
		ImageLoader.getInstance().displayImage(affixes == null || affixes.isEmpty() ? null : affixes.get(0).getFilePath(), pictureView);
		ImageView selectView = v.findViewById(R.id.iv_select);
		selectView.setVisibility(managing ? View.VISIBLE : View.GONE);
		selectView.setImageResource(selectedIds.contains(id) ? R.mipmap.common_cb2_selected : R.mipmap.common_cb2_normal);
		selectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// remove returns false when the id was absent, so one call toggles: with
				// ["3","7"], tapping 7 leaves ["3"] and tapping 9 gives ["3","9"].
				if (!selectedIds.remove(id)) {
					selectedIds.add(id);
				}
				notifySelection();
				notifyDataSetChanged();
			}
		});
		return v;
	}
}
