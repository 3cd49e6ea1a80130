/*
 * Steps through a series of quick-start images, one per press of the next button, and then leaves.
 * setImageSet picks the step count and the first image from the package name and the device
 * language, and stores both in static fields. The click listener advances currentImage and looks
 * up the next drawable by name with a language prefix. If that drawable is missing, it uses the
 * name without the prefix. On the last step the button text becomes finish. The next press, or the
 * footer's third button at any step, calls backBtn. On the first launch backBtn clears a
 * preference flag and opens the app's start screen.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Locale;

import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;
import si.torvenia.library.resources.R;

public class QuickStartActivity extends MainPhoneActivity {
    /**
     * Set by setImageSet for the running package. It is static, so every instance shares it.
     */
    private static int NUMBER_OF_ALL_IMAGES = 5;

    /**
     * One-based step counter that runs from 1 up to NUMBER_OF_ALL_IMAGES.
     */
    private int currentImage = 1;
    private ImageView qsImage;
    private Button btnMoreInfo;
    private SharedPreferences defaultPreferences;
    /**
     * Read from the "show_help" preference and passed to the long-press help listener.
     */
    private boolean showHelp = true;
    private Footer footer;

    /**
     * Id of the image on screen. It is static and set for each step, so onResume and a recreated
     * view show the current step. setImageSet resets it to the first image of the set.
     */
    private static int resourceid;

    /**
     * Shared by the next button and the back button; it branches on the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (v.getId() == R.id.footer_btn_2) {
                // Before the last step a press advances one step; at the last step the else branch
                // leaves the screen.
                if (currentImage < NUMBER_OF_ALL_IMAGES) {

                    // Hidden on every step except one. For the base package, moving from step 4 to
                    // step 5 shows it.
                    btnMoreInfo.setVisibility(View.GONE);

                    if (getPackageName().equals("me.fenvoza.simplephone") && currentImage == 4) {

                        btnMoreInfo.setVisibility(View.VISIBLE);
                    }
                    currentImage++;

                    // English uses names with no prefix, and other languages add "xx_". German
                    // step 3 looks up "qs_image_de_3", while English step 3 looks up "qs_image_3".
                    String prefixLang = Locale.getDefault().getLanguage();
                    if (prefixLang.equals("en")) {
                        prefixLang = "";
                    } else {
                        prefixLang = prefixLang + "_";
                    }

                    Log.d("SimplePhone", "getting qs_image_" + prefixLang + currentImage);

                    // each step's image is looked up by name; a language without it shows the
                    // English one
                    resourceid = getResources().getIdentifier("qs_image_" + prefixLang + currentImage, "drawable", getPackageName());
                    if (resourceid == 0)
                        resourceid = getResources().getIdentifier("qs_image_" + currentImage, "drawable", getPackageName());
                    qsImage.setImageResource(resourceid);
                    // Reaching the last step relabels the button, and the next press then takes
                    // the else branch.
                    if (currentImage == NUMBER_OF_ALL_IMAGES) {
                        footer.getButton(2)
                                .setText(R.string.finish);
                    }
                } else {
                    if (currentImage == NUMBER_OF_ALL_IMAGES) {
                        backBtn();
                    }
                }
            } else if (v.getId() == R.id.footer_btn_3) {
                // The footer's third button leaves at any step, not only at the end.
                backBtn();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_start);


        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(QuickStartActivity.this);
        // Defaults to true when the preference has never been stored.
        showHelp = defaultPreferences.getBoolean("show_help", true);

        btnMoreInfo = (Button) findViewById(R.id.btn_more_info);
        btnMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/user-manual#Lock_Unlock")));
            }
        });


        // set headerRoot and footer

        HeaderBar header = new HeaderBar(findViewById(R.id.header_root));
        header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        header.setTitleIcon(R.drawable.header_icon_settings);
        header.setTitleRes(R.string.quick_start_long);

        footer = new Footer(this);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            footer.setLineGone(0);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            footer.setLineInvisible(0);
        }

        footer.getButton(2)
                .setText(R.string.next);
        footer.getButton(2)
                .setOnClickListener(clickListener);
        footer.getBackButton().setOnClickListener(clickListener);

        // Long-press help hints apply only to packages under me.fenvoza.simplephone. Other
        // packages get no long-press listener on the back button.
        if (getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {
            footer.getButton(2).setOnLongClickListener(
                    PhoneDataHelper.createHelpLongClickListener(QuickStartActivity.this, R.string.btn_help_quickstart_next, showHelp));
        } else {
            footer.getBackButton().setOnLongClickListener(null);
        }

        // Sets resourceid, which qsImage reads below, so this call must come before the first
        // image is shown.
        setImageSet(getApplicationContext().getPackageName());

        qsImage = (ImageView) findViewById(R.id.image_qs);
        qsImage.setImageResource(resourceid);
    }

    @Override
    protected void onResume() {
        super.onResume();

        adjustTextSizes(findViewById(R.id.quick_start_root));
        // Applies the stored image id again, so returning to the screen shows the current step
        // rather than the first one.
        qsImage.setImageResource(resourceid);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets the step count, 4 to 11 depending on the package, and the first image. An unknown
     * package gets a single step with the default image and a false result.
     */
    public static boolean setImageSet(String packageName) {
        if (packageName.equals("me.fenvoza.simplephone")) {
            NUMBER_OF_ALL_IMAGES = 11;
            setImagesSourcesSeniorsPhone();
        } else if (packageName.equals("me.fenvoza.simplephone.grounded")) {
            NUMBER_OF_ALL_IMAGES = 6;
            setImagesSources(true, true, false);
        } else if (packageName.equals("me.fenvoza.simplephone.incar")) {
            NUMBER_OF_ALL_IMAGES = 8;
            setImagesSources(false, true, false);
        } else if (packageName.equals("me.fenvoza.outofarea")) {
            NUMBER_OF_ALL_IMAGES = 6;
            setImagesSources(false, true, false);
        } else if (packageName.equals("me.fenvoza.btsignal")) {
            NUMBER_OF_ALL_IMAGES = 4;
            setImagesSources(false, false, false);
        } else {
            NUMBER_OF_ALL_IMAGES = 1;
            resourceid = R.drawable.qs_image_1;
            return false;
        }
        return true;
    }

    /**
     * The flags say which languages have a localised first image for this package: Slovenian,
     * German or Chinese. Any other case uses the default first image. Later steps are found by
     * name in the click listener.
     */
    private static void setImagesSources(boolean slo, boolean ger, boolean chi) {
        if (Locale.getDefault().getLanguage().equals("sl") && slo) {
            resourceid = R.drawable.qs_image_sl_1;
        } else if (Locale.getDefault().getLanguage().equals("de") && ger) {
            resourceid = R.drawable.qs_image_de_1;
        } else if (Locale.getDefault().getLanguage().equals("zh") && chi) {
            resourceid = R.drawable.qs_image_zh_1;
        } else {
            resourceid = R.drawable.qs_image_1;
        }
    }

    /**
     * Covers the widest language set. Any language not matched here falls back to the default
     * first image.
     */
    private static void setImagesSourcesSeniorsPhone() {
        if (Locale.getDefault().getLanguage().equals("sl")) {
            resourceid = R.drawable.qs_image_sl_1;
        } else if (Locale.getDefault().getLanguage().equals("cs")) {
            resourceid = R.drawable.qs_image_cs_1;
        } else if (Locale.getDefault().getLanguage().equals("es")) {
            resourceid = R.drawable.qs_image_es_1;
        } else if (Locale.getDefault().getLanguage().equals("fr")) {
            resourceid = R.drawable.qs_image_fr_1;
        } else if (Locale.getDefault().getLanguage().equals("it")) {
            resourceid = R.drawable.qs_image_it_1;
        } else if (Locale.getDefault().getLanguage().equals("ja")) {
            resourceid = R.drawable.qs_image_ja_1;
        } else if (Locale.getDefault().getLanguage().equals("ko")) {
            resourceid = R.drawable.qs_image_ko_1;
        } else if (Locale.getDefault().getLanguage().equals("nl")) {
            resourceid = R.drawable.qs_image_nl_1;
        } else if (Locale.getDefault().getLanguage().equals("pl")) {
            resourceid = R.drawable.qs_image_pl_1;
        } else if (Locale.getDefault().getLanguage().equals("pt")) {
            resourceid = R.drawable.qs_image_pt_1;
        } else if (Locale.getDefault().getLanguage().equals("ru")) {
            resourceid = R.drawable.qs_image_ru_1;
        } else if (Locale.getDefault().getLanguage().equals("sr")) {
            resourceid = R.drawable.qs_image_sr_1;
        } else if (Locale.getDefault().getLanguage().equals("de")) {
            resourceid = R.drawable.qs_image_de_1;
        } else if (Locale.getDefault().getLanguage().equals("zh")) {
            resourceid = R.drawable.qs_image_zh_1;
        } else {
            resourceid = R.drawable.qs_image_1;
        }
    }

    public void backBtn() {
        // A missing "app_first_start" key counts as the first start.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("app_first_start", true)) {
            finish();
            // commit writes synchronously, so the flag is stored before the start screen opens.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("app_first_start",
                    false).commit();
            startActivity(new Intent(getApplicationContext().getPackageName() + ".START"));
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainPhoneActivity.unbindDrawables(findViewById(R.id.quick_start_root));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
