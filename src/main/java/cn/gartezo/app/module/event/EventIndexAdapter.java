/*
 * Renders a list of news groups, choosing one of two row layouts per group: a single-news card
 * when the group holds exactly one News, otherwise a multi-news card with a large cover for the
 * first item and an extra inflated row for each remaining item. getItemViewType picks the layout,
 * and getView either inflates a new row and tags it with a holder or reuses a recycled row's
 * holder, then binds text, cropped image URLs and click listeners that open WebViewActivity with
 * the news link and id. Thumbnail sizes are derived once from the screen width when the adapter is
 * created. The list passed to the constructor is kept as the same object, so the owner changes it
 * and then calls notifyDataSetChanged.
 */
package cn.gartezo.app.module.event;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.model.News;
import cn.gartezo.app.model.NewsList;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.module.web_view.WebViewActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

/**
 * 赛事详情分组列表适配器
 */
public final class EventIndexAdapter extends BaseAdapter {
    /**
     * Used both to inflate row layouts and to start WebViewActivity from click listeners.
     */
    private Context context;
    /**
     * Same list object the caller passed in; this adapter never adds or removes entries itself.
     */
    private List<NewsList> items;
    // 多图新闻缩略图宽度
    private int multiThumbWidth = LocalDisplay.SCREEN_WIDTH_PIXELS - 44;
    // 多图新闻缩略图高度
    private int multiThumbHeight = multiThumbWidth / 5 * 2;
    // 单图新闻缩略图宽度
    private int singleThumbWidth = LocalDisplay.SCREEN_WIDTH_PIXELS - 50;
    // 单图新闻缩略图高度
    private int singleThumbHeight = singleThumbWidth / 5 * 2;
    /**
     * Side of the square thumbnails in the extra rows of a multi-news card, 50dp converted to
     * pixels for the current display.
     */
    private int listThumbSize = LocalDisplay.dp2px(50.0f);

    public EventIndexAdapter(Context context, List<NewsList> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getViewTypeCount() {
        // Must match the two values getItemViewType returns (0 and 1), so that ListView only
        // recycles a row into a position of the same type and the holder casts in getView succeed.
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        NewsList item = items.get(position);
        // A group of exactly one news gets type 0 (single card); any other size gets type 1 (multi
        // card).
        return item.newsList.size() == 1 ? 0 : 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int listType = getItemViewType(position);
        SingleViewHolder singleViewHolder = null;
        MultiViewHolder multiViewHolder = null;
        // No recycled row: inflate the layout for this type and cache its child views in a holder
        // stored as the view tag, so later binds skip findViewById.
        if (convertView == null) {
            switch (listType) {
                case 0:
                    convertView = View.inflate(context, R.layout.match_index_item_single, null);
                    singleViewHolder = new SingleViewHolder();
                    singleViewHolder.createTimeView = (TextView) convertView.findViewById(R.id.tv_create_time);
                    singleViewHolder.contentPanel = (LinearLayout) convertView.findViewById(R.id.ll_content_panel);
                    singleViewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                    singleViewHolder.coverView = (SimpleDraweeView) convertView.findViewById(R.id.iv_cover);
                    singleViewHolder.descriptionView = (TextView) convertView.findViewById(R.id.tv_description);
                    convertView.setTag(singleViewHolder);
                    break;
                default:
                    convertView = View.inflate(context, R.layout.match_index_item_multi, null);
                    multiViewHolder = new MultiViewHolder();
                    multiViewHolder.createTimeView = (TextView) convertView.findViewById(R.id.tv_create_time);
                    multiViewHolder.contentPanel = (LinearLayout) convertView.findViewById(R.id.ll_content_panel);
                    multiViewHolder.newsLayout = (RelativeLayout) convertView.findViewById(R.id.rl_news_1);
                    multiViewHolder.coverView = (SimpleDraweeView) convertView.findViewById(R.id.iv_pic_1);
                    multiViewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title_1);
                    convertView.setTag(multiViewHolder);
                    break;
            }
        } else {
            // A recycled row always comes from the same view type, so its tag is the matching
            // holder.
            switch (listType) {
                case 0:
                    singleViewHolder = (SingleViewHolder) convertView.getTag();
                    break;
                default:
                    multiViewHolder = (MultiViewHolder) convertView.getTag();
                    break;
            }
        }
        final NewsList item = items.get(position);
        switch (listType) {
            case 0:
                final News news = item.newsList.get(0);
                singleViewHolder.createTimeView.setText(DateUtils.friendlyTime(item.createTime));
                singleViewHolder.titleView.setText(news.title);
                singleViewHolder.descriptionView.setText(news.description);
                // The drawee height is set before loading so the box has the same 2:5 ratio as the
                // requested crop; for a 1080px-wide screen the width is 1030 and the height 1030 /
                // 5 * 2 = 412.
                singleViewHolder.coverView.getLayoutParams().height = singleThumbHeight;
                singleViewHolder.coverView.setImageURI(Uri.parse(ImageUrl.cropImage(
                        news.cover.imagesDomain, news.cover.picName, singleThumbWidth, singleThumbHeight)));
                // The listener is replaced on every bind, so a recycled row always opens the news
                // it currently shows.
                singleViewHolder.contentPanel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("url", news.link);
                        intent.putExtra("ownerId", news.id);
                        // Starting an activity from a context that is not an Activity requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                break;
            default:
                final List<News> newsList = item.newsList;
                final News firstNews = newsList.get(0);
                multiViewHolder.createTimeView.setText(DateUtils.friendlyTime(item.createTime));
                multiViewHolder.titleView.setText(firstNews.title);
                // Same integer arithmetic as the single card but with 44px taken off the width: a
                // 1080px screen gives width 1036 and height 1036 / 5 * 2 = 414.
                multiViewHolder.coverView.getLayoutParams().height = multiThumbHeight;
                multiViewHolder.coverView.setImageURI(Uri.parse(ImageUrl.cropImage(
                        firstNews.cover.imagesDomain, firstNews.cover.picName, multiThumbWidth, multiThumbHeight)));
                multiViewHolder.newsLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("url", firstNews.link);
                        intent.putExtra("ownerId", firstNews.id);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });


