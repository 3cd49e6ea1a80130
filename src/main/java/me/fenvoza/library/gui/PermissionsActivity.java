/*
 * Shows a settings list with one toggle row for each permission name passed in the launching
 * intent under EXTRA_PERMISSION_LIST, and lets the user grant each one. onCreate reads the names,
 * and getList turns each name into a row. Runtime permissions are requested through
 * requestPermissions with request code REQUEST_START plus the row's index. The draw-over-apps
 * entry opens the system overlay settings page instead. The two result callbacks update the
 * matching row's state. The finish button opens the app's ".START" action only when
 * allPermissionsEnabled finds every listed permission granted.
 */
package me.fenvoza.library.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import me.fenvoza.simplephone.fourbutton.FourButtonSettingsActivity;
import me.fenvoza.simplephone.fourbutton.MenuItem;

public class PermissionsActivity extends FourButtonSettingsActivity {
    /**
     * This is a pseudo-permission name, not a platform permission. Callers put it in the list to
     * ask for the overlay grant, which is checked through Settings.canDrawOverlays rather than
     * checkSelfPermission.
     */
    public static final String PERMISSION_DRAW_OVER_APPS = "permission_draw_over_apps";
    public static final String EXTRA_PERMISSION_LIST = "permission_list";
    /**
     * Base request code. The row at index i requests with 1000 + i, so handlePermissionsResult
     * subtracts it to get the row back; the third name uses 1002 and maps to row 2.
     */
    private static final int REQUEST_START = 1000;
    private static final int REQUEST_CODE_OVERLAY = 2156;

    /**
     * Filled from the intent in onCreate and never null after that. Its order sets both the row
     * order and each row's request code.
     */
    private ArrayList<String> permissions;

    @SuppressLint("NewApi")
    public static boolean allPermissionsEnabled(Context context, ArrayList<String> permissions) {
        for (String permission : permissions) {
            if (permission.equals(PermissionsActivity.PERMISSION_DRAW_OVER_APPS)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(context)) {
                        return false;
                    }
                }
            } else if (!permitted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean permitted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A missing extra becomes an empty list, so getList and allPermissionsEnabled can iterate
        // it without a null check.
        permissions = intent.getStringArrayListExtra(EXTRA_PERMISSION_LIST);
        if (permissions == null) {
            permissions = new ArrayList<>();
        }

        // Called only after permissions is set, so any list building during the superclass setup
        // sees the intent's names.
        super.onCreate(savedInstanceState);

        getHeader()
                .setTitle("PERMISSIONS");
        getFooter()
                .getButton(2).setText("FINISH");
        getFooter()
                .getButton(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allPermissionsEnabled(v.getContext(), permissions)) {
                    // Opens the app's start screen through an implicit action built from the
                    // package name, so package "a.b" gives "a.b.START". It then closes this
                    // screen.
                    startActivity(new Intent(getApplicationContext().getPackageName() + ".START"));
                    finish();
                } else {
                    createCustomToast("Enable all permissions to use the app", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    protected void setHelp() {
    }

    @Override
    protected ArrayList<MenuItem> getList() {
        ArrayList<MenuItem> list = new ArrayList<>();
        // The counter advances for every entry, including the overlay one. Each entry adds exactly
        // one row, so the request code i + REQUEST_START always matches the row's position in the
        // list.
        int i = 0;

        for (String permission : permissions) {
            if (permission.equals(PERMISSION_DRAW_OVER_APPS)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    addDrawOverAppsPermission(list);
                } else {
                    // Below API 23 drawing over apps needs no runtime grant. The row is shown
                    // switched on, and tapping it only reports that the permission is granted.
                    list.add(new MenuItem(1, "Draw over apps", true) {
                        @Override
                        public void execute(boolean state) {
                            createCustomToast("Permission already granted", Toast.LENGTH_SHORT);
                        }
                    });
                }
            } else {
                addPermission(list, permissionToSettingsAction(permission), permission, i + REQUEST_START);
            }
            i++;
        }
        return list;
    }

    private void addPermission(ArrayList<MenuItem> list, String permissionMessage, final String permission, final int requestCode) {
        // The row's initial state reflects the current grant, and its label comes from
        // permissionToSettingsAction.
        MenuItem menuItem = new MenuItem(1, permissionMessage, permitted(this, permission)) {
            @Override
            public void execute(boolean state) {
                if (!permitted(PermissionsActivity.this, permission)) {
                    // Requests this single permission. The answer arrives in
                    // onRequestPermissionsResult with the same request code.
                    PermissionsActivity.this.requestPermissions(new String[]{permission}, requestCode);
                } else {
                    createCustomToast("Permission already granted", Toast.LENGTH_SHORT);
                }
            }
        };
        list.add(menuItem);
    }

    @TargetApi(Build.VERSION_CODES.M) // or higher
    private void addDrawOverAppsPermission(ArrayList<MenuItem> list) {
        MenuItem menuItem = new MenuItem(1, "Draw over apps", Settings.canDrawOverlays(this)) {
            @Override
            public void execute(boolean state) {
                if (!Settings.canDrawOverlays(PermissionsActivity.this)) {
                    // The overlay grant cannot be requested by dialog, so this opens the system
                    // settings page for this package. Control returns through onActivityResult
                    // with REQUEST_CODE_OVERLAY.
                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + PermissionsActivity.this.getPackageName()));
                    startActivityForResult(myIntent, REQUEST_CODE_OVERLAY);
                } else {
                    createCustomToast("Permission already granted", Toast.LENGTH_SHORT);
                }
            }
        };

        list.add(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as from a cancelled request, counts as denied. Only the
        // first result is read because each request carries one permission.
        boolean permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        handlePermissionsResult(requestCode, permitted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return, the overlay state is read again from Settings rather than taken from
        // resultCode, and it is written to the first row.
        if (requestCode == REQUEST_CODE_OVERLAY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getListInstance().get(0).setState(Settings.canDrawOverlays(this));
            } else {
                getListInstance().get(0).setState(true);
            }
        }
    }

    private void handlePermissionsResult(int requestCode, boolean permitted) {
        // Turns the request code back into a row index, so code 1003 updates row 3.
        getListInstance().get(requestCode - REQUEST_START).setState(permitted);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without opening the start screen, unlike the finish button.
        finish();
    }

    /**
     * Maps a permission to its row label. Related permissions share a label, and any name not
     * listed gets "Unknown permission".
     */
    private String permissionToSettingsAction(String permission) {
        String action;
        switch (permission) {
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                action = "Calendar allowed";
                break;
            case Manifest.permission.CAMERA:
                action = "Camera allowed";
                break;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
                action = "Contacts allowed";
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                action = "Location allowed";
                break;
            case Manifest.permission.RECORD_AUDIO:
                action = "Recording allowed";
                break;
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.WRITE_CALL_LOG:
            case "com.android.voicemail.permission.ADD_VOICEMAIL":
            case Manifest.permission.USE_SIP:
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
                action = "Phone allowed";
                break;

            case "android.permission.BODY_SENSORS":
                action = "Sensors allowed";
                break;
            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
            case Manifest.permission.RECEIVE_WAP_PUSH:
            case Manifest.permission.RECEIVE_MMS:
                action = "SMS allowed";
                break;

            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                action = "Storage allowed";
                break;
            default:
                action = "Unknown permission";
                break;
        }
        return action;
    }
}
