// Stand-in for the com.bigkoo.pickerview library (not served by the registry), written for this app.
package com.bigkoo.pickerview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date / time picker with one wheel per field of its Type. OK reports the picked moment as
 * "yyyy-MM-dd HH:mm" (fields without a wheel keep the value set by setTime); the listener decides
 * whether to dismiss.
 */
public class TimePickerView extends BasePickerView {

    public enum Type {
        ALL, YEAR_MONTH_DAY, HOURS_MINS, MONTH_DAY_HOUR_MIN, YEAR_MONTH
    }

    public interface OnTimeSelectListener {
        /**
         * This stub hands the listener the picked moment as a string formatted "yyyy-MM-dd HH:mm",
         * unlike the library, whose listener receives a Date.
         */
        void onTimeSelect(String date);
    }

    private final int[] fields;
    private final Calendar calendar = Calendar.getInstance();
    private int startYear = 1900;
    private int endYear = 2100;
    private boolean cyclic = true;
    private OnTimeSelectListener listener;
    private NumberPicker[] wheels;

    public TimePickerView(Context context, Type type) {
        super(context);
        switch (type) {
            case YEAR_MONTH_DAY:
                fields = new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};
                break;
            case HOURS_MINS:
                fields = new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE};
                break;
            case MONTH_DAY_HOUR_MIN:
                fields = new int[] {Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
                break;
            case YEAR_MONTH:
                fields = new int[] {Calendar.YEAR, Calendar.MONTH};
                break;
            default:
                fields = new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                        Calendar.HOUR_OF_DAY, Calendar.MINUTE};
                break;
        }
    }

    public void setRange(int startYear, int endYear) {
        this.startYear = startYear;
        this.endYear = endYear;
    }

    /** The moment shown first; null keeps the current time. */
    public void setTime(Date date) {
        if (date != null) {
            calendar.setTime(date);
        }
        if (wheels != null) {
            showCalendar();
        }
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void addWheels(LinearLayout row) {
        wheels = new NumberPicker[fields.length];
        NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                readWheels();
                showCalendar();
            }
        };
        for (int i = 0; i < fields.length; i++) {
            wheels[i] = newWheel(row);
            wheels[i].setOnValueChangedListener(change);
        }
        showCalendar();
    }

    /** Sets each wheel's range and value from the calendar (days follow the month shown). */
    private void showCalendar() {
        int year = Math.max(startYear, Math.min(endYear, calendar.get(Calendar.YEAR)));
        calendar.set(Calendar.YEAR, year);
        for (int i = 0; i < fields.length; i++) {
            int min = fields[i] == Calendar.YEAR ? startYear : calendar.getActualMinimum(fields[i]);
            int max = fields[i] == Calendar.YEAR ? endYear : calendar.getActualMaximum(fields[i]);
            int offset = fields[i] == Calendar.MONTH ? 1 : 0;
            wheels[i].setMinValue(min + offset);
            wheels[i].setMaxValue(max + offset);
            wheels[i].setValue(calendar.get(fields[i]) + offset);
            wheels[i].setWrapSelectorWheel(cyclic);
        }
    }

    private void readWheels() {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < fields.length; i++) {
            int value = wheels[i].getValue() - (fields[i] == Calendar.MONTH ? 1 : 0);
            if (fields[i] == Calendar.DAY_OF_MONTH) {
                day = value;
            } else {
                calendar.set(fields[i], value);
            }
        }
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    @Override
    protected void onSubmit() {
        // The library dismisses the picker itself after notifying the listener; this stub never
        // calls dismiss() here, so the picker stays open unless the listener closes it.
        readWheels();
        if (listener != null) {
            listener.onTimeSelect(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(calendar.getTime()));
        }
    }
}