                // 先清除所有的视图，除了最上面一个
                multiViewHolder.contentPanel.removeViews(1, multiViewHolder.contentPanel.getChildCount() - 1);
                // Right before this loop the panel is trimmed back to its first child, because a
                // recycled row still holds the extra rows from its previous group; the loop then
                // rebuilds them from index 1, so a group of 4 news shows the large cover plus 3
                // list rows.
                for (int i = 1; i < newsList.size(); i++) {
                    final News news_i = newsList.get(i);
                    // Extra rows are inflated anew on each bind and are not cached in the holder.
                    View multiListPart = View.inflate(context, R.layout.match_index_item_multi_list_part,
                            null);
                    TextView title = (TextView) multiListPart.findViewById(R.id.tv_title);
                    ImageView cover = (ImageView) multiListPart.findViewById(R.id.iv_cover);
                    title.setText(news_i.title);
                    // Requests a square crop of listThumbSize by listThumbSize pixels for each
                    // extra row.
                    cover.setImageURI(Uri.parse(ImageUrl.cropImage(news_i.cover.imagesDomain, news_i.cover.picName, listThumbSize,
                            listThumbSize)));
                    multiViewHolder.contentPanel.addView(multiListPart, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT));
                    multiListPart.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("url", news_i.link);
                            intent.putExtra("ownerId", news_i.id);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                }
                break;
        }
        return convertView;
    }

    /**
     * Child views of a multi-news row; contentPanel's first child is the cover block, and extra
     * rows are appended after it.
     */
    private final class MultiViewHolder {
        TextView createTimeView;
        TextView titleView;
        LinearLayout contentPanel;
        RelativeLayout newsLayout;
        SimpleDraweeView coverView;
    }

    /**
     * Child views of a single-news row; only contentPanel carries the click listener.
     */
    private final class SingleViewHolder {
        TextView createTimeView;
        TextView titleView;
        LinearLayout contentPanel;
        TextView descriptionView;
        SimpleDraweeView coverView;
    }
}
