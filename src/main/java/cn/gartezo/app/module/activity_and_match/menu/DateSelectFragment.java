/*
 * Lets the user pick a start and an end date-hour with wheel pickers inside a filter menu hosted
 * by MatchSearchFragment. onCreate reads the FilterGroup and two millisecond timestamps from the
 * arguments and turns them into two CalendarTime values, start at index 0 and end at index 1.
 * onCreateView builds one row of year, month, day and hour wheels per menu item, and each wheel's
 * change listener writes straight into that row's CalendarTime, keeping the day wheel's range in
 * step with the chosen year and month. OK hands the edited list to the parent fragment, Reset
 * hands null, and Cancel or a tap on the surrounding panel only closes the menus.
 */
package cn.gartezo.app.module.activity_and_match.menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.view.wheel.ArrayWheelAdapter;
import cn.gartezo.app.common.view.wheel.NumericWheelAdapter;
import cn.gartezo.app.common.view.wheel.OnWheelChangedListener;
import cn.gartezo.app.common.view.wheel.WheelView;
import cn.gartezo.app.model.CalendarTime;
import cn.gartezo.app.model.FilterGroup;
import cn.gartezo.app.model.FilterItem;
import cn.gartezo.app.module.activity_and_match.MatchSearchFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 时间选择菜单
 */
public final class DateSelectFragment extends Fragment {

    private Context context;

    /**
     * The year wheel spans minYear to maxYear inclusive, 41 entries; a wheel index is the year
     * minus minYear, so 2024 sits at index 14.
     */
    private int minYear = 2010;
    private int maxYear = 2050;
    private String[] yearValues;

    private FilterGroup parentMenu;
    private ArrayList<FilterItem> menuItems;

    /**
     * Start time at index 0, end time at index 1; the wheel listeners mutate these objects in
     * place, so the list always matches what the wheels last showed.
     */
    private List<CalendarTime> dateRanges = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        Bundle args = getArguments();
        // The arguments must be present and carry a FilterGroup under "parentMenu"; its items
        // become the picker rows.
        parentMenu = (FilterGroup) args.getSerializable("parentMenu");
        menuItems = parentMenu.items;

        GregorianCalendar dateHelper = new GregorianCalendar();

        // A missing "startTime" or "endTime" falls back to the current moment.
        dateHelper.setTimeInMillis(args.getLong("startTime", Calendar.getInstance().getTimeInMillis()));
        // Calendar.MONTH counts from zero, so one is added to store months as 1 to 12; January
        // becomes 1.
        dateRanges.add(0, new CalendarTime(dateHelper.get(Calendar.YEAR),
                dateHelper.get(Calendar.MONTH) + 1, dateHelper.get(Calendar.DAY_OF_MONTH),
                dateHelper.get(Calendar.HOUR_OF_DAY)));

