/*
 * Lists commodity groups, one row per BusinessGroupVo, each showing its groupName with rename and
 * delete buttons. Each button opens a ConfirmDialog built in showRenameDialog or showDeleteDialog.
 * A confirm is passed to the registered OnGroupRenameListener or OnGroupDeleteListener together
 * with the group id. The adapter never changes the list itself, so the caller updates groups and
 * refreshes. Both kinds of dialog share the dialog field, which always holds the latest one
 * opened.
 */
package com.elmevan.exsd.business.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.vo.BusinessGroupVo;
import com.elmevan.exsd.common.dialog.ConfirmDialog;

import java.util.List;

/**
 * 商品分组管理适配器：每行可重命名（输入框对话框）或删除（确认对话框）。
 */
public class GroupAdapter extends BaseAdapter {

	public interface OnGroupDeleteListener {
		void onGroupDelete(int groupId);
	}

	public interface OnGroupRenameListener {
		void onGroupRename(int groupId, String groupName);
	}

	private Context context;
	private List<BusinessGroupVo> groups;
	private OnGroupDeleteListener deleteListener;
	private OnGroupRenameListener renameListener;
	/**
	 * Reassigned on every open, and the cancel handlers dismiss whatever this field holds at that
	 * moment.
	 */
	private ConfirmDialog dialog;

	public GroupAdapter(Context context, List<BusinessGroupVo> groups) {
		this.context = context;
		this.groups = groups;
	}

	public void setOnGroupDeleteListener(OnGroupDeleteListener listener) {
		this.deleteListener = listener;
	}

	public void setOnGroupRenameListener(OnGroupRenameListener listener) {
		this.renameListener = listener;
	}

	@Override
	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the position, not the group id; callers get the group id only through the
		// listeners.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// A row is inflated only when no recycled row is given; otherwise the old row is
			// rebound below.
			v = View.inflate(context, R.layout.item_list_edit_group, null);
		}
		final BusinessGroupVo group = groups.get(position);
		((TextView) v.findViewById(R.id.tv_group_name)).setText(group.getGroupName());
		// Click listeners are set on every bind because a recycled row may now show another group;
		// each listener captures this row's group.
		v.findViewById(R.id.tv_rename).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRenameDialog(group);
			}
		});
		v.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeleteDialog(group);
			}
		});
		return v;
	}

	private void showRenameDialog(final BusinessGroupVo group) {
		dialog = new ConfirmDialog(context, context.getString(R.string.str_rename_shop_group), 333);
		final EditText editText = dialog.findViewById(R.id.et_msg_content);
		dialog.findViewById(R.id.tv_msg_content).setVisibility(View.GONE);
		editText.setVisibility(View.VISIBLE);
		editText.setHint(context.getString(R.string.str_please_edit_group_name));
		// Prefilled with the current name; the listener receives the trimmed text, which may be
		// empty.
		editText.setText(group.getGroupName());
		dialog.setCancelText(context.getString(R.string.str_cancel));
		dialog.setConfirmText(context.getString(R.string.str_confirm));
		dialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				if (renameListener != null) {
					renameListener.onGroupRename(group.getId(), editText.getText().toString().trim());
				}
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showDeleteDialog(final BusinessGroupVo group) {
		dialog = new ConfirmDialog(context, context.getString(R.string.str_hint),
				Html.fromHtml(context.getString(R.string.str_is_sure_delete_group)));
		dialog.setCancelText(context.getString(R.string.str_cancel));
		dialog.setConfirmText(context.getString(R.string.str_confirm));
		dialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				if (deleteListener != null) {
					deleteListener.onGroupDelete(group.getId());
				}
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
