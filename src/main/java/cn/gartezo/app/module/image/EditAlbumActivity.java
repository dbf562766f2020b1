/*
 * A form for naming and describing an album, with optional choices for the team it is posted to
 * and its sport. The "album" and "teamList" intent extras decide which panels appear and which
 * fields are prefilled. Tapping the button runs the Saripaar validator over the annotated fields;
 * on success the form is posted to "/team/album/edit". onData then posts an AlbumChangedEvent, may
 * open ManageAlbumActivity, and closes the screen. When the album has no sport yet and a team is
 * set, a sports list is loaded from cache, then fetched again, and its first sport is chosen by
 * default.
 */
package cn.gartezo.app.module.image;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.ListDialog;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.SportChooserPopup;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Sport;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.model.event.AlbumChangedEvent;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAlbumActivity extends BaseActivity {

    /**
     * The name must be non-empty and at most 30 characters after trimming; validator.validate()
     * checks these annotations.
     */
    @NotEmpty(messageResId = R.string.empty_album_name, trim = true)
    @Length(max = 30, messageResId = R.string.length_less_than_30, trim = true)
    private EditText albumNameInput;

    @Length(max = 50, messageResId = R.string.length_less_than_50, trim = true)
    private EditText albumDescInput;

    /**
     * Taken from the intent and changed in place: the sport chooser and the sports response
     * overwrite sportId, and a create response replaces the whole object.
     */
    private Album album;
    private CustomTitleBar customTitleBar;

    private List<Team> teamList = new ArrayList<>();
    private List<Sport> sportList = new ArrayList<>();

    private Button createButton;

    private LinearLayout teamPanel;

    /**
     * Starts as album.teamId. It is replaced by the first team when the team panel is shown, then
     * by whatever team the dialog picks, and sent as "teamId" on submit.
     */
    private String teamId;
    private TextView postToText;

    // 运动项目
    private LinearLayout sportPanel;

    private TextView sportTypeText;

    private Validator validator;
    private EventBus eventBus;

    @Override
    public final String getPageName() {
        return "EditAlbumActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.eventBus = EventBus.getDefault();
        this.customTitleBar = titleBar;

        setContentFromLayout(R.layout.create_album);

        customTitleBar.setTitle(getString(R.string.create_album));
        customTitleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                exitAlbumFlow();
            }
        });

        Intent intent = getIntent();

        album = (Album) intent.getSerializableExtra("album");
        teamList = (ArrayList<Team>) intent.getSerializableExtra("teamList");
        // album must be in the intent, since its teamId is read right away.
        teamId = album.teamId;

        this.albumNameInput = (EditText) findViewById(R.id.et_album_name);
        this.albumDescInput = (EditText) findViewById(R.id.et_album_description);
        createButton = (Button) findViewById(R.id.btn_create);

        teamPanel = (LinearLayout) findViewById(R.id.ll_choose_team_panel);
        postToText = (TextView) findViewById(R.id.tv_post_to);

        // 运动项目
        sportPanel = (LinearLayout) findViewById(R.id.ll_choose_sport_panel);
        sportTypeText = (TextView) findViewById(R.id.tv_sport_type);

        sportPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap from the current sportList, so it shows
                // whatever the sports request last loaded.
                final SportChooserPopup chooser = new SportChooserPopup(
                        context, sportList);
                chooser.show(v);

                chooser.setItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        chooser.popup.dismiss();
                        Sport sport = (Sport) parent
                                .getItemAtPosition(position);

                        album.sportId = sport.sportId;

                        sportTypeText.setText(sport.sportName);
                    }
                });
            }
        });

        // When any of the three is missing, the team panel stays hidden and the stored name and
        // description are prefilled. Otherwise the panel is shown with the first team preselected,
        // which needs teamList to hold at least one team.
        if (StringUtils.isEmpty(teamId) || StringUtils.isEmpty(album.id) || teamList == null) {
            teamPanel.setVisibility(View.GONE);

            albumNameInput.setText(album.name);
            albumDescInput.setText(album.desc);

        } else {
            teamPanel.setVisibility(View.VISIBLE);

            Team firstTeam = teamList.get(0);
            postToText.setText(firstTeam.nameZh);
            teamId = firstTeam.teamId;

            teamPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Names are copied in list order, so the dialog index picks the matching entry
                    // from teamList.
                    final String[] items = new String[teamList.size()];
                    for (int i = 0; i < teamList.size(); i++) {
                        items[i] = teamList.get(i).nameZh;
                    }

                    final ListDialog dialog = new ListDialog(context);
                    dialog.setItems(items, new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View v, int index, long id) {
                            Team team = teamList.get(index);
                            teamId = team.teamId;

                            postToText.setText(team.nameZh);

                            dialog.cancel();
                        }
                    });

                    dialog.show();
                }
            });
        }

        // The sport panel shows only when a team is set, no teamList came in, and the album's
        // sportId is negative.
        if (StringUtils.isEmpty(teamId) || teamList != null || album.sportId >= 0) {
            sportPanel.setVisibility(View.GONE);
        }

        // Fetched with a 300-second cache; the cached result triggers onCacheLoaded, which fetches
        // the list again from the network.
        if (album.sportId < 0 && StringUtils.isNotEmpty(teamId)) {
            sendRequest("/sportsFOrder", null, null, 300);
        }

        validator = new Validator(context);
        validator.setValidationListener(new FormValidationListener());

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validator.validate();
            }
        });
    }

    @Override
    public final void onCacheLoaded(String requestUrl, boolean isSameUrl) {
        switch (requestUrl) {
            case "/sportsFOrder":
                // The popup stays up until the "/sportsFOrder" response or a no-network callback
                // dismisses it.
                showLoadingPopup("正在获取运动项目", false);
                sendPostRequest("/sportsFOrder",
                        "/sportsFOrder", null, null, true);
                break;

            default:
                break;
        }
    }

    @Override
    public final void onData(String requestUrl, ApiResult result,
                             JSONArray data, Paging pageInfo) throws JSONException {
        switch (requestUrl) {
            case "/team/getMyCreateAndJoinTeams":
                switch (result.code) {
                    case 30001:
                        // The list is rebuilt from the response. On any other code the old list is
                        // kept and the server's message is shown.
                        teamList.clear();

                        for (int i = 0; i < data.length(); i++) {
                            teamList.add(new Team(data.getJSONObject(i)));
                        }

                        break;

                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }

                break;

            case "/team/album/edit": {
                // onValidationSucceeded disabled the button before sending, so every response
                // turns it back on, whatever its code.
                createButton.setEnabled(true);

                switch (result.code) {
                    case 30001:
                        // With a non-empty album.id, the first object in data replaces album and
                        // goes to ManageAlbumActivity through finishAlbumEdit(true). Otherwise
                        // only the event is posted and the screen closed.
                        if (StringUtils.isNotEmpty(album.id)) {
                            ToastUtils.showShortToast("相册创建成功");

                            album = new Album(data.getJSONObject(0));

                            finishAlbumEdit(true);
                        } else {
                            ToastUtils.showShortToast("编辑成功");
                            finishAlbumEdit(false);
                        }

                        break;

                    case 20010:
                        ToastUtils.showShortToast(result.message);
                        // Shows the server's message and closes the screen without posting
                        // AlbumChangedEvent.
                        exitAlbumFlow();
                        return;

                    case 20007:
                        IntentFactory.openLogin(context);
                        break;

                    default:
                        break;
                }
                break;
            }

            case "/sportsFOrder":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        sportList.clear();

                        // A null or empty data array on code 30001 leaves sportList empty, so no
                        // default is chosen below.
                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                Sport sport = new Sport(obj);
                                sportList.add(sport);
                            }
                        }
                        break;

                    default:
                        // Any other code falls back to the list from Sport.loadSports().
                        sportList.clear();
                        sportList.addAll(Sport.loadSports());
                        break;
                }

                // 默认选择第一个项目
                if (!sportList.isEmpty()) {
                    // Example: a list starting with sportId 5 submits "5" unless the user picks
                    // another sport.
                    album.sportId = sportList.get(0).sportId;

                    sportTypeText.setText(sportList.get(0).sportName);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public final void onNoNetwork(String requestUrl) {
        // Without network only the UI is unlocked: the button is re-enabled or the loading popup
        // dismissed, and nothing is retried.
        switch (requestUrl) {
            case "/team/album/edit":
                createButton.setEnabled(true);
                break;

            case "/sportsFOrder":
                LoadingHelper.dismiss(loadingPopup);
                break;
        }
    }

    private void finishAlbumEdit(boolean isCreate) {
        // Posted for both the create and the edit outcome, before any navigation.
        eventBus.post(new AlbumChangedEvent());

        if (isCreate) {
            Intent intent = new Intent(context, ManageAlbumActivity.class);
            intent.putExtra("album", album);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        ActivityStack.getInstance();
        // Closes whichever activity is on top of ActivityStack rather than calling finish() on
        // this one.
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    private final class FormValidationListener implements
            Validator.ValidationListener {
        @Override
        public void onValidationSucceeded() {
            // Stays disabled until onData or onNoNetwork re-enables it, so the form cannot be sent
            // twice meanwhile.
            createButton.setEnabled(false);

            String albumName = albumNameInput.getText().toString().trim();
            String albumDesc = albumDescInput.getText().toString().trim();

            Map<String, String> data = new HashMap<String, String>();
            data.put("albumName", albumName);
            data.put("albumDesc", albumDesc);
            data.put("teamId", teamId);
            // sportId goes out as its decimal string; a negative value is sent unchanged.
            data.put("sportId", album.sportId + "");

            sendFallbackRequest("/team/album/edit",
                    "/team/album/edit", data, null,
                    false);
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            // only the first error is shown
            Iterator<ValidationError> iterator = errors.iterator();
            // The failing field gets focus and its collated message is shown as a toast.
            if (iterator.hasNext()) {
                ValidationError error = iterator.next();
                View view = error.getView();
                String message = error.getCollatedErrorMessage(context);

                view.requestFocus();
                ToastUtils.showShortToast(message);
            }
        }
    }

    /**
     * Called by the title bar's left button, the back key and the 20010 response. It finishes the
     * top activity of ActivityStack.
     */
    private static void exitAlbumFlow() {
        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitAlbumFlow();
        }

        // Every key, back included, is reported as unhandled; back also runs exitAlbumFlow.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
