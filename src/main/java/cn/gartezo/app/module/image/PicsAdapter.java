/*
 * Read-only three-column grid of album pictures. Each cell is a square SimpleDraweeView that loads
 * a server crop sized to the cell, and views are recycled through a holder kept in their tag.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.AlbumPic;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import in.srain.cube.util.LocalDisplay;

public final class PicsAdapter extends BaseAdapter {
    Context context;
    List<AlbumPic> items;
    int imageSize;

    public PicsAdapter(Context context, List<AlbumPic> list) {
        this.context = context;
        this.items = list;

        // Same rule as the management grid: if dp2px(20) gives 60 on a 1080-pixel screen, each
        // cell is 340 pixels.
        imageSize = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(20.0f)) / 3;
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
        // The position also serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PicsViewHolder picsViewHolder;
        // Inflation and square sizing happen once per new view; recycled views reuse the tagged
        // holder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.album_pics_item, null);

            picsViewHolder = new PicsViewHolder();
            picsViewHolder.image = (SimpleDraweeView) convertView.findViewById(R.id.iv_image);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
            picsViewHolder.image.setLayoutParams(params);

            convertView.setTag(picsViewHolder);
        } else {
            picsViewHolder = (PicsViewHolder) convertView.getTag();
        }

        AlbumPic pic = items.get(position);
        // Only the image changes on each bind, and the crop size matches the square cell.
        picsViewHolder.image.setImageURI(Uri.parse(ImageUrl.cropImage(pic.imagesDomain, pic.picName, imageSize, imageSize)));

        return convertView;
    }

    private static final class PicsViewHolder {
        SimpleDraweeView image = null;
    }
}
