/*
 * Abstract base for screens with eight main buttons in four rows, plus the shared header and
 * footer. onCreate inflates the layout and looks up buttons and rows by resource name, so the
 * layout must define ids layout_eight_button_0 to 7 and layout_eight_button_row_0 to 3. Subclasses
 * reach the views through the protected getters after super.onCreate, and can hide, remove or
 * disable parts. Text sizes are adjusted on every resume, and drawables are released on destroy.
 */
package me.fenvoza.simplephone.fourbutton;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import me.fenvoza.library.gui.SetTheme;
import si.torvenia.app.core.R;

public abstract class EightButtonActivity extends MainPhoneActivity {
    private HeaderBar header;
    private Footer footer;
    private Button[] mainButtons;
    private LinearLayout[] rows;
    private CharSequence[] mainButtonStrings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_eight_button);
        
        header = new HeaderBar(findViewById(R.id.header_root));
        footer = new Footer(this);

        mainButtons = new Button[8];
        mainButtonStrings = new CharSequence[mainButtons.length];
        rows = new LinearLayout[4];

        // Ids are resolved from names at runtime, so index i maps straight to the id suffix:
        // button 5 is layout_eight_button_5.
        for(int i = 0; i < mainButtons.length; i++){
            mainButtons[i] = (Button) findViewById(
                    getResources().getIdentifier("layout_eight_button_" + i, "id", getPackageName()));
            mainButtons[i].setSelected(true);

        }
        for(int i = 0; i < rows.length; i++){
            rows[i] = (LinearLayout) findViewById(
                    getResources().getIdentifier("layout_eight_button_row_" + i, "id", getPackageName()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.layout_eight_button_root));
    }

    @Override
    protected void onResume() {
        super.onResume();
        adjustTextSizes(findViewById(R.id.layout_eight_button_root));
    }

    protected Footer getFooter() {
        return footer;
    }

    protected HeaderBar getHeader() {
        return header;
    }

    protected Button[] getButtons(){
        return mainButtons;
    }

    protected Button getButton(int buttonIndex){
        return mainButtons[buttonIndex];
    }

    /**
     * GONE collapses the whole row so the others take its space; hideRow instead makes each child
     * INVISIBLE, keeping the row's height.
     */
    public void removeRow(int rowIndex){
        rows[rowIndex].setVisibility(LinearLayout.GONE);
    }

    public void hideRow(int rowIndex){
        final int childCount = rows[rowIndex].getChildCount();
        for(int i = 0; i< childCount; i++){
            rows[rowIndex].getChildAt(i).setVisibility(LinearLayout.INVISIBLE);
        }
    }

    public void showRow(int rowIndex){
        final int childCount = rows[rowIndex].getChildCount();
        for(int i = 0; i< childCount; i++){
            rows[rowIndex].getChildAt(i).setVisibility(LinearLayout.VISIBLE);
        }
    }
    public void disableButton(int buttonId){
        // The clickable check keeps a second disable from overwriting the saved text with the
        // already cleared null text.
        if (mainButtons[buttonId].isClickable()) {
            mainButtons[buttonId].setClickable(false);
            mainButtons[buttonId].setEnabled(false);
            mainButtons[buttonId].setBackgroundResource(SetTheme.getAttributeID(this.getTheme(), R.attr.btnplaceholder));
            // The text is kept so that enableButton can restore it.
            mainButtonStrings[buttonId] = mainButtons[buttonId].getText();
            mainButtons[buttonId].setText(null);
        }
    }
    
    public void enableButton(int buttonId, boolean showLine){
        // Only a disabled button is restored. Its background color comes from buttonId % 4, so
        // buttons 1 and 5 share a color.
        if (!mainButtons[buttonId].isClickable()) {
            mainButtons[buttonId].setClickable(true);
            mainButtons[buttonId].setEnabled(true);
            mainButtons[buttonId].setBackgroundResource(PhoneDataHelper.getButtonColorId(buttonId%4, getApplicationContext()));
            mainButtons[buttonId].setText(mainButtonStrings[buttonId]);
        }
    }
}
