/*
 * Supplies notice rows built from a list of MessageVo to a list widget, and reports zero rows when
 * the list is null. getView inflates a row only when no recycled view is passed in, and keeps a
 * NoticeViewHolder in the view's tag so later binds skip the lookups. Each bind sets the title, a
 * plain-text preview of the HTML content, the formatted push time and the unread marker.
 */
package com.elmevan.exsd.business.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.DateUtil;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.message.vo.MessageVo;

import java.util.ArrayList;

/**
 * 
 * <p>文件描述：消息列表适配器
 */
public class NoticeAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<MessageVo> messages;

	public NoticeAdapter(Context context, ArrayList<MessageVo> messages) {
		this.messages = messages;
		this.context = context;
	}

	public MessageVo getMessage(int position) {
		return messages != null ? messages.get(position) : null;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so ids shift when messages are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeViewHolder holder;
		View v = convertView;
		if (v == null) {
			v = View.inflate(context, R.layout.item_list_notice, null);
			holder = new NoticeViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (NoticeViewHolder) v.getTag();
		}
		MessageVo message = messages.get(position);
		// 公告标题
		holder.titleView.setText(message.getMessageTitle());
		// 公告内容
		String s = StringUtil.toStr(message.getMessageContent());
		// Image tags become a text label before the general tag strip on the next line, which
		// would otherwise delete them. For example "<p>Hi<img src='a.png'/></p>" becomes
		// "<p>Hi[图片]</p>" here and "Hi[图片]" after the next line.
		s = s.replaceAll("(?i)<img.*?>", "[图片]");
		// Removes the remaining tags and entities such as "&nbsp;", so the text passed to
		// Html.fromHtml carries no markup.
		s = s.replaceAll("(?i)<.*?>|&[^;]*;", "");
		holder.contentView.setText(Html.fromHtml(s));
		// 公告时间
		holder.dateView.setText(DateUtil.formatUnixTime(StringUtil.toLong(message.getPushTime()).longValue(), "yyyy-MM-dd HH:mm"));
		// 消息是否已读
		if (message.getIsRead().equals("1")) {
			// INVISIBLE keeps the icon's space, so read and unread rows line up. A value other
			// than "1" or "0" leaves the icon as the recycled row had it.
			holder.hintIcon.setVisibility(View.INVISIBLE);
		} else if (message.getIsRead().equals("0")) {
			holder.hintIcon.setVisibility(View.VISIBLE);
		}
		return v;
	}

	public static class NoticeViewHolder {

		private TextView titleView;
		private TextView contentView;
		private TextView dateView;
		private ImageView hintIcon;

		public NoticeViewHolder(View v) {
			hintIcon = v.findViewById(R.id.iv_notice_hint);
			titleView = v.findViewById(R.id.tv_notice_title);
			contentView = v.findViewById(R.id.tv_notice_content);
			dateView = v.findViewById(R.id.tv_notice_date);
		}
	}
}
