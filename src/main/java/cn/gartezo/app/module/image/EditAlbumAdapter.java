/*
 * Shows LocalPhoto items in a two-column editing grid, with a description under each image and a
 * delete icon. A photo with a non-empty filePath is decoded from the device, downscaled and
 * auto-rotated; otherwise a server crop of the same size is loaded. Taps on the image or the
 * description go to itemClickListener for editing, and the delete icon reports the photo and its
 * bound position to actionListener. Either listener may be null, and its taps are then ignored.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.LocalPhoto;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

import in.srain.cube.util.LocalDisplay;

public final class EditAlbumAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<LocalPhoto> items;
    private int imageSize;
    PicClickCallback itemClickListener; // 对单个图片编辑描述
    /**
     * Assigned from within the package; while it is null, delete taps do nothing.
     */
    DeleteCallback actionListener;

    public interface PicClickCallback {
        void onPicClick(LocalPhoto pic);
    }

    public interface DeleteCallback {
        void onDelete(LocalPhoto pic, int position);
    }

    public EditAlbumAdapter(Context context, List<LocalPhoto> list) {
        this.context = context;
        this.items = list;

        // Same two-column rule as the album grid: if dp2px(12) gives 36 on a 1080-pixel screen,
        // each tile is 522 pixels.
        imageSize = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(12.0f)) / 2;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EditViewHolder viewHolder = new EditViewHolder(View.inflate(context, R.layout.edit_album_recycler_view_item, null));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        EditViewHolder viewHolder = (EditViewHolder) holder;
        final LocalPhoto pic = items.get(position);
        // image
        if (StringUtils.isNotEmpty(pic.filePath)) {
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse("file://" + pic.filePath))
                    .setResizeOptions(new ResizeOptions(imageSize, imageSize))
                    .setAutoRotateEnabled(true)
                    .build();
            // Passing the old controller lets Fresco reuse it when a recycled row is bound again.
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                    .setOldController(viewHolder.image.getController());
            PipelineDraweeController controller = (PipelineDraweeController) controllerBuilder
                    .setImageRequest(imageRequest)
                    .build();
            viewHolder.image.setController(controller);
        } else {
            // With no local path, falls back to a server crop of the same square size.
            viewHolder.image.setImageURI(Uri.parse(ImageUrl.cropImage(pic.imagesDomain, pic.picName, imageSize, imageSize)));
        }
        // desc
        viewHolder.desc.setText(pic.picDesc);

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onPicClick(pic);
                }
            }
        });

        // Tapping the description does the same as tapping the image.
        viewHolder.desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onPicClick(pic);
                }
            }
        });

        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    // position is the index captured when the row was bound and changes only when
                    // the row is bound again.
                    actionListener.onDelete(pic, position);
                }
            }
        });
    }

    final class EditViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;
        TextView desc;
        ImageView deleteIcon;

        public EditViewHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.sdv_image);
            desc = (TextView) itemView.findViewById(R.id.tv_desc);
            deleteIcon = (ImageView) itemView.findViewById(R.id.iv_delete);

            // LinearLayout params fix the image to an imageSize square.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
            image.setLayoutParams(params);
        }
    }
}
