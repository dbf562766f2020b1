/*
 * Feeds album photos to a grid as square image cells, each loaded from an image URL built from its
 * domain and file name and cropped to the cell size. Cells are recycled with a holder kept in the
 * view's tag.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Photo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public final class PicGridAdapter extends BaseAdapter {
    Context context;
    List<Photo> pics;

    int cellSize;

    public PicGridAdapter(Context context, List<Photo> pics) {
        super();
        this.context = context;
        this.pics = pics;
        // Four cells share the screen width after a 35 dp allowance, and integer division rounds
        // down: with a 1080 px screen and dp2px(35) returning 105, this gives 975 / 4 = 243 px.
        this.cellSize = (in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS - in.srain.cube.util.LocalDisplay.dp2px(35.0F)) / 4;
    }

    @Override
    public final int getCount() {
        return pics.size();
    }

    @Override
    public final Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        PicViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.album_pics_item, null);
            viewHolder = new PicViewHolder();
            viewHolder.image = (SimpleDraweeView) convertView.findViewById(R.id.iv_image);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(cellSize, cellSize);
            // The size is set only at inflation, since cellSize stays fixed for the adapter's
            // life.
            viewHolder.image.setLayoutParams(layoutParams);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PicViewHolder) convertView.getTag();
        }

        // The crop request uses the same width and height as the cell, so each image is asked for
        // at its display size.
        Photo photo = pics.get(position);

        // 设置网络图片
        viewHolder.image.setImageURI(Uri.parse(ImageUrl.cropImage(photo.imagesDomain, photo.picName, cellSize, cellSize)));

        return convertView;
    }

    static final class PicViewHolder {
        SimpleDraweeView image = null;
    }
}
