/*
 * Lets the user edit a saved bank card. onCreate reads the card passed in the intent, then
 * initViews asks the server for its details, and the reply fills the form. Requests go through
 * BankCardApi with this activity's handler and a pair of message codes, the handler routes each
 * reply code back to a result method, and every result path hides the loading dialog. On submit
 * the trimmed fields are validated, the bank name is wrapped back in the prefix and suffix the
 * form strips, and province, city and branch are joined into one address string; a successful
 * update closes the screen.
 */
package com.elmevan.exsd.bankcard.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.bankcard.api.BankCardApi;
import com.elmevan.exsd.bankcard.vo.BankCardVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.KeyboardWatcher;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.activity.presenter.BankCardValidator;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * @desc modify bank card activity
 */
public class BankModifyActivity extends BaseActivity {

    private EditText realNameEdit;
    private EditText cardNoEdit;
    private EditText bankTypeEdit;
    private EditText provinceEdit;
    private EditText cityEdit;
    private EditText branchNameEdit;
    private EditText phoneEdit;
    private TextView nextView;
    private BankCardValidator validator;
    private ScrollView scrollView;
    /**
     * Starts as the card from the intent extra; a successful query with data replaces it with the
     * server's copy, whose id is then sent on update.
     */
    private BankCardVo bankCard;
    private LoadingDialog loadingDialog;
    private final String logTag = "BankModifyActivity";
    /**
     * Receives the replies of both requests below; the codes it switches on are the same ones
     * passed to checkDetail and updateCard.
     */
    private BankModifyHandler handler = new BankModifyHandler(this);
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left:
                    goBack();
                    break;
                case R.id.tv_next:
                    submit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Being a static nested class, it reaches the activity only through its constructor and the
     * ref given to onMessage, not through an implicit outer reference.
     */
    private static class BankModifyHandler extends WeakHandler<BankModifyActivity> {
        public BankModifyHandler(BankModifyActivity ref) {
            super(ref);
        }

        @Override
        public void onMessage(BankModifyActivity ref, Message msg) {
            switch (msg.what) {
                // Success and failure codes of updateCard come first, then those of checkDetail;
                // any other code is ignored.
                case 327685:
                    ref.handleSaveResult(msg);
                    break;
                case 327686:
                    ref.showServerError();
                    break;
                case 327689:
                    ref.handleQueryResult(msg);
                    break;
                case 327696:
                    // A failed detail load only hides the dialog, with no toast, so the fields
                    // keep whatever initViews put in them.
                    ref.onLoadFailed();
                    break;
            }
        }
    }

    private RequestParams buildParams(String realName, String cardNo, String bankType, String address,
                                      String phone) {
        RequestParams params = new RequestParams(this);
        try {
            // Reads bankCard's id, so the card must already be set; any exception from put is only
            // logged, and the params are returned as far as they were filled.
            params.put("id", bankCard.getId());
            params.put("cardNo", cardNo);
            params.put("banks", bankType);
            params.put("branch", address);
            params.put("phone", phone);
            params.put("accountName", realName);
        } catch (Exception e) {
            Logger.debug(logTag, e.toString());
        }
        return params;
    }

    /**
     * Strips the str_china text from the front and the str_bank text from the end for display, and
     * submit adds both back. With prefix P and suffix S, "PxS" shows as "x" and is sent as "PxS";
     * a name without either part keeps that part.
     */
    private String formatBankName(String bankName) {
        if (bankName.startsWith(getString(R.string.str_china))) bankName = bankName.replace(getString(R.string.str_china), "");
        if (bankName.endsWith(getString(R.string.str_bank))) bankName = bankName.replace(getString(R.string.str_bank), "");
        return bankName;
    }

