// Stand-in for the com.bigkoo.pickerview library (not served by the registry), written for this app.
package com.bigkoo.pickerview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks one option, or three linked levels (level 2 lists belong to the level 1 item at the same index,
 * level 3 lists to the level 2 item). OK reports the selected indices and closes the picker.
 */
public class OptionsPickerView<T> extends BasePickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private ArrayList<T> options1 = new ArrayList<>();
    private ArrayList<ArrayList<T>> options2;
    private ArrayList<ArrayList<ArrayList<T>>> options3;
    private boolean linkage;
    private boolean cyclic = true;
    private int selected1;
    private String textGetter;
    private OnOptionsSelectListener listener;
    private NumberPicker wheel1;
    private NumberPicker wheel2;
    private NumberPicker wheel3;

    public OptionsPickerView(Context context) {
        super(context);
    }

    public void setPicker(ArrayList<T> options) {
        setPicker(options, null, null, false);
    }

    public void setPicker(ArrayList<T> options1, ArrayList<ArrayList<T>> options2,
                          ArrayList<ArrayList<ArrayList<T>>> options3, boolean linkage) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
        this.linkage = linkage;
    }

    /** Name of a no-argument getter that gives the wheel text of items that are not Strings (e.g. "getName"). */
    public void setTextGetter(String methodName) {
        // Wheel text comes from the getter named here, called by reflection, falling back to
        // toString(); the library has no such setter and instead takes the text of items that
        // implement IPickerViewData from their getPickerViewText().
        this.textGetter = methodName;
    }

    public void setSelectOptions(int option1) {
        selected1 = option1;
        if (wheel1 != null && option1 >= 0 && option1 <= wheel1.getMaxValue()) {
            wheel1.setValue(option1);
            refill();
        }
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void addWheels(LinearLayout row) {
        wheel1 = newWheel(row);
        fill(wheel1, texts(options1), cyclic);
        if (selected1 >= 0 && selected1 < options1.size()) {
            wheel1.setValue(selected1);
        }
        if (options2 != null) {
            wheel2 = newWheel(row);
        }
        if (options3 != null) {
            wheel3 = newWheel(row);
        }
        NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (linkage) {
                    if (picker == wheel1 && wheel2 != null) {
                        wheel2.setValue(0);
                    }
                    refill();
                }
            }
        };
        wheel1.setOnValueChangedListener(change);
        if (wheel2 != null) {
            wheel2.setOnValueChangedListener(change);
        }
        refill();
    }

    /** Fills levels 2 and 3 with the lists of the current selection (of the first item without linkage). */
    private void refill() {
        int i1 = linkage ? wheel1.getValue() : 0;
        if (wheel2 != null) {
            fill(wheel2, texts(at(options2, i1)), cyclic);
        }
        if (wheel3 != null) {
            int i2 = linkage && wheel2 != null ? wheel2.getValue() : 0;
            List<ArrayList<T>> level3 = at(options3, i1);
            fill(wheel3, texts(at(level3, i2)), cyclic);
        }
    }

    private static <E> List<E> at(List<? extends List<E>> lists, int index) {
        return lists == null || index >= lists.size() ? Collections.<E>emptyList() : lists.get(index);
    }

    private String[] texts(List<T> items) {
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = text(items.get(i));
        }
        return texts;
    }

    private String text(Object item) {
        if (item == null) {
            return "";
        }
        if (textGetter != null && !(item instanceof String)) {
            try {
                Method getter = item.getClass().getMethod(textGetter);
                return String.valueOf(getter.invoke(item));
            } catch (Exception e) {
                // no such getter: fall back to toString()
            }
        }
        return item.toString();
    }

    @Override
    protected void onSubmit() {
        int i1 = wheel1.getValue();
        int i2 = wheel2 == null ? 0 : wheel2.getValue();
        int i3 = wheel3 == null ? 0 : wheel3.getValue();
        dismiss();
        if (listener != null) {
            listener.onOptionsSelect(i1, i2, i3);
        }
    }
}
