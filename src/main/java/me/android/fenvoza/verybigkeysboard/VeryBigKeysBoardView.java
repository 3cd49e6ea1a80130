/*
 * Extends the platform KeyboardView without adding behaviour; it only exposes integer constants
 * for two custom key codes and three shift states.
 */
package me.android.fenvoza.verybigkeysboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class VeryBigKeysBoardView extends KeyboardView {
    public static int SHIFT_CODE = 2501;
    public static int MODE_CODE = 2502;

    public static int SHIFT_OFF = 0;
    public static int SHIFT_ON = 1;
    public static int SHIFT_LOCKED = 2;

    public VeryBigKeysBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
