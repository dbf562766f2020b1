/*
 * Shows up to nine album pictures as a grid of square TouchFilterCubeImageView children.
 * setImagesData picks rows and columns from the picture count, adds or removes children to match
 * it, builds a cropped URL per picture, sets the container height, and then places each child
 * directly with layout() and starts its image load. The gap and imageSize fields drive both the
 * cell positions and the crop size requested. Each child forwards its click to the
 * OnImageClickListener with the index it was created for.
 */
package cn.gartezo.app.common.view.nine_grid_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.common.http.ImageUrl;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.image.ImageLoader;
import in.srain.cube.image.ImageLoaderFactory;

import java.util.ArrayList;
import java.util.List;

public class NineGridlayout extends ViewGroup {

    /**
     * Pixel space between neighbouring cells, both across and down.
     */
    private int gap = 8;
    /**
     * Two thirds of the screen width split into three cells with two gaps between them, e.g. 1080 gives
     * (720 - 16) / 3 = 234. This uses the initial gap of 8; setGap does not change imageSize
     * afterwards.
     */
    private int imageSize = (LocalDisplay.SCREEN_WIDTH_PIXELS / 3 * 2 - gap * 2) / 3;  //每张图片在屏幕上所占的宽度
    /**
     * Recomputed on every call to setImagesData.
     */
    private int rows;
    private int columns;
    private int totalHeight;//所有图片加上间隔的总高度
    /**
     * URLs from the previous setImagesData call; its size before the update is taken as the
     * current number of children.
     */
    private ArrayList<String> imageUrlList = new ArrayList<String>();
    private ImageLoader imageLoader;
    private OnImageClickListener listener;

    public NineGridlayout(Context context) {
        super(context);
        imageLoader = ImageLoaderFactory.create(context);
    }

    public NineGridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageLoader = ImageLoaderFactory.create(context);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getGap() {
        return gap;
    }

    /**设置gap*/
    public void setGap(int gap) {
        this.gap = gap;
    }

    /**设置每张图片的像素边长*/
    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * 排列每张图片的位置并设置图片的url
     */
    public void setImagesData(List<AlbumPic> albumPicList) {
        //没有图片时
        if (null == albumPicList || albumPicList.isEmpty()) {
            return;
        }
        int size = albumPicList.size();
        // One to three pictures form one row, four form 2x2, five or six form two rows of three,
        // and more form 3x3; e.g. five gives 2 rows, 3 columns and one empty cell.
        if (size <= 3) {  //1至3张图片
            rows = 1;
            columns = size;
        } else if (size <= 6) {  //4至6张图片
            rows = 2;
            columns = 3;
            if (size == 4) {  //处理特殊的四张图片的情况
                columns = 2;
            }

        } else {  //7至9张图片
            rows = 3;
            columns = 3;

        }
        //根据imageView的数量初始化容器布局的高度
        totalHeight = imageSize * rows + gap * (rows - 1);
        if (imageUrlList == null) {
            for (int i = 0; i < albumPicList.size(); i++) {
                this.addView(createImageView(i), generateDefaultLayoutParams());
            }
        } else if (imageUrlList.size() > albumPicList.size()) {
            // With fewer pictures than before, the surplus trailing children are removed.
            this.removeViews(albumPicList.size(), imageUrlList.size() - albumPicList.size());
        } else if (imageUrlList.size() < albumPicList.size()) {
            // New children continue the index after the existing ones, so each click index matches
            // its picture.
            for (int i = 0; i < albumPicList.size() - imageUrlList.size(); i++) {
                this.addView(createImageView(imageUrlList.size() + i), generateDefaultLayoutParams());
            }
        }
        //记录每张图片的url
        imageUrlList.clear();
        for (AlbumPic albumPic : albumPicList) {
            // The crop requested is the same size as the cell.
            String imageUrl = ImageUrl.cropImage(albumPic.imagesDomain, albumPic.picName,
                    imageSize, imageSize);
            imageUrlList.add(imageUrl);
        }

        int childNum = imageUrlList.size();
        // The view must already have layout params, because they are read and changed here.
        LayoutParams params = this.getLayoutParams();
        params.height = totalHeight;
        this.setLayoutParams(params);

        for (int i = 0; i < childNum; i++) {
            TouchFilterCubeImageView childrenView = (TouchFilterCubeImageView) this.getChildAt(i);
            int[] position = new int[2];
            // Finds the row j and column k with j * columns + k == i; e.g. i = 3 with 2 columns
            // gives row 1, column 1.
            for (int j = 0; j < rows; j++) {
                for (int k = 0; k < columns; k++) {
                    if (j * columns + k == i) {
                        position[0] = j;
                        position[1] = k;
                    }
                }
            }
            // A cell starts at its index times (imageSize + gap); row 1, column 1 with 234 and 8
            // gives left = top = 242.
            int left = imageSize * position[1] + gap * position[1];
            int top = imageSize * position[0] + gap * position[0];
            int right = left + imageSize;
            int bottom = top + imageSize;
            // Children are placed here, because onLayout has an empty body.
            childrenView.layout(left, top, right, bottom);
            childrenView.loadImage(imageLoader, imageUrlList.get(i));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    private TouchFilterCubeImageView createImageView(final int position) {
        TouchFilterCubeImageView imageView = new TouchFilterCubeImageView(getContext());

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //每张图片点击时执行自定义的点击事件
                if (listener != null) {
                    listener.onImageClick(position);
                }
            }
        });

        return imageView;
    }

    /**
     * 自定义图片点击事件接口
     */
    public interface OnImageClickListener {
        /**
         * 每张图片点击时执行的方法
         * @param position 所点击图片被加入容器时的序号
         */
        void onImageClick(int position);
    }


}