    private void handleQueryResult(Message msg) {
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo != null) {
            // Only the "10000" code counts as success; a null reply is dropped silently here,
            // unlike in handleSaveResult.
            if ("10000".equals(vo.getCode())) {
                bankCard = (BankCardVo) vo.getData();
                // The fields are filled only when the reply carries data.
                if (bankCard != null) fillFields();
            }
            else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    private void handleSaveResult(Message msg) {
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        }
        else {
            if ("10000".equals(vo.getCode())) {
                // Closing on success returns to the previous screen without passing the edited
                // card back.
                finish();
            }
            else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    /**
     * Overwrites the phone number that initViews prefilled from prefs with the card's own phone.
     */
    private void fillFields() {
        realNameEdit.setText(bankCard.getAccountName());
        cardNoEdit.setText(bankCard.getCardNo());
        provinceEdit.setText(bankCard.getProvince());
        cityEdit.setText(bankCard.getCity());
        phoneEdit.setText(bankCard.getPhone());
        branchNameEdit.setText(bankCard.getBranch());
        bankTypeEdit.setText(formatBankName(bankCard.getBanks()));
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

    private void submit() {
        String realName = StringUtil.trimToString(realNameEdit.getText());
        String cardNo = StringUtil.trimToString(cardNoEdit.getText());
        String bankType = StringUtil.trimToString(bankTypeEdit.getText());
        String province = StringUtil.trimToString(provinceEdit.getText());
        String city = StringUtil.trimToString(cityEdit.getText());
        String branchName = StringUtil.trimToString(branchNameEdit.getText());
        String phone = StringUtil.trimToString(phoneEdit.getText());
        // Province is not passed to the validator, so it may stay empty; it joins the address only
        // when present.
        if (validator.validateBankCard(realName, cardNo, bankType, city, branchName, phone)) {
            // With province A, city B and branch C, the address is A+str_province, B+str_city and
            // C+str_branch_bank joined with no separators; an empty province drops the first part.
            StringBuilder addressStr = new StringBuilder();
            if (!TextUtils.isEmpty(province)) {
                addressStr.append(province + getString(R.string.str_province));
            }
            addressStr.append(city + getString(R.string.str_city));
            addressStr.append(branchName + getString(R.string.str_branch_bank));
            // When offline, only a toast is shown and no dialog opens.
            if (DeviceUtil.isNetworkAvailable(this)) {
                Type type = new TypeToken<BaseVo>() {
                }.getType();
                BankCardApi.getInstance()
                        .updateCard(handler, buildParams(realName, cardNo,
                                getString(R.string.str_china) + bankType + getString(R.string.str_bank),
                                addressStr.toString(), phone),
                                327685, 327686,
                                type);
                // The dialog opens after the request is queued; handleSaveResult or
                // showServerError dismisses it, depending on which reply code arrives.
                showLoading();
            }
            else {
                ToastUtil.show(this, R.string.str_internet_error);
            }
        }
    }

    private void loadBankCard() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo<BankCardVo>>() {
            }.getType();
            BankCardApi.getInstance()
                    .checkDetail(handler, buildQueryParams(),
                            327689, 327696, type);
            showLoading();
        }
        else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * Handles exceptions the same way as buildParams and needs bankCard to be set, which is why
     * onCreate runs initData before initViews.
     */
    private RequestParams buildQueryParams() {
        RequestParams params = new RequestParams(this);
        try {
            params.put("bankcardId", bankCard.getId());
        } catch (Exception e) {
            Logger.debug(logTag, e.toString());
        }
        return params;
    }

    private void onLoadFailed() {
        hideLoading();
    }

    private void showServerError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    @Override
    public void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_modify_bank_card));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);

        scrollView = findViewById(R.id.scrollView);
        phoneEdit = findViewById(R.id.et_phone);
        // Prefilled from the stored phone so the field is not empty before the detail query
        // answers.
        phoneEdit.setText(StringUtil.trimToString(PrefsUtil.getString(this, "phone")));
        realNameEdit = findViewById(R.id.et_real_name);
        // The account name can't be edited on this screen; it comes only from the query reply.
        realNameEdit.setEnabled(false);
        cardNoEdit = findViewById(R.id.et_bank_card_no);
        bankTypeEdit = findViewById(R.id.et_bank_type);
        provinceEdit = findViewById(R.id.et_province);
        cityEdit = findViewById(R.id.et_city);
        branchNameEdit = findViewById(R.id.et_branch_name);
        nextView = findViewById(R.id.tv_next);
        nextView.setOnClickListener(clickListener);

        // Runs last, after every view is bound, because fillFields writes into those views when
        // the reply arrives.
        loadBankCard();
    }

    @Override
    public void initData() {
        bankCard = (BankCardVo) getIntent().getSerializableExtra("bankCard");
        validator = new BankCardValidator(this);
        new KeyboardWatcher(this).setKeyboardListener(new KeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean showing, final int keyboardHeight) {
                // Only a keyboard that is showing is handled; hiding it does not scroll back.
                if (showing) {
                    View focusView = getWindow().getDecorView().findFocus();
                    int[] location = new int[2];
                    focusView.getLocationOnScreen(location);
                    // Gap in pixels between the focused view's top and the keyboard's top edge.
                    // With screen height 1920, keyboard 800 and the field at y 1000, the gap is
                    // 120; if 150 dp converts to 450 px, the view scrolls 330 px further down.
                    final int distance = DeviceUtil.getScreenHeight(BankModifyActivity.this) - keyboardHeight - location[1];
                    // scroll the focused field above the keyboard when it is too close
                    if (distance < DeviceUtil.dp2px(BankModifyActivity.this, 150.0F)) {
                        // Posted through the handler so the scroll runs after this callback
                        // returns rather than inside it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, scrollView.getScrollY()
                                        + DeviceUtil.dp2px(BankModifyActivity.this, 150.0F) - distance);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_add);
        // initData must come first, because initViews starts the query that reads bankCard and
        // submit later needs validator.
        initData();
        initViews();
    }
}
