/*
 * Shows a product passed in the intent either for editing or, when its status string is "2" or
 * "3", for viewing only. onCreate reads the product and status, initData creates the lists and
 * asks for commodity types, and initView wires the widgets, fills them from the product and asks
 * for groups, which are asked for again on every resume. Each reply comes back through
 * ActivityHandler, keyed by the codes handed to that request. On commit the fields are checked,
 * and photo strings without "http" are uploaded first. The returned URLs are appended after the
 * kept remote ones and sent with the fields in a single update request.
 */
package com.elmevan.exsd.business.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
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
import com.elmevan.exsd.business.adapter.UploadPictureAdapter;
import com.elmevan.exsd.business.adapter.PicturePreviewAdapter;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.keys.CommodityKeys;
import com.elmevan.exsd.business.vo.BusinessGroupVo;
import com.elmevan.exsd.business.vo.BusinessProductVo;
import com.elmevan.exsd.business.vo.BusinessTypeVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.FileUploader;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.StateNotifier;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.ListVo;
import com.elmevan.exsd.common.vo.UploadVo;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑商品的Activity
 */
public class BusinessEditProductActivity extends BaseActivity {

    /**
     * Built lazily by showTypePicker and set back to null whenever types arrive, so the next tap
     * rebuilds it with the fuller list.
     */
    private OptionsPickerView<String> typePicker; // 选择器
    private ExtraKeyProvider pickerKeyHelper;
    private List<String> dataList;
    private GridView photoGrid;
    private TextView titleText;
    private TextView backText;
    private EditText productNameEdit, productPriceEdit;
    private TextView typeText;
    /**
     * Handed to pickerKeyHelper to get the preference key for the chosen type name; it is set only
     * in the picker's select callback.
     */
    private int pickerType;
    private String selectedTypeName;
    private ListView groupListView;
    private BusinessProductVo product;
    private List<BusinessGroupVo> groupList;
    private List<BusinessTypeVo> typeList;
    /**
     * Holds both remote URLs and local file paths; in edit mode the adapter's onChanged replaces
     * it with the adapter's own list.
     */
    private List<String> photoList; // 商品图片
    private ShopGroupAdapter groupAdapter;
    /**
     * Filled by buildUploadFiles; its size is compared with the number of URLs the upload reply
     * returns.
     */
    private LinkedHashMap<String, String> uploadPathMap;
    private List<String> localPhotos; // 上传的图片地址列表
    private List<String> remotePhotos; // 编辑商品时,返回的图片地址列表

    private UploadPictureAdapter photoAdapter;
    private ImageView groupArrowImage;
    private TextView editGroupText;
    private ImageView arrowImage;
    private String status; // 商品状态,为2或3时只能查看
    /**
     * Captured in commit and read again in onPhotosUploaded, because the upload finishes
     * asynchronously and the fields may change meanwhile.
     */
    private String productName, productPrice, productType; // 编辑产品的输入信息

    /**
     * Starts as the product's group and changes when a row in the group list is tapped; it is sent
     * as "groupId" on submit.
     */
    private int groupId; //传过来的产品的groupId
    /**
     * Starts as the product's type and is replaced by the picker selection; buildEditParams reads
     * this field, not an argument.
     */
    private int typeId; // 商品的分类ID

    /**
     * Passed to every BusinessApi and FileUploader call so that replies reach onMessage with this
     * activity.
     */
    private ActivityHandler handler = new ActivityHandler(this);

    /**
     * Dispatches each reply by msg.what to the matching callback, and its msg.obj carries the
     * parsed body that the callback casts.
     */
    private static class ActivityHandler extends WeakHandler<BusinessEditProductActivity> {
        public ActivityHandler(BusinessEditProductActivity reference) {
            super(reference);
        }

