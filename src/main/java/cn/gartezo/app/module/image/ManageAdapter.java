/*
 * Lists album pictures in a three-column grid for managing them, drawing each cell from the upload
 * state held in retryCount. A cell with retryCount 0 shows the server crop and an active click
 * area that passes the picture to listener. Cells with 1 or 2 show the local file under a tinted
 * cover with a status label and hide the click area. Cell views are recycled through a holder
 * stored in each view's tag.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.AlbumPic;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import in.srain.cube.util.LocalDisplay;

public final class ManageAdapter extends BaseAdapter {
    Context context;
    List<AlbumPic> items;
    int imageSize;
    /**
     * Assigned from within the package and called on each tap of an uploaded cell's click area.
     */
    ItemClickCallback listener;

    public interface ItemClickCallback {
        void onItemClick(AlbumPic pic);
    }

    public ManageAdapter(Context context, List<AlbumPic> list) {
        this.context = context;
        this.items = list;

        // Three columns with 20dp of spacing: if dp2px(20) gives 60 on a 1080-pixel screen, each
        // cell is (1080 - 60) / 3 = 340 pixels.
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
        // The position also serves as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ManageViewHolder viewHolder;
        // A new view is inflated, sized and tagged once; recycled views reuse the holder from
        // their tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.album_pics_manage_item, null);

            viewHolder = new ManageViewHolder();
            viewHolder.image = (SimpleDraweeView) convertView.findViewById(R.id.iv_image);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
            viewHolder.image.setLayoutParams(params);

            viewHolder.clickArea = convertView.findViewById(R.id.v_pics_item_click_area);
            viewHolder.coverView = convertView.findViewById(R.id.rl_image_cover);
            viewHolder.uploadTip = (TextView) convertView.findViewById(R.id.tv_image_upload_tip);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ManageViewHolder) convertView.getTag();
        }

        final AlbumPic pic = items.get(position);

        // 0 means uploaded: load the server crop and enable taps. 1 means waiting: local file
        // under a translucent cover. 2 means uploading: local file under a green cover. Any other
        // value matches no case, so the cell keeps whatever a recycled view last showed.
        switch (pic.retryCount) {
            case 0 :
                viewHolder.image.setImageURI(Uri.parse(ImageUrl.cropImage(pic.imagesDomain, pic.picName, imageSize, imageSize)));
                viewHolder.clickArea.setVisibility(View.VISIBLE);
                viewHolder.coverView.setVisibility(View.GONE);
                break;
            case 1 :
                viewHolder.image.setImageURI(Uri.parse("file://" + pic.filePath));
                // Hiding the click area makes cells that are not yet uploaded impossible to tap.
                viewHolder.clickArea.setVisibility(View.GONE);
                viewHolder.coverView.setVisibility(View.VISIBLE);
                viewHolder.coverView.setBackgroundResource(R.color.translucent_background);
                viewHolder.uploadTip.setText("等待上传");
                break;
            case 2 :
                viewHolder.image.setImageURI(Uri.parse("file://" + pic.filePath));
                viewHolder.clickArea.setVisibility(View.GONE);
                viewHolder.coverView.setVisibility(View.VISIBLE);
                viewHolder.coverView.setBackgroundResource(R.color.translucent_green);
                viewHolder.uploadTip.setText("上传中");
                break;
        }

        // The listener is set again on each call, so a recycled view always reports the picture
        // now at this position.
        viewHolder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(pic);
            }
        });

        return convertView;
    }

    static final class ManageViewHolder {
        SimpleDraweeView image = null;
        View clickArea = null;
        View coverView = null;
        TextView uploadTip = null;
    }
}
