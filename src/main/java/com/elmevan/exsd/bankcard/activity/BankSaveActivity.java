/*
 * Moves money from the account balance to the user's default bank card. Each onResume reloads the
 * card list; the first card returned becomes defaultCard, and showCardInfo draws either that card
 * or an add-card prompt. Next validates the amount against the balance cached in prefs, the limits
 * and the card, then shows either a tip for a card under review or a confirm dialog that submits
 * the transfer. Replies come back through the handler by message code, and adding a card requires
 * the stored real-name state to be "2".
 */
package com.elmevan.exsd.bankcard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.integral.activity.FundDetailActivity;
import com.elmevan.exsd.my.activity.UserAuthActivity;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * @desc bank card storage activity
 */
public class BankSaveActivity extends BaseActivity {

    private TextView storageTipsView;
    private TextView fundDetailView;
    private TextView nextView;
    private EditText saveMoneyEdit;
    private TextView balanceView;
    private LoadingDialog loadingDialog;
    /**
     * Replies of listCards and integralToBank are routed by the codes passed to those calls.
     */
    private BankSaveHandler handler = new BankSaveHandler(this);
    private LinearLayout cardContainer;
    private LayoutInflater inflater;
    /**
     * Holds the amount parsed at the last Next click; the confirm text, the request and the later
     * balance update all use this value, not the field's current text.
     */
    private float saveMoney;
    /**
     * Shared by every dialog this screen shows; each show method replaces it, and its listener
     * dismisses whichever dialog the field holds at that moment.
     */
    private ConfirmDialog tipDialog;

    /**
     * Null until a list reply with a non-null first card arrives; validateMoney will not pass
     * without it.
     */
    private BankCardVo defaultCard;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    goBack();
                    break;
                case R.id.tv_next:
                    onNextClick();
                    break;
                case R.id.tv_right:
                    openFundDetail();
                    break;
                case R.id.rly_add:
                    onAddCardClick();
                    break;
                case R.id.rly_default_bank_card:
                    openBankCards();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Being a static nested class, it reaches the activity only through its constructor and the
     * ref given to onMessage; unlisted codes are ignored.
     */
    private static class BankSaveHandler extends WeakHandler<BankSaveActivity> {
        public BankSaveHandler(BankSaveActivity ref) {
            super(ref);
        }

        @Override
        public void onMessage(BankSaveActivity ref, Message msg) {
            switch (msg.what) {
                case 327681:
                    ref.handleCardListResult(msg);
                    break;
                case 327682:
                    ref.onLoadFailed();
                    break;
                case 327687:
                    ref.handleSaveResult(msg);
                    break;
                case 327688:
                    ref.onSaveFailed();
                    break;
            }
        }
    }

