/*
 * Drives a picture-upload grid: one cell per picture path or URL, plus a trailing "add" cell, with
 * delete marks on the picture cells. getCount and getView share hiddenPosition, which decides
 * whether the add cell is counted and which cell is collapsed in edit mode. Deleting goes through
 * a confirm dialog. The dialog removes the path from the list the adapter holds, rebinds, and
 * hands a copy of the remaining paths to the OnPicturesChangedListener.
 */
package com.elmevan.exsd.business.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.util.ImageOptions;
import com.elmevan.exsd.common.util.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 文件描述：上传图片adapter
 * <p>
 */
public class UploadPictureAdapter extends BaseAdapter {

	private final String TAG = "EditUpLoadPictureAdapter";
	private Context context;
	private List<String> pictures;
	private boolean editMode;
	private OnPicturesChangedListener listener;
	private ConfirmDialog confirmDialog;

	public UploadPictureAdapter(Context context, List<String> pictures) {
		this.context = context;
		this.pictures = pictures;
	}

	/**
	 * Reused buffer for the listener. It is cleared and refilled on each delete, so the listener
	 * receives the same list object every time.
	 */
	private List<String> afterDeleteList = new ArrayList<String>();
	private void showDeleteConfirm(String title, String content, final int position) {
		confirmDialog = new ConfirmDialog(context, title, Html.fromHtml(content));
	    Button confirmButton = confirmDialog.findViewById(R.id.btn_msg_confirm);
	    confirmButton.setTextColor(context.getResources().getColor(R.color.color_212a32));
		confirmDialog.setCancelText(context.getString(R.string.str_cancel));
		confirmDialog.setConfirmText(context.getString(R.string.str_confirm));
		confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				// position was captured when the row was bound. The removal edits the list passed
				// to the constructor or setPictures, not a copy.
				pictures.remove(position);
				// Resetting to -1 lets getCount count the add cell again, unless four or more
				// pictures still remain.
				hiddenPosition = -1;
				notifyDataSetChanged();
				Logger.info("1111111","     56456132126465465456);  " +pictures.toString());
				List<String> remaining = new ArrayList<String>();
				for (int i=0;i<pictures.size();i++){
					remaining.add(pictures.get(i));
				}
				refreshAfterDelete(remaining);
			}

			@Override
			public void onCancel() {
				confirmDialog.dismiss();
			}
		});
		if (confirmDialog.isShowing()) {
	      confirmDialog.dismiss();
	    }
		confirmDialog.show();
	}

	private void refreshAfterDelete(List<String> data){
		afterDeleteList.clear();
		Logger.info("1111111","     data的数据);  " +data.toString());
		for (int i=0;i<data.size();i++){
			afterDeleteList.add(data.get(i));
			Logger.info("1111111","     data.get(i));  " +data.get(i));
		}
		Logger.info("1111111","     afterDeleteList集合数据);  " +afterDeleteList.toString());
		if (listener != null) {
			listener.onChanged(afterDeleteList);
		}
	}

	public String getPicture(int position) {
		return pictures != null ? pictures.get(position) : null;
	}

	public void setListener(OnPicturesChangedListener listener) {
		this.listener = listener;
	}

	public void setPictures(List<String> pictures) {
		this.pictures = pictures;
		this.notifyDataSetChanged();
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		this.notifyDataSetChanged();
	}

	/**
	 * -1 means no cell is collapsed and the add cell is counted.
	 */
	private int hiddenPosition = -1;

	public void setHiddenPosition(int hiddenPosition) {
		this.hiddenPosition = hiddenPosition;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		Logger.debug(TAG, "记录条数:" + (pictures == null ? 0 : pictures.size()));
		// with four pictures the extra "add" slot is no longer shown
		if(pictures != null && pictures.size()>=4){
			hiddenPosition = 4;
		}
		// A null list gives only the add cell; otherwise the add cell is counted only while
		// hiddenPosition is negative. For example, 2 pictures with hiddenPosition -1 give 3 cells,
		// the last being the add cell, while 4 pictures give 4 cells.
		return pictures == null ? 1 : (hiddenPosition < 0 ? pictures.size() + 1
				: pictures.size());
	}

	@Override
	public Object getItem(int position) {
		return this.getPicture(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			v = View.inflate(context,
					R.layout.item_list_upload_picture, null);
		}
		// A recycled view may have been set GONE for a hidden position, so its visibility is
		// restored before binding.
		v.setVisibility(View.VISIBLE);
		if (editMode == false) {
			// Outside edit mode every bind clears hiddenPosition, without notifying a rebind.
			this.hiddenPosition = -1;
		} else {
			if (position == hiddenPosition) {
				v.setVisibility(View.GONE);
				return v;
			}
		}
		ImageView photoView = v.findViewById(R.id.iv_bank_photo);
		TextView payTextView = v
				.findViewById(R.id.tv_bank_pay_photo);
		final ImageView deleteMarkView = v
				.findViewById(R.id.iv_delete_markView);
		// A fresh listener is set on each bind, so the dialog gets this cell's current position.
		deleteMarkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteConfirm(context.getString(R.string.str_hint),context.getString(R.string.str_is_delete_this_picture),position);
			}
		});

		if (pictures == null || pictures.size() == 0) {
			photoView.setImageBitmap(null);
			payTextView.setBackgroundResource(R.drawable.pic_common_add);
			payTextView.setText(context.getString(R.string.str_upload_picture));
			deleteMarkView.setVisibility(View.GONE);
		} else if (position < pictures.size()) {
			// Paths containing "http" are loaded asynchronously by ImageLoader; anything else is
			// decoded from a local file on the calling thread.
			if(pictures.get(position).contains("http")){
				ImageLoader.getInstance().displayImage(pictures.get(position), photoView, ImageOptions.noPlaceholderOptions());

			}else{
				photoView.setImageBitmap(BitmapFactory.decodeFile(pictures
						.get(position)));
			}

			payTextView.setBackgroundResource(0);
			payTextView.setText("");
			deleteMarkView.setVisibility(View.VISIBLE);
		} else {
			// A position at or past the end of the list is the add cell.
			photoView.setImageBitmap(null);
			payTextView.setBackgroundResource(R.drawable.pic_common_add);
			payTextView.setText(context.getString(R.string.str_upload_picture));
			deleteMarkView.setVisibility(View.GONE);
		}
		return v;
	}

	public interface OnPicturesChangedListener {
		void onChanged(List<String> pictures);
	}
}
