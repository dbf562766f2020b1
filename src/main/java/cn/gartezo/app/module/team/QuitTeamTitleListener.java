/*
 * Right-button handler that TeamActivity installs once the membership check reports an ordinary
 * member. A press opens a NoticeDialog asking for confirmation, and only its OK button goes on to
 * ConfirmQuitListener.
 */
package cn.gartezo.app.module.team;

import android.view.View;

import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;

/**
 * 点击退出标题栏监听器
 */
final class QuitTeamTitleListener implements CustomTitleBar.RightBtnClickedListener{
    final TeamActivity activity;
    QuitTeamTitleListener(TeamActivity activity){
        this.activity = activity;
    }
    @Override
    public final void onRightBtnClicked(View v) {
        // 显示是否确认退出的对话框
        NoticeDialog dialog = new NoticeDialog(activity.context);
        dialog.setTitleText("提示");
        dialog.setMessage("确定退出该团队？");
        // Passing this object gives ConfirmQuitListener access to the activity's title bar, team
        // and request methods through the activity field.
        dialog.setOkButton(new ConfirmQuitListener(this));
        dialog.setDefaultCancelButton();
        dialog.show();
    }
}
