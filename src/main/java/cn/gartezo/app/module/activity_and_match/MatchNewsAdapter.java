/*
 * Turns a list of News items into list rows that show a resized cover image, the title, the view
 * count and a creation date formatted as year, month and day. The adapter keeps the list it is
 * given rather than a copy, so the owning fragment changes that list and then calls
 * notifyDataSetChanged; row views are recycled through a ViewHolder kept in each view's tag.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.News;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public final class MatchNewsAdapter extends BaseAdapter {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 新闻列表
     */
    private List<News> newsList;

    /**
     * 封面宽度
     */
    private int coverWidth;
    /**
     * 封面高度
     */
    private int coverHeight;

    public MatchNewsAdapter(Context context, List<News> newsList) {
        this.context = context;
        this.newsList = newsList;

        // The cover size is converted from 90 by 60 dp to pixels once, then used for every row's
        // image request.
        coverWidth = in.srain.cube.util.LocalDisplay.dp2px(90.0F);
        coverHeight = in.srain.cube.util.LocalDisplay.dp2px(60.0F);
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public Object getItem(int position) {
        return newsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a newly inflated row looks up its child views; a recycled row takes the holder
        // saved with setTag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.new_match_index_news_list_item, null);
            holder = new ViewHolder();
            holder.cover = (SimpleDraweeView) convertView.findViewById(R.id.sdv_cover);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.viewCountView = (TextView) convertView.findViewById(R.id.tv_view_count);
            holder.createTimeView = (TextView) convertView.findViewById(R.id.tv_create_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        News news = (News) getItem(position);

        // The image address is imagesDomain joined directly to picName, then passed through
        // ImageUrl.resizeImageQuality with the cover size.
        holder.cover.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(news.cover.imagesDomain + news.cover.picName, coverWidth, coverHeight, 100)));
        holder.titleView.setText(news.title);
        holder.viewCountView.setText(news.viewCount + "");
        holder.createTimeView.setText(DateUtils.format2(news.createTime, "yyyy年MM月dd日"));

        return convertView;
    }

    private final static class ViewHolder {
        public SimpleDraweeView cover;
        public TextView titleView;
        public TextView viewCountView;
        public TextView createTimeView;
    }
}
