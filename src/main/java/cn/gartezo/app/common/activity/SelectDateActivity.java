/*
 * Shows a transparent full-screen wheel picker for a date, a time or both, and reports the choice
 * as a broadcast with the action given in the "action" extra. onCreate reads the starting date and
 * optional bounds from the intent and chooses which wheels to show by "type". The setup methods
 * then fill the wheels and register listeners that copy each wheel's position into the selected
 * fields. The OK button builds a Date from those fields and broadcasts it with success true, while
 * cancel and the back key broadcast success false. In every case the activity at the top of the
 * stack is then finished.
 */
package cn.gartezo.app.common.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.gartezo.app.BaseActivityNoTitleBar;
import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.view.wheel.ArrayWheelAdapter;
import cn.gartezo.app.common.view.wheel.NumericWheelAdapter;
import cn.gartezo.app.common.view.wheel.OnWheelChangedListener;
import cn.gartezo.app.common.view.wheel.WheelView;

import java.util.Calendar;
import java.util.Date;

public class SelectDateActivity extends BaseActivityNoTitleBar {
    private String[] years;
    private TextView titleView;
    private TextView cancelButton;
    private TextView okButton;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private int pickerType;
    private String title;
    String action;
    /**
     * Starting value: it falls back to now when the caller passes no "date" extra, and it is
     * overwritten with the confirmed value on OK.
     */
    Date selectedDate;
    int selectedYear;
    /**
     * Month is 1-based (1..12), unlike Date.getMonth; these fields alone make up the result, so
     * each must hold a value before OK is pressed.
     */
    int selectedMonth;
    int selectedDay;
    int selectedHour;
    int selectedMinute;
    /**
     * Bounds of the year wheel; start and end dates narrow it only to their years, not their
     * months or days, e.g. 2015 and 2020 give six entries.
     */
    private int minYear = 1900;
    private int maxYear = 2099;
    private Date startDate = null;
    private Date endDate = null;

