/*
 * Changes the logged-in user's password after checking the old one. Saripaar checks the three
 * fields in @Order order when the title bar's finish button is tapped. On success the listener
 * also checks that the new and confirm entries match, then disables the button and POSTs the old
 * and new password. The reply comes back through onData or onNoNetwork under the request path as
 * key; either one closes the loading popup and re-enables the button, and the 30001 code closes
 * the screen.
 */
package cn.gartezo.app.module.user;

import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ChangePasswordActivity extends BaseActivity {

    @NotEmpty(messageResId = R.string.empty_old_password, trim = true)
    @Order(1)
    private EditText oldPasswordInput;

    /**
     * Trimmed length must be 6 to 20, so "  abc12  " counts as 5 and fails.
     */
    @NotEmpty(messageResId = R.string.empty_password, trim = true)
    @Length(min = 6, max = 20, messageResId = R.string.new_password_length, trim = true)
    @Order(2)
    EditText newPasswordInput;

    /**
     * Only presence is checked here; the match with the new password is checked in
     * onValidationSucceeded.
     */
    @NotEmpty(messageResId = R.string.empty_password_again, trim = true)
    @Order(3)
    EditText confirmPasswordInput;

    ImageView toggleNewPasswordVisible;
    /**
     * When true, the next tap shows the new password as plain text; each tap flips it, and the
     * confirm field has its own flag.
     */
    boolean newPasswordVisible = true;

    ImageView toggleConfirmPasswordVisible;
    boolean confirmPasswordVisible = true;

    Validator validator;

    @Override
    public final String getPageName() {
        return "ChangePasswordActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleBar.setTitle("修改密码");
        setContentFromLayout(R.layout.change_password_activity);

        validator = new Validator(context);
        validator.setValidationListener(new ChangePasswordValidationListener());

        titleBar.setRightBtnText(R.string.finish);
        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View view) {
                // Starts validation; the result arrives in ChangePasswordValidationListener.
                validator.validate();
            }
        });

        oldPasswordInput = (EditText) this.findViewById(R.id.et_old_password);
        newPasswordInput = (EditText) this.findViewById(R.id.et_new_password);
        confirmPasswordInput = (EditText) this.findViewById(R.id.et_new_password_again);
        toggleNewPasswordVisible = (ImageView) this.findViewById(R.id.iv_btn_toggle_password_visible);
        toggleConfirmPasswordVisible = (ImageView) this.findViewById(R.id.iv_btn_toggle_password_again_visible);

        toggleNewPasswordVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (newPasswordVisible) {
                    newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    toggleNewPasswordVisible.setImageResource(R.drawable.ic_password_visible);
                } else {
                    newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    toggleNewPasswordVisible.setImageResource(R.drawable.ic_password_invisible);
                }
                newPasswordVisible = !newPasswordVisible;
                // Redraws with the new transformation, then moves the cursor to the end because
                // swapping it does not.
                newPasswordInput.postInvalidate();
                //Change cursor to end
                CharSequence text = newPasswordInput.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });

        toggleConfirmPasswordVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmPasswordVisible) {
                    confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    toggleConfirmPasswordVisible.setImageResource(R.drawable.ic_password_visible);
                } else {
                    confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    toggleConfirmPasswordVisible.setImageResource(R.drawable.ic_password_invisible);
                }
                confirmPasswordVisible = !confirmPasswordVisible;
                // Same toggle as for the new password, on the confirm field and its own flag.
                confirmPasswordInput.postInvalidate();
                //Change cursor to end
                CharSequence text = confirmPasswordInput.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });
    }

    @Override
    public final void onData(String uniqueKey, ApiResult result, JSONArray data, Paging paging)
            throws JSONException {
        switch (uniqueKey) {
            case "/user/updatePasswordWithOldPassword":
                LoadingHelper.dismiss(loadingPopup);
                // The button is re-enabled before the code is read, so a failed change can be
                // resubmitted at once.
                titleBar.setRightTextBtnEnabled(true);
                switch (result.code) {
                    // 30001 marks success; the activity returned by ActivityStack.peek() is
                    // finished to leave the screen.
                    case 30001:
                        ToastUtils.showShortToast("密码修改成功");
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    default:
                        // Any other code shows the server's message as given.
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String uniqueKey) {
        switch (uniqueKey) {
            // No network: only the popup and button are restored, and the typed fields stay as
            // they are.
            case "/user/updatePasswordWithOldPassword":
                LoadingHelper.dismiss(loadingPopup);
                titleBar.setRightTextBtnEnabled(true);
                break;
        }
    }

    private final class ChangePasswordValidationListener implements Validator.ValidationListener {

        @Override
        public void onValidationSucceeded() {
            // checking confirming password
            String password = newPasswordInput.getText().toString().trim();
            String passwordAgain = confirmPasswordInput.getText().toString().trim();
            // Both values are trimmed first, so "abc123 " and "abc123" count as equal; a mismatch
            // shows a toast and sends nothing.
            if (!password.equals(passwordAgain)) {
                ToastUtils.showShortToast("确认密码与新密码不一致");
            } else {
                // Disabled to block double submits until onData or onNoNetwork re-enables it.
                titleBar.setRightTextBtnEnabled(false);
                showLoadingPopup("正在修改密码", false);
                Map<String, String> requestBody = new HashMap<String, String>();
                requestBody.put("oldPassword", oldPasswordInput.getText().toString().trim());
                requestBody.put("newPassword", newPasswordInput.getText().toString().trim());
                sendPostRequest("/user/updatePasswordWithOldPassword",
                        "/user/updatePasswordWithOldPassword",
                        requestBody, null, false);
            }
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            // Shows and focuses only the first failed field, in @Order order, so the old password
            // is reported before the others.
            titleBar.setRightTextBtnEnabled(true);
            View firstView = errors.get(0).getView();
            String message = errors.get(0).getCollatedErrorMessage(context);
            firstView.requestFocus();
            ToastUtils.showShortToast(message);
        }
    }
}