    /**
     * The first card in the list is taken as the default. An empty list or a null first entry
     * leaves no default card.
     */
    private void handleCardListResult(Message msg) {
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        }
        else {
            // Only "10000" is success, and a successful reply always redraws the card area, even
            // when it clears the default.
            if ("10000".equals(vo.getCode())) {
                List<BankCardVo> list = (List<BankCardVo>) vo.getData();
                // Cleared before the check so that a reply without a usable first card drops the
                // previous default.
                defaultCard = null;
                if (list != null && list.size() > 0) {
                    if (list.get(0) != null) {
                        defaultCard = list.get(0);
                    }
                }
                showCardInfo();
            }
            else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    /**
     * A notice with the cancel button hidden; confirm only dismisses it.
     */
    private void showTipDialog(String content) {
        tipDialog = new ConfirmDialog(this, getString(R.string.str_tip), content);
        tipDialog.setHideCancel(true);
        tipDialog.setConfirmText(getString(R.string.str_confirm));
        tipDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                tipDialog.dismiss();
            }

            @Override
            public void onCancel() {
                tipDialog.dismiss();
            }
        });
        if (tipDialog.isShowing()) tipDialog.dismiss();
        tipDialog.show();
    }

    /**
     * Checks run in order and only the first failure is toasted. With a balance of 80, an amount
     * of 90 reports an insufficient balance rather than the 100 minimum; with a balance of 60000,
     * an amount of 60000 fails the 50000 cap. The card check comes last, so a true result means
     * defaultCard is non-null.
     */
    private boolean validateMoney(float money) {
        boolean valid = true;
        // The balance is read from prefs, not from the server, so it is only as fresh as the last
        // stored value.
        double balance = StringUtil.toDouble(PrefsUtil.getString(this, "overMoney"));
        if (money > balance) {
            valid = false;
            ToastUtil.show(this, R.string.str_account_balance_insufficient);
        }
        else if (money < 100) {
            valid = false;
            ToastUtil.show(this, R.string.str_save_money_is_empty);
        }
        else if (money > 50000) {
            valid = false;
            ToastUtil.show(this, R.string.str_save_money_is_more_fifty_thousand);
        }
        else if (defaultCard == null) {
            valid = false;
            ToastUtil.show(this, R.string.str_add_save_bank_card);
        }
        return valid;
    }

    private RequestParams buildSaveParams(float money) {
        RequestParams params = new RequestParams(this);
        try {
            // Needs defaultCard, which validateMoney has already required; exceptions are logged
            // and the params are returned as far as they were filled.
            params.put("bankId", defaultCard.getId());
            params.put("money", money);
        } catch (Exception e) {
            Logger.debug("BankSaveActivity", e.toString());
        }
        return params;
    }

    private void handleSaveResult(Message msg) {
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        }
        else {
            if ("10000".equals(vo.getCode())) {
                // The cached balance is not changed here; only the success dialog's confirm path
                // subtracts the amount.
                showSuccessDialog();
            }
            else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    private void showBalance() {
        balanceView.setText(StringUtil.toPlainString(PrefsUtil.getString(this, "overMoney")));
    }

    private void showCardInfo() {
        // Cleared first because every onResume reply redraws this area, and the inflated layouts
        // would otherwise pile up.
        cardContainer.removeAllViews();
        cardContainer.setVisibility(View.VISIBLE);
        if (defaultCard == null) {
            // Inflated straight into the container, so the findViewById calls that follow reach
            // its children.
            inflater.inflate(R.layout.bank_add_card, cardContainer);
            ((TextView)cardContainer.findViewById(R.id.tv_title)).setText(getString(R.string.str_add_bank_card));
            ((RelativeLayout)findViewById(R.id.rly_add)).setOnClickListener(clickListener);
        }
        else {
            inflater.inflate(R.layout.bank_save_default_card, cardContainer);
            TextView bankTitleView = cardContainer.findViewById(R.id.tv_bank_title);
            TextView cardCompanyView = cardContainer.findViewById(R.id.tv_card_company);
            TextView cardNoView = cardContainer.findViewById(R.id.tv_card_no);
            TextView statusView = cardContainer.findViewById(R.id.tv_status);
            bankTitleView.setText(defaultCard.getBanks());
            cardCompanyView.setVisibility(View.GONE);
            cardNoView.setText(StringUtil.maskCardNo(defaultCard.getCardNo()));

            // Status 1 and status 2 each get a label; any other value toInt returns leaves the
            // label blank.
            if (StringUtil.toInt(defaultCard.getStatus()) == 1) {
                statusView.setText(getString(R.string.str_reviewing));
            }
            else if (StringUtil.toInt(defaultCard.getStatus()) == 2) {
                statusView.setText(getString(R.string.str_review_failure));
            }
            else {
                statusView.setText("");
            }

            ((RelativeLayout)findViewById(R.id.rly_default_bank_card)).setOnClickListener(clickListener);
        }
    }

    private void openFundDetail() {
        startActivity(new Intent(this, FundDetailActivity.class));
    }

    private void showLoading() {
        if (this.loadingDialog == null) {
            this.loadingDialog = new LoadingDialog(this);
        }
        this.loadingDialog.show();
    }

    private void hideLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    private void goBack() {
        finish();
    }

    private void openBankCards() {
        startActivity(new Intent(this, BankCardsActivity.class));
    }

    private void openAuth() {
        // The stored mode flag chooses between business and personal authentication.
        if (PrefsUtil.getBoolean(this, "isBusinessMode")) {
            startActivity(new Intent(this, BusinessAuthActivity.class));
        } else {
            startActivity(new Intent(this, UserAuthActivity.class));
        }
    }

    private void onAddCardClick() {
        // Only real-name state "2" may add a card; every other value goes to the tips dialog.
        if ("2".equals(PrefsUtil.getString(this, "isRealName"))) {
            startActivity(new Intent(this, BankAddActivity.class));
        }
        else {
            showRealNameTips();
        }
    }

    private void loadCards() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo<List<BankCardVo>>>() {
            }.getType();
            BankCardApi.getInstance()
                    .listCards(handler, buildQueryParams(),
                            327681, 327682, type);
            // The dialog is dismissed by handleCardListResult or onLoadFailed, whichever code
            // comes back.
            showLoading();
        }
        else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    private RequestParams buildQueryParams() {
        // No card-specific fields are sent with the list request.
        return new RequestParams(this);
    }

    /**
     * Unlike a successful reply, a failed list load leaves the card area unchanged.
     */
    private void onLoadFailed() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void onNextClick() {
        // Parsed once here and kept in saveMoney for the dialogs and the request.
        saveMoney = StringUtil.toFloat(saveMoneyEdit.getText());
        if (validateMoney(saveMoney)) {
            // defaultCard is non-null here because validateMoney returned true. Cards in status 1
            // or 2 are stopped with a tip; any other status goes on to confirmation.
            if (StringUtil.toInt(defaultCard.getStatus()) == 1) {
                showTipDialog(getString(R.string.str_bank_card_reviewing));
            }
            else if (StringUtil.toInt(defaultCard.getStatus()) == 2) {
                showTipDialog(getString(R.string.str_bank_card_review_failure));
            }
            else {
                showConfirmDialog();
            }
        }
    }

    private void submitSave() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            // The transfer reply is parsed as a plain BaseVo because only its code and message are
            // read.
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            BankCardApi.getInstance()
                    .integralToBank(handler, buildSaveParams(saveMoney),
                            327687, 327688, type);
            showLoading();
        }
        else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    private void onSaveFailed() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void showRealNameTips() {
        tipDialog = new ConfirmDialog(this, getString(R.string.str_tip), "");
        String tips = "";
        // State "6" and the fallback show different texts with a cancel button, while "4" shows a
        // review notice with cancel hidden.
        if ("6".equals(PrefsUtil.getString(this, "isRealName"))) {
            tips = getString(R.string.str_real_name_tips);
            tipDialog.setHideCancel(false);
        }
        else if ("4".equals(PrefsUtil.getString(this, "isRealName"))) {
            tips = getString(R.string.str_auth_reviewing_tips);
            tipDialog.setHideCancel(true);
        }
        else {
            tips = getString(R.string.str_verify_real_name_tips);
            tipDialog.setHideCancel(false);
        }
        tipDialog.setContent(tips);
        tipDialog.setConfirmText(getString(R.string.str_confirm));
        tipDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                tipDialog.dismiss();
                // While the state is "4", confirming only closes the dialog; otherwise it opens
                // the matching auth screen.
                if (!"4".equals(PrefsUtil.getString(BankSaveActivity.this, "isRealName"))) {
                    openAuth();
                }
            }

            @Override
            public void onCancel() {
                tipDialog.dismiss();
            }
        });
        if (tipDialog.isShowing()) tipDialog.dismiss();
        tipDialog.show();
    }

    private void showConfirmDialog() {
        // The arguments are the amount, the literal 5, their difference and the masked card
        // number; for an amount of 200 this gives 200, 5 and 195.
        String content = String.format(getString(R.string.str_submit_confirm_content), saveMoney, 5, saveMoney - 5, StringUtil.maskCardNo(defaultCard.getCardNo()));
        tipDialog = new ConfirmDialog(this, getString(R.string.str_submit_confirm_title), content);
        tipDialog.setHideCancel(false);
        tipDialog.setConfirmText(getString(R.string.str_confirm));
        tipDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                tipDialog.dismiss();
                submitSave();
            }

            @Override
            public void onCancel() {
                tipDialog.dismiss();
            }
        });
        if (tipDialog.isShowing()) tipDialog.dismiss();
        tipDialog.show();
    }

    private void showSuccessDialog() {
        tipDialog = new ConfirmDialog(this, getString(R.string.str_tip), getString(R.string.str_save_bank_success));
        tipDialog.setHideCancel(false);
        tipDialog.setConfirmText(getString(R.string.str_save_bank_again));
        tipDialog.setCancelText(getString(R.string.str_go_home));
        tipDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Saving again subtracts the amount from the cached balance and clears the field;
                // for a cached "1000" and an amount of 200, the stored value becomes trimToString
                // of 800.0.
                tipDialog.dismiss();
                PrefsUtil.putString(BankSaveActivity.this, "overMoney",
                        StringUtil.trimToString(StringUtil.toDouble(PrefsUtil.getString(BankSaveActivity.this, "overMoney")) - saveMoney));
                balanceView.setText(StringUtil.toPlainString(PrefsUtil.getString(BankSaveActivity.this, "overMoney")));
                saveMoneyEdit.setText("");
            }

            @Override
            public void onCancel() {
                // Going home leaves the cached balance unchanged and closes the screen.
                tipDialog.dismiss();
                finish();
            }
        });
        if (tipDialog.isShowing()) tipDialog.dismiss();
        tipDialog.show();
    }

    @Override
    public void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_save_bank));
        ((TextView)findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        fundDetailView = findViewById(R.id.tv_right);
        fundDetailView.setText(getString(R.string.str_fund_detail));
        fundDetailView.setVisibility(View.VISIBLE);
        fundDetailView.setOnClickListener(clickListener);

        storageTipsView = findViewById(R.id.tv_storage_instructions_tips);
        // The instruction text is rendered from HTML markup.
        storageTipsView.setText(Html.fromHtml(getString(R.string.str_storage_instructions_tips)));
        nextView = findViewById(R.id.tv_next);
        nextView.setOnClickListener(clickListener);

        balanceView = findViewById(R.id.tv_current_account_balance);
        saveMoneyEdit = findViewById(R.id.et_save_money);
        cardContainer = findViewById(R.id.lly_card);

        // The balance is shown from prefs right away, while the card area waits for the list reply
        // that onResume requests.
        showBalance();
    }

    @Override
    public void initData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any list reply can arrive, because showCardInfo inflates with it.
        inflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_bank_save);
        initData();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the default card after returning from the add-card
        // or card-list screens.
        loadCards();
    }
}
