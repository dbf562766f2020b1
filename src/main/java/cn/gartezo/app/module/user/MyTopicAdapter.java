/*
 * Binds a list of Topic objects to list rows that show the publish time, title, description and a
 * cover image loaded from a cropped image URL. The adapter keeps a reference to the caller's list
 * rather than a copy, so the caller's changes show up after notifyDataSetChanged. Rows are
 * recycled through a ViewHolder stored in each row's tag.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Topic;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/** 我的话题列表 */
public final class MyTopicAdapter extends BaseAdapter {
	private Context context;
	private List<Topic> topics;
	// 封面尺寸
	private int coverWidth;
	private int coverHeight;

	public MyTopicAdapter(final Context context, final List<Topic> topics) {
		this.context = context;
		this.topics = topics;
		// The cover size is worked out once, 100 by 60 dp in pixels for this screen, and passed to
		// ImageUrl.cropImage for every row.
		coverWidth = in.srain.cube.util.LocalDisplay.dp2px(100);
		coverHeight = in.srain.cube.util.LocalDisplay.dp2px(60);
	}

	@Override
	public int getCount() {
		return topics.size();
	}

	@Override
	public Object getItem(final int position) {
		return topics.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated only when the list gives no recycled view; otherwise the views cached
		// in its tag are reused.
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = View.inflate(context, R.layout.my_topic_list_item,
					null);
			viewHolder.publishTime = (TextView) convertView
					.findViewById(R.id.tv_publish_time);
			viewHolder.cover = (SimpleDraweeView) convertView
					.findViewById(R.id.iv_topic_cover);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tv_topic_title);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.tv_topic_description);

			// Storing the holder in the tag lets later calls with this recycled view skip the
			// findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final Topic item = topics.get(position);
		viewHolder.publishTime.setText(DateUtils.format2(item.createTime,
				"MM月dd日 HH:mm"));
		viewHolder.title.setText(item.title);
		viewHolder.description.setText(item.description);
		// item.coverPic is dereferenced without a check, so every Topic in the list needs a cover
		// picture here.
		final String coverUrl = ImageUrl.cropImage(item.coverPic.imagesDomain,
				item.coverPic.picName, coverWidth, coverHeight);
		viewHolder.cover.setImageURI(Uri.parse(coverUrl));
		return convertView;
	}

	/**
	 * Holds a row's child views so they are looked up once per inflated row, not once per bind.
	 */
	static final class ViewHolder {
		TextView publishTime = null;
		SimpleDraweeView cover = null;
		TextView title = null;
		TextView description = null;
	}
}
