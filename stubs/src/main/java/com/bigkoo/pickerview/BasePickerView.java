// Stand-in for the com.bigkoo.pickerview library (not served by the registry), written for this app.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * A dialog with a title, a row of NumberPicker wheels and cancel / OK buttons.
 */
public abstract class BasePickerView {

    protected final Context context;
    private Dialog dialog;
    private String title;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;

    protected BasePickerView(Context context) {
        this.context = context;
    }

    /** Adds this picker's wheels to the row. */
    protected abstract void addWheels(LinearLayout row);

    /** OK was pressed. */
    protected abstract void onSubmit();

    protected NumberPicker newWheel(LinearLayout row) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    /** Shows the values on the wheel; an empty list shows one blank entry. */
    protected static void fill(NumberPicker wheel, String[] values, boolean cyclic) {
        if (values.length == 0) {
            values = new String[] {""};
        }
        int value = Math.min(wheel.getValue(), values.length - 1);
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        wheel.setValue(Math.max(value, 0));
        wheel.setWrapSelectorWheel(cyclic);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Whether the back key dismisses the picker. */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    /** Whether a touch outside the picker dismisses it. */
    public void setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    /**
     * On the first call this stub builds a plain Dialog of platform NumberPicker wheels, unlike
     * the library, which draws its own WheelView widgets.
     */
    public void show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView titleView = new TextView(context);
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(title);
            titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
            root.addView(titleView);
            LinearLayout row = new LinearLayout(context);
            addWheels(row);
            root.addView(row);
            LinearLayout buttons = new LinearLayout(context);
            Button cancel = new Button(context);
            cancel.setText(android.R.string.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            Button ok = new Button(context);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubmit();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            buttons.addView(cancel, lp);
            buttons.addView(ok, new LinearLayout.LayoutParams(lp));
            root.addView(buttons);
            dialog.setContentView(root);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
