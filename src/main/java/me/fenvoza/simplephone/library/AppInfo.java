/*
 * Plain holder for one app's label, package, icon, extra text and count; toString gives
 * "label:packageName".
 */
package me.fenvoza.simplephone.library;

import android.graphics.drawable.Drawable;

class AppInfo {
	public String label = "";
	public String packageName = "";
	public String extra = "";
	public Drawable icon;
	public int count = 0;

	@Override
	public String toString() {
		return label + ":" + packageName;
	}
}