        @Override
        public void onMessage(BusinessEditProductActivity activity, Message msg) {
            // These codes must match the success and failure codes passed to the BusinessApi and
            // FileUploader calls below. A message with any other code is ignored.
            switch (msg.what) {
                case 225345:  // 商品分类类型查询成功
                    activity.onTypesLoaded(msg);
                    break;
                case 225348:   // 商品分类类型查询失败
                    activity.onTypesLoadError();
                    break;

                case 225335:  // 商品分组查询成功
                    activity.onGroupsLoaded(msg);
                    break;
                case 225336:   // 商品分组查询失败
                    activity.onGroupsLoadError();
                    break;

                case 225329:  // 修改商品信息后服务器返回成功
                    activity.onProductUpdated(msg);
                    break;
                case 225330:  // 修改商品信息后服务器返回异常
                    activity.onProductUpdateError();
                    break;
                case 4097: // 图片上传成功
                    activity.onPhotosUploaded(msg);
                    break;
                case 4098: // 图片上传失败
                    activity.onUploadError();
                    break;
            }
        }
    }


    /**
     * 编辑商品 请求参数
     */
    private RequestParams buildEditParams(int id, String commodityName,
                                         String price, List<String> pictureUrls) {
        // typeId, groupId and status come from fields, while the rest come from the arguments.
        RequestParams params = new RequestParams(this);
        try {
            params.put("id", id);
            params.put(CommodityKeys.commodityNameKey, commodityName);
            params.put(CommodityKeys.commodityTypeIdKey, typeId);
            params.put(CommodityKeys.priceKey, price);
            // 上传的图片资源地址,多张以逗号隔开
            params.put(CommodityKeys.commodityPicturesKey, pictureUrls.toString().replace("[", "")
                    .replace("]", "").replace(" ", ""));
            params.put("groupId", groupId);
            params.put("status", status);

            Logger.info("photo","编辑商品的参数" + params.toString());
        } catch (Exception e) {
            // A failing put is only logged, and the params filled so far are still returned and
            // sent.
            Logger.error("BusinessAddProductActivity", e.toString());
        }
        return params;
    }


    private LoadingDialog loadingDialog;
    private StateNotifier.StateListener dataChangeListener; //当数据发生变化时,通知该监听器
    private List<String> localGroups = new ArrayList<>();
    private RelativeLayout typeLayout;
    private RelativeLayout editGroupLayout;

