/*
 * Drives three NumberPickers (year, month, day) found in a caller-supplied view.
 * initDateTimePicker must run before getTime, since it looks up the pickers; afterwards, any
 * change to year or month recomputes the day picker's maximum.
 */
package com.velderia.time;

import android.view.View;
import android.widget.NumberPicker;

import com.velderia.activity.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 年、月、日三个滚轮选日期（布局 timepicker）
 */
public class WheelMain {
	/**
	 * Bounds of the year picker.
	 */
	private static final int START_YEAR = 1950, END_YEAR = 2100;
	private View view;
	private NumberPicker wv_year, wv_month, wv_day;
	public int screenheight;

	public WheelMain(View view) {
		this.view = view;
	}

	/** month0 is zero-based, as Calendar.MONTH */
	public void initDateTimePicker(int year, int month0, int day) {
		wv_year = (NumberPicker) view.findViewById(R.id.year);
		wv_month = (NumberPicker) view.findViewById(R.id.month);
		wv_day = (NumberPicker) view.findViewById(R.id.day);
		wv_year.setMinValue(START_YEAR);
		wv_year.setMaxValue(END_YEAR);
		wv_year.setValue(year);
		wv_month.setMinValue(1);
		wv_month.setMaxValue(12);
		wv_month.setValue(month0 + 1);
		wv_day.setMinValue(1);
		// The day range is set before the day value, so the day is checked against the right month
		// length.
		updateDays();
		wv_day.setValue(day);
		// 年、月变了，天数跟着变
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		wv_year.setOnValueChangedListener(listener);
		wv_month.setOnValueChangedListener(listener);
	}

	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// clear() drops the current time fields; the picker's 1-based month is converted to
		// Calendar's 0-based one.
		c.set(wv_year.getValue(), wv_month.getValue() - 1, 1);
		// Example: year 2016, month 2 gives 29; year 2015, month 2 gives 28.
		wv_day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/** 选中的日期，如 "2015-03-07" */
	public String getTime() {
		// A fixed locale keeps ASCII digits and zero padding, so "%02d" turns month 3 into "03".
		return String.format(Locale.CHINA, "%d-%02d-%02d", wv_year.getValue(), wv_month.getValue(), wv_day.getValue());
	}
}
