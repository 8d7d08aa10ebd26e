/*
 * Shows the user's bank cards and lets them add, edit or delete one. onResume reloads the list
 * every time the screen appears, so changes made in the add or modify screens show on return.
 * BankCardsHandler routes list and delete replies by what code, and a successful delete reloads
 * the list. The cards field is shared by the adapter and the row click listeners, which find a
 * card from the row position stored as a view tag. The add button lives in a list footer shown
 * only when the list is empty. Adding needs the "isRealName" preference to be "2"; otherwise a
 * dialog leads to an auth screen.
 */
package com.elmevan.exsd.bankcard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.bankcard.api.BankCardApi;
import com.elmevan.exsd.bankcard.vo.BankCardVo;
import com.elmevan.exsd.business.activity.BusinessAuthActivity;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.activity.UserAuthActivity;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BankCardsActivity extends BaseActivity {
    /**
     * 列表视图
     */
    private ListView listView;
    /**
     * Status frame that shows a retry view after a failed list load; its retry listener is set in
     * initViews.
     */
    private LoadDataView loadView;
    private BankCardAdapter adapter;
    private LoadingDialog progressDialog;
    /**
     * One field is reused by the delete, tip and real-name dialogs. Each call replaces it with a
     * new dialog, so the listeners dismiss whichever dialog was created last.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Null whenever no footer is attached; addFooter and removeFooter keep this in step with the
     * list.
     */
    private View footerView;
    private RelativeLayout addLayout;
    /**
     * 数据源
     */
    private List<BankCardVo> cards;
    /**
     * Replies for both the list and delete requests come back here; see BankCardsHandler for the
     * code mapping.
     */
    private BankCardsHandler handler = new BankCardsHandler(this);

    /**
     * The two codes send the reply to handleDeleteResult or onDeleteFailed. Without a network
     * nothing is sent and no progress dialog opens.
     */
    private void deleteCard(int id) {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            BankCardApi.getInstance().deleteCard(handler
                    , buildIdParams(id)
                    , 327683
                    , 327684, type);
            showProgress();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * cardNo fills the placeholder in the delete tip string. Confirming dismisses the dialog and
     * then sends the delete; cancelling only dismisses.
     */
    private void confirmDelete(final int id, String cardNo) {
        confirmDialog = new ConfirmDialog(this, this.getString(R.string.str_tip)
                , String.format(this.getString(R.string.str_del_bank_cards_tips), cardNo));
        confirmDialog.setHideCancel(false);
        confirmDialog.setConfirmText(this.getString(R.string.str_confirm));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                confirmDialog.dismiss();
                //删除银行卡
                deleteCard(id);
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
     * The list is cleared on every successful reply. Example: a reply of an empty list, null, or a
     * list whose first element is null leaves cards empty, so the footer with the add button is
     * attached. A reply with two cards replaces the list and removes the footer.
     */
    private void handleListResult(Message msg) {
        dismissProgress();
        BaseVo resp = (BaseVo) msg.obj;

        if (resp == null) {
            //请求异常
            loadView.showLoadFailed();
        } else {
            if ("10000".equals(resp.getCode())) {
                //操作成功
                cards.clear();
                List<BankCardVo> cardVos = (List<BankCardVo>) resp.getData();
                if (cardVos != null && cardVos.size() > 0 && cardVos.get(0) != null) {
                    // The field's reference is replaced rather than copied into. The adapter and
                    // click listeners always read the field, so they see the new list.
                    cards = cardVos;
                }

                // 显示添加按钮
                if (cards.size() > 0) {
                    removeFooter();
                } else {
                    addFooter();
                }
                // Runs after the footer change so the list redraws against the current data.
                adapter.notifyDataSetChanged();
            } else {
                //未知异常
                ToastUtil.show(this, resp.getMsg());
            }
        }
    }

    /**
     * Single-button information dialog; both callbacks only dismiss it.
     */
    private void showTip(String content) {
        confirmDialog = new ConfirmDialog(this
                , this.getString(R.string.str_tip)
                , content);
        confirmDialog.setHideCancel(true);
        confirmDialog.setConfirmText(this.getString(R.string.str_confirm));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                confirmDialog.dismiss();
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
     * Builds the delete request's only parameter. A failing put is logged and the params are still
     * returned.
     */
    private RequestParams buildIdParams(int id) {
        RequestParams params = new RequestParams(this);

        try {
            params.put("id", id);
        } catch (Exception ex) {
            Logger.debug("BankCardsActivity", ex.toString());
        }

        return params;
    }

    /**
     * On success the list is fetched again from the server rather than the row being removed
     * locally, so the rows and footer reflect fresh data.
     */
    private void handleDeleteResult(Message msg) {
        dismissProgress();
        BaseVo resp = (BaseVo) msg.obj;

        if (resp == null) {
            //请求异常
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(resp.getCode())) {
                //删除成功
                loadCards();
            } else {
                //未知异常
                ToastUtil.show(this, resp.getMsg());
            }
        }
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Rules by status. Status 3 shows a blocking tip when the stored "freezeMoney" parses
            // above zero; otherwise it asks for confirmation. Status 1 shows only the reviewing
            // tip. Status 2 goes straight to confirmation. Any other status makes the click do
            // nothing.
            BankCardVo card = cards.get(StringUtil.toInt(v.getTag()));
            if (StringUtil.toInt(card.getStatus()) == 3) {
                double freezeMoney = StringUtil.toDouble(PrefsUtil.getString(BankCardsActivity.this, "freezeMoney"));
                if (freezeMoney > 0) {
                    showTip(getString(R.string.str_del_bank_card_tips));
                } else {
                    confirmDelete(card.getId(), card.getCardNo());
                }
            } else if (StringUtil.toInt(card.getStatus()) == 1){
                showTip(getString(R.string.str_bank_card_reviewing));
            } else if (StringUtil.toInt(card.getStatus()) == 2){
                confirmDelete(card.getId(), card.getCardNo());
            }
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Status 2 or 3 opens BankModifyActivity with the card as the "bankCard" extra, unless
            // "freezeMoney" is above zero, which shows the same tip as delete. Every other status,
            // or a null card, shows the reviewing tip.
            BankCardVo card = cards.get(StringUtil.toInt(v.getTag()));
            if(card!=null && (StringUtil.toInt(card.getStatus()) == 3 || StringUtil.toInt(card.getStatus()) == 2)){
                double freezeMoney = StringUtil.toDouble(PrefsUtil.getString(BankCardsActivity.this, "freezeMoney"));
                if (freezeMoney > 0) {
                    showTip(getString(R.string.str_del_bank_card_tips));
                } else {
                    Intent intent = new Intent(BankCardsActivity.this, BankModifyActivity.class);
                    intent.putExtra("bankCard", card);
                    startActivity(intent);
                }
            }else{
                showTip(getString(R.string.str_bank_card_reviewing));
            }
        }
    };

    /**
     * 显示进度条对话框
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.show();
    }

    /**
     * 关闭进度条对话框
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 导航监听器
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Shared by the title bar's back button and the footer's add row, so it dispatches on
            // view id.
            switch (v.getId()) {
                case R.id.rly_add:
                    //添加银行卡
                    onAddClick();
                    break;
                case R.id.tv_left:
                    //返回
                    goBack();
                    break;
                default:
                    break;
            }
        }
    };

    private void goBack() {
        this.finish();
    }

    /**
     * Any footer already attached is removed first, so repeated reloads never stack two footers. A
     * fresh one is inflated each time, with its add row wired to navClickListener.
     */
    private void addFooter() {
        if (footerView != null) {
            listView.removeFooterView(footerView);
        }

        footerView = LayoutInflater.from(this).inflate(R.layout.item_list_bank_card_footer, null);
        addLayout = footerView.findViewById(R.id.rly_add);
        addLayout.setOnClickListener(navClickListener);
        TextView tvTitle = footerView.findViewById(R.id.tv_title);
        tvTitle.setText(this.getString(R.string.str_add_bank_card));

        listView.addFooterView(footerView);
    }

    /**
     * Clearing the field marks that no footer is attached.
     */
    private void removeFooter() {
        listView.removeFooterView(footerView);
        footerView = null;
    }

    /**
     * Only "2" opens the add screen; every other value, including a missing one, goes to the
     * real-name dialog.
     */
    private void onAddClick() {
        String isRealName = PrefsUtil.getString(this, "isRealName");
        if ("2".equals(isRealName)) {
            startActivity(new Intent(this, BankAddActivity.class));
        } else {
            showRealNameDialog();
        }
    }

    /**
     * The "isBusinessMode" preference picks the business or the personal auth screen.
     */
    private void startRealNameAuth() {
        if (PrefsUtil.getBoolean(this, "isBusinessMode")) {
            // 跳转到企业实名认证
            startActivity(new Intent(this, BusinessAuthActivity.class));
        } else {
            // 跳转到实名认证
            startActivity(new Intent(this, UserAuthActivity.class));
        }
    }

    /**
     * Values "6" and anything other than "4" show a cancel button, and confirm leads to an auth
     * screen. "4" shows a single button, and confirm only dismisses.
     */
    private void showRealNameDialog() {
        confirmDialog = new ConfirmDialog(this, this.getString(R.string.str_tip), "");
        String realnameTips = null;
        String isRealName = PrefsUtil.getString(this, "isRealName");
        if ("6".equals(isRealName)) {
            realnameTips = this.getString(R.string.str_real_name_tips);
            confirmDialog.setHideCancel(false);
        } else if ("4".equals(isRealName)) {
            realnameTips = this.getString(R.string.str_auth_reviewing_tips);
            confirmDialog.setHideCancel(true);
        } else {
            realnameTips = this.getString(R.string.str_verify_real_name_tips);
            confirmDialog.setHideCancel(false);
        }

        confirmDialog.setContent(realnameTips);
        confirmDialog.setConfirmText(this.getString(R.string.str_confirm));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                confirmDialog.dismiss();
                // The preference is read again at click time, not taken from when the dialog was
                // built.
                String isRealName = PrefsUtil.getString(BankCardsActivity.this, "isRealName");
                if (!"4".equals(isRealName)) {
                    // 跳转到身份认证部分
                    startRealNameAuth();
                }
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
     * The response type is BaseVo<List<BankCardVo>>, so getData in handleListResult yields the
     * list it casts. With no network only a toast shows and the current list stays.
     */
    private void loadCards() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo<List<BankCardVo>>>() {
            }.getType();
            BankCardApi.getInstance().listCards(handler
                    , newParams()
                    , 327681
                    , 327682, type);
            showProgress();
        } else {
            //网络不可用
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    private RequestParams newParams() {
        return new RequestParams(this);
    }

    /**
     * A failed list load shows the retry view. A failed delete in onDeleteFailed only shows a toast.
     */
    private void onListFailed() {
        dismissProgress();
        loadView.showLoadFailed();
    }

    private void onDeleteFailed() {
        dismissProgress();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * The adapter is attached before any load, and it reads cards, which initData has already
     * created.
     */
    public void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(this.getString(R.string.str_bank_card));
        this.findViewById(R.id.tv_left).setOnClickListener(navClickListener);

        adapter = new BankCardAdapter();
        listView = this.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        loadView = this.findViewById(R.id.fly_status);
        loadView.setLoadingView(listView, new LoadDataView.RetryListener() {
            @Override
            public void onRetry() {
                // Makes the list visible again before reloading; the reload then goes through the
                // normal result handling.
                listView.setVisibility(View.VISIBLE);
                loadCards();
            }
        });
    }

    /**
     * Must run before initViews and onResume, because the adapter's getCount reads cards.
     */
    public void initData() {
        cards = new ArrayList<BankCardVo>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bank_cards);
        initData();
        initViews();
    }

    @Override
    protected void onResume() {
        // Reloads on every resume, including the first, so onCreate does not load the list itself.
        super.onResume();
        loadCards();
    }

    /**
     * 来统一处理跟网络请求相关的信息
     */
    private static class BankCardsHandler extends WeakHandler<BankCardsActivity> {
        /**
         * 这个实现必要接口的构造方法
         */
        public BankCardsHandler(BankCardsActivity reference) {
            super(reference);
        }

        @Override
        public void onMessage(BankCardsActivity reference, Message msg) {
            // These cases must match the codes passed in loadCards (327681/327682) and deleteCard
            // (327683/327684).
            switch (msg.what) {
                // 获取银行卡列表成功
                case 327681:
                    reference.handleListResult(msg);
                    break;
                // 获取银行卡列表失败
                case 327682:
                    reference.onListFailed();
                    break;
                // 删除银行卡成功
                case 327683:
                    reference.handleDeleteResult(msg);
                    break;
                // 删除银行卡失败
                case 327684:
                    reference.onDeleteFailed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag so getView looks them up only when it inflates a
     * new row.
     */
    static class ViewHolder {
        TextView titleView;
        TextView nameView;
        TextView statusView;
        TextView descView;
        TextView deleteView;
        RelativeLayout contentLayout;
    }

    /**
     * Adapter
     */
    private class BankCardAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public BankCardAdapter() {
            inflater = LayoutInflater.from(BankCardsActivity.this);
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int position) {
            return cards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled rows reuse their holder. Both the delete view and the content row get this
         * row's position as a tag, which the shared listeners turn back into the card.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_list_bank_card, null);
                holder.titleView = convertView.findViewById(R.id.tv_title);
                holder.nameView = convertView.findViewById(R.id.tv_name);
                holder.statusView = convertView.findViewById(R.id.tv_status);
                holder.descView = convertView.findViewById(R.id.tv_desc);
                holder.deleteView = convertView.findViewById(R.id.tv_del);
                holder.contentLayout = convertView.findViewById(R.id.rly_content);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BankCardVo card = cards.get(position);
            holder.titleView.setText(StringUtil.trimToString(card.getBanks()));
            // The card number is shown through StringUtil.maskCardNo rather than as stored.
            holder.descView.setText(StringUtil.maskCardNo(card.getCardNo()));
            // The name view is hidden on every row.
            holder.nameView.setVisibility(View.GONE);

            // Status 1 shows the reviewing text and status 2 the review-failure text. Any other
            // status clears the text, so a recycled row doesn't keep a previous card's label.
            if (StringUtil.toInt(card.getStatus()) == 1) {
                holder.statusView.setText(getString(R.string.str_reviewing));
            } else if (StringUtil.toInt(card.getStatus()) == 2) {
                holder.statusView.setText(getString(R.string.str_review_failure));
            } else {
                holder.statusView.setText("");
            }

            // 删除按钮
            holder.deleteView.setTag(position);
            holder.deleteView.setOnClickListener(deleteClickListener);

            holder.contentLayout.setTag(position);
            holder.contentLayout.setOnClickListener(editClickListener);
            return convertView;
        }
    }

}
