/*
 * Adapter for a filter menu list in which every row but the last is a plain selectable entry and
 * the last row is a custom distance entry with a text field for a kilometre amount.
 * getItemViewType and getViewTypeCount split the rows into these two kinds, so recycled views are
 * only reused for rows of the same kind. When the last row is selected it expands its input panel
 * and raises the soft keyboard. Its OK button checks the typed number and passes it to the
 * RangeListener, and its Cancel button collapses the row and notifies the listener. While the
 * listener field is null, OK does nothing and Cancel only collapses the row.
 */
package cn.gartezo.app.module.activity_and_match.menu;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.model.FilterItem;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

final class MenuAdapter extends BaseAdapter {

    private Context context;
    private List<FilterItem> items;

    public MenuAdapter(Context context, List<FilterItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * View type ids must lie between 0 and getViewTypeCount() - 1, here 0 and 1.
     */
    private final int normalType = 0;
    private final int rangeType = 1;

    @Override
    public int getItemViewType(int position) {
        // 规定，目前的菜单最后一项是一个范围设置的菜单
        if (position == items.size() - 1) {
            return rangeType;
        } else {
            return normalType;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two types give the list separate recycle pools, so a convertView passed to the range
        // case was built with a RangeHolder tag.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            // 常规列表项
            case normalType:
                MenuHolder menuHolder;
                if (convertView == null) {
                    // The fresh FrameLayout root makes View.inflate return that wrapper as
                    // convertView, with the item layout attached inside it.
                    convertView = View.inflate(context, R.layout.normal_menu_list_item, new FrameLayout(context));
                    menuHolder = new MenuHolder();
                    menuHolder.title = (TextView) convertView.findViewById(R.id.tv_menu);
                    menuHolder.icon = (SimpleDraweeView) convertView.findViewById(R.id.sdv_icon);
                    convertView.setTag(menuHolder);
                } else {
                    menuHolder = (MenuHolder) convertView.getTag();
                }

                FilterItem item = items.get(position);
                if (StringUtils.isNotEmpty(item.iconUrl)) {
                    menuHolder.icon.setVisibility(View.VISIBLE);
                    menuHolder.icon.setImageURI(Uri.parse(item.iconUrl));
                } else {
                    menuHolder.icon.setVisibility(View.GONE);
                }
                menuHolder.title.setText(item.value);
                if (item.selected) {
                    convertView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                    menuHolder.title.setTextColor(Color.parseColor("#fc8901"));
                } else {
                    // Unselected normal rows are transparent, so the list's own background shows
                    // through.
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                    menuHolder.title.setTextColor(Color.parseColor("#6c6c6c"));
                }
                break;

            // 公里数设置
            case rangeType:
                final RangeHolder rangeHolder;
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.nearby_list_custom_item, new FrameLayout(context));
                    rangeHolder = new RangeHolder();

                    rangeHolder.value = (TextView) convertView.findViewById(R.id.tv_value);
                    rangeHolder.rangeInput = (EditText) convertView.findViewById(R.id.et_range);
                    rangeHolder.okButton = (TextView) convertView.findViewById(R.id.tv_btn_ok);
                    rangeHolder.cancelButton = (TextView) convertView.findViewById(R.id.tv_btn_cancel);
                    rangeHolder.rangePanel = (LinearLayout) convertView.findViewById(R.id.ll_range_panel);

                    // The watcher is attached only when the row is first built, so a recycled row
                    // keeps one watcher instead of gaining another on every bind.
                    rangeHolder.rangeInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String input = s.toString();
                            int pointIndex = input.indexOf(".");
                            // With no point, or a point at index 0, the text is capped at three
                            // characters: "1234" loses its fourth character and becomes "123".
                            if (pointIndex <= 0) {
                                if (input.length() > 3) {
                                    // Editing s inside afterTextChanged runs the watcher again, so
                                    // a longer pasted string is trimmed one character per pass
                                    // until it fits.
                                    s.delete(3, 4);
                                }
                            } else {
                                // With a point further in, digits after it are capped at three:
                                // "12.3456" has pointIndex 2 and four decimals, so the character
                                // at index 6 is removed, giving "12.345".
                                if (input.length() - pointIndex - 1 > 3) {
                                    s.delete(pointIndex + 4, pointIndex + 5);
                                }
                            }
                        }
                    });

                    convertView.setTag(rangeHolder);
                } else {
                    rangeHolder = (RangeHolder) convertView.getTag();
                }

                final FilterItem item1 = items.get(position);
                rangeHolder.value.setText(item1.value);
                // The input is filled from the item's key and the label from its value.
                rangeHolder.rangeInput.setText(item1.key);
                // The row is bound again on each notifyDataSetChanged, so a selected distance row
                // requests focus and the keyboard every time it is bound.
                if (item1.selected) {
                    convertView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                    rangeHolder.value.setTextColor(Color.parseColor("#fc8901"));
                    rangeHolder.rangePanel.setVisibility(View.VISIBLE);
                    // 获取输入焦点
                    rangeHolder.rangeInput.requestFocus();
                    // 显示输入法
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(rangeHolder.rangeInput, 0);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                    rangeHolder.value.setTextColor(Color.parseColor("#6c6c6c"));
                    rangeHolder.rangePanel.setVisibility(View.GONE);
                }


                // Both button listeners are replaced on every bind so they capture this bind's
                // item and holder.
                rangeHolder.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            String kmAmountStr = rangeHolder.rangeInput.getText().toString().trim();
                            // Empty, zero and unparsable input each stop here with a toast and
                            // never reach the listener; "0.0" parses to zero and is turned away as
                            // well.
                            if ("".equals(kmAmountStr)) {
                                ToastUtils.showShortToast("请输入公里数");
                                return;
                            } else {
                                Double result;
                                try {
                                    result = Double.parseDouble(kmAmountStr);
                                    if (result == 0) {
                                        ToastUtils.showShortToast("请输入公里数");
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastUtils.showShortToast("请输入正确的公里数");
                                    return;
                                }

                                // 隐藏输入法
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(rangeHolder.rangeInput.getWindowToken(), 2);

                                // The Double is unboxed to the primitive that onSure takes; typing
                                // "2.5" delivers 2.5.
                                listener.onSure(result);
                            }
                        }
                    }
                });

                rangeHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 关闭自定义范围输入,关闭当前菜单
                        item1.selected = false;
                        notifyDataSetChanged();

                        // 隐藏输入法
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rangeHolder.rangeInput.getWindowToken(), 2);

                        // Cancel collapses the row even when no listener is set; only the callback
                        // is skipped.
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
                break;
        }

        return convertView;
    }

    private final class MenuHolder {
        TextView title;
        SimpleDraweeView icon;
    }

    private final class RangeHolder {
        TextView value;
        EditText rangeInput;
        TextView okButton;
        TextView cancelButton;
        LinearLayout rangePanel;
    }

    /**
     * Package-visible and assigned from outside this class; each use checks it for null first.
     */
    RangeListener listener;

    public interface RangeListener {
        void onSure(double kmAmount);

        void onCancel();
    }
}
