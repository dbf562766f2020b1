/*
 * Supplies the square cells of ImageGroup's expanded three-column grid, one per picture. getView
 * builds a fresh SimpleDraweeView on each call, sizes it with the layout params made once in the
 * constructor and loads a URL cropped to that square. A tap opens AlbumImageBrowseActivity at the
 * tapped position, using the URL list shared with ImageGroup.
 */
package cn.gartezo.app.common.view.image_group;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

final class ImageGroupAdapter extends BaseAdapter {

    private Context context;
    private List<AlbumPic> images;
    private AbsListView.LayoutParams itemLayoutParams;
    private int imageSize;
    /**
     * This is the same list object ImageGroup fills, and its positions line up with positions in
     * images.
     */
    private ArrayList<String> imageUrls;

    public ImageGroupAdapter(Context context, List<AlbumPic> images,
                             ArrayList<String> imageUrls) {
        super();
        this.context = context;
        this.images = images;
        this.imageUrls = imageUrls;
        // Same expression as the cellWidth ImageGroup uses for gridHeight, so cells fill that
        // height: (1080 - 60) / 3 = 340 when the screen is 1080 wide and dp2px(5) is 15.
        imageSize = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(5) * 4) / 3;
        itemLayoutParams = new AbsListView.LayoutParams(imageSize, imageSize);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AlbumPic albumPic = images.get(position);
        final SimpleDraweeView imageView = new SimpleDraweeView(context);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setFadeDuration(300)
                .setPlaceholderImage(context.getResources().getDrawable(R.color.general_light_gray))
                .setPressedStateOverlay(context.getResources().getDrawable(R.color.black_40))
                .build();
        imageView.setHierarchy(hierarchy);
        imageView.setImageURI(Uri.parse(ImageUrl.cropImageLossy(albumPic.imagesDomain, albumPic.picName, imageSize, imageSize)));
        // These are AbsListView params because the parent is a GridView, and the single shared
        // object keeps every cell at imageSize × imageSize.
        imageView.setLayoutParams(itemLayoutParams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
                intent.putExtra("extra_images", imageUrls);
                intent.putExtra("extra_index", position);
                context.startActivity(intent);
            }
        });

        return imageView;
    }
}
