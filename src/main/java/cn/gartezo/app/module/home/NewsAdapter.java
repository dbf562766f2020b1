/*
 * Binds each Article to a row of new_match_index_news_list_item, showing a resized cover, the
 * title, the view count and the publish time. The views of a row are found once, when it is
 * inflated, and kept in a ViewHolder set as the view's tag, so recycled rows skip the lookups. The
 * cover size is worked out once in the constructor and passed with quality 100 to
 * ImageUrl.resizeImageQuality for every row.
 */
package cn.gartezo.app.module.home;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Article;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

/**
 * 资讯列表的适配器。Keeps InfoFragment's list by reference; the fragment changes that list and
 * then calls notifyDataSetChanged().
 */
public final class NewsAdapter extends BaseAdapter {
	private Context context;
	private List<Article> newsList;
	private int coverWidth;
	private int coverHeight;
	
	public NewsAdapter(Context context, List<Article> newsList) {
		this.context = context;
		this.newsList = newsList;
		// The cover is requested at a fixed 80 × 60 dp, converted to pixels once, so every row
		// asks for the same image size.
		coverWidth = LocalDisplay.dp2px(80.0F);
		coverHeight = LocalDisplay.dp2px(60.0F);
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
		// The id is just the position, so it does not stay with an article when the list is
		// reordered or shrinks.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.new_match_index_news_list_item, null);
			holder = new ViewHolder();
			holder.cover = (SimpleDraweeView) convertView.findViewById(R.id.sdv_cover);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			holder.viewCountView = (TextView) convertView.findViewById(R.id.tv_view_count);
			holder.publishTimeView = (TextView) convertView.findViewById(R.id.tv_create_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The position indexes the shared list directly, so it stays valid only while every change
		// to that list is followed by notifyDataSetChanged().
		Article article = newsList.get(position);
		holder.cover.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(article.coverUrl, coverWidth, coverHeight, 100)));
		holder.titleView.setText(article.title);
		// Appending "" makes a String, so setText never treats a numeric count as a string
		// resource id.
		holder.viewCountView.setText(article.viewCount + "");
		// publishTime is shown as the server sent it.
		holder.publishTimeView.setText(article.publishTime);
		return convertView;
	}
	
	private static final class ViewHolder {
		public SimpleDraweeView cover;
		public TextView titleView;
		public TextView viewCountView;
		public TextView publishTimeView;
	}
}
