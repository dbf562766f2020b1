/*
 * Handles the OK press in the quit-team dialog. It disables the title bar's right button, shows a
 * loading popup and posts the team id to "/team/quitTeam". TeamActivity.onData and onNoNetwork
 * handle the reply.
 */
package cn.gartezo.app.module.team;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

final class ConfirmQuitListener implements View.OnClickListener{
    final QuitTeamTitleListener outer;
    ConfirmQuitListener(QuitTeamTitleListener outer){
        this.outer = outer;
    }
    @Override
    public final void onClick(View v) {
        // 发起退出请求
        outer.activity.teamTitleBar.setRightTextBtnEnabled(false);
        outer.activity.showLoadingPopup("正在退出", false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("teamId", outer.activity.team.teamId);
        outer.activity.sendFallbackRequest("/team/quitTeam","/team/quitTeam",params,null,false);
    }
}
