/*
 * Collects feedback text and an optional contact and posts them to the server. The title bar's
 * right button starts Saripaar validation; on success the listener sends both trimmed fields as a
 * /feedback request behind a loading popup, and onData handles the reply under the /feedback
 * string. On failure only the first error is shown. The loading popup is dismissed on every
 * /feedback reply and on any no-network callback.
 */
package cn.gartezo.app.module.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackActivity extends BaseActivity {
    @Override
    public final String getPageName() {
        return "FeedbackActivity";
    }

    private CustomTitleBar titleBarView;
    /**
     * Content must be non-empty and at most 500 characters, both checked after trimming; contact
     * below has only the 50-character limit, so it may be left empty.
     */
    @NotEmpty(trim = true, messageResId = R.string.empty_feedback)
    @Length(max = 500, trim = true, messageResId = R.string.length_less_than_500)
    private EditText contentInput;
    @Length(max = 50, trim = true, messageResId = R.string.length_less_than_50)
    private EditText contactInput;
    private Validator validator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBarView = titleBar;
        setContentFromLayout(R.layout.feedback);
        titleBarView.setTitle(R.string.feedback);
        titleBarView.setRightBtnText(R.string.post);
        titleBarView.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public final void onRightBtnClicked(View view) {
                // validator is assigned later in onCreate, but a click can only arrive after
                // onCreate returns.
                validator.validate();
            }
        });
        contentInput = (EditText) findViewById(R.id.et_feedback_content);
        contactInput = (EditText) findViewById(R.id.et_contact);
        validator = new Validator(context);
        validator.setValidationListener(new FeedbackValidationListener());
    }

    @Override
    public final void onData(String url, ApiResult apiResult, JSONArray jsonArray, Paging paging) throws JSONException {
        switch (url) {
            case "/feedback":
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 30001:
                        // Code 30001 shows a fixed toast and finishes the activity returned by
                        // ActivityStack.peek; any other code shows the server's message.
                        ToastUtils.showShortToast("反馈成功，我们将会认真对待");
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String url) {
        // Dismisses the popup for whichever url failed; no retry is made.
        LoadingHelper.dismiss(loadingPopup);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private final class FeedbackValidationListener implements Validator.ValidationListener {

        @Override
        public final void onValidationSucceeded() {
            Map<String, String> map = new HashMap<>();
            // Values are trimmed the same way the validators trimmed them, so what passed
            // validation is what gets sent.
            map.put("content", contentInput.getText().toString().trim());
            map.put("contact", contactInput.getText().toString().trim());
            showLoadingPopup("正在提交反馈", false);
            // Both strings are /feedback, so onData matches this reply on that same string.
            sendFallbackRequest("/feedback", "/feedback", map, null, false);
        }

        @Override
        public final void onValidationFailed(List<ValidationError> errors) {
            // The loop breaks after its first pass, so only the first error focuses its view and
            // shows a toast; an empty list shows nothing.
            for (ValidationError error : errors) {
                View view = error.getView();
                String errorMessage = error.getCollatedErrorMessage(context);
                view.requestFocus();
                ToastUtils.showShortToast(errorMessage);
                break;
            }

        }
    }
}
