/*
 * Offers two choices in a dialog and reports the tapped one's index, 0 or 1, to a SelectListener
 * before dismissing. A touch that reaches the layout's root also dismisses it.
 */
package com.elmevan.exsd.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.StringUtil;

public class SelectDialog extends Dialog {

    public interface SelectListener {

        void onSelect(int index);
    }

    private String[] items;
    private Context context;
    private SelectListener listener;
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The index comes from the tag set in initView. A listener must be set before a choice
            // is tapped.
            listener.onSelect(StringUtil.toInt(view.getTag()));
            dismiss();
        }
    };

    public SelectDialog(Context context, String[] items) {
        super(context, R.style.style_confirm_dialog);

        this.context = context;
        // The array is cloned so later changes by the caller don't alter the labels. initView then
        // reads entries 0 and 1, so items must hold at least two.
        if (items != null) {
            this.items = items.clone();
        }
        setCancelable(true);
		setCanceledOnTouchOutside(true);
        initView();
    }

    public void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.common_dialog_select, null);
        setContentView(view);

        TextView select1View = findViewById(R.id.tv_select1);
        TextView select2View = findViewById(R.id.tv_select2);

        select1View.setTag(0);
        select2View.setTag(1);

        select1View.setText(items[0]);
        select2View.setText(items[1]);

		// Dismisses on the first touch event the root layout gets, and returns false so the event
		// stays unconsumed.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});

        select1View.setOnClickListener(clickListener);
        select2View.setOnClickListener(clickListener);
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
    }
}
