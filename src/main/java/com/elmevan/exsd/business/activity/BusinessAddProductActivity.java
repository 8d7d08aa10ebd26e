/*
 * Screen for creating a product. It collects a name, a price, a type, a group and pictures, and
 * shows the pictures in a grid that drops its add tile once four are held. Form contents are kept
 * as a draft in preferences: loadDraft reads them in initData, restoreDraft puts them into the
 * views in initViews, saveDraft writes them whenever the user leaves, and a successful add blanks
 * them. Submission is a chain: onCommitClicked validates, uploadPictures sends every local file,
 * handleUploadResponse maps the returned URLs back into picture order, and submitProduct posts the
 * product. Every network reply arrives through UiHandler, which routes each message code to its
 * handler on the activity.
 */
package com.elmevan.exsd.business.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.category.ExtraKeyProvider;
import com.elmevan.exsd.business.adapter.ShopGroupAdapter;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.keys.CommodityKeys;
import com.elmevan.exsd.business.vo.BusinessGroupVo;
import com.elmevan.exsd.business.vo.BusinessTypeVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.FileUploader;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.ListVo;
import com.elmevan.exsd.common.vo.UploadVo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加商品
 */
public class BusinessAddProductActivity extends BaseActivity {

	private RelativeLayout  rlyProductGroup, rlyEdit;
	private EditText etProductName, etProductPrice;
	private ListView listView;
	private TextView tvType,backButton,commitButton,titleView;
	/**
	 * productName, productPrice and productType are read from the views on each commit. The cached
	 * fields hold the draft read by loadDraft until restoreDraft copies them into the views.
	 */
	private String productName, productPrice, productType, cachedPicture, cachedName, cachedPrice, cachedType;
	/**
	 * groupId comes from the draft or from a tap in the group list, and typeId from the draft or
	 * the type picker. Both are sent with the product and saved in the draft.
	 */
	private int groupId, typeId;
	private Gson gson;
	private ShopGroupAdapter groupAdapter;
	private ConfirmDialog confirmDialog;
	/**
	 * Each entry is either an absolute local path starting with "/", which is still to be
	 * uploaded, or any other string, which is used as an image address as it is. loadDraft
	 * replaces the whole list when a draft holds pictures.
	 */
	private ArrayList<String> picturePaths;
	private List<BusinessGroupVo> groups;
	private LoadingDialog progressDialog;
	private List<BusinessTypeVo> types;
	private GridView gvPhoto;
	/**
	 * Rebuilt by buildUploadParams on each upload, in picture order. handleUploadResponse compares
	 * its size with the number of returned URLs.
	 */
	private LinkedHashMap<String, String> localPaths;
	private ProductImageAdapter imageAdapter;
	private ExtraKeyProvider keyProvider;
	/**
	 * Index passed to keyProvider when the chosen type is saved; it is set only in the picker's
	 * select listener.
	 */
	private int cacheKey;
    private OptionsPickerView<String> typePicker;
    private String selectedType;
    /**
     * Read from the intent extra "type" in initData. The value "1" changes what a tap on the last
     * grid cell does.
     */
    private String editMode;
    private Uri photoUri;

    /**
     * Receives every network reply. Its message codes must match the success and failure codes
     * passed with each request.
     */
    private UiHandler handler = new UiHandler(this);

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_commit: // 提交
				onCommitClicked();

				break;
			case R.id.rly_edit_group: // 编辑分组
				openEditGroup();

				break;
			case R.id.rly_product_group: // 商品类型
				showTypePicker();

