/*
 * Carries one launcher button's values (title id and text, drawable id, help value, intent action
 * and package) between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor handle the six fields in the same order, and CREATOR lets the framework rebuild
 * instances from a parcel or make typed arrays.
 */
package me.fenvoza.library.core;

import android.os.Parcel;
import android.os.Parcelable;

public class LauncherAppData implements Parcelable {

    public String intentAction = null;

    public int drawableResId = 0;

    public int btnHelp = 0;

    public int btnTitle = 0;

    public String titleString = "";

    public String packageName;

    public LauncherAppData(int btnTitle, String titleString, int drawableResID, int btnHelp,
                           String action, String packageName) {
        this.btnTitle = btnTitle;
        this.titleString = titleString;
        this.drawableResId = drawableResID;
        this.btnHelp = btnHelp;
        this.intentAction = action;
        this.packageName = packageName;
    }

    /**
     * Reads must follow writeToParcel's order exactly: action, drawable, help, title id, title
     * text, package; changing one side alone shifts every later field.
     */
    public LauncherAppData(Parcel in) {
        intentAction = in.readString();
        drawableResId = in.readInt();
        btnHelp = in.readInt();
        btnTitle = in.readInt();
        titleString = in.readString();
        packageName = in.readString();
    }

    public int getBtnHelp() {
        return btnHelp;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(intentAction);
        dest.writeInt(drawableResId);
        dest.writeInt(btnHelp);
        dest.writeInt(btnTitle);
        dest.writeString(titleString);
        dest.writeString(packageName);
    }

    public static final Creator<LauncherAppData> CREATOR = new Creator<LauncherAppData>() {

        @Override
        public LauncherAppData[] newArray(int size) {
            return new LauncherAppData[size];
        }

        @Override
        public LauncherAppData createFromParcel(Parcel source) {
            return new LauncherAppData(source);
        }

    };

}
