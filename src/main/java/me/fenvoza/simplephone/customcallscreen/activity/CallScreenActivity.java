package me.fenvoza.simplephone.customcallscreen.activity;

import android.app.Activity;

/**
 * In-call screen that CallScreenView's answer button opens.
 */
public class CallScreenActivity extends Activity {
}
