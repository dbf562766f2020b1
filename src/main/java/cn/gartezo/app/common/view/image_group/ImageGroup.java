/*
 * Lays out album pictures in a fixed arrangement chosen by their count: one to nine pictures go
 * into nested LinearLayouts, and an expanded list of more than nine goes into a three-column
 * GridView. fillImages copies the list and trims it, builds the full URL list, then calls
 * prepareImageViews. prepareImageViews clears old children, sets this group's height from the
 * count and makes one clickable SimpleDraweeView per picture. The count switch then places those
 * views and loads into each a URL cropped to that cell's pixel size. Tapping a cell in either form
 * opens AlbumImageBrowseActivity with the URL list and the tapped index, and ImageGroupAdapter
 * supplies the cells for the expanded grid.
 */
package cn.gartezo.app.common.view.image_group;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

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

@SuppressWarnings("deprecation")
public class ImageGroup extends FrameLayout {

    /**
     * These are read once, when the class loads, and every width and height below is derived from
     * them. The worked numbers in this file assume a 1080 px screen and spacing of 15 px, the same
     * figures the adapter's comment uses.
     */
    private static final int screenWidth = LocalDisplay.SCREEN_WIDTH_PIXELS;
    /**
     * The gap between neighbouring cells; it is also subtracted from screenWidth as outer margin
     * in each formula.
     */
    private static final int spacing = LocalDisplay.dp2px(5);
    /**
     * Static, so every ImageGroup shares it. Only the expanded branch of fillImages writes it, and
     * prepareImageViews reads it for counts above nine. Starts at 0.
     */
    private static int gridHeight = 0;

    /**
     * At 1080 px this is 1080 / 3 * 2 = 720, the height of the one-picture layout.
     */
    private static final int singleImageHeight = screenWidth / 3 * 2;
    /**
     * (1080 - 45) / 2 = 517, the side of each square in the two-picture row.
     */
    private static final int twoImageHeight = (screenWidth - spacing * 3) / 2;
    /**
     * (1080 - 45) / 3 * 2 + 15 = 345 * 2 + 15 = 705, which is two 345 px rows plus one gap; the
     * five- and six-picture heights use the same expression.
     */
    private static final int threeImageHeight = (screenWidth - spacing * 3) / 3 * 2 + spacing;
    /**
     * 1080 - 30 = 1050, which equals the one-picture width.
     */
    private static final int fourImageHeight = screenWidth - spacing * 2;
    private static final int fiveImageHeight = (screenWidth - spacing * 3) / 3 * 2 + spacing;
    private static final int sixImageHeight = (screenWidth - spacing * 3) / 3 * 2 + spacing;
    /**
     * Shared by counts seven to nine; it is 1050 at 1080 px.
     */
    private static final int multiImageHeight = screenWidth - spacing * 2;

    /**
     * Holds the flag from the latest fillImages call; prepareImageViews reads it to skip view
     * creation for the expanded grid.
     */
    private boolean isExpansion = false;
    /**
     * A copy of the caller's list, trimmed to nine unless expanded; every fixed layout reads
     * pictures from it by index.
     */
    private List<AlbumPic> images = new ArrayList<AlbumPic>();
    /**
     * Holds one view per picture in images, in the same order, and is rebuilt by
     * prepareImageViews.
     */
    private List<SimpleDraweeView> imageViews = new ArrayList<SimpleDraweeView>();
    /**
     * Full imagesDomain + picName strings, one per entry of images, cleared and refilled on every
     * fillImages call. The click listeners and the adapter all hold this same list object, so a
     * tap sends the URLs of the latest call.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();

    /**
     * Both shorter constructors chain to the three-argument one, passing null attributes and style
     * 0.
     */
    public ImageGroup(Context context) {
        this(context, null);
    }

