/*
 * Shows a form for the name and description of the Album passed in the "album" extra, checks it
 * with the Saripaar annotations on the two EditText fields, and sends it to "/team/album/edit".
 * Both the button and a LoginSucceededEvent call validator.validate(). When validation passes,
 * ValidationResultListener disables the button and sends the request, and onData or onNoNetwork
 * enable it again. On result code 30001, an album with an empty id goes to ManageAlbumActivity
 * with the album the server returns, while an album with an id only closes the page. The default
 * EventBus registration made in onCreate is released in onDestroy.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.ActivityAlbumChangedEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.module.image.ManageAlbumActivity;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class EditMatchAlbumActivity extends BaseActivity {
    private EventBus eventBus;
    private Validator validator;
    // 标题栏
    private CustomTitleBar titleBar7;

    // 修改相册名字
    @NotEmpty(messageResId = R.string.empty_album_name, trim = true)
    @Length(max = 16, messageResId = R.string.length_less_than_16, trim = true)
    private EditText albumNameInput;
    @Length(max = 50, messageResId = R.string.length_less_than_50, trim = true)
    private EditText albumDescInput;

    // 创建按钮
    private Button createButton;

    /**
     * Read once from the intent; its id decides in onData whether the response is treated as a
     * create or an edit.
     */
    private Album album;
    private String matchId;
    private String activityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();

        // Alias of the title bar supplied by BaseActivity.
        titleBar7 = titleBar;
        setContentFromLayout(R.layout.create_match_album);
        titleBar7.setTitle(getString(R.string.create_album));

        titleBar7.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                refreshHome();
            }
        });

        // The caller must pass an Album under "album"; the next two lines dereference it without a
        // check.
        album = (Album) getIntent().getSerializableExtra("album");
        matchId = album.matchId;
        activityId = album.activityId;


        // Set up form related fields
        albumNameInput = (EditText) findViewById(R.id.et_album_name);
        albumDescInput = (EditText) findViewById(R.id.et_album_description);
        createButton = (Button) findViewById(R.id.btn_create);

        // Init form related things
        validator = new Validator(context);
        validator.setValidationListener(new ValidationResultListener());

        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The only way the form is sent: validate() ends in ValidationResultListener,
                // which sends on success or reports the first error.
                validator.validate();
            }

        });

        // Registered last, so a LoginSucceededEvent arrives only after the views and the validator
        // exist.
        eventBus.register(this);
    }

    @Override
    public final void onNoNetwork(String tag) {
        switch (tag) {
            case "/team/album/edit":
                createButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onData(String tag, ApiResult result, JSONArray data, Paging pager) throws JSONException {
        switch (tag) {
            case "/team/album/edit":
                // Enabled before the code is checked, so every response for this tag unlocks the
                // button, whatever its code.
                createButton.setEnabled(true);

                switch (result.code) {
                    case 30001:
                        // An empty id takes the create branch, and the first element of data
                        // replaces album, so ManageAlbumActivity gets the server's copy rather
                        // than the form's.
                        if (StringUtils.isEmpty(album.id)) {
                            ToastUtils.showShortToast("\u76f8\u518c\u521b\u5efa\u6210\u529f");
                            this.album = new Album(data.getJSONObject(0));
                            navigateAfterEdit(true);
                        } else {
                            ToastUtils.showShortToast("\u7f16\u8f91\u6210\u529f");
                            navigateAfterEdit(false);
                        }
                        break;

                    case 20010:
                        ToastUtils.showShortToast(result.message);
                        ActivityStack.getInstance();
                        // Shows the server's message and finishes whatever activity is on top of
                        // ActivityStack.
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;

                    case 20007:
                        // After login, the onEvent subscriber below runs validation again, so the
                        // same form is submitted a second time.
                        IntentFactory.openLogin(context);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Posts ActivityAlbumChangedEvent on the default bus before leaving. Only a create opens ManageAlbumActivity with
     * the new album; both cases finish whatever is on top of ActivityStack.
     */
    private void navigateAfterEdit(boolean isCreate) {
        eventBus.post(new ActivityAlbumChangedEvent());

        if (isCreate) {
            Intent intent = new Intent(context, ManageAlbumActivity.class);
            intent.putExtra("album", this.album);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    private final class ValidationResultListener implements Validator.ValidationListener {

        @Override
        public void onValidationSucceeded() {

            // Disabled before sending so repeated taps cannot queue duplicate requests; only the
            // two callbacks for this tag enable it again.
            createButton.setEnabled(false);

            String albumName = albumNameInput.getText().toString().trim();
            String albumDesc = albumDescInput.getText().toString().trim();

            String url = "/team/album/edit";
            Map<String, String> params = new HashMap<>();
            // album.id is sent unchanged, empty for an album without an id; onData tests the same
            // field to choose its branch.
            params.put("albumId", album.id);
            params.put("albumName", albumName);
            params.put("albumDesc", albumDesc);
            params.put("matchId", matchId);
            params.put("activityId", activityId);

            // The same string is passed twice; onData and onNoNetwork match it as the tag.
            sendFallbackRequest(url, url, params, null, false);
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            // The loop breaks after its first pass, so only the first error in the list gets focus
            // and a toast, even when both fields fail.
            for (ValidationError error : errors) {
                View view = error.getView();
                String message = error.getCollatedErrorMessage(context);

                // Display error messages
                view.requestFocus();
                ToastUtils.showShortToast(message);
                break;
            }
        }
    }

    /**
     * Shared by the title bar's left button and the back key; it finishes the top entry of
     * ActivityStack.
     */
    private static void refreshHome() {
        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    /**
     * A LoginSucceededEvent runs the same validation as the button, so it submits the form when all fields
     * pass.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent event) {
        validator.validate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                refreshHome();
                break;
        }
        // Returns false for every key without calling super, so in this override only the back key
        // does anything, and that is refreshHome.
        return false;
    }


    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event reaches a destroyed activity.
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public final String getPageName(){
        return "EditMatchAlbumActivity";
    }
}
