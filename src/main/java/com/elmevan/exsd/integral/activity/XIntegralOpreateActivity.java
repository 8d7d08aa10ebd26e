/*
 * Lets the user convert part of a stored integral balance by typing an amount and submitting it to
 * the server. onCreate reads the balance from preferences under "integral". A debounced checker,
 * rescheduled by the text watcher on every edit, normalises what is typed. Submitting checks the
 * amount against useableIntegral and the multiple-of-100 rule, then sends a request whose reply
 * comes back through ConvertHandler. On a success code the balance is reduced and saved back, and
 * a dialog opens whose confirm button closes the screen.
 */
package com.elmevan.exsd.integral.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevan.exsd.R;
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
import com.elmevan.exsd.integral.api.IntegralRequester;
import com.elmevan.exsd.integral.vo.ConvertXIntegralVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class XIntegralOpreateActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private TextView detailsView;
    private TextView titleView;
    private EditText amountInput;
    private TextView tipView1;
    private TextView tipView2;
    private TextView tipView3;
    private TextView convertLabelView;
    private TextView useableView;
    private TextView commitView;
    private LoadingDialog loadingDialog;
    private ConfirmDialog confirmDialog;

    /**
     * Receives the conversion reply; the two what codes it handles are the ones passed to
     * requestBalance in requestConvert.
     */
    private ConvertHandler handler = new ConvertHandler(this);

    /**
     * Normalises the typed amount two seconds after the last edit: leading zeros are stripped,
     * values under 100 are cut to whole numbers (12.7 becomes 12) and values of 100 or more are
     * rounded down to a multiple of 100 (1234.5 becomes 1200). Each setText here fires
     * afterTextChanged again, which reschedules this check on the new text; once the text is
     * already normal nothing changes and the cycle stops.
     */
    private Runnable inputChecker = new Runnable() {
        @Override
        public void run() {
            // matches needs the whole string to match, so only text made entirely of zeros such as
            // "000" is skipped; "007" passes and is stripped below.
            if (inputText != null && !inputText.equals("") && !inputText.equals(".") && !inputText.matches("^(0+)")) {
                if (inputText.startsWith("0")) {
                    inputText = inputText.replaceAll("^(0+)", "");
                    amountInput.setText(inputText);
                }

                // Parses the stripped text: "0.5" became ".5" above and parses to 0.5, which the
                // branch below then turns into "0".
                float value = Float.parseFloat(inputText);
                if (value >= 0 && value < 100) {
                    if (!inputText.equals("" + (int) value)) {
                        amountInput.setText("" + (int) value);
                        amountInput.setSelection(("" + (int) value).length());
                    }
                } else {
                    // Float remainder: 250 % 100 is 50, so 250 is replaced with 200, while 300 is
                    // left as it is.
                    if (value % 100 != 0) {
                        int rounded = ((int) (value / 100)) * 100;
                        amountInput.setText("" + rounded);
                        amountInput.setSelection(("" + rounded).length());
                    }

                }
            }

        }
    };

    /**
     * Balance open to conversion, loaded from preferences in onCreate and reduced after each
     * successful conversion.
     */
    private double useableIntegral;
    /**
     * Carries the amount of the pending request from submitConvert to handleConvertResult, which
     * subtracts it from the balance.
     */
    private ConvertXIntegralVo convertVo;
    /**
     * Latest trimmed input, captured by afterTextChanged for the delayed inputChecker.
     */
    private String inputText;

    /**
     * Set only after a successful conversion, so that confirming the success dialog clears the
     * input and finishes the screen; the confirm handler resets it.
     */
    private boolean convertSucceeded = false;

    @Override
    public void initViews() {
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(this);
        detailsView = findViewById(R.id.tv_right);
        detailsView.setText(getString(R.string.str_x_integral_convert_details));
        detailsView.setVisibility(View.VISIBLE);
        detailsView.setOnClickListener(this);

        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.str_x_integral_title));

        tipView1 = findViewById(R.id.tv_x_integral_opreate1);
        tipView1.setText(getString(R.string.str_x_integral_opretate));

        tipView2 = findViewById(R.id.tv_x_integral_opreate2);
        tipView2.setText(getString(R.string.str_x_integral_opretate_one));

        tipView3 = findViewById(R.id.tv_x_integral_opreate3);
        tipView3.setText(getString(R.string.str_x_integral_opretate_two));

        convertLabelView = findViewById(R.id.tv_x_integral_convert);
        convertLabelView.setText(getString(R.string.str_x_integral_convert));

        useableView = findViewById(R.id.tv_useable_x_integral);
        useableView.setText(getString(R.string.str_useable_x_integral) + StringUtil.formatAmount(PrefsUtil.getString(this, "integral")));

        commitView = findViewById(R.id.tv_x_integral_convert_commit);
        commitView.setText(getString(R.string.str_x_integral_convert_commit));
        commitView.setOnClickListener(this);

        amountInput = findViewById(R.id.et_convert);
        amountInput.addTextChangedListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (inputChecker != null) {
            // Cancels the pending check, so only the last edit within two seconds is processed.
            handler.removeCallbacks(inputChecker);
        }

        inputText = s.toString().trim();
        handler.postDelayed(inputChecker, 2 * 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.tv_x_integral_convert_commit:
                submitConvert();
                break;
            case R.id.tv_right:
                openDetails();
                break;
        }
    }

    private void openDetails() {
        Intent intent = new Intent(this, EnioyIntegralDetailActivity.class);
        startActivity(intent);
    }

    /**
     * 提交转换
     */
    private void submitConvert() {
        String amount = amountInput.getText().toString().trim();
        if (amount == null || "".equals(amount) || "0".equals(amount) || ".".equals(amount)) {
            showConfirmDialog("", getString(R.string.str_x_integral_convert_content_three), getString(R.string.str_x_integral_convert_confirm_two));
        } else if (amount.startsWith("0")) {
            showConfirmDialog(getString(R.string.str_x_integral_convert_title_one), getString(R.string.str_x_integral_convert_content_three_11), getString(R.string.str_x_integral_convert_confirm_two));
        } else {
            float convertValue = Float.parseFloat(amount);
            // A balance under 100 never leads to a request: an amount over the balance gets
            // content_one, any other amount gets content_two.
            if (useableIntegral >= 0 && useableIntegral < 100) {
                if (convertValue > useableIntegral) {
                    showConfirmDialog(getString(R.string.str_x_integral_convert_title_one), getString(R.string.str_x_integral_convert_content_one), getString(R.string.str_x_integral_convert_confirm_one));
                } else {
                    showConfirmDialog("", getString(R.string.str_x_integral_convert_content_two), getString(R.string.str_x_integral_convert_confirm_two));
                }
            } else if (convertValue > useableIntegral) {
                showConfirmDialog(getString(R.string.str_x_integral_convert_title_one), getString(R.string.str_x_integral_convert_content_one), getString(R.string.str_x_integral_convert_confirm_one));
            } else {
                if (convertValue % 100 == 0) {
                    // Must be stored before the request, because the success handler reads the
                    // amount back from convertVo.
                    convertVo.setConvertAmout(convertValue);
                    requestConvert(convertValue);
                } else {
                    showConfirmDialog("", getString(R.string.str_x_integral_convert_content_two), getString(R.string.str_x_integral_convert_confirm_two));
                }
            }
        }
    }

    /**
     * Builds a new one-button dialog on each call and keeps it in confirmDialog; its confirm
     * action finishes the activity only when convertSucceeded is set.
     */
    private void showConfirmDialog(String title, String content, String confirmText) {
        confirmDialog = new ConfirmDialog(this, title, content);
        confirmDialog.setHideCancel(true);
        confirmDialog.setConfirmText(confirmText);
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (convertSucceeded) {
                    amountInput.setText("");
                    finish();
                }
                confirmDialog.dismiss();
                convertSucceeded = false;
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

    private void requestConvert(double amout) {
        // The loading dialog is hidden by handleConvertResult or onConvertFailed once the handler
        // gets a reply, or at once when there is no network.
        showLoading();
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo<ConvertXIntegralVo>>() {
            }.getType();
            // The type token tells the requester to parse the reply into
            // BaseVo<ConvertXIntegralVo>; 225305 marks a reply and 225312 a failed request.
            IntegralRequester.getInstance().requestBalance(handler, buildConvertParams(amout), 225305, 225312, type);
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
            hideLoading();
        }
    }

    private RequestParams buildConvertParams(double amout) {
        RequestParams params = new RequestParams(this);
        try {
            // A failure to add the amount is only logged, and the params are returned without it.
            params.put("integral", amout);
        } catch (Exception e) {
            Logger.error("XIntegralOpreateActivity", e.toString());
        }
        return params;
    }

    private void handleConvertResult(Message msg) {
        hideLoading();
        BaseVo<ConvertXIntegralVo> baseVo = (BaseVo) msg.obj;
        if (baseVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            // Only code "10000" counts as success; any other code shows the server's message and
            // leaves the balance unchanged.
            if ("10000".equals(baseVo.getCode())) {
                // The balance is updated locally: 350 minus a converted 300 leaves 50, which is
                // saved under the same key that onCreate reads.
                useableIntegral = useableIntegral - convertVo.getConvertAmout();
                PrefsUtil.putString(this, "integral", useableIntegral + "");

                useableView.setText(getString(R.string.str_useable_x_integral) + StringUtil.formatAmount(StringUtil.toPlainString(useableIntegral)));

                Logger.debug("享积分", " +++++++++++" + useableIntegral + " -------------" + convertVo.getConvertAmout());

                convertSucceeded = true;
                showConfirmDialog(getString(R.string.str_x_integral_convert_title_three), "您已成功兑换" + convertVo.getConvertAmout() + "享积分", getString(R.string.str_x_integral_convert_confirm_two));
            } else {
                ToastUtil.show(this, baseVo.getMsg());
            }
        }
    }

    private void onConvertFailed() {
        ToastUtil.show(this, R.string.str_server_error);
        hideLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xintegral_opreate);

        useableIntegral = StringUtil.toDouble(PrefsUtil.getString(this, "integral"));
        convertVo = new ConvertXIntegralVo();

        initViews();
        initData();
    }

    /**
     * Hands request messages to the activity passed to onMessage: 225305 carries the parsed reply
     * and 225312 reports a failed request.
     */
    private static class ConvertHandler extends WeakHandler<XIntegralOpreateActivity> {

        public ConvertHandler(XIntegralOpreateActivity context) {
            super(context);
        }

        @Override
        public void onMessage(XIntegralOpreateActivity context, Message msg) {
            switch (msg.what) {
                case 225305:
                    context.handleConvertResult(msg);
                    break;
                case 225312:
                    context.onConvertFailed();
                    break;
            }
        }
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
