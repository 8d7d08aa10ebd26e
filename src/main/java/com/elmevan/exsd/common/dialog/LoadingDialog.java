/*
 * Shows a progress spinner in a dialog that an outside touch can't close, sizing the spinner from
 * the screen density.
 */
package com.elmevan.exsd.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.elmevan.exsd.R;

public class LoadingDialog extends Dialog {

	private Context context;

	public LoadingDialog(Context context) {
		super(context, R.style.style_custom_dialog);

		this.context = context;

		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(context).inflate(R.layout.common_loading_dialog, null);

		ProgressBar progress = view.findViewById(R.id.bar_pro);
		// Scales linearly with density: 480 dpi gives 480*268/480 = 268 px, and 320 dpi gives
		// 85760/480, truncated to 178 px.
		int size = ((context.getResources().getDisplayMetrics().densityDpi) * 268) / 480;
		progress.getLayoutParams().width = size;
		progress.getLayoutParams().height = size;

		setContentView(view);
		setCanceledOnTouchOutside(false);
	}
}