        dateHelper.setTimeInMillis(args.getLong("endTime", Calendar.getInstance().getTimeInMillis()));
        dateRanges.add(1, new CalendarTime(dateHelper.get(Calendar.YEAR),
                dateHelper.get(Calendar.MONTH) + 1, dateHelper.get(Calendar.DAY_OF_MONTH),
                dateHelper.get(Calendar.HOUR_OF_DAY)));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.date_select_menu, container, false);

        LinearLayout panel = (LinearLayout) rootView.findViewById(R.id.ll_panel);
        LinearLayout contentPanel = (LinearLayout) rootView.findViewById(R.id.ll_content_panel);
        TextView cancelButton = (TextView) rootView.findViewById(R.id.tv_btn_cancel);
        TextView okButton = (TextView) rootView.findViewById(R.id.tv_btn_sure);
        TextView resetButton = (TextView) rootView.findViewById(R.id.tv_btn_reset);

        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MatchSearchFragment) getParentFragment()).resetMenus();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MatchSearchFragment) getParentFragment()).resetMenus();
            }
        });
        // The same dateRanges list the wheels edit is passed on, so the parent receives the values
        // currently shown.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MatchSearchFragment) getParentFragment()).onTimeRangeSelected(parentMenu, dateRanges);
            }
        });
        // Reset passes null in place of a range for the same menu group.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MatchSearchFragment) getParentFragment()).onTimeRangeSelected(parentMenu, null);
            }
        });

        int textColor = Color.parseColor("#fc8902");

        // The row index selects the CalendarTime, so the first item edits the start time and the
        // second the end time; dateRanges holds only these two entries.
        for (int index = 0; index < menuItems.size(); index++) {
            FilterItem menu = menuItems.get(index);
            final CalendarTime dateRange = dateRanges.get(index);

            View itemView = inflater.inflate(R.layout.date_select_menu_item, null, false);

            TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);
            final WheelView yearWheel = (WheelView) itemView.findViewById(R.id.wv_year);
            final WheelView monthWheel = (WheelView) itemView.findViewById(R.id.wv_month);
            final WheelView dayWheel = (WheelView) itemView.findViewById(R.id.wv_day);
            WheelView hourWheel = (WheelView) itemView.findViewById(R.id.wv_hour);

            titleView.setText(menu.value);

            // init year
            yearValues = new String[maxYear - minYear + 1];
            for (int year = minYear; year <= maxYear; year++) {
                yearValues[year - minYear] = String.valueOf(year);
            }

            // Years do not wrap around, while the month, day and hour wheels are cyclic, so
            // scrolling past their last value returns to the first.
            yearWheel.setCyclic(false);
            yearWheel.setVisibleItems(3);
            yearWheel.setAdapter(new ArrayWheelAdapter<>(yearValues));
            yearWheel.setLabel("年");
            yearWheel.setValueTextSize(16);
            yearWheel.setItemTextSize(14);
            yearWheel.setValueTextColor(textColor);

            monthWheel.setCyclic(true);
            monthWheel.setVisibleItems(3);
            monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
            monthWheel.setLabel("月");
            monthWheel.setValueTextSize(16);
            monthWheel.setItemTextSize(14);
            monthWheel.setValueTextColor(textColor);

            dayWheel.setCyclic(true);
            dayWheel.setVisibleItems(3);
            dayWheel.setLabel("日");
            dayWheel.setValueTextSize(16);
            dayWheel.setItemTextSize(14);
            dayWheel.setValueTextColor(textColor);

            hourWheel.setCyclic(true);
            hourWheel.setVisibleItems(3);
            hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
            hourWheel.setLabel("时");
            hourWheel.setValueTextSize(16);
            hourWheel.setItemTextSize(14);
            hourWheel.setValueTextColor(textColor);


            // Wheel positions count from zero while months and days are stored from one, so those
            // values are shifted by one; hours already run 0 to 23 and map directly.
            yearWheel.setCurrentItem(dateRange.year - minYear);
            monthWheel.setCurrentItem(dateRange.month - 1);
            // The day wheel's range depends on year and month, so its adapter is only set once
            // both are known, for example 31 entries for March.
            dayWheel.setAdapter(new NumericWheelAdapter(1, daysInMonth(dateRange.year, dateRange.month), "%02d"));
            dayWheel.setCurrentItem(dateRange.day - 1);
            hourWheel.setCurrentItem(dateRange.hour);

            yearWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(int oldValue, int newValue) {
                    dateRange.year = minYear + newValue;
                    // Only February changes length between years, so other months skip the day
                    // adjustment.
                    if (dateRange.month == 2) {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, daysInMonth(dateRange.year, dateRange.month), "%02d"));
                        // oldDays comes from the previous year index; moving from 2020 to 2021
                        // gives oldDays 29 and newDays 28.
                        int oldDays = daysInMonth(minYear + oldValue, dateRange.month);
                        int newDays = daysInMonth(dateRange.year, dateRange.month);
                        int currentDay = dayWheel.getCurrentItem() + 1;

                        // When the month shrinks and the current day lies past the new last day,
                        // the wheel jumps to day one: currentDay 29 with oldDays 29 and newDays 28
                        // gives 0 < 1 and resets, while day 28 gives 1 < 1 and is kept.
                        if (newDays - oldDays < 0) {
                            if (oldDays - currentDay < oldDays - newDays) {
                                dayWheel.setCurrentItem(0);
                            }
                        }
                    }
                }
            });

            monthWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(int oldValue, int newValue) {
                    dateRange.month = newValue + 1;
                    // The day adapter is replaced before the day is checked, so the wheel offers
                    // exactly the days of the newly chosen month.
                    dayWheel.setAdapter(new NumericWheelAdapter(1, daysInMonth(dateRange.year, dateRange.month), "%02d"));
                    // adjust day
                    int oldDays = daysInMonth(dateRange.year, oldValue + 1);
                    int newDays = daysInMonth(dateRange.year, dateRange.month);
                    int currentDay = dayWheel.getCurrentItem() + 1;

                    // Example: moving from January to April on day 31 gives oldDays 31, newDays 30
                    // and 0 < 1, so the day resets to the first; day 30 gives 1 < 1 and stays.
                    if (newDays - oldDays < 0) {
                        if (oldDays - currentDay < oldDays - newDays) {
                            dayWheel.setCurrentItem(0);
                        }
                    }
                }
            });

            dayWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(int oldValue, int newValue) {
                    // The day and hour listeners only copy the wheel position into the
                    // CalendarTime, adding one for the day.
                    dateRange.day = newValue + 1;
                }
            });

            hourWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(int oldValue, int newValue) {
                    dateRange.hour = newValue;
                }
            });

            contentPanel.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        return rootView;
    }

    /**
     * Returns the length of a month numbered from 1. Month 2, and any value outside 1 to 12, falls
     * to the default branch, which applies the Gregorian leap-year rule: 2024 and 2000 give 29,
     * while 1900 and 2023 give 28.
     */
    public static int daysInMonth(int year, int month) {
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12: {
                return 31;
            }
            case 4:
            case 6:
            case 9:
            case 11: {
                return 30;
            }
            default: {
                if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)) {
                    return 29;
                } else {
                    return 28;
                }
            }
        }
    }
}
