/*
 * Manages the shop's commodity groups: it loads the list and lets the user add, rename and delete
 * groups. Each request checks the network, then calls BusinessApi with the handler and a pair of
 * message codes, and EditGroupHandler routes each reply by that code to a result or error method.
 * Every successful add, rename or delete reloads the whole list, and groupList is shared with
 * GroupAdapter so that refilling it and notifying the adapter redraws the rows. Rename and delete
 * start from the adapter's listeners, and add starts from the lly_add_group button.
 */
package com.elmevan.exsd.business.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.adapter.GroupAdapter;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessGroupVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.ListVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 添加分组页面
 */
public class EditGroupActivity extends BaseActivity {

    private TextView titleText;
    private TextView backButton;
    private LinearLayout addGroupButton;
    /**
     * The same list object is handed to GroupAdapter in initViews, and onGroupListResult clears
     * and refills it in place before notifying the adapter.
     */
    private List<BusinessGroupVo> groupList;
    private GroupAdapter groupAdapter;
    /**
     * A new dialog is built each time the add prompt opens.
     */
    private ConfirmDialog msgDialog;

    private static class EditGroupHandler extends WeakHandler<EditGroupActivity> {

        public EditGroupHandler(EditGroupActivity activity) {
            super(activity);
        }
        @Override
        public void onMessage(EditGroupActivity activity, Message msg) {
            // Each success/failure pair must match the codes passed by the request method:
            // 225335/225336 list, 225337/225344 add, 225349/225350 delete, 225351/225352 rename.
            switch (msg.what) {
                case 225335:
                    activity.onGroupListResult(msg);
                    break;

                case 225336:
                    activity.onLoadError();
                    break;

                case 225337:
                    activity.onAddGroupResult(msg);
                    break;

                case 225344:
                    activity.onAddError();
                    break;

                case 225349:
                    activity.onDeleteGroupResult(msg);
                    break;

                case 225350:
                    activity.onDeleteError();
                    break;

                case 225351:
                    activity.onRenameGroupResult(msg);
                    break;

                case 225352:
                    activity.onRenameError();
                    break;
            }
        }
    }

    private EditGroupHandler handler = new EditGroupHandler(this);

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left:
                    goBack();
                    break;

                case R.id.lly_add_group:
                    showAddGroupDialog(getString(R.string.str_add_shop_group));
                    break;

