/*
 * Builds a modal message dialog with a title, message text, an optional text field and
 * confirm/cancel buttons, inflating its layout once in the constructor through initView. Setters
 * keep their values in fields and also update the views when those are already bound. show()
 * reapplies the stored title and content each time the dialog opens. Both buttons share one click
 * listener, which notifies every registered listener and then dismisses the dialog.
 */
package com.elmevan.exsd.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevan.exsd.R;

public class ConfirmDialog extends Dialog {

	public interface ConfirmListener {
		public void onConfirm();

		public void onCancel();
	}
	public interface ItemListener {
		public void onConfirm(int position);

		public void onCancel(int position);
	}
	public interface TextListener {
		public void onConfirm(String content);

		public void onCancel(String content);
	}

	private Context context;
	private TextView titleView;
	private TextView contentView;
	private EditText inputView;
	private Button confirmButton;
	private View verticalBar;
	private Button cancelButton;
	private CharSequence content;
	private String title;
	private int contentColor;
	private ConfirmListener listener;
	private ItemListener itemListener;
	private TextListener textListener;
	private boolean hideCancel;
	private boolean showInput;
	private String confirmText = "";
	private String cancelText = "";
	private int dialogType;
	private  int position;

	/**
	 * Cancel and confirm follow the same order: the plain listener first, then the item listener
	 * with the stored position, then the text listener with the field's current text. The dismiss
	 * comes only after all of them, and any listener left null is skipped.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.btn_msg_cancel) {
				if (listener != null) {
					listener.onCancel();
				}
				if (null != itemListener) {
					itemListener.onCancel(position);
				}
				if (null != textListener) {
					textListener.onCancel(inputView.getText().toString());
				}
				dismiss();
			} else if (view.getId() == R.id.btn_msg_confirm) {
				if (listener != null) {
					listener.onConfirm();
				}
				if (null != itemListener) {
					itemListener.onConfirm(position);
				}
				if (null != textListener) {
					textListener.onConfirm(inputView.getText().toString());
				}
				dismiss();
			}
		}
	};

	/**
	 * Here content stays null, so unless dialogType is 222 the message view starts empty until
	 * content is set and show() runs.
	 */
	public ConfirmDialog(Context context, String title, int dialogType) {
		super(context, R.style.style_confirm_dialog);

		this.context = context;
		this.title = title;
		this.dialogType = dialogType;
		// The back key can close the dialog but an outside touch cannot. Closing by back goes
		// through Dialog's own cancel, not clickListener, so none of the listeners here are told.
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		initView();
	}

	public ConfirmDialog(Context context, String title, CharSequence content) {
		super(context, R.style.style_confirm_dialog);

		this.context = context;
		this.title = title;
		this.content = content;
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		initView();
	}

	/**
	 * 获得内容的TextView
	 */
	public TextView getContentView() {
		return contentView;
	}

	/**
	 * Takes a color resource id, not a color value. The id is kept so setTitleAndContent can
	 * reapply it, and 0 there means no color was chosen.
	 */
	public void setContentColor(int contentColor) {
		this.contentColor = contentColor;
		if (contentView != null) {
			contentView.setTextColor(context.getResources().getColor(contentColor));
		}
	}

	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	/**
	 * Only stores the text; it reaches the view on the next show(), which passes it through
	 * setTitleAndContent.
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Needs the views bound by initView. A null or empty title hides the title view instead of
	 * leaving a blank line, and a null content clears the message.
	 */
	public void setTitleAndContent(String title, CharSequence content) {
		this.title = title;
		this.content = content;

		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}

		if (contentColor != 0) {
			contentView.setTextColor(context.getResources().getColor(contentColor));
		}

		contentView.setText(content);
	}

	public void setHideCancel(boolean hideCancel) {
		this.hideCancel = hideCancel;

		if (cancelButton != null) {
			if (this.hideCancel) {
				cancelButton.setVisibility(View.GONE);
			} else {
				cancelButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs from the constructors, so at this point hideCancel and showInput are still false and
	 * both button texts are still empty. The defaults apply, and later setters change the views
	 * directly.
	 */
	public void initView() {
		View view = LayoutInflater.from(context).inflate(R.layout.common_dialog_confirm, null);
		setContentView(view);

		titleView = findViewById(R.id.tv_msg_title);
		titleView.getPaint().setFakeBoldText(true);
		contentView = findViewById(R.id.tv_msg_content);
		inputView = findViewById(R.id.et_msg_content);
		ListView listView = findViewById(R.id.list_view);
		// 列表类型：隐藏内容和输入框，显示列表
		if(dialogType==222) {
			contentView.setVisibility(View.GONE);
			inputView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}else {
			setTitleAndContent(title, content);
		}
		verticalBar = findViewById(R.id.v_vertical_bar);

		cancelButton = findViewById(R.id.btn_msg_cancel);
		// The string resource is the default, replaced only by a non-empty cancelText; the confirm
		// button below follows the same rule.
		cancelButton.setText(R.string.str_cancel);
		cancelButton.getPaint().setFakeBoldText(true);
		cancelButton.setOnClickListener(clickListener);
		if (!TextUtils.isEmpty(cancelText)) {
			cancelButton.setText(cancelText);
		}

		if (hideCancel) {
			cancelButton.setVisibility(View.GONE);
			verticalBar.setVisibility(View.GONE);
		} else {
			verticalBar.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
		}

		inputView = findViewById(R.id.et_msg_content);
		if (showInput) {
			inputView.setVisibility(View.VISIBLE);
		} else {
			inputView.setVisibility(View.GONE);
		}

		confirmButton = findViewById(R.id.btn_msg_confirm);
		confirmButton.setText(R.string.str_confirm);
		confirmButton.getPaint().setFakeBoldText(true);
		confirmButton.setOnClickListener(clickListener);
		if (!TextUtils.isEmpty(confirmText)) {
			confirmButton.setText(confirmText);
		}
	}

	public void setConfirmTextColor(int textColor){
		if(confirmButton != null){
			confirmButton.setTextColor(context.getResources().getColor(textColor));
		}
	}

	public void setConfirmText(String confirmText) {
		this.confirmText = confirmText;
		if (!TextUtils.isEmpty(confirmText) && confirmButton != null) {
			confirmButton.setText(confirmText);
		}
	}

	public void setContentTextSize(int size) {
		contentView.setTextSize(size);
	}

	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
		if (!TextUtils.isEmpty(cancelText) && cancelButton != null) {
			cancelButton.setText(cancelText);
		}
	}

	public void setContentGravity(int gravity) {
		contentView.setGravity(gravity);
	}
	@Override
	public void show() {
		setTitleAndContent(title, content);
		super.show();
	}
}
