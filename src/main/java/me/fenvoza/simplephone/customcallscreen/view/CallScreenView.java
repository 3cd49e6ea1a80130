/*
 * Shows an incoming-call screen inflated from a layout: onFinishInflate binds the name text,
 * contact image and two buttons and routes their clicks back to this view. Callers fill it through
 * the setters, where the phone number and caller name share one text view, so the last one set is
 * shown. Answer opens CallScreenActivity and dismiss tries to hang up through the telephony
 * service by reflection.
 */
package me.fenvoza.simplephone.customcallscreen.view;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;

import me.fenvoza.simplephone.customcallscreen.activity.CallScreenActivity;
import si.torvenia.common.ui.R;

public class CallScreenView extends RelativeLayout implements View.OnClickListener {

    TextView callerNameText;
    ImageView contactImage;
    Button answerButton;
    Button dismissButton;

    public CallScreenView(Context context) {
        this(context, null);
    }

    public CallScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        callerNameText = (TextView) findViewById(R.id.tv_caller_calling);
        contactImage = (ImageView) findViewById(R.id.contact_image);

        answerButton = (Button) findViewById(R.id.btn_caller_answer);
        dismissButton = (Button) findViewById(R.id.btn_caller_dismiss);

        answerButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
    }

    public void setAnswerButtonShown(boolean shown) {
        answerButton.setEnabled(shown);
        // INVISIBLE rather than GONE keeps the button's space, so hiding it does not shift the
        // layout; disabling also blocks clicks.
        answerButton.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDismissButtonShown(boolean shown) {
        dismissButton.setEnabled(shown);
        dismissButton.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    public void setCallerName(String name) {
        callerNameText.setText(name);
    }

    public void setPhoneNumber(String number) {
        // Writes into the same text view as setCallerName, replacing any name shown there.
        String formattedNumber = PhoneNumberUtils.formatNumber(number);
        callerNameText.setText(formattedNumber);
    }

    public void setContactImage(String uriPath) {
        // The circle stays behind the placeholder and also after a failed load, since only
        // onSuccess clears it.
        contactImage.setBackgroundResource(R.drawable.blue_circle_pressed);
        Picasso.with(getContext()).load(uriPath).placeholder(R.drawable.phonebook).error(R.drawable.phonebook).into(contactImage, new Callback.EmptyCallback() {
            @Override
            public void onSuccess() {
                contactImage.setBackgroundResource(0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        if (v.equals(answerButton)) {
            openInCallActivity();
        } else if (v.equals(dismissButton)) {
            endCall();
        }
    }

    public void openInCallActivity() {
        Intent intent = new Intent(getContext(), CallScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // setFlags replaces the three flags added above, so the activity starts with
        // FLAG_ACTIVITY_NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    // Ends the call through the hidden ITelephony interface via reflection
    public void endCall() {
        // getITelephony is non-public, hence setAccessible; endCall is then looked up on the
        // returned object's runtime class. Any exception is printed and swallowed, so the caller
        // is not told whether the call ended.
        try {
            TelephonyManager telManager =
                    (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

            Method getITelephony = Class.forName(telManager.getClass().getName()).getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object iTelephony = getITelephony.invoke(telManager);

            Method endCall = Class.forName(iTelephony.getClass().getName()).getDeclaredMethod("endCall");
            endCall.invoke(iTelephony);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
