/*
 * Shows album photos in a three-column grid. Each cell's look and tap behaviour depend on the
 * slot's state code in count, and a trailing "add" cell opens the add flow. The constructor
 * appends that add slot to the caller's own list, so the list is shared: getCount and getView read
 * it live, and whatever item ends up last is treated as the add cell. Taps go to the public
 * addListener and deleteListener fields, which must be assigned before the user taps because the
 * click handlers call them without a null check.
 */
package cn.gartezo.app.module.album;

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

import in.srain.cube.util.LocalDisplay;

import java.util.List;

public final class AlbumPicsAdapter extends BaseAdapter{
    private Context context;
    private List<PhotoSlot> pics;
    /**
     * Side length in pixels of each square cell, fixed once at construction from the screen width.
     */
    private int itemSize;

    public OnAddClickListener addListener;
    public OnDeleteListener deleteListener;

    public AlbumPicsAdapter(Context context, List<PhotoSlot> pics){
        this.pics = pics;
        this.context = context;

        // Splits the screen width minus 30dp of spacing into three columns. For example, on a
        // 1080-pixel-wide screen where dp2px(30) is 90, each cell is (1080 - 90) / 3 = 330 pixels,
        // and integer division drops any remainder.
        itemSize = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(30.0F)) / 3;

        PhotoSlot addSlot = new PhotoSlot();   //添加一个一定会用到的“添加”按钮
        addSlot.count = 3;
        // A negative index means the slot shows its server picture, while a non-negative index is
        // used as a drawable resource id; here it holds the add-button drawable.
        addSlot.index = R.drawable.btn_add_pic;
        pics.add(addSlot);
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
        // Ids are just positions, so they shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Recycled rows keep their ViewHolder in the view tag, so the findViewById lookups and the
        // fixed cell size are applied only when a row is first inflated.
        if(convertView == null){
            convertView = View.inflate(context, R.layout.album_pics_manage_item, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.iv_image);
            viewHolder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
            viewHolder.clickArea = convertView.findViewById(R.id.v_pics_item_click_area);
            viewHolder.coverView = convertView.findViewById(R.id.rl_image_cover);
            viewHolder.uploadTip = (TextView) convertView.findViewById(R.id.tv_image_upload_tip);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final PhotoSlot pic = pics.get(position);
        ImageRequest request2;
        AbstractDraweeController controller2;
        switch (pic.count){
            case 0:   //保存在服务器端的图片
                // A negative index selects the server picture, cropped to the cell size. Otherwise
                // index is a drawable id and the delete area stays hidden.
                if(pic.index < 0) {
                    viewHolder.imageView.setImageURI(Uri.parse(ImageUrl.cropImage(pic.picture.imagesDomain, pic.picture.picName, itemSize, itemSize)));
                    viewHolder.clickArea.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.imageView.setImageResource(pic.index);
                    viewHolder.clickArea.setVisibility(View.GONE);
                }
                viewHolder.coverView.setVisibility(View.GONE);
                break;

            case 1:   //本地拍摄或从相册中挑选的图片
                // Local files are decoded downsampled to the cell size. Passing the old controller
                // lets Fresco reuse it for a recycled row instead of building a fresh one.
                request2 = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + pic.caption)).setResizeOptions(new ResizeOptions(itemSize ,itemSize)).build();
                controller2 = Fresco.newDraweeControllerBuilder()
                        .setOldController(viewHolder.imageView.getController())
                        .setImageRequest(request2)
                        .build();
                viewHolder.imageView.setController(controller2);
                viewHolder.clickArea.setVisibility(View.VISIBLE);
                viewHolder.coverView.setVisibility(View.GONE);
                break;

            case 2:   //正在上传到服务器的图片
                request2 = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + pic.caption)).setResizeOptions(new ResizeOptions(itemSize ,itemSize)).build();
                controller2 = Fresco.newDraweeControllerBuilder()
                        .setOldController(viewHolder.imageView.getController())
                        .setImageRequest(request2)
                        .build();
                viewHolder.imageView.setController(controller2);
                // Uploading photos hide the delete area so no delete tap reaches them, and show a
                // translucent cover with the upload text.
                viewHolder.clickArea.setVisibility(View.GONE);
                viewHolder.coverView.setVisibility(View.VISIBLE);
                viewHolder.coverView.setBackgroundResource(R.color.translucent_green);
                viewHolder.uploadTip.setText("上传中");
                break;

            case 3:   //没有添加图片时显示的默认背景
                if(pic.index < 0)
                    viewHolder.imageView.setImageURI(Uri.parse(ImageUrl.cropImage(pic.picture.imagesDomain, pic.picture.picName, itemSize, itemSize)));
                else
                    viewHolder.imageView.setImageResource(pic.index);
                // The default background is never deletable, whichever image source it uses.
                viewHolder.clickArea.setVisibility(View.GONE);
                viewHolder.coverView.setVisibility(View.GONE);
                break;
        }

        // Only the last position acts as the add button; every other cell wires deletion on its
        // click area.
        if(position < (pics.size() - 1)){   //除了那个被当作背景的“添加”按钮，其它按钮全部可以点击删除图片
            viewHolder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Default-background slots carry a non-negative index, so their taps are
                    // ignored even if the area is visible.
                    if(pic.index < 0)   //不是默认背景
                        deleteListener.onDelete(pic);
                }
            });
            // The empty listener overwrites any add handler that a recycled view picked up at the
            // last position, so tapping an ordinary cell cannot start the add flow.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }else{
            convertView.setOnClickListener(new View.OnClickListener() {   //只有那个被当作背景的“添加”按钮可以添加图片
                @Override
                public void onClick(View v) {
                    addListener.onAddClick();
                }
            });
        }

        return convertView;
    }

    private static final class ViewHolder{
        SimpleDraweeView imageView = null;
        View clickArea = null;
        View coverView = null;
        TextView uploadTip = null;
    }

    public interface OnAddClickListener{
        void onAddClick();
    }

    public interface OnDeleteListener{
        void onDelete(PhotoSlot pic);
    }
}
