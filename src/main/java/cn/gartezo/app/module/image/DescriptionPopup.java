/*
 * Full-screen popup for editing one photo's description, with a large square preview and a text
 * field. On save it writes the trimmed text into pic and reports through PicDescCallback. The mode
 * field picks the callback: 1 calls onPicSaved with the photo, and 2, the default, calls
 * onDescriptionSaved. Tapping outside the content or pressing cancel dismisses the popup, but save
 * leaves it open.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.gartezo.app.R;
import cn.gartezo.app.model.LocalPhoto;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

public final class DescriptionPopup {
    /**
     * 1 routes save to onPicSaved and 2 to onDescriptionSaved; any other value only updates pic.
     */
    int mode = 2;
    PopupWindow popupWindow;
    SimpleDraweeView image;
    EditText descInput;
    int imageSize;
    /**
     * Save writes into this photo, so it must be assigned before save is pressed.
     */
    LocalPhoto pic;

    public DescriptionPopup(final Context context, final PicDescCallback callback) {
        View popupWindowView = View.inflate(context, R.layout.edit_pic_desc_pop_window, null);
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.pop_window_animation);
        // PopupWindow needs a background drawable to handle outside touches and the back key on
        // older Android versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        LinearLayout rootLayout = (LinearLayout) popupWindowView.findViewById(R.id.ll_root);
        LinearLayout contentLayout = (LinearLayout) popupWindowView.findViewById(R.id.ll_content);
        image = (SimpleDraweeView) popupWindowView.findViewById(R.id.sdv_image);
        descInput = (EditText) popupWindowView.findViewById(R.id.et_description);
        Button saveButton = (Button) popupWindowView.findViewById(R.id.btn_save);
        Button cancelButton = (Button) popupWindowView.findViewById(R.id.btn_cancel);

        // Screen width minus 100dp of margin, used for both sides of the preview.
        imageSize = LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(100.0f);
        LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(imageSize, imageSize);
        image.setLayoutParams(imageLayout);

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Setting even a null listener makes the content clickable, so taps inside it are consumed
        // and never reach the root's dismiss handler.
        contentLayout.setOnClickListener(null);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are dropped, so input made only of whitespace
                // becomes an empty description.
                pic.picDesc = descInput.getText().toString().trim();
                switch (mode) {
                    case 1 :
                        callback.onPicSaved(pic);
                        break;
                    case 2 :
                        callback.onDescriptionSaved();
                        break;
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }
}
