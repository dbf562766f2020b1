/*
 * Binds payment orders to rows showing number, amount, order time, title, description and status,
 * reusing rows through a tagged view holder. Only orders with status id 1 also show an expiry time
 * and a pay button. Taps on a row's title go to detailListener and taps on the pay button go to
 * payListener; the owner assigns both package-private fields.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.model.PayOrder;

import java.text.DecimalFormat;
import java.util.List;

public final class PayRecordAdapter extends BaseAdapter {

    private Context context = null;
    private List<PayOrder> records = null;

    /**
     * Called on every title tap with no null check, so it must be assigned before any row can be
     * tapped.
     */
    DetailClickListener detailListener = null;

    public PayRecordAdapter(Context context, List<PayOrder> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 显示view
        PayRecordViewHolder holder = null;
        // A new row and holder are made only when no recycled row is given; a recycled row gets
        // its holder back from the tag.
        if (convertView == null) {
            convertView =
                            View.inflate(context,
                                            R.layout.my_pay_record_list_item, null);
            holder = new PayRecordViewHolder();
            holder.payNo =
                            (TextView) convertView
                                            .findViewById(R.id.tv_pay_no);
            holder.money =
                            (TextView) convertView
                                            .findViewById(R.id.tv_money);
            holder.orderTime =
                            (TextView) convertView
                                            .findViewById(R.id.tv_order_time);
            holder.title =
                            (TextView) convertView
                                            .findViewById(R.id.tv_title);
            holder.description =
                            (TextView) convertView
                                            .findViewById(R.id.tv_description);
            holder.expireTime =
                            (TextView) convertView
                                            .findViewById(R.id.tv_expire_time);
            holder.expireTimeTip =
                            (TextView) convertView
                                            .findViewById(R.id.tv_expire_time_tip);
            holder.state =
                            (TextView) convertView
                                            .findViewById(R.id.tv_state);
            holder.payNowButton =
                            (TextView) convertView
                                            .findViewById(R.id.tv_btn_pay_now);

            convertView.setTag(holder);
        } else {
            holder = (PayRecordViewHolder) convertView.getTag();
        }

        final PayOrder payOrder = records.get(position);

        holder.payNo.setText(payOrder.payNo);
        // The pattern has no grouping and at most two decimals with trailing zeros dropped: 12.5
        // gives ￥12.5, 12.0 gives ￥12, and 1234.567 gives ￥1234.57.
        DecimalFormat df = new DecimalFormat("￥####.##");
        holder.money.setText(df.format(payOrder.money));

        holder.orderTime.setText(DateUtils.format2(payOrder.orderTime,
                        "yyyy-MM-dd HH:mm:ss"));

        holder.title.setText(payOrder.title);
        holder.description.setText(payOrder.description);
        // The expiry uses a longer, Chinese-style date pattern than the order time above.
        holder.expireTime
                        .setText(DateUtils.format2(payOrder.expireTime,
                                        "yyyy年MM月dd日 HH:mm"));
        holder.state.setText(payOrder.payStatus.description);

        // A new listener is set on each bind, replacing the one from the row's earlier item, so a
        // tap reports the order now shown.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailListener.onDetailClick(payOrder);
            }
        });

        // status code 1: order still awaiting payment
        if (payOrder.payStatus.statusId == 1) {
            holder.expireTimeTip.setVisibility(View.VISIBLE);
            holder.expireTime.setVisibility(View.VISIBLE);
            holder.payNowButton.setVisibility(View.VISIBLE);
            holder.payNowButton
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Like detailListener, payListener is called without a null
                                    // check and must be set before the button can be tapped.
                                    payListener.onPayClick(payOrder);
                                }
                            });
        } else {
            holder.expireTimeTip.setVisibility(View.GONE);
            holder.expireTime.setVisibility(View.GONE);
            holder.payNowButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds a row's child views, looked up once when the row is inflated.
     */
    private static final class PayRecordViewHolder {
        public TextView payNo;
        public TextView money;
        public TextView orderTime;
        public TextView title;
        public TextView description;
        public TextView expireTime;
        public TextView expireTimeTip;
        public TextView state;
        public TextView payNowButton;
    }

    /**
     * Package-private like detailListener; set by the owner to receive pay-button taps.
     */
    PayClickListener payListener = null;

    public interface PayClickListener {
        void onPayClick(PayOrder payOrder);
    }

    public interface DetailClickListener {
        void onDetailClick(PayOrder payOrder);
    }
}
