/*
 * Shows albums in the news row layout (new_match_index_news_list_item). Its title view holds the
 * album name, its time view holds the creator's nickname and DateUtils.friendlyTime of the
 * creation time, and its view-count view holds the photo count followed by 张. The views of a row
 * are found once, when it is inflated, and kept in a ViewHolder tag. Every cover is requested at
 * the fixed 80 × 60 dp size computed in the constructor.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.Photo;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

/**
 * 相册列表的适配器：封面、相册名、创建者和时间、照片张数。It reads the caller's list directly,
 * so changes to that list need a notify call before they show.
 */
public final class AlbumListAdapter extends BaseAdapter {
    private Context context;
    private List<Album> albums;
    private int coverWidth;
    private int coverHeight;

    public AlbumListAdapter(Context context, List<Album> albums) {
        this.context = context;
        this.albums = albums;
        coverWidth = LocalDisplay.dp2px(80.0F);
        coverHeight = LocalDisplay.dp2px(60.0F);
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable when albums are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.new_match_index_news_list_item, null);
            holder = new ViewHolder();
            holder.coverView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_cover);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.infoView = (TextView) convertView.findViewById(R.id.tv_create_time);
            holder.countView = (TextView) convertView.findViewById(R.id.tv_view_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // album.covers and album.pics must both be non-null, because only their sizes are checked.
        // For example, with no covers and three pics, pics.get(0) becomes the cover.
        Album album = albums.get(position);
        // The first cover stands for the album; an album without covers shows its first photo,
        // and an empty one no image.
        Photo cover = album.covers.size() > 0 ? album.covers.get(0) : (album.pics.size() > 0 ? album.pics.get(0) : null);
        if (cover != null) {
            holder.coverView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(cover.url, coverWidth, coverHeight, 100)));
        } else {
            // Clearing the image with null is needed, because a recycled row would otherwise keep
            // showing the cover of the album it held before.
            holder.coverView.setImageURI((Uri) null);
        }
        holder.nameView.setText(album.name);
        // The nickname and the relative time are joined with two spaces. A null nickname would
        // print as the text "null".
        holder.infoView.setText(album.creatorNickName + "  " + DateUtils.friendlyTime(album.createTime));
        // The count shown is album.picCount as given, not pics.size(), so it can differ from the
        // number of photos in pics. For example, 12 shows as "12张".
        holder.countView.setText(album.picCount + "张");
        return convertView;
    }

    private static final class ViewHolder {
        SimpleDraweeView coverView;
        TextView nameView;
        TextView infoView;
        TextView countView;
    }
}
