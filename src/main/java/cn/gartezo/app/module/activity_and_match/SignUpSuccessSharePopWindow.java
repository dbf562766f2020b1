/*
 * Builds a full-screen popup that shows an ad image above three share buttons, and passes each
 * button tap to the matching ShareListener callback. The constructor inflates the layout, wires
 * the buttons and creates the window. The setters then fill or wire the ad image. show displays
 * the window centred over the given parent view. The popup is never shown until show is called, so
 * callers can set the ad image first.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.gartezo.app.R;

import com.facebook.drawee.view.SimpleDraweeView;

public final class SignUpSuccessSharePopWindow{
    private ShareListener shareListener;
    PopupWindow popupWindow;
    private SimpleDraweeView adImage;

    /**
     * The click handlers call the listener parameter directly, so taps go to whatever listener was
     * passed in here.
     */
    public SignUpSuccessSharePopWindow(Context activity,final ShareListener listener){
        shareListener=listener;
        View popView= View.inflate(activity, R.layout.sign_up_success_share_pop_window,null);
        adImage=(SimpleDraweeView)popView.findViewById(R.id.sdv_adv);
        LinearLayout wxShareBtn=(LinearLayout)popView.findViewById(R.id.ll_btn_share_wx);
        LinearLayout wxCircleShareBtn=(LinearLayout)popView.findViewById(R.id.ll_btn_share_wx_circle);
        LinearLayout qqShareBtn=(LinearLayout)popView.findViewById(R.id.ll_btn_share_qq);
        wxShareBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                listener.shareToWeChat();
            }
        });
        wxCircleShareBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                listener.shareToWeChatCircle();
            }
        });
        qqShareBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                listener.shareToQq();
            }
        });
        // The last argument makes the window focusable, and MATCH_PARENT in both directions covers
        // the whole screen.
        popupWindow=new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
        // PopupWindow relies on a background drawable for outside-touch and back-key dismissal on
        // older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.sharePopWin);
    }
    public void setAdClickListener(View.OnClickListener listener){
        adImage.setOnClickListener(listener);
    }
    public void setAdImageUrl(String url){
        // Uri.parse throws on a null url, so callers must pass a non-null string.
        adImage.setImageURI(Uri.parse(url));
    }
    public void showDefaultAdImage() {
        adImage.setImageURI(Uri.parse("res:///2130837661"));
    }
    public void show(View parent){
        popupWindow.showAtLocation(parent,Gravity.CENTER,0,0);
        // The window is already showing at this point, so the flag changes only take effect
        // through the update call below.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

}