    public ImageGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 在是否要全部展开的情况下填充图片数据
     *
     * @param images
     *         图片数据
     * @param isExpansion
     *         是否全部展开
     */
    public final void fillImages(List<AlbumPic> images, boolean isExpansion) {
        // A copy, so the trimming below leaves the caller's list whole. images must not be null.
        this.images = new ArrayList<>(images);
        this.isExpansion = isExpansion;
        // Only counts above nine need this step: a collapsed group keeps the first nine pictures,
        // and an expanded group keeps all of them and sizes the grid.
        if (this.images.size() > 9) {
            if (!isExpansion) {
                // Removing from the end down to index 9 means no remaining index shifts; for
                // example, 12 pictures lose indices 11, 10 and 9, which leaves 0 to 8.
                for (int i = this.images.size() - 1; i >= 9; i--) {
                    this.images.remove(i);
                }
            } else {
                // This must run before prepareImageViews, which reads gridHeight for this count.
                // At 1080 px, cellWidth = (1080 - 60) / 3 = 340; 11 pictures give rows = ceil(11 /
                // 3) = 4, so gridHeight = 340 * 4 + 3 * 15 = 1405.
                int cellWidth = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(5) * 4) / 3;
                int rows = (int) Math.ceil(images.size() / 3F);
                gridHeight = cellWidth * rows + (rows - 1) * spacing;
            }
        }
        // The list is built from the trimmed copy, so a collapsed group hands the browser at most
        // nine plain domain + name URLs, without the crop call the cells use.
        imageUrls.clear();
        for (AlbumPic albumPic : this.images) {
            imageUrls.add(albumPic.imagesDomain + albumPic.picName);
        }
        // This call must come before the switch, because it fills imageViews and every case from
        // one to nine reads that list by index.
        prepareImageViews();
        // The switch runs on the trimmed size, and each branch builds its arrangement from new
        // LinearLayouts.
        switch (this.images.size()) {
            case 1: {
                // A single view of 1050 × 720 at 1080 px, added straight to this FrameLayout; its
                // crop requests the same size.
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(screenWidth - spacing * 2, singleImageHeight);
                SimpleDraweeView imageView = imageViews.get(0);
                imageView.setLayoutParams(params);
                AlbumPic albumPic = this.images.get(0);
                imageView.setImageURI(Uri.parse(
                        ImageUrl.cropImageLossy(albumPic.imagesDomain, albumPic.picName,
                                screenWidth - spacing * 2, singleImageHeight)));
                addView(imageView);
                break;
            }
            case 2: {
                SimpleDraweeView v1 = imageViews.get(0);
                SimpleDraweeView v2 = imageViews.get(1);
                // Two 517 px squares side by side, the second shifted by one gap: 517 + 15 + 517 =
                // 1049 px wide.
                int cellWidth = (screenWidth - spacing * 3) / 2;
                int cellHeight = (screenWidth - spacing * 3) / 2;
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params1 =
                        new LinearLayout.LayoutParams(cellWidth, cellHeight);
                LinearLayout.LayoutParams params2 =
                        new LinearLayout.LayoutParams(cellWidth, cellHeight);
                params2.leftMargin = spacing;
                layout.addView(v1, params1);
                layout.addView(v2, params2);
                addView(layout);
                AlbumPic albumPic = this.images.get(0);
                v1.setImageURI(Uri.parse(ImageUrl.cropImageLossy(albumPic.imagesDomain,
                        albumPic.picName, cellWidth, cellHeight)));
                AlbumPic albumPic1 = this.images.get(1);
                v2.setImageURI(Uri.parse(ImageUrl.cropImageLossy(albumPic1.imagesDomain,
                        albumPic1.picName, cellWidth, cellHeight)));
                break;
            }
            case 3: {
                SimpleDraweeView v1 = imageViews.get(0);
                SimpleDraweeView v2 = imageViews.get(1);
                SimpleDraweeView v3 = imageViews.get(2);
                // One large square sits on the left with two small cells stacked on the right. At
                // 1080 px, cellWidth = 345 * 2 = 690, cellHeight1 = 345 and cellHeight2 = 345 - 15
                // / 2 = 338. The row is 690 + 15 + 345 = 1050 wide, and the right column is 338 +
                // 15 + 338 = 691 tall.
                int cellWidth = (screenWidth - spacing * 3) / 3 * 2;
                int cellHeight1 = (screenWidth - spacing * 3) / 3;
                int cellHeight2 = (screenWidth - spacing * 3) / 3 - spacing / 2;
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout layout1 = new LinearLayout(getContext());
                layout1.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // This left margin on the right column puts the gap between the large square and
                // the stacked pair; the small cells below are cellHeight1 wide and cellHeight2
                // tall.
                params.leftMargin = spacing;
                LinearLayout.LayoutParams params1 =
                        new LinearLayout.LayoutParams(cellWidth, cellWidth);
                LinearLayout.LayoutParams params2 =
                        new LinearLayout.LayoutParams(cellHeight1, cellHeight2);
                LinearLayout.LayoutParams params3 =
                        new LinearLayout.LayoutParams(cellHeight1, cellHeight2);
                params3.topMargin = spacing;
                layout.addView(v1, params1);
                layout1.addView(v2, params2);
                layout1.addView(v3, params3);
                layout.addView(layout1, params);
                addView(layout);
                AlbumPic a1 = this.images.get(0);
                AlbumPic a2 =  this.images.get(1);
                AlbumPic a3 = this.images.get(2);
                v1.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a1.imagesDomain,
                        a1.picName, cellWidth, cellWidth)));
                v2.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a2.imagesDomain,
                        a2.picName, cellHeight1, cellHeight2)));
                v3.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a3.imagesDomain,
                        a3.picName, cellHeight1, cellHeight2)));
                break;
            }
            case 4: {
                SimpleDraweeView v1 = imageViews.get(0);
                SimpleDraweeView v2 = imageViews.get(1);
                SimpleDraweeView v3 = imageViews.get(2);
                SimpleDraweeView v4 = imageViews.get(3);
                // Two rows of two 517 px squares. params1 and params2 each serve one view in each
                // row, and params adds the top margin that separates the rows.
                int cellSize = (screenWidth - spacing * 3) / 2;
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout layout1 = new LinearLayout(getContext());
                layout1.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout layout2 = new LinearLayout(getContext());
                layout2.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = spacing;
                LinearLayout.LayoutParams params1 =
                        new LinearLayout.LayoutParams(cellSize, cellSize);
                LinearLayout.LayoutParams params2 =
                        new LinearLayout.LayoutParams(cellSize, cellSize);
                params2.leftMargin = spacing;
                layout1.addView(v1, params1);
                layout1.addView(v2, params2);
                layout2.addView(v3, params1);
                layout2.addView(v4, params2);
                layout.addView(layout1);
                layout.addView(layout2, params);
                addView(layout);
                AlbumPic a1 = this.images.get(0);
                AlbumPic a2 =  this.images.get(1);
                AlbumPic a3 = this.images.get(2);
                AlbumPic a4 = this.images.get(3);
                v1.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a1.imagesDomain,
                        a1.picName, cellSize, cellSize)));
                v2.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a2.imagesDomain,
                        a2.picName, cellSize, cellSize)));
                v3.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a3.imagesDomain,
                        a3.picName, cellSize, cellSize)));
                v4.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a4.imagesDomain,
                        a4.picName, cellSize, cellSize)));
                break;
            }
            case 5: {
                SimpleDraweeView v1 = imageViews.get(0);
                SimpleDraweeView v2 = imageViews.get(1);
                SimpleDraweeView v3 = imageViews.get(2);
                SimpleDraweeView v4 = imageViews.get(3);
                SimpleDraweeView v5 = imageViews.get(4);
                // The top row holds two cells 517 wide and 345 tall, and the bottom row holds
                // three 345 px squares. The total height is 345 + 15 + 345 = 705, the value of
                // fiveImageHeight.
                int cellSize1 = (screenWidth - spacing * 3) / 2;
                int cellSize2 = (screenWidth - spacing * 3) / 3;
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout layout1 = new LinearLayout(getContext());
                layout1.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout layout2 = new LinearLayout(getContext());
                layout2.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = spacing;
                LinearLayout.LayoutParams params1 =
                        new LinearLayout.LayoutParams(cellSize1, cellSize2);
                LinearLayout.LayoutParams params2 =
                        new LinearLayout.LayoutParams(cellSize1, cellSize2);
                params2.leftMargin = spacing;
                LinearLayout.LayoutParams params3 =
                        new LinearLayout.LayoutParams(cellSize2, cellSize2);
                LinearLayout.LayoutParams params4 =
                        new LinearLayout.LayoutParams(cellSize2, cellSize2);
                params4.leftMargin = spacing;
                layout1.addView(v1, params1);
                layout1.addView(v2, params2);
                layout2.addView(v3, params3);
                layout2.addView(v4, params4);
                // params4 is the same object for v4 and v5, so both get the left gap and an edit
                // to it moves both.
                layout2.addView(v5, params4);
                layout.addView(layout1);
                layout.addView(layout2, params);
                addView(layout);
                AlbumPic a1 = this.images.get(0);
                AlbumPic a2 =  this.images.get(1);
                AlbumPic a3 = this.images.get(2);
                AlbumPic a4 = this.images.get(3);
                AlbumPic a5 = this.images.get(4);
                v1.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a1.imagesDomain,
                        a1.picName, cellSize1, cellSize2)));
                v2.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a2.imagesDomain,
                        a2.picName, cellSize1, cellSize2)));
                v3.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a3.imagesDomain,
                        a3.picName, cellSize2, cellSize2)));
                v4.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a4.imagesDomain,
                        a4.picName, cellSize2, cellSize2)));
                v5.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a5.imagesDomain,
                        a5.picName, cellSize2, cellSize2)));
                break;
            }
            case 6: {
                SimpleDraweeView v1 = imageViews.get(0);
                SimpleDraweeView v2 = imageViews.get(1);
                SimpleDraweeView v3 = imageViews.get(2);
                SimpleDraweeView v4 = imageViews.get(3);
                SimpleDraweeView v5 = imageViews.get(4);
                SimpleDraweeView v6 = imageViews.get(5);
                // Two rows of three 340 px squares: (1080 - 60) / 3 = 340, and 340 * 3 + 2 * 15 =
                // 1050 wide.
                int cellSize = (screenWidth - spacing * 4) / 3;
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout layout1 = new LinearLayout(getContext());
                layout1.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout layout2 = new LinearLayout(getContext());
                layout2.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = spacing;
                LinearLayout.LayoutParams params1 =
                        new LinearLayout.LayoutParams(cellSize, cellSize);
                LinearLayout.LayoutParams params2 =
                        new LinearLayout.LayoutParams(cellSize, cellSize);
                params2.leftMargin = spacing;
                layout1.addView(v1, params1);
                layout1.addView(v2, params2);
                // params2 serves v2, v3, v5 and v6, so every cell after the first in a row gets
                // the left gap.
                layout1.addView(v3, params2);
                layout2.addView(v4, params1);
                layout2.addView(v5, params2);
                layout2.addView(v6, params2);
                layout.addView(layout1);
                layout.addView(layout2, params);
                addView(layout);
                AlbumPic a1 = this.images.get(0);
                AlbumPic a2 =  this.images.get(1);
                AlbumPic a3 = this.images.get(2);
                AlbumPic a4 = this.images.get(3);
                AlbumPic a5 = this.images.get(4);
                AlbumPic a6 = this.images.get(5);
                v1.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a1.imagesDomain,
                        a1.picName, cellSize, cellSize)));
                v2.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a2.imagesDomain,
                        a2.picName, cellSize, cellSize)));
                v3.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a3.imagesDomain,
                        a3.picName, cellSize, cellSize)));
                v4.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a4.imagesDomain,
                        a4.picName, cellSize, cellSize)));
                v5.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a5.imagesDomain,
                        a5.picName, cellSize, cellSize)));
                v6.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a6.imagesDomain,
                        a6.picName, cellSize, cellSize)));
                break;
            }

            // Counts seven to nine share one three-row layout built by layoutMultiImages, which is
            // given the count.
            case 7: {
                layoutMultiImages(7);
                break;
            }
            case 8: {
                layoutMultiImages(8);
                break;
            }
            case 9: {
                layoutMultiImages(9);
                break;
            }
            // Reached for zero images and for expanded lists above nine. The height is 0 for zero
            // images and otherwise comes from gridHeight.
            default: {
                // Three columns of square cells made by the adapter. This height is WRAP_CONTENT,
                // while the group's own height was already set by prepareImageViews.
                GridView gridView = new GridView(getContext());
                gridView.setNumColumns(3);
                gridView.setHorizontalSpacing(spacing);
                gridView.setVerticalSpacing(spacing);
                // This passes the caller's list rather than this.images. In the two cases that
                // reach this branch nothing was trimmed, so both lists hold the same pictures in
                // the same order as imageUrls.
                gridView.setAdapter(new ImageGroupAdapter(getContext(), images, imageUrls));
                addView(gridView,
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT));
                break;
            }
        }
    }

    /**
     * The collapsed form of fillImages: any list longer than nine is cut to its first nine
     * pictures.
     */
    public void setImageList(List<AlbumPic> list) {
        fillImages(list, false);
    }



    /**
     * Builds three rows of 340 px squares (at 1080 px). Rows one and two hold three views each,
     * and row three holds length - 6. length must be 7, 8 or 9 and equal to images.size(), because
     * views and pictures are read by index up to length - 1.
     */
    private void layoutMultiImages(int length) {
        SimpleDraweeView v1 = imageViews.get(0);
        SimpleDraweeView v2 = imageViews.get(1);
        SimpleDraweeView v3 = imageViews.get(2);
        SimpleDraweeView v4 = imageViews.get(3);
        SimpleDraweeView v5 = imageViews.get(4);
        SimpleDraweeView v6 = imageViews.get(5);
        // These stay null for positions beyond length; the later switches touch only the ones set
        // here.
        SimpleDraweeView v7 = null;
        SimpleDraweeView v8 = null;
        SimpleDraweeView v9 = null;
        switch (length) {
            case 7: {
                v7 = imageViews.get(6);
                break;
            }
            case 8: {
                v8 = imageViews.get(7);
                v7 = imageViews.get(6);
                break;
            }
            case 9: {
                v9 = imageViews.get(8);
                v8 = imageViews.get(7);
                v7 = imageViews.get(6);
                break;
            }
        }
        // (1080 - 60) / 3 = 340, the same cell side as the six-picture layout and the expanded
        // grid.
        int cellSize = (screenWidth - spacing * 4) / 3;

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout layout1 = new LinearLayout(getContext());
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout layout2 = new LinearLayout(getContext());
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout layout3 = new LinearLayout(getContext());
        layout3.setOrientation(LinearLayout.HORIZONTAL);
        // The top-margin params object is shared by rows two and three.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = spacing;
        LinearLayout.LayoutParams params1 =
                new LinearLayout.LayoutParams(cellSize, cellSize);
        LinearLayout.LayoutParams params2 =
                new LinearLayout.LayoutParams(cellSize, cellSize);
        // This one object serves every non-first cell in all three rows to give the left gap.
        params2.leftMargin = spacing;
        layout1.addView(v1, params1);
        layout1.addView(v2, params2);
        layout1.addView(v3, params2);
        layout2.addView(v4, params1);
        layout2.addView(v5, params2);
        layout2.addView(v6, params2);

        // The third row takes only the views that exist for this length: the first gets params1
        // and the rest get params2.
        switch (length) {
            case 7: {
                layout3.addView(v7, params1);
                break;
            }
            case 8: {
                layout3.addView(v7, params1);
                layout3.addView(v8, params2);
                break;
            }
            case 9: {
                layout3.addView(v7, params1);
                layout3.addView(v8, params2);
                layout3.addView(v9, params2);
                break;
            }
        }

        // Row one gets no top margin, and rows two and three get spacing above them.
        layout.addView(layout1);
        layout.addView(layout2, params);
        layout.addView(layout3, params);
        addView(layout);
        // The first six pictures load regardless of length; the switch below loads the rest.
        AlbumPic a1 = this.images.get(0);
        AlbumPic a2 =  this.images.get(1);
        AlbumPic a3 = this.images.get(2);
        AlbumPic a4 = this.images.get(3);
        AlbumPic a5 = this.images.get(4);
        AlbumPic a6 = this.images.get(5);
        v1.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a1.imagesDomain,
                a1.picName, cellSize, cellSize)));
        v2.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a2.imagesDomain,
                a2.picName, cellSize, cellSize)));
        v3.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a3.imagesDomain,
                a3.picName, cellSize, cellSize)));
        v4.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a4.imagesDomain,
                a4.picName, cellSize, cellSize)));
        v5.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a5.imagesDomain,
                a5.picName, cellSize, cellSize)));
        v6.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a6.imagesDomain,
                a6.picName, cellSize, cellSize)));

        // Falls through on purpose: 9 images also fill cells 8 and 7
        switch (length) {
            case 9: {
                AlbumPic a9 = this.images.get(8);
                v9.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a9.imagesDomain,
                        a9.picName, cellSize, cellSize)));
            }
            case 8: {
                AlbumPic a8 = this.images.get(7);
                v8.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a8.imagesDomain,
                        a8.picName, cellSize, cellSize)));
            }
            case 7: {
                AlbumPic a7 = this.images.get(6);
                v7.setImageURI(Uri.parse(ImageUrl.cropImageLossy(a7.imagesDomain,
                        a7.picName, cellSize, cellSize)));
                break;
            }
        }
    }

    /**
     * Resets this group for a new fillImages call. It drops the previous children, sets this
     * group's height from images.size(), and then, unless the expanded grid is in use, makes one
     * SimpleDraweeView per picture with a click that opens the browser. It reads images and
     * isExpansion, so fillImages must set both first.
     */
    private void prepareImageViews() {
        // This removes the layout from the previous call, so repeated fillImages calls don't stack
        // arrangements.
        removeAllViews();
        // This view must already have layout params, for example from its parent layout; otherwise
        // this is null and the height writes below throw.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        int size = images.size();
        switch (size) {
            case 1: {
                layoutParams.height = singleImageHeight;
                break;
            }
            case 2: {
                layoutParams.height = twoImageHeight;
                break;
            }
            case 3: {
                layoutParams.height = threeImageHeight;
                break;
            }
            case 4: {
                layoutParams.height = fourImageHeight;
                break;
            }
            case 5: {
                layoutParams.height = fiveImageHeight;
                break;
            }
            case 6: {
                layoutParams.height = sixImageHeight;
                break;
            }
            case 7:
            case 8:
            case 9: {
                layoutParams.height = multiImageHeight;
                break;
            }
            default: {
                // Zero pictures shrink the group to 0 height. More than nine only reach this
                // branch when expanded, and in that case fillImages has just set gridHeight.
                layoutParams.height = size == 0 ? 0 : gridHeight;
                break;
            }
        }

        // Writing the params back makes the new height take effect.
        setLayoutParams(layoutParams);

        // The expanded grid builds its own views in the adapter
        if (size > 9 && isExpansion) {
            return;
        }
        // Views are made fresh on each call; none carry over between calls.
        imageViews.clear();
        // Each view made in this loop gets its own copy of this Drawable as pressed overlay.
        Drawable drawable = getResources().getDrawable(R.color.black_40);
        for (int i = 0; i < size; i++) {
            SimpleDraweeView imageView = new SimpleDraweeView(getContext());
            // Each view gets its own hierarchy, with a 300 ms fade, a light-gray placeholder while
            // the image loads, and a pressed overlay.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(300)
                    .setPlaceholderImage(getResources().getDrawable(R.color.light_gray))
                    .setPressedStateOverlay(drawable.getConstantState().newDrawable(getResources()))
                    .build();
            imageView.setHierarchy(hierarchy);
            imageViews.add(imageView);
        }

        // The Runnable runs at once on this thread through run(), so every view has its listener
        // before the switch in fillImages places it.
        new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < imageViews.size(); i++) {
                    // The listener gets a final copy of i: tapping the third view sends
                    // extra_index 2.
                    final int index = i;
                    imageViews.get(i).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), AlbumImageBrowseActivity.class);
                            intent.putExtra("extra_images", imageUrls);
                            intent.putExtra("extra_index", index);
                            getContext().startActivity(intent);
                        }
                    });
                }
            }
        }.run();
    }
}
