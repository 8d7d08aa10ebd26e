/*
 * Shows a read-only list of picture paths or URLs in the row layout of the upload screen, and
 * loads each image through the shared ImageLoader instance. No view holder is kept, so each bind
 * looks up its three child views again.
 */
package com.elmevan.exsd.business.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 
 * <p>文件描述：显示图片适配器
 * <p>Read-only view that reuses the upload row layout.
 */
public class PicturePreviewAdapter extends BaseAdapter {
	
	private Context context;
	private List<String> picturePaths;
	public PicturePreviewAdapter(Context context,List<String> picturePaths){
		this.context = context;
		this.picturePaths = picturePaths;
	}
	
	public String getPicturePath(int position){
		return picturePaths != null ? picturePaths.get(position) : null;
	}

	@Override
	public int getCount() {
		return picturePaths == null ? 0 : picturePaths.size();
	}

	@Override
	public Object getItem(int position) {
		return getPicturePath(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			v = View.inflate(context,
					R.layout.item_list_upload_picture, null);
		}
		ImageView photoView = v.findViewById(R.id.iv_bank_photo);
		TextView payTextView = v
				.findViewById(R.id.tv_bank_pay_photo);
		ImageView deleteMarkView = v
				.findViewById(R.id.iv_delete_markView);
		
		ImageLoader.getInstance().displayImage(picturePaths.get(position), photoView);

		// The shared layout carries an add-picture background, a caption and a delete mark.
		// Clearing and hiding them on every bind leaves only the photo, recycled rows included.
		payTextView.setBackgroundResource(0);
		payTextView.setText("");
		deleteMarkView.setVisibility(View.GONE);
		
		return v;
	}

}