    /**
     * Must run after initData, because the group adapter is built on groupList and the mode checks
     * read status, which onCreate sets.
     */
    public void initView() {

        titleText = findViewById(R.id.tv_title); // 标题
        if (status.equals("2") || status.equals("3")) {
            titleText.setText(getString(R.string.str_business_product_info));

        } else {
            titleText.setText(getString(R.string.str_business_edit));
        }

        backText = findViewById(R.id.tv_left);
        backText.setOnClickListener(clickListener);

        productNameEdit = findViewById(R.id.et_product_name); // 输入商品名称
        productPriceEdit = findViewById(R.id.et_product_price); // 输入商品价格
        typeText = findViewById(R.id.tv_type); // 选择商品类型


        // 选择分类
        typeLayout = findViewById(R.id.rly_product_group);
        typeLayout.setOnClickListener(clickListener);

        // 编辑分类分组
        editGroupLayout = findViewById(R.id.rly_edit_group);
        editGroupLayout.setOnClickListener(clickListener);

        groupArrowImage = findViewById(R.id.iv_arrow_right_two);
        arrowImage = findViewById(R.id.iv_arrow_right);

        editGroupText = findViewById(R.id.tv_edit);
        commitText = findViewById(R.id.tv_commit);
        commitText.setOnClickListener(clickListener); // 提交修改

        photoGrid = findViewById(R.id.grid_view);
        // In view-only mode every tap opens the large photo; in edit mode only the last visible
        // cell may open the gallery.
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (status.equals("2") || status.equals("3")) {
                    showBigPhoto(position);
                } else {

                    // With more than three photos the last cell is a photo and is shown large.
                    // Otherwise it acts as the add slot and opens the gallery.
                    if (position == parent.getChildCount() - 1) {
                        if (photoList.size() > 3) {
                            showBigPhoto(position);
                        } else {
                            // 先点击加号添加图片
                            if (photoList.size() > 2) {
                                // With exactly three photos the position after the tapped cell
                                // goes to setHiddenPosition before picking; handleCropResult sets
                                // it back to -1 if the crop returns no data.
                                photoAdapter.setHiddenPosition(position + 1);
                            }
                            pickPhoto();
                        }
                    } else {
                        showBigPhoto(position);
                    }
                }
            }
        });


        groupListView = findViewById(R.id.list_view);

        groupAdapter = new ShopGroupAdapter(this, groupList);
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                //如果item的位置被选中,获取该分组的id
                groupId = groupList.get(position).getId();
                groupAdapter.setSelectedPosition(position);
            }
        });

        // Together with onResume this sends two group requests on first display; each reply clears
        // groupList before refilling, so the rows are not doubled.
        requestProductGroups();

        // The mode must be applied first, and fillProductInfo then picks the grid adapter by the
        // same status test.
        initViewState();
        fillProductInfo();
    }


    /**
     * Registers the change listener, which onDestroy removes, and creates the lists before
     * initView hands groupList to its adapter.
     */
    public void initData() {
        pickerKeyHelper = new ExtraKeyProvider(this);
        initDataChangeListener();
        StateNotifier.getInstance().addListener(dataChangeListener);

        // 本地数据
        dataList = new ArrayList<>();
        groupList = new ArrayList<>();
        typeList = new ArrayList<>();
        photoList = new ArrayList<>();
        // Until this reply arrives typeList is empty, so a picker opened earlier has no items; the
        // reply nulls it so the next tap rebuilds it.
        requestProductTypes();
    }

    /**
     * 根据传过来的类型,进行不同初始化方式
     */
    private void initViewState() {
        // View-only mode makes the text fields unfocusable, disables both tappable rows, hides the
        // arrows, the group list and the commit button, and shows the product's group name in
        // place of the edit label.
        if (status.equals("2") || status.equals("3")) {
            productNameEdit.setFocusable(false);
            productPriceEdit.setFocusable(false);
            typeLayout.setEnabled(false);
            groupArrowImage.setVisibility(View.INVISIBLE);
            arrowImage.setVisibility(View.INVISIBLE);
            editGroupText.setText(product.getGroupName());
            editGroupLayout.setEnabled(false);

            groupListView.setVisibility(View.GONE);
            commitText.setVisibility(View.GONE);
        } else {
            productNameEdit.setFocusable(true);
            productPriceEdit.setFocusable(true);
            typeLayout.setEnabled(true);
            groupArrowImage.setVisibility(View.VISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            editGroupText.setText(getString(R.string.str_shop_edit));
            editGroupLayout.setEnabled(true);

            groupListView.setVisibility(View.VISIBLE);
            commitText.setVisibility(View.VISIBLE);
        }
    }


    private void fillProductInfo() {
        if (TextUtils.isEmpty(product.getCommodityName())) {
            productNameEdit.setText("");
        } else {
            productNameEdit.setText(product.getCommodityName());
        }


        // A negative price leaves the field empty, so commit would then refuse to submit until a
        // price is entered.
        if (product.getPrice() >= 0.0) {
            productPriceEdit.setText(product.getPrice() + "");
        }

        typeText.setText(product.getTypeName());
        Logger.info("photo", "分类名称       " + product.getTypeName());

        // Existing attachment paths go into photoList; at commit the ones containing "http" are
        // kept as they are rather than uploaded again.
        if(product.getCommodityAffixEntityList() != null){
            for (int i = 0; i < product.getCommodityAffixEntityList().size(); i++) {
                Logger.info("photo", "编辑产品界面  获取到的图片列表数据   " + product.getCommodityAffixEntityList().get(i).getFilePath());
                photoList.add(product.getCommodityAffixEntityList().get(i).getFilePath());
            }
        }

        // View-only mode uses a preview adapter with no listener, so photoAdapter stays null; grid
        // taps in that mode never reach pickPhoto.
        if (status.equals("2") || status.equals("3")) {
            PicturePreviewAdapter previewAdapter = new PicturePreviewAdapter(this, photoList);
            photoGrid.setAdapter(previewAdapter);
        } else {
            // 添加和开启图片选择逻辑
            photoAdapter = new UploadPictureAdapter(this, photoList);
            photoGrid.setAdapter(photoAdapter);
            photoAdapter.setListener(new UploadPictureAdapter.OnPicturesChangedListener() {
                @Override
                public void onChanged(List<String> paths) {
                    // From this point photoList is the adapter's list, so crop results appended
                    // later go into the same list the adapter shows.
                    photoList = paths;
                }
            });
        }
    }

    /**
     * 获取商品分类
     */
    private void requestProductTypes() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type token = new TypeToken<BaseVo<
                    List<BusinessTypeVo>>>() {
            }.getType();
            // The token describes BaseVo<List<BusinessTypeVo>>, matching the casts in
            // onTypesLoaded; no request params are sent.
            BusinessApi.getInstance().listCommodityTypes(handler, null, 225345, 225348, token);

        } else {
            // When offline only a toast is shown, and the types are not asked for again during
            // this screen's life.
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * 获取分组的请求
     */
    private void requestProductGroups() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type token = new TypeToken<BaseListVo<
                    BusinessGroupVo>>() {
            }.getType();
            // The token describes BaseListVo<BusinessGroupVo>, matching the casts in
            // onGroupsLoaded.
            BusinessApi.getInstance().listCommodityGroups(handler, null, 225335, 225336, token);
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    private void initDataChangeListener() {
        // Only the "LocalData" key is handled, and notifications with any other key are ignored.
        dataChangeListener = new StateNotifier.StateListener() {
            @Override
            public void onChanged(Object object, String key) {
                switch (key) {
                    case "LocalData":
                        onLocalDataChanged(object);
                        break;
                }
            }
        };
    }

    // 响应分组更改的监听
    private void onLocalDataChanged(Object o) {
        // The delivered object is taken as a List<String> without a check.
        localGroups = (List<String>) o;
    }


    // -----------------------------------------------------------------------------------------------------------------
    // 响应的回调
    private void onTypesLoaded(Message msg) {
        BaseVo bean = (BaseVo) msg.obj;
        if (bean == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            // Only the code "10000" counts as success; any other code shows the server's message.
            if ("10000".equals(bean.getCode())) {
                List<BusinessTypeVo> list = (List<BusinessTypeVo>) bean.getData();
                if (list != null) {
                    // New types are appended to what typeList already holds; the picker is dropped
                    // so it is rebuilt with them.
                    typeList.addAll(list);
                    typePicker = null;
                }
            } else {
                ToastUtil.show(this, bean.getMsg());
            }

        }
    }

    private void onTypesLoadError() {
        ToastUtil.show(this, R.string.str_server_error);
    }


    private void onGroupsLoaded(Message msg) {
        BaseListVo bean = (BaseListVo) msg.obj;
        if (bean == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(bean.getCode())) {
                ListVo list = (ListVo) bean.getData();
                if (list != null) {
                    groupList.clear();


                    //获取list之后,将id=0的分组移除
                    for (int i = 0; i < list.getList().size(); i++) {
                        if (0 == ((BusinessGroupVo) list.getList().get(i)).getId()) {
                            list.getList().remove(i--);
                        }
                    }
                    groupList.addAll(list.getList());
                    groupAdapter.notifyDataSetChanged();
                    // The reply may come after the user tapped a row; the selection is then reset
                    // to the current groupId, or to -1 when no group matches.
                    int position = findSelectedGroupPosition();
                    // 选中当前商品所在的分组
                    groupAdapter.setSelectedPosition(position);
                }
            } else {
                ToastUtil.show(this, bean.getMsg());
            }

        }
    }

    /**
     * 根据商品的groupId 获取被选中分组的位置
     */
    private int findSelectedGroupPosition() {
        Logger.info("business", "分组列表的数据" + groupList.toString());
        // Scans the whole list and keeps the last match, so for groupId 7 and ids [3, 7] it
        // returns 1, and it returns -1 when nothing matches.
        int position = -1;
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).getId() == groupId) {
                Logger.info("business", "初始化被选中的位置" + i);
                position = i;
            }
        }

        return position;
    }


    private void onGroupsLoadError() {
        ToastUtil.show(this, R.string.str_server_error);
    }


    /**
     * 编辑完成返回 状态码
     */
    private void onProductUpdated(Message msg) {
        // The dialog is closed before the result is read; on success the screen finishes, and on
        // failure it stays open so the user can commit again.
        dismissLoading();
        BaseVo bean = (BaseVo) msg.obj;
        if (bean == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(bean.getCode())) {
                ToastUtil.show(this, R.string.str_edit_product_suceess);
                finish();
            } else {
                ToastUtil.show(this, bean.getMsg());
            }

        }
    }


    private void onProductUpdateError() {
        dismissLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }


    /**
     * 将本地图片路径转换为要上传的文件
     */
    private HashMap<String, Object> buildUploadFiles(List<String> paths) {
        // Each key is the path followed by its index, so the same file picked twice still gives
        // two entries ("/a.jpg0", "/a.jpg1"), and the linked map keeps list order.
        uploadPathMap = new LinkedHashMap<>();
        for (int i = 0; i < paths.size(); i++) {
            uploadPathMap.put(paths.get(i) + i, paths.get(i));
        }

        HashMap<String, Object> map = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, String> entry : uploadPathMap.entrySet()) {
                String value = entry.getValue();
                // Creating a File does not check that the path exists.
                File file = new File(value);
                map.put(entry.getKey(), file);
            }
        } catch (Exception e) {
            Logger.error("BusinessAddProductActivity", e.toString());
        }
        return map;
    }

    /**
     * 上传图片的请求
     */
    private void uploadPhotos(List<String> list) {

        // A photo counts as remote when "http" appears anywhere in its string; both lists keep the
        // order the photos had in photoList.
        localPhotos = new ArrayList<>();
        remotePhotos = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).contains("http")) {
                remotePhotos.add(list.get(i));
            } else {
                localPhotos.add(list.get(i));
            }
        }

        // With no local photos the upload is skipped, and the update carries only the remote URLs
        // that mergePhotoUrls returns.
        if (localPhotos == null || localPhotos.size() == 0) {
            // 没有本地图片,直接提交
            submitProduct(localPhotos, productName, productPrice);
        } else {
            if (DeviceUtil.isNetworkAvailable(this)) {
                Type token = new TypeToken<UploadVo>() {}.getType();
                HashMap<String, Object> files = buildUploadFiles(localPhotos);
                FileUploader.getInstance().upload(handler, "pictureFile",
                        files, 4097,
                        4098,
                        token);
                // The loading dialog opens only once the upload has been sent; onPhotosUploaded or
                // onUploadError closes it.
                showLoading();
            } else {
                ToastUtil.show(this, R.string.str_internet_error);
            }
        }
    }

    private void onUploadError() {
        dismissLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * 上传成功后回调
     */
    private void onPhotosUploaded(Message msg) {
        dismissLoading();

        UploadVo bean = (UploadVo) msg.obj;
        if (bean == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(bean.getCode())) {
                ArrayList<String> urls = bean.getUrls();
                // The count of returned URLs must equal the number of files sent, or nothing is
                // submitted and an upload error is shown.
                if (uploadPathMap.size() != urls.size()) {
                    ToastUtil.show(this, R.string.str_upload_error);
                } else {
                    // 提交商品信息
                    Logger.info("photo", "上传成功后返回的图片" + urls.toString());
                    // Name and price come from the values commit saved, not from the text fields
                    // as they are now.
                    submitProduct(urls, productName, productPrice);
                }
            }
        }
    }

    /**
     * 上传到服务器
     */
    private void submitProduct(List<String> urls, String name, String price) {

        // Remote URLs come first and the newly uploaded ones follow, so [http1, /local, http2] is
        // sent as http1, http2 and then the URL for /local.
        List<String> list = mergePhotoUrls(urls);

        if (DeviceUtil.isNetworkAvailable(this)) {
            Type token = new TypeToken<BaseVo>() {}.getType();
            // The reply returns to onProductUpdated or onProductUpdateError through the two codes.
            BusinessApi.getInstance().updateCommodity(handler, buildEditParams(product.getId(), name, price, list), 225329, 225330, token);
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }


    // 返回组合远程的图片列表和本地上传远程的图片列表
    private List<String> mergePhotoUrls(List<String> urls) {
        // 组合远程的图片列表和本地上传远程的图片列表
        List<String> list = new ArrayList<>();

        for (int i = 0; i < remotePhotos.size(); i++) {
            list.add(remotePhotos.get(i));
        }

        if (!(urls == null || urls.size() == 0)) {
            for (int i = 0; i < urls.size(); i++) {
                list.add(urls.get(i));
            }
        }
        return list;
    }

    // ------------------------------------------------------------------------------------------------------------
    // 控件初始化以及响应 start
    private static final int REQUEST_CODE_GALLERY = 2;
    private TextView commitText;

    private Uri photoUri;

    // 获取图片
    private void pickPhoto() {
        // On API 23 and later without storage permission this only asks for it; otherwise it opens
        // the album with REQUEST_CODE_GALLERY so onActivityResult can route the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !DeviceUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            requestStoragePermission(); // 请求的文件权限
        } else {
            DeviceUtil.openAlbum(this, REQUEST_CODE_GALLERY);
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 4);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all four clickable views and dispatches by view id.
            switch (v.getId()) {
                case R.id.tv_left:
                    goBack();
                    break;
                case R.id.rly_product_group:
                    showTypePicker();
                    break;
                case R.id.rly_edit_group:
                    openEditGroup();
                    break;
                case R.id.tv_commit:
                    commit();
                    break;

            }
        }
    };

    /**
     * When this screen resumes, onResume reloads the groups, so edits made in EditGroupActivity
     * show up in the list.
     */
    private void openEditGroup() {
        Intent nextActivity = new Intent(this,
                EditGroupActivity.class);
        startActivity(nextActivity);
    }

    /**
     * 选择商品分类的弹框
     */
    private void showTypePicker() {
        // The picker is built from whatever typeList holds at the tap. Types that arrive later
        // drop it, so the next tap builds it again with them.
        if (typePicker == null) {
            initTypePicker();
        }
        typePicker.show();
    }


    /**
     * Item positions match typeList indices, so options1 selects both the name and the id. The
     * starting selection is the position of the name stored under "type", or 0 when it is not in
     * the list, because indexOf returns -1.
     */
    private void initTypePicker() {
        // Type
        final ArrayList<String> items = new ArrayList<>();
        if (!(typeList == null || typeList.size() == 0)) {
            for (int i = 0; i < typeList.size(); i++) {
                items.add(typeList.get(i).getTypeName());
                Logger.info("type", "  分类列表的数据" + typeList.get(i).getTypeName());
            }
        }

        typePicker = new OptionsPickerView<>(
                this);
        typePicker.setPicker(items); // 设置选择器数据
        typePicker.setCyclic(false);
        typePicker.setCancelable(true);

        // 设置默认位置初始值
        typePicker.setSelectOptions(Math.max(0, items.indexOf(PrefsUtil.getString(
                this, "type"))));
        typePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2,
                                   int options3) {
                pickerType = 5;
                selectedTypeName = StringUtil.toStr(items
                        .get(options1));
                // typeId is set before saveSelectedType, so it changes even when the chosen name
                // is empty and neither stored nor shown.
                typeId = typeList.get(options1).getId();
                saveSelectedType();
            }
        });
    }

    private void saveSelectedType() {
        if (!TextUtils.isEmpty(selectedTypeName)) {
            PrefsUtil.put(this, pickerKeyHelper.getExtraKey(pickerType),
                    selectedTypeName);
            showSelectedType();
        }
    }

    private void showSelectedType() {
        typeText.setText(selectedTypeName);
    }


    /**
     * 修改的请求参数
     */
    private void commit() {
        // The fields are checked in a fixed order: name, price, type label, then photos. The first
        // empty one shows its message and nothing is sent.
        productName = productNameEdit.getText().toString().trim();

        productPrice = productPriceEdit.getText().toString().trim();

        // The type is checked through the displayed label, so the product's own type name passes
        // without opening the picker.
        productType = typeText.getText().toString();

        if (TextUtils.isEmpty(productName)) {
            ToastUtil.show(this,
                    (getString(R.string.str_product_name_not_empty)));
        } else if (TextUtils.isEmpty(productPrice)) {
            ToastUtil.show(this,
                    (getString(R.string.str_product_price_not_empty)));
        } else if (TextUtils.isEmpty(productType)) {
            ToastUtil.show(this,
                    (getString(R.string.str_product_type_not_empty)));
        } else if (photoList == null || photoList.size() == 0) {
            ToastUtil.show(
                    this,
                    (getString(R.string.str_product_picture_not_empty)));
        } else {
            // The trimmed values stay in fields because the upload replies asynchronously.
            uploadPhotos(photoList);
        }
    }


    private void goBack() {
        finish();
    }

    // ----------------------------------------------------------------------------------------------------------------------
    private void showLoading() {
        // The dialog is created on first use and reused for every later request.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(
                    this);
        }
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_product_edit);
        // The "productId" extra carries the whole serialized product, and "type" carries the
        // status. Both must be present, since the ids and the mode checks read them immediately.
        product = (BusinessProductVo) getIntent().getSerializableExtra("productId");
        status = getIntent().getStringExtra("type");

        typeId = product.getCommodityTypeId();
        groupId = product.getGroupId();

        // initData must come first, because initView's adapters and fillProductInfo use the lists
        // it creates.
        initData();
        initView();

    }


    /**
     * 打开相册后的返回
     * 返回图片物理路径
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,
                data);
        // The gallery result leads to the crop screen, and the crop result is added to the photos;
        // a cancelled result in either step changes nothing here.
        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                // 从相册获取区域图片，回调的数据是URI
                if (resultCode == Activity.RESULT_OK) {
                    handleGalleryResult(requestCode, data);
                }
                break;
            case REQUEST_CODE_CROP:
                // 裁剪区域图片返回成功
                if (resultCode == Activity.RESULT_OK) {
                    handleCropResult(data);
                }
                break;
        }
    }

    private static final int REQUEST_CODE_CROP = 7;

    /**
     * 裁剪后的图片返回成功
     */
    private void handleCropResult(Intent data) {
        // With no data the hidden position set before picking is cleared; photoAdapter exists here
        // because only edit mode opens the gallery.
        if (data == null) {
            photoAdapter.setHiddenPosition(-1);
        } else {
            String result = data.getStringExtra("result");
            if (result != null) {
                // The cropped file is a local path, so it is uploaded at the next commit.
                photoList.add(result);
                photoAdapter.setPictures(photoList);
            }

        }
    }


    /**
     * 处理相册返回的图片并打开裁剪界面
     */
    private void handleGalleryResult(int requestCode, Intent data) {
        String path = null;
        if (requestCode == REQUEST_CODE_GALLERY) {
            if (data == null) {
                return;
            }
            // 得到图片的URI
            photoUri = data.getData();

            if (photoUri == null) {
                return;
            }
        }
        // Resolves the content URI to a file path through the DATA column; when the cursor is
        // empty, path stays null and the crop screen is still opened with it.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(photoUri,
                projection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            int column_index = cursor
                    .getColumnIndexOrThrow(projection[0]);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        if (cursor != null) {
            cursor.close();
        }

        Intent nextActivity = new Intent(
                this, PhotoCropActivity.class);
        nextActivity.putExtra("bitmap", path);
        nextActivity.putExtra("type", "2");
        nextActivity.putExtra("scale", 11);

        startActivityForResult(nextActivity,
                REQUEST_CODE_CROP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in initData so the notifier stops calling into a
        // destroyed activity.
        StateNotifier.getInstance().removeListener(dataChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on each resume picks up groups changed in EditGroupActivity; the reply
        // re-selects the current groupId.
        requestProductGroups();
    }

    /**
     * 点击查看大图
     */
    private void showBigPhoto(int position) {

        // The photos are copied into an ArrayList because putStringArrayListExtra takes only that
        // type, and photoList may be the adapter's list.
        ArrayList<String> strings = new ArrayList<>();

        for (int i = 0; i < photoList.size(); i++) {
            strings.add(photoList.get(i));
        }
        Intent nextActivity = new Intent(
                this, ShowBigPhotoActivity.class);
        nextActivity.putStringArrayListExtra("photo",
                strings);
        nextActivity.putExtra("position", position);

        startActivity(nextActivity);
    }

}