				break;
			case R.id.tv_left: // 返回
				// Same path as the hardware back key, so the draft is saved either way.
				onExitRequested();
				break;
			}
		}
	};
    /**
     * 跳转到大图
     *
     * @param position
     */

    private void openPhotoPreview(int position) {
        // The viewer gets the whole path list plus the tapped index, so it can page through all
        // pictures, local or remote.
        Intent intent = new Intent(BusinessAddProductActivity.this, ShowBigPhotoActivity.class);
        intent.putStringArrayListExtra("photo", picturePaths);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * Request code shared by the album launch in checkStoragePermission and the matching branch of
     * onActivityResult.
     */
    private static final int REQUEST_PICK_PHOTO = 2;
    /**
     * 处理相册返回的图片并跳转到裁剪页面
     *
     * @param requestCode
     * @param data
     */
    private void handlePhotoResult(int requestCode, Intent data) {
        // Stays null if the resolver returns no row, and the crop screen then receives a null
        // path.
        String filePath = null;
        switch (requestCode) {
            case REQUEST_PICK_PHOTO:
                if (data == null) {
                    return;
                }
                photoUri = data.getData();
                if (photoUri == null) {
                    return;
                }
                break;
        }
        // Resolves the content URI to a file path through the MediaStore DATA column, so a path
        // rather than a URI is handed to the crop screen.
        String[] projection = {MediaStore.Images.Media.DATA};

        Cursor cursor = getContentResolver().query(photoUri, projection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);
        }
        // Closed whether or not a row was read.
        if (cursor != null) {
            cursor.close();
        }

        // 跳转到裁剪页面
        Intent intent = new Intent(BusinessAddProductActivity.this,
                PhotoCropActivity.class);
        intent.putExtra("bitmap", filePath);// 路径
        intent.putExtra("type", "1");// 类型
        intent.putExtra("scale", 12);// 比例
        // Request code 7 brings the cropped result back to the case 7 branch of onActivityResult,
        // which adds it to the grid.
        startActivityForResult(intent, 7);
    }

    /**
     * 处理店内商品类型列表
     */
    private void handleTypesResponse(Message msg){
        BaseVo<List<BusinessTypeVo>> vo = (BaseVo<List<BusinessTypeVo>>) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if("10000".equals(vo.getCode())){
            List<BusinessTypeVo> list = vo.getData();
            if (list!=null){
                // Types are appended, not replaced; requestTypes runs only once, from initData.
                types.addAll(list);
                typePicker = null;
            }
        }else {
            ToastUtil.show(this, vo.getMsg());
        }
    }

    /**
     * 添加图片
     *
     * @param path
     */
    private void addPicture(String path) {
        // The adapter reads picturePaths directly, so notifying it is enough to show the new cell.
        picturePaths.add(path);
        Logger.info("bitmapStr","添加产品图片的集合"+picturePaths.toString());
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * 弹出确认退出框
     *
     * @param title
     * @param msg
     */
    private void showConfirmDialog(String title, String msg) {
        // A new dialog is built on every call. Confirming finishes the activity; the draft was
        // already saved by onExitRequested.
        confirmDialog = new ConfirmDialog(BusinessAddProductActivity.this, title,
                Html.fromHtml(msg));
        confirmDialog.setConfirmTextColor(R.color.color_212a32);
        confirmDialog.setCancelText(getString(R.string.str_cancel));
        confirmDialog.setConfirmText(getString(R.string.str_sure_and_exit));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                finish();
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

    /**
     * 添加商品接口
     * @param urls
     */
    private void submitProduct(List<String> urls) {
        if (DeviceUtil.isNetworkAvailable(BusinessAddProductActivity.this)) {
            // Raw BaseVo, because handleAddResponse reads only the code and message of the reply.
            java.lang.reflect.Type responseType = new TypeToken<BaseVo>() {
            }.getType();

            RequestParams params = buildRequestParams(urls);

            // 225329 is posted on success and 225330 on failure. UiHandler routes them to
            // handleAddResponse and onAddError, and both hide the progress shown next.
            BusinessApi.getInstance().addCommodity(
                    handler, params,
                    225329,
                    225330,
                    responseType);
            showProgress();
        } else {
            ToastUtil.show(BusinessAddProductActivity.this, R.string.str_internet_error);
        }
    }

    /**
     * 创建请求参数
     * @return
     */
    private RequestParams buildRequestParams(List<String> urls){
        RequestParams params = new RequestParams(BusinessAddProductActivity.this);
        // A failing put is only logged, and the params built so far are still returned and sent.
        try{
            params.put(CommodityKeys.commodityNameKey,productName);
            params.put(CommodityKeys.commodityTypeIdKey,typeId);
            params.put(CommodityKeys.priceKey,productPrice);
            // Joins the URLs into one comma-separated value: toString gives "[a, b]", which
            // becomes "a,b". Any space inside a URL is removed too.
            params.put(CommodityKeys.commodityPicturesKey, urls.toString().replace("[", "").replace("]", "").replace(" ", ""));
            params.put("groupId",groupId);
        }catch (Exception e){
            Logger.debug(BusinessAddProductActivity.class.getSimpleName(),e.toString());
        }
        return params;

    }
    
    /**
     * 处理商品分组列表，去掉id为0的分组
     */
    private void handleGroupsResponse(Message msg) {
        // A null payload and a non-success code only show a toast, and the current list is kept.
        BaseListVo<BusinessGroupVo> listVo = (BaseListVo<BusinessGroupVo>) msg.obj;
        if (listVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(listVo.getCode())) {
            ListVo<BusinessGroupVo> vo = listVo.getData();
            if (vo != null) {
                groups.clear();
                // Removes every group with id 0 in place; the i-- rechecks the element that
                // shifted into slot i. For ids 0, 0, 5: remove at 0, recheck 0, remove again,
                // leaving only 5.
                for (int i = 0; i < vo.getList().size(); i++) {
                    if (vo.getList().get(i).getId() == 0) {
                        vo.getList().remove(i--);
                    }
                }
                groups.addAll(vo.getList());
                groupAdapter.notifyDataSetChanged();
                // Re-selects the group whose id matches groupId, which comes from the draft or an
                // earlier tap, so the highlight survives a reload.
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).getId() == groupId) groupAdapter.setSelectedPosition(i);
                }
            }
        } else {
            ToastUtil.show(this, listVo.getMsg());
        }
    }

	/**
	 * 商品图片适配器
	 */
	public class ProductImageAdapter extends BaseAdapter {


		public Bitmap getPhoto(int position) {
			if (picturePaths != null) {
				String path = picturePaths.get(position);
			}
			return null;

		}

		private Context context;
		/**
		 * A hiddenPosition of 0 or more drops the add tile from the count and, in hide mode,
		 * blanks the cell at that index. pendingPosition stays -1, so outside hide mode each
		 * getView resets hiddenPosition to -1.
		 */
		private int pendingPosition = -1, hiddenPosition = -1;
		/**
		 * Turned on when the crop screen returns OK without data; nothing here turns it off.
		 */
		private boolean hideMode = false;
		private ConfirmDialog deleteDialog;

		public ProductImageAdapter(Context context) {
			super();
			this.context = context;
		}

		public void setHideMode(boolean hideMode) {
			this.hideMode = hideMode;
		}

		public void setHiddenPosition(int hiddenPosition) {
			this.hiddenPosition = hiddenPosition;
		}


		/**
		 * Absolute local paths get a file URI for the image loader; anything else is passed
		 * through unchanged.
		 */
		private String makeImageSource(String path) {
			if (path.startsWith("/")) {
				return DeviceUtil.toFileUri(path);
			} else {
				return path;
			}
		}

		/**
		 * position is the cell index captured when the view was bound.
		 */
		private void confirmDelete(String title, String msg, final int position) {
			deleteDialog = new ConfirmDialog(context, title, Html.fromHtml(msg));
			deleteDialog.setConfirmTextColor(R.color.color_212a32);
			deleteDialog.setCancelText(context.getString(R.string.str_cancel));
			deleteDialog.setConfirmText(context
					.getString(R.string.str_confirm));
			deleteDialog.setListener(new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm() {
					// Clearing hiddenPosition brings the add tile back. With four pictures,
					// deleting one leaves three, and getCount returns 4, the last cell being the
					// add tile.
					picturePaths.remove(position);
					hiddenPosition = -1;
					notifyDataSetChanged();
				}

				@Override
				public void onCancel() {
					deleteDialog.dismiss();
				}
			});
			if (deleteDialog.isShowing()) {
				deleteDialog.dismiss();
			}
			deleteDialog.show();
		}

		@Override
		public int getCount() {
  			// Four or more pictures force hiddenPosition to 4 so the add tile is dropped. For
  			// example, two pictures with hiddenPosition -1 give 3 cells, and four pictures give 4
  			// cells.
  			if (picturePaths.size() >= 4) {
  				hiddenPosition = 4;
			}
			return picturePaths == null ? 1
					: hiddenPosition < 0 ? picturePaths.size() + 1
							: picturePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return getPhoto(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled views are reused, so visibility is reset in case the view was last used as
			// the gone cell.
			if (null == convertView) {
				convertView = View.inflate(context, R.layout.item_list_upload_picture,
                        null);
			}
			convertView.setVisibility(View.VISIBLE);

			if (!hideMode) {
				setHiddenPosition(pendingPosition);
			} else {
				// In hide mode, the cell at hiddenPosition is returned gone before any image or
				// listener is bound.
				if (position == hiddenPosition) {
					convertView.setVisibility(View.GONE);
					return convertView;
				}
			}

			ImageView ivPhoto = convertView.findViewById(R.id.iv_bank_photo);
			TextView tvMask = convertView.findViewById(R.id.tv_bank_pay_photo);
			ImageView ivDeleteMark = convertView.findViewById(R.id.iv_delete_markView);
			// The listener is rebound on each call, so it always deletes the position this view
			// now shows.
			ivDeleteMark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(context.getString(R.string.str_hint),
							context.getString(R.string.str_is_delete_this_picture), position);
				}
			});
			if (picturePaths != null && picturePaths.size() > 0) {
				// Positions past the last picture render the add tile without a delete mark.
				if (position < picturePaths.size()) {
					ivPhoto.setVisibility(View.VISIBLE);
               		String path = picturePaths.get(position);
               		
					ImageLoader.getInstance().displayImage(makeImageSource(path),ivPhoto);
					tvMask.setBackgroundResource(0);
					tvMask.setText("");
					ivDeleteMark.setVisibility(View.VISIBLE);
				} else {
					ivPhoto.setImageBitmap(null);
					ivPhoto.setVisibility(View.GONE);
					tvMask.setBackgroundResource(R.drawable.pic_common_add);
					tvMask.setText(context.getString(R.string.str_upload_picture));
					ivDeleteMark.setVisibility(View.GONE);
				}
			} else {
				ivPhoto.setImageBitmap(null);
				ivPhoto.setVisibility(View.GONE);
				tvMask.setBackgroundResource(R.drawable.pic_common_add);
				tvMask.setText(context.getString(R.string.str_upload_picture));
				ivDeleteMark.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * 请求商品类型列表
	 */
	private void requestTypes(){
        if (DeviceUtil.isNetworkAvailable(BusinessAddProductActivity.this)) {
            java.lang.reflect.Type responseType = new TypeToken<BaseVo
                    <List<BusinessTypeVo>>>() {
            }.getType();

            // Sent without parameters; replies come back as 225345 on success and 225348 on
            // failure.
            BusinessApi.getInstance().listCommodityTypes(
                    handler, null,
                    225345,
                    225348,
                    responseType);
        } else {
            ToastUtil.show(BusinessAddProductActivity.this, R.string.str_internet_error);
        }
    }

    /**
     * 处理图片上传结果，按本地图片顺序取回地址后提交商品
     */
	private void handleUploadResponse(Message msg){
        // Progress is hidden here and shown again by submitProduct once the add request is sent.
        hideProgress();
        UploadVo uploadVo = (UploadVo) msg.obj;
        if (uploadVo == null) {
            ToastUtil.show(this, R.string.str_upload_error);
        } else if ("10000".equals(uploadVo.getCode())) {
            ArrayList<String> uploadlist = uploadVo.getUrls();
            int k = 0;
            // Submits only if the server returned exactly one URL per uploaded file; otherwise the
            // add request is not sent.
            if (localPaths.size() == uploadlist.size()) {
            	ArrayList<String> sourceList = new ArrayList<>();
                // Walks the pictures in order and takes the next returned URL for each local path,
                // relying on buildUploadParams having sent the files in that same order. Pictures
                // that are not local paths add nothing to sourceList.
                for (int i=0 ; i<picturePaths.size();i++){
                    if(picturePaths.get(i).startsWith("/")){
						sourceList.add(uploadlist.get(k));
						k ++;
					}
                }
                Logger.info("bitmapStr","上传成功之后返回的urls"+uploadlist.toString());
                submitProduct(sourceList);
            } else {
                ToastUtil.show(this, R.string.str_upload_error);
            }

        } else {
            ToastUtil.show(this, R.string.str_upload_error);
        }
	}
	
	/**
     * 请求商品的分组列表
     */
    private void requestGroups(){
        if (DeviceUtil.isNetworkAvailable(BusinessAddProductActivity.this)) {
            java.lang.reflect.Type responseType = new TypeToken<BaseListVo<BusinessGroupVo>>() {
            }.getType();

            // Replies come back as 225335 on success and 225336 on failure. This is also called
            // from onResume, so the list reloads whenever the screen returns to the foreground,
            // for example after EditGroupActivity.
            BusinessApi.getInstance().listCommodityGroups(
                    handler, null,
                    225335,
                    225336,
                    responseType);
        } else {
            ToastUtil.show(BusinessAddProductActivity.this, R.string.str_internet_error);
        }
    }

    /**
     * 获取缓存数据
     */
	private void loadDraft() {
		// Reads the draft written by saveDraft. picturePaths is replaced only when non-empty
		// picture JSON was saved, so after a successful add, which stores "", the empty list from
		// initData is kept.
		cachedName = PrefsUtil.getString(this, "addProductName");
		cachedPrice = PrefsUtil.getString(this, "addProductPrice");
		cachedPicture = PrefsUtil.getString(this, "addProductPicture");
		if(!TextUtils.isEmpty(cachedPicture)){
			picturePaths = gson.fromJson(cachedPicture,
					new TypeToken<List<String>>() {
					}.getType());
		}

		cachedType = PrefsUtil.getString(this, "addProductType");
		// Ids are stored as strings and parsed back with StringUtil.toInt.
		typeId = StringUtil.toInt(PrefsUtil.getString(this, "addProductTypeId"));
		groupId = StringUtil.toInt(PrefsUtil.getString(this, "addProductGroupId"));
	}
	/**
	 * 获取店内商品类型列表请求失败
	 */
      private void onTypesError(){
          ToastUtil.show(this, R.string.str_server_error);
      }
    /**
     * 请求失败
     */
    private void onGroupsError(){
        ToastUtil.show(this, R.string.str_server_error);
    }
    /**
     * 请求失败
     */
    private void onAddError(){
        // Hides the progress shown by submitProduct.
        hideProgress();
        ToastUtil.show(this, R.string.str_add_product_fail);
    }
    /**
     * 提交按钮
     */
    private void onCommitClicked(){
        productName = etProductName.getText().toString().trim();
        productPrice = etProductPrice.getText().toString().trim();
        productType = tvType.getText().toString();
         // Checks run in order and only the first failure is reported. The type is checked by its
         // label text, not by typeId.
         if(TextUtils.isEmpty(productName)){// 名称不能为空
            ToastUtil.show(this, getString(R.string.str_product_name_not_empty));
        }else if(TextUtils.isEmpty(productPrice)){// 价格不能为空
            ToastUtil.show(this, getString(R.string.str_product_price_not_empty));
        }else if(TextUtils.isEmpty(productType)){ // 类型不能为空
            ToastUtil.show(this, getString(R.string.str_product_type_not_empty));
        }else if(null == picturePaths || picturePaths.size() == 0) {// 图片不能为空
            ToastUtil.show(this, getString(R.string.str_product_picture_not_empty));
        }else{
        	// Pictures are always uploaded first; the add request is sent from the upload reply.
        	uploadPictures();
        }

    }
    /**
     * 上传图片的接口
     */
    private void uploadPictures(){
        if (DeviceUtil.isNetworkAvailable(BusinessAddProductActivity.this)) {
            java.lang.reflect.Type responseType = new TypeToken<UploadVo>() {
            }.getType();

            HashMap<String, Object> params = buildUploadParams();
			Logger.info("bitmapStr","获取参数"+params.toString());
            // Files go under the "pictureFile" field; 4097 is posted on success and 4098 on
            // failure.
            FileUploader.getInstance().upload(handler, "pictureFile", params,
                    4097,
                    4098,
                    responseType);
            // Progress stays up until handleUploadResponse or onUploadError hides it.
            showProgress();
        } else {
            ToastUtil.show(BusinessAddProductActivity.this, R.string.str_internet_error);
        }
    }

    private HashMap<String, Object> buildUploadParams(){
    	// Reset on every upload, so its size reflects only the current pictures.
    	localPaths = new LinkedHashMap<>();
		for (int k = 0; k < picturePaths.size(); k ++) {
			String path = picturePaths.get(k);	//获取本地图片的地址
			if (path.startsWith("/")) {
				// The key appends the list index, so the same path at two positions is still sent
				// twice: "/a.jpg" at 0 and 2 gives the keys "/a.jpg0" and "/a.jpg2".
				localPaths.put(path+k, path);
				Logger.info("bitmapStr","获取参数111"+path);
			}
		}

		// LinkedHashMap keeps the upload in picture order, which handleUploadResponse depends on.
		HashMap<String, Object> params = new LinkedHashMap<>();
		try {
			for (Map.Entry<String, String> entry : localPaths.entrySet()) {
				String localPath = entry.getValue();
				params.put(entry.getKey(), new File(localPath));
			}
		} catch (Exception e) {
			Logger.debug(BusinessAddProductActivity.class.getSimpleName(), e.toString());
		}
		return params;
	}
    
    /**
     * 请求失败
     */
    private void onUploadError(){
        // Hides the progress shown by uploadPictures.
        hideProgress();
        ToastUtil.show(this, R.string.str_upload_error);
    }

    /**
     * 获取本地存储读写权限
     */
    private void checkStoragePermission() {
        // Below API 23, storage permission is granted at install, so the album opens directly.
        if (Build.VERSION.SDK_INT >= 23){
            if (!DeviceUtil.hasPermission
                    (this,"android.permission.WRITE_EXTERNAL_STORAGE")){
                // Asks for the permission with request code 4; this path does not open the album.
                requestStoragePermission();
            } else {
                DeviceUtil.openAlbum(this,
                        REQUEST_PICK_PHOTO);
            }
        }else {
            DeviceUtil.openAlbum(this,
                    REQUEST_PICK_PHOTO);
        }
    }

    /**
     * 请求本地存储读写权限
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions
                (this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},4);
    }

    /**
     * 编辑分组
     */
    private void openEditGroup() {
        Intent intent = new Intent(this, EditGroupActivity.class);
        startActivity(intent);
    }

    /**
     * 显示商品类型选择器
     */
    private void showTypePicker() {
        // The picker is built from the types loaded at the tap; types that arrive later drop it,
        // so the next tap builds it again with them.
        if (typePicker == null) {
            createTypePicker();
        }
        typePicker.show();
    }

    /**
     * 创建选择器
     */
    private void createTypePicker() {
        Context context = BusinessAddProductActivity.this;
        final ArrayList<String> typeNames = new ArrayList<>();
        // Names are copied in the order of types, so a picker index is also an index into types.
        if (types != null && types.size() != 0){
            for (int i = 0; i < types.size(); i ++){
                typeNames.add(types.get(i).getTypeName());
            }
        }

        typePicker = new OptionsPickerView<>(context);
        typePicker.setPicker(typeNames);
        typePicker.setCyclic(false);
        typePicker.setCancelable(true);

        // When the saved name is absent or the list is empty, indexOf gives -1 and Math.max
        // selects position 0.
        String savedType = PrefsUtil.getString(context, "type");
        // The initial selection is the position of the type name saved in the "type" preference.
        typePicker.setSelectOptions(Math.max(0, typeNames.indexOf(savedType)));
        typePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int pos1, int pos2, int pos3) {
                // Passed to keyProvider.getExtraKey to get the preference key under which the
                // chosen type name is saved.
                cacheKey = 5;
                selectedType = StringUtil.toStr(typeNames.get(pos1));
                // The id is taken from types at the same index as the chosen name.
                typeId = types.get(pos1).getId();
                saveSelectedType();
            }
        });
    }

    /**
     * 保存并显示所选类型
     */
    private void saveSelectedType() {
        if (!TextUtils.isEmpty(selectedType)) {
            // Skipped when the chosen name is empty, so the label and the saved value stay
            // unchanged.
            String key = keyProvider.getExtraKey(cacheKey);
            PrefsUtil.putString(BusinessAddProductActivity.this, key, selectedType);
            showSelectedType();
        }
    }

    /**
     * 显示类型
     */
    private void showSelectedType() {
       tvType.setText(selectedType);
    }

    /**
     * 显示进度项
     */
    private void showProgress() {
        // One dialog is created lazily and reused for both the upload and the add.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(BusinessAddProductActivity.this);
        }
        progressDialog.show();
    }

    /**
     * 隐藏进度条
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

	/**
	 * 返回时缓存商品信息，有内容时确认是否退出
	 */
    private void onExitRequested() {
    	// The draft is saved before deciding, so it persists even when the user confirms leaving.
    	saveDraft();
    	// Leaves at once only if every field and the picture list are empty; otherwise asks first.
    	if (TextUtils.isEmpty(etProductName.getText())
				&& TextUtils.isEmpty(etProductPrice.getText())
				&& TextUtils.isEmpty(tvType.getText())
				&& picturePaths.size() == 0) {
			finish();
		} else {
			showConfirmDialog(
					getString(R.string.str_hint),
					getString(R.string.str_is_sure_exit_add_product));
		}
	}

    /**
     * 商品信息缓存
     */
    private void saveDraft(){
		// Pictures are stored as a JSON array, which loadDraft reads back with a List<String> type
		// token.
		String imagePaths = new Gson().toJson(picturePaths);
		PrefsUtil.putString(this, "addProductPicture",imagePaths);
		PrefsUtil.putString(this, "addProductName", StringUtil.toStr(etProductName.getText()));
		String price = StringUtil.toStr(etProductPrice.getText());
		PrefsUtil.putString(this, "addProductPrice",price);
		PrefsUtil.putString(this, "addProductType",tvType.getText().toString());
		PrefsUtil.putString(this, "addProductTypeId", String.valueOf(typeId));
		PrefsUtil.putString(this, "addProductGroupId", String.valueOf(groupId));
    }

    /**
     * Must run before initViews: loadDraft fills the cached fields and picturePaths that
     * restoreDraft and the adapters read, and groups must exist before the group adapter binds to
     * it.
     */
    public void initData() {
    	editMode = getIntent().getStringExtra("type");
		gson = new Gson();
		keyProvider = new ExtraKeyProvider(this);
		picturePaths = new ArrayList<>();
		groups = new ArrayList<BusinessGroupVo>();
      	 types = new ArrayList<>();
		loadDraft();
        requestGroups();
        requestTypes();
    }

    public void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.str_business_add));
        backButton = findViewById(R.id.tv_left);
        backButton.setOnClickListener(clickListener);
        etProductName = findViewById(R.id.et_product_name);
        etProductPrice = findViewById(R.id.et_product_price);
        tvType = findViewById(R.id.tv_type);
        rlyProductGroup = findViewById(R.id.rly_product_group);
        rlyProductGroup.setOnClickListener(clickListener);
        rlyEdit = findViewById(R.id.rly_edit_group);
        rlyEdit.setOnClickListener(clickListener);
        commitButton = findViewById(R.id.tv_commit);
        commitButton.setOnClickListener(clickListener);
        gvPhoto = findViewById(R.id.grid_view);
        // The last visible child counts as the add tile. With editMode "1", more than three
        // pictures means that cell is a picture, so it opens the preview; otherwise the album
        // opens. Any other tap previews the tapped picture.
        gvPhoto.setOnItemClickListener((parent, view, position, id) -> {
            if(position == parent.getChildCount()-1){
				if (editMode.equals("1")) {
					if (picturePaths.size() > 3) {
						openPhotoPreview(position);
					}else {
						if(picturePaths.size() > 2){
							// With three pictures the add tile sits at 3, so hiddenPosition
							// becomes 4.
							imageAdapter.setHiddenPosition(position+1);
						}
						checkStoragePermission();
					}
				} else {
					if(picturePaths.size() > 2){
						imageAdapter.setHiddenPosition(position+1);
					}
					checkStoragePermission();
				}
            } else {
                openPhotoPreview(position);
            }
        });
        listView = findViewById(R.id.list_view);

        groupAdapter = new ShopGroupAdapter(this,groups);
        listView.setAdapter(groupAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // groups is the same list the adapter shows, so the tap index maps directly to a
            // group; groupId is what gets submitted.
            groupId = groups.get(position).getId();
            groupAdapter.setSelectedPosition(position);
        });

        restoreDraft();
    }

	/**
	 * 恢复商品缓存，图片，名字，等信息
	 */
    private void restoreDraft(){
		// Only view text is restored; selectedType is not, so the type label returns only through
		// cachedType.
		etProductName.setText(StringUtil.toStr(cachedName));
		etProductPrice.setText(StringUtil.toStr(cachedPrice));
		tvType.setText(StringUtil.toStr(cachedType));
		// 先绑定GridView适配器
		imageAdapter = new ProductImageAdapter(this);
		gvPhoto.setAdapter(imageAdapter);
	}

	/**
	 * 重写页面返回
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_PICK_PHOTO:
            // A cancelled album pick returns without touching the grid.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            handlePhotoResult(requestCode, data);
            break;
        case 7:// 裁剪完成，拿到本地路径
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            
            // An OK crop result without data switches the adapter into hide mode, which hides the
            // cell at hiddenPosition.
            if (data == null){
            	imageAdapter.setHideMode(true);
            	return;
            }
            // The "result" extra holds the cropped file's local path, which is added as a new
            // picture to upload.
            String croppedPath = data.getStringExtra("result");
            addPicture(croppedPath);
            
            break;

     
        default:
            break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_product_edit);
		initData();
		initViews();
	}
	/**
	 * 重写返回按钮的方法
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onExitRequested();
				break;
		}
		// Returns false for every key without calling super, after the back key has run
		// onExitRequested.
		return false;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so groups are requested twice on first show;
		// handleGroupsResponse clears the list before filling it.
		requestGroups();
	}
	/**
     * 自定义handler
     *
     */
    private static class UiHandler extends WeakHandler<BusinessAddProductActivity> {

        public UiHandler(BusinessAddProductActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(BusinessAddProductActivity owner, Message msg) {
            // Codes are paired per request as success and failure: 4097/4098 upload, 225329/225330
            // add, 225335/225336 groups, 225345/225348 types.
            switch (msg.what) {
            case 4097:
                owner.handleUploadResponse(msg);

                break;
            case 4098:
                owner.onUploadError();

                break;
            case 225329:
                owner.handleAddResponse(msg);

                break;
            case 225330:
                owner.onAddError();

                break;
            case 225335:
                owner.handleGroupsResponse(msg);

                break;
            case 225336:
                owner.onGroupsError();

                break;
		case 225345:
			owner.handleTypesResponse(msg);

			break;
		case 225348:
			owner.onTypesError();

			break;
            }
        }
    }
	/**
	 * 商品添加成功
	 *
	 * @param msg
	 */
	private void handleAddResponse(Message msg) {

		// Hides the progress shown by submitProduct before the reply is checked.
		hideProgress();

		BaseVo vo = (BaseVo) msg.obj;
		if (vo == null) {
			ToastUtil.show(this, R.string.str_add_product_fail);
		} else if ("10000".equals(vo.getCode())) {
			// Clears all draft keys so the next visit starts with an empty form.
			PrefsUtil.putString(this, "addProductName", "");
			PrefsUtil.putString(this, "addProductPrice", "");
			PrefsUtil.putString(this, "addProductPicture", "");
			PrefsUtil.putString(this, "addProductType", "");
			PrefsUtil.putString(this, "addProductTypeId", "");
			PrefsUtil.putString(this, "addProductGroupId", "");

			ToastUtil.show(this, R.string.str_add_product_suceess);
			// Finishing here bypasses onExitRequested, so the just-blanked draft is not rewritten.
			finish();
		}
	}


}