    @Override
    public final String getPageName() {
        return "SelectDateActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置背景透明
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        rootView.setBackgroundColor(Color.TRANSPARENT);
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        // 1: 只选日期, 2: 只选时间, 其他: 日期和时间
        pickerType = intent.getIntExtra("type", 3);
        action = intent.getStringExtra("action");
        title = intent.getStringExtra("title");
        selectedDate = (Date) intent.getSerializableExtra("date");
        startDate = (Date) intent.getSerializableExtra("start_date");
        endDate = (Date) intent.getSerializableExtra("end_date");

        if (selectedDate == null) {
            selectedDate = new Date();
        }

        setContentView(R.layout.select_date);

        setTitle(getString(R.string.choose_time));
        titleView = (TextView) findViewById(R.id.tv_title);
        cancelButton = (TextView) findViewById(R.id.tv_btn_cancel);
        okButton = (TextView) findViewById(R.id.tv_btn_ok);
        yearWheel = (WheelView) findViewById(R.id.wv_year);
        monthWheel = (WheelView) findViewById(R.id.wv_month);
        dayWheel = (WheelView) findViewById(R.id.wv_day);
        hourWheel = (WheelView) findViewById(R.id.wv_hour);
        minuteWheel = (WheelView) findViewById(R.id.wv_minute);

        if (StringUtils.isNotEmpty(title)) {
            titleView.setText(title);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                sendCancelResult();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                // Calendar months are zero-based, so selectedMonth 3 (March) is passed as 2.
                c.set(selectedYear, selectedMonth - 1, selectedDay, selectedHour, selectedMinute);
                selectedDate = c.getTime();

                Intent it = new Intent(action);
                Bundle data = new Bundle();
                // The Date goes in serialized under "date", next to the "success" flag.
                data.putSerializable("date", selectedDate);
                it.putExtras(data);
                it.putExtra("success", true);
                sendBroadcast(it);
                // 删除栈顶Activity
                cn.gartezo.app.ActivityStack.getInstance();
                cn.gartezo.app.ActivityStack.finishActivity(cn.gartezo.app.ActivityStack.peek());
            }
        });

        if (startDate != null) {

            // Date.getYear counts from 1900, so 115 means 2015.
            minYear = startDate.getYear() + 1900;
        }

        if (endDate != null) {
            maxYear = endDate.getYear() + 1900;
        }

        switch (pickerType) {
            case 1:
                hourWheel.setVisibility(View.GONE);
                minuteWheel.setVisibility(View.GONE);

                setupDateWheels();
                break;

            case 2:
                yearWheel.setVisibility(View.GONE);
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);

                setupTimeWheels();
                // No date wheel is shown in this mode, yet OK still needs year, month and day, so
                // they are copied from selectedDate.
                selectedYear = selectedDate.getYear() + 1900;
                selectedMonth = selectedDate.getMonth() + 1;
                selectedDay = selectedDate.getDate();
                break;
            // Any type other than 1 or 2, including the default 3, shows all five wheels.
            default:
                setupDateWheels();
                setupTimeWheels();
                break;
        }

    }

    private void setupDateWheels() {
        // One entry per year from minYear to maxYear inclusive, so index i stands for year minYear
        // + i; the year listener and the initial position both rely on this.
        years = new String[maxYear - minYear + 1];
        for (int i = minYear; i <= maxYear; i++) {
            years[i - minYear] = String.valueOf(i);
        }
        yearWheel.setCyclic(false);
        yearWheel.setVisibleItems(5);
        yearWheel.setAdapter(new ArrayWheelAdapter<String>(years));
        yearWheel.setLabel("年");

        monthWheel.setCyclic(true);
        monthWheel.setVisibleItems(5);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        monthWheel.setLabel("月");

        dayWheel.setCyclic(true);
        dayWheel.setVisibleItems(5);
        // No adapter is set yet, because the day count depends on year and month; it is built at
        // the end of setup and rebuilt by the listeners.
        dayWheel.setLabel("日");

        yearWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(int oldValue, int newValue) {
                selectedYear = minYear + newValue;
                // Only February's length depends on the year, so the day wheel is rebuilt only
                // then.
                if (selectedMonth == 2) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, getDaysInMonth(selectedYear,
                            selectedMonth), "%02d"));
                    int oldMax = getDaysInMonth(minYear + oldValue, selectedMonth);
                    int maxNow = getDaysInMonth(selectedYear, selectedMonth);
                    int currentDay = selectedDay;
                    // E.g. 2024 to 2023 with day 29: oldMax 29, maxNow 28, and 29-29=0 < 1, so the
                    // day moves back to the first item.
                    if (maxNow - oldMax < 0 && oldMax - currentDay < oldMax - maxNow) {
                        dayWheel.setCurrentItem(0);
                    }
                }
            }
        });
        monthWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(int oldValue, int newValue) {
                selectedMonth = newValue + 1;
                dayWheel.setAdapter(new NumericWheelAdapter(1, getDaysInMonth(selectedYear,
                        selectedMonth), "%02d"));
                // oldValue is the zero-based index of the previous month, hence the +1.
                int oldMax = getDaysInMonth(selectedYear, oldValue + 1);
                int maxNow = getDaysInMonth(selectedYear, selectedMonth);
                int currentDay = selectedDay;
                // The day is reset to the first item only when the month got shorter and the
                // current day lies past the new end, e.g. Jan 31 to Feb 2023: 31-31=0 < 31-28=3,
                // so it resets; from Jan 28, 3 < 3 fails and the day stays.
                if (maxNow - oldMax < 0 && oldMax - currentDay < oldMax - maxNow) {
                    dayWheel.setCurrentItem(0);
                }
            }
        });
        dayWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(int oldValue, int newValue) {
                // Index 0 is day 1.
                selectedDay = newValue + 1;
            }
        });

        // The index is the year's offset from minYear, e.g. 2016 with minYear 1900 gives 116;
        // month indexes match Date.getMonth since both start at 0.
        yearWheel.setCurrentItem(selectedDate.getYear() + 1900 - minYear);
        monthWheel.setCurrentItem(selectedDate.getMonth());
        // The first day adapter is built from selectedDate itself, so it exists even if the month
        // listener never runs.
        dayWheel.setAdapter(new NumericWheelAdapter(1, getDaysInMonth(selectedDate.getYear() + 1900,
                selectedDate.getMonth() + 1), "%02d"));
        dayWheel.setCurrentItem(selectedDate.getDate() - 1);
        // A wheel preset to its first entry fires no change, so the fields start from selectedDate.
        selectedYear = selectedDate.getYear() + 1900;
        selectedMonth = selectedDate.getMonth() + 1;
        selectedDay = selectedDate.getDate();
    }

    private void setupTimeWheels() {
        hourWheel.setCyclic(true);
        hourWheel.setVisibleItems(5);
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        hourWheel.setLabel("时");

        minuteWheel.setCyclic(true);
        minuteWheel.setVisibleItems(5);
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        minuteWheel.setLabel("分");

        hourWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(int oldValue, int newValue) {
                // The hour and minute adapters start at 0, so a wheel index equals its value and
                // Date values index the wheels directly.
                selectedHour = newValue;
            }
        });
        minuteWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(int oldValue, int newValue) {
                selectedMinute = newValue;
            }
        });

        hourWheel.setCurrentItem(selectedDate.getHours());
        minuteWheel.setCurrentItem(selectedDate.getMinutes());
        selectedHour = selectedDate.getHours();
        selectedMinute = selectedDate.getMinutes();
    }

    /**
     * Shared by the cancel button and the back key; it sends success false with no date, then
     * finishes the activity at the top of the stack.
     */
    final void sendCancelResult() {
        Intent it = new Intent(action);
        it.putExtra("success", false);
        sendBroadcast(it);
        // 删除栈顶Activity
        cn.gartezo.app.ActivityStack.getInstance();
        cn.gartezo.app.ActivityStack.finishActivity(cn.gartezo.app.ActivityStack.peek());
    }

    /**
     * Month is 1-based; any month outside the 31-day and 30-day lists, including out-of-range
     * numbers, takes the February branch, which uses the Gregorian leap rule: 2024 gives 29, 1900
     * gives 28 (divisible by 100), 2000 gives 29 (divisible by 400).
     */
    public static int getDaysInMonth(int year, int month) {
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                if (((year % 4 == 0) && !(year % 100 == 0)) || (year % 400 == 0)) {
                    return 29;
                } else {
                    return 28;
                }
        }
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        if (KeyCode == KeyEvent.KEYCODE_BACK) {
            sendCancelResult();
        }
        // Returns false without calling the superclass handler, so the key's only effect here is
        // the cancel broadcast and finishing the top activity.
        return false;
    }
}