                default:
                    break;
            }
        }
    };

    private void requestDeleteGroup(int groupId){
        if (!DeviceUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, R.string.str_internet_error);
            return;
        }

        // Delete, rename and add replies parse into a plain BaseVo, so only code and msg are read.
        Type type = new TypeToken<BaseVo>() {
        }.getType();
        BusinessApi.getInstance().deleteCommodityGroup(handler, buildDeleteParams(groupId), 225349, 225350, type);
    }

    private void requestRenameGroup(int groupId, String groupName){
        if (!DeviceUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, R.string.str_internet_error);
            return;
        }

        Type type = new TypeToken<BaseVo>() {
        }.getType();
        BusinessApi.getInstance().updateCommodityGroup(handler, buildRenameParams(groupId, groupName), 225351, 225352, type);
    }

    private void requestGroupList() {
        if (!DeviceUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, R.string.str_internet_error);
            return;
        }

        // The list reply parses into BaseListVo<BusinessGroupVo>; the TypeToken keeps that generic
        // type.
        Type type = new TypeToken<BaseListVo<BusinessGroupVo>>() {
        }.getType();
        BusinessApi.getInstance().listCommodityGroups(handler, null, 225335, 225336, type);
    }

    private void requestAddGroup(String groupName) {
        if (!DeviceUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, R.string.str_internet_error);
            return;
        }

        Type type = new TypeToken<BaseVo>() {
        }.getType();
        BusinessApi.getInstance().addCommodityGroup(handler, buildAddParams(groupName), 225337, 225344, type);
    }

    private RequestParams buildDeleteParams(int groupId) {
        // Delete sends the id under the key groupId, while rename sends it under id. A failing put
        // is only logged, and the params are returned as they stand.
        RequestParams params = new RequestParams(this);
        try {
            params.put("groupId",groupId);
        } catch (Exception ex) {
            Logger.debug("EditGroupActivity", ex.toString());
        }
        return params;
    }

    private RequestParams buildRenameParams(int groupId, String groupName) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("id",groupId);
            params.put("groupName",groupName);
        } catch (Exception ex) {
            Logger.debug("EditGroupActivity", ex.toString());
        }
        return params;
    }

    private RequestParams buildAddParams(String groupName) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("groupName",groupName);
        } catch (Exception ex) {
            Logger.debug("EditGroupActivity", ex.toString());
        }
        return params;
    }

    private void showAddGroupDialog(String title) {
        // The limit of 10 is checked against groupList, which already excludes entries with id 0
        // (see onGroupListResult).
        if (groupList.size() >= 10){
            ToastUtil.show(EditGroupActivity.this, getString(R.string.str_add_max_group_ten));
            return;
        }
        msgDialog = new ConfirmDialog(this, title, 333);
        Button btnConfirm = msgDialog.findViewById(R.id.btn_msg_confirm);
        btnConfirm.setTextColor(getResources().getColor(R.color.color_212a32));

        final EditText editText = msgDialog.findViewById(R.id.et_msg_content);
        TextView tvContent = msgDialog.findViewById(R.id.tv_msg_content);

        // Hiding the text body and showing the input field turns the confirm dialog into a name
        // prompt.
        tvContent.setVisibility(View.GONE);
        editText.setVisibility(View.VISIBLE);

        editText.setHint(getString(R.string.str_please_edit_group_name));
        editText.setHintTextColor(getResources().getColor(R.color.color_c4c9d1));
        editText.setTextSize(16);
        msgDialog.setCancelText(getString(R.string.str_cancel));
        msgDialog.setConfirmText(getString(R.string.str_confirm));
        msgDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                for (int i = 0; i < groupList.size(); i ++){
                    // A trimmed name equal to an existing group name is refused with a toast and
                    // no request is sent; equals makes the check case-sensitive.
                    if (groupList.get(i).getGroupName().equals(editText.getText().toString().trim())){
                        ToastUtil.show(EditGroupActivity.this, getString(R.string.str_this_group_is_exist));
                        return;
                    }
                }
                requestAddGroup(editText.getText().toString().trim());
            }

            @Override
            public void onCancel() {
                msgDialog.dismiss();
            }
        });
        if (msgDialog.isShowing()) {
            msgDialog.dismiss();
        }
        msgDialog.show();
    }

    private void goBack() {
        finish();
    }

    private void onDeleteError(){
        ToastUtil.show(this, R.string.str_delete_group_fail);
    }

    private void onAddError() {
        ToastUtil.show(this, R.string.str_add_group_fail);
    }

    private void onRenameError() {
        ToastUtil.show(this, R.string.str_rename_group_fail);
    }

    private void onLoadError() {
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void onRenameGroupResult(Message msg){
        // A null reply is shown as a server error. Code 10000 is success, which shows a toast and
        // triggers a full reload, and any other code shows the server's msg; the add and delete
        // handlers below follow the same pattern.
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(vo.getCode())) {
                ToastUtil.show(this, R.string.str_rename_group_suceess);
                requestGroupList();
            } else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    private void onAddGroupResult(Message msg) {
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(vo.getCode())) {
                ToastUtil.show(this, R.string.str_add_group_suceess);
                requestGroupList();
            } else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    private void onGroupListResult(Message msg){
        // Raw types are used here, so list elements are cast to BusinessGroupVo as declared by the
        // TypeToken in requestGroupList.
        BaseListVo listVo = (BaseListVo) msg.obj;
        if (listVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(listVo.getCode())) {
                ListVo data = listVo.getData();
                // A null data block leaves the current list and the rows untouched.
                if (data != null) {
                    groupList.clear();
                    for (int i = 0; i < data.getList().size(); i ++){
                        // Entries with id 0 are dropped, and i-- re-checks the slot the next
                        // element shifts into; ids [0, 0, 5] remove index 0 twice and leave [5].
                        if (((BusinessGroupVo)data.getList().get(i)).getId() == 0){
                            data.getList().remove(i--);
                        }
                    }
                    groupList.addAll(data.getList());
                    groupAdapter.notifyDataSetChanged();
                }
            } else {
                ToastUtil.show(this, listVo.getMsg());
            }
        }
    }

    /**
     * 删除分组回调
     * @param msg
     */
    private void onDeleteGroupResult(Message msg){
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(vo.getCode())) {
                ToastUtil.show(this, R.string.str_delete_group_suceess);
                requestGroupList();
            } else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);
        // initData must run first because it creates groupList, which initViews hands to
        // GroupAdapter.
        initData();
        initViews();
    }

    public void initViews() {
        titleText = findViewById(R.id.tv_title);
        titleText.setText(getString(R.string.str_shop_group));
        backButton = findViewById(R.id.tv_left);
        backButton.setOnClickListener(clickListener);
        addGroupButton = findViewById(R.id.lly_add_group);
        addGroupButton.setOnClickListener(clickListener);

        ListView listView = findViewById(R.id.list_view);
        groupAdapter = new GroupAdapter(EditGroupActivity.this, groupList);

        listView.setAdapter(groupAdapter);

        // The adapter supplies the row's group id, plus the new name for a rename; the list
        // reloads only after the server confirms.
        groupAdapter.setOnGroupDeleteListener(new GroupAdapter.OnGroupDeleteListener() {
            @Override
            public void onGroupDelete(int groupId) {
                requestDeleteGroup(groupId);
            }
        });

        groupAdapter.setOnGroupRenameListener(new GroupAdapter.OnGroupRenameListener() {
            @Override
            public void onGroupRename(int groupId, String groupName) {
                requestRenameGroup(groupId, groupName);
            }
        });

    }

    public void initData() {
        groupList = new ArrayList<>();
        requestGroupList();
    }
}
