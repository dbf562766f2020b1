/*
 * Feeds a grid of square photo cells, each a third of the screen width less a margin, from a list
 * of PhotoSlot entries, and ends the list with an add-button slot that the constructor appends to
 * the caller's own list. getView reuses inflated cells through PicViewHolder and picks how each
 * cell draws from the slot's count: a remote image or drawable, a local file loaded through a
 * Fresco request, an uploading cell under a green cover, or a plain image with no click area. Taps
 * on remote cells go to picListener and taps on the last cell go to addListener.
 */
package cn.gartezo.app.module.topic;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.PhotoSlot;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

public final class PicGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * Side length in pixels of every cell, computed once in the constructor and used both for
     * layout and as the decode or resize target of each image.
     */
    private int itemSize;

    /**
     * Caches the child views of one inflated cell in the cell's tag so recycled cells skip
     * findViewById.
     */
    private static final class PicViewHolder {
        SimpleDraweeView image = null;
        View clickArea = null;
        View coverView = null;
        TextView uploadTip = null;
    }

    /**
     * Called with the tapped slot, only for remote slots (index below zero); it is invoked
     * directly on tap, so it must be set before the grid is shown.
     */
    public OnPicClickListener picListener;

    public static interface OnPicClickListener {
        public void onPicClick(PhotoSlot photoSlot);
    }

    /**
     * Called when the last cell, the add button, is tapped; like picListener it must be set before
     * the user can tap.
     */
    public OnAddClickListener addListener;

    public static interface OnAddClickListener {
        public void onAddClick();
    }
    private List<PhotoSlot> pics;

    /**
     * The passed list is modified: one slot is appended, so a list of 4 photos reports a count of
     * 5.
     */
    public PicGridAdapter(Context context, List<PhotoSlot> pics) {
        this.pics = pics;
        this.context = context;
        // On a 1080-pixel-wide screen where 30dp is 90 pixels, each cell is (1080 - 90) / 3 = 330
        // pixels square.
        itemSize = (in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS - in.srain.cube.util.LocalDisplay.dp2px(30)) / 3;
        // trailing slot that acts as the add button
        PhotoSlot photoSlot = new PhotoSlot();
        // Count 3 draws the image with the click area hidden, so taps reach only the cell's own
        // listener set in getView.
        photoSlot.count = 3;
        // index holds a drawable resource id here; resource ids are not negative, so getView takes
        // the drawable branch for this slot.
        photoSlot.index = R.drawable.btn_add_pic;
        pics.add(photoSlot);
    }
    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when slots are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PicViewHolder viewHolder;
        View view;

        if (null == convertView) {
            view = View.inflate(context, R.layout.album_pics_manage_item, null);
            viewHolder = new PicViewHolder();
            viewHolder.image = (SimpleDraweeView) view.findViewById(R.id.iv_image);
            // Forces the image to an itemSize square regardless of the layout file.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemSize, itemSize);
            viewHolder.image.setLayoutParams(params);
            viewHolder.clickArea = view.findViewById(R.id.v_pics_item_click_area);
            viewHolder.coverView = view.findViewById(R.id.rl_image_cover);
            viewHolder.uploadTip = (TextView) view.findViewById(R.id.tv_image_upload_tip);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (PicViewHolder) view.getTag();
        }

        // Final so the click listeners below can capture the slot bound at this position.
        final PhotoSlot slot = pics.get(position);
        switch (slot.count) {
            case 0:// remote picture, clickable
                // A negative index marks a remote picture built from the slot's picture domain and
                // file name; otherwise index is a drawable resource id.
                if (slot.index < 0) {
                    viewHolder.image.setImageURI(Uri.parse(ImageUrl.resizeImage((slot.picture.imagesDomain
                            + slot.picture.picName), itemSize, itemSize)));
                    viewHolder.clickArea.setVisibility(View.VISIBLE);
                    viewHolder.coverView.setVisibility(View.GONE);
                } else {
                    viewHolder.image.setImageResource(slot.index);
                    viewHolder.clickArea.setVisibility(View.GONE);
                    viewHolder.coverView.setVisibility(View.GONE);
                }
                break;
            case 1:// local file, clickable
                // caption holds a local file path; the request decodes it at cell size and rotates
                // it by its EXIF orientation.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + slot.caption))
                        .setResizeOptions(new ResizeOptions(itemSize, itemSize)).setAutoRotateEnabled(true).build();

                // Passing the old controller lets Fresco reuse it when a recycled cell is rebound.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(viewHolder.image.getController()).setImageRequest(request).build();

                viewHolder.image.setController(controller);

                viewHolder.clickArea.setVisibility(View.VISIBLE);
                viewHolder.coverView.setVisibility(View.GONE);
                break;
            case 2:// uploading
                // Same local-file load as count 1, but the click area is hidden and a cover with
                // the upload tip is shown instead.
                ImageRequest request2 = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + slot.caption))
                        .setResizeOptions(new ResizeOptions(itemSize, itemSize)).setAutoRotateEnabled(true).build();

                AbstractDraweeController controller2 = Fresco.newDraweeControllerBuilder()
                        .setOldController(viewHolder.image.getController()).setImageRequest(request2).build();

                viewHolder.image.setController(controller2);
                viewHolder.clickArea.setVisibility(View.GONE);
                viewHolder.coverView.setVisibility(View.VISIBLE);
                viewHolder.coverView.setBackgroundResource(R.color.translucent_green);
                viewHolder.uploadTip.setText("上传中");
                break;
            case 3:// not clickable
                if (slot.index < 0) {
                    viewHolder.image.setImageURI(Uri.parse(ImageUrl.resizeImage((slot.picture.imagesDomain
                            + slot.picture.picName), itemSize, itemSize)));
                    viewHolder.clickArea.setVisibility(View.GONE);
                    viewHolder.coverView.setVisibility(View.GONE);
                } else {
                    viewHolder.image.setImageResource(slot.index);
                    viewHolder.clickArea.setVisibility(View.GONE);
                    viewHolder.coverView.setVisibility(View.GONE);
                }
                break;
            // Any other count leaves whatever a recycled cell last displayed.
            default:
                break;
        }

        // Every position but the last is a photo; the last is the add slot appended by the
        // constructor.
        if (position < pics.size() - 1) {
            viewHolder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (slot.index < 0) {
                        picListener.onPicClick(slot);
                    }
                }
            });

            // An empty listener replaces the add handler a recycled cell may still carry from
            // having been the last position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addListener.onAddClick();
                }
            });
        }

        return view;
    }
}
