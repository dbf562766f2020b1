/*
 * Binds a list of Topic items to ListView rows, one row per topic showing creator name, publish
 * time, title, description, creator avatar and cover image. Image pixel sizes are computed once
 * from dp in the constructor and passed to ImageUrl to build sized image URLs, and row views are
 * reused through a ViewHolder kept as each row's tag.
 */
package cn.gartezo.app.module.topic;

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

import in.srain.cube.util.LocalDisplay;

import java.util.List;

public final class TopicListAdapter extends BaseAdapter {
    private Context context;

    private List<Topic> teams;
    /**
     * Pixel sizes from a 40dp square avatar and a 90 by 60 dp cover, computed once since every row
     * uses the same sizes.
     */
    private int avatarSize;
    private int coverWidth;
    private int coverHeight;

    public TopicListAdapter(Context context, List<Topic> teams) {
        this.context = context;
        this.teams = teams;
        avatarSize = LocalDisplay.dp2px(40.0F);
        coverWidth = LocalDisplay.dp2px(90.0F);
        coverHeight = LocalDisplay.dp2px(60.0F);
    }

    @Override
    public int getCount() {
        return this.teams.size();
    }

    @Override
    public Object getItem(int position) {
        return this.teams.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so an id follows the position, not the topic, when
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated and its child views looked up once; a recycled row gets them back
        // from its tag.
        if (view == null) {
            view = View.inflate(this.context, R.layout.team_topic_list_item, null);

            holder = new ViewHolder();
            holder.avatar = (SimpleDraweeView) view.findViewById(R.id.riv_avatar);
            holder.creatorName = (TextView) view.findViewById(R.id.tv_creator_name);
            holder.publishTime= (TextView) view.findViewById(R.id.tv_topic_publish_time);
            holder.cover = (SimpleDraweeView) view.findViewById(R.id.iv_topic_cover);
            holder.title = (TextView) view.findViewById(R.id.tv_topic_title);
            holder.description = (TextView) view.findViewById(R.id.tv_topic_description);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Topic item = teams.get(position);
        holder.creatorName.setText(item.creatorName);
        // createTime is formatted by DateUtils.format2 with a month, day, hour and minute pattern.
        holder.publishTime.setText(DateUtils.format2(item.createTime, "MM月dd日 HH:mm"));
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // Each row reads item.creatorUser and item.coverPic, so both must be non-null or binding
        // throws; the avatar URL is sized to avatarSize square with 100 as the last argument.
        holder.avatar.setImageURI(Uri.parse(
                ImageUrl.resizeImageQuality(item.creatorUser.avatarUrl, avatarSize, avatarSize, 100)));
        String coverUrl = ImageUrl.cropImage(item.coverPic.imagesDomain, item.coverPic.picName, coverWidth, coverHeight);
        holder.cover.setImageURI(Uri.parse(coverUrl));
        return view;
    }

    static final class ViewHolder {
        SimpleDraweeView avatar = null;
        TextView creatorName = null;
        TextView publishTime = null;
        SimpleDraweeView cover = null;
        TextView title = null;
        TextView description = null;
    }
}
