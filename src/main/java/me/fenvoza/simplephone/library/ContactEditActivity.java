/*
 * Edits one stored contact: onCreate loads the contact at the order index passed in the intent,
 * fills the name, number and username fields and the picture, and wires the header, footer and
 * field buttons to listeners. Each text field is edited on a separate single-line input screen,
 * and a system contact picker can replace the whole contact; both results come back through
 * onActivityResult, keyed by request code. The static picPath and the "pic" preference carry the
 * picture path between loadPicture, populateFields and the save path. Save, delete and back each
 * clear the "pic" and "picOrient" preferences before the screen finishes.
 */
package me.fenvoza.simplephone.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.ImageFetcher;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.fourbutton.PhoneDataHelper;

@TargetApi(11)
public class ContactEditActivity extends MainPhoneActivity {

    /**
     * Static, so one value is shared by every instance and by the static nested listeners; an
     * empty string means no picture path is chosen.
     */
    private static String picPath = "";
    /**
     * The picture path stored on the contact when the screen opened; save falls back to it when
     * picPath is empty.
     */
    private static String contactPicPath = "";
    public static final String contactImagesDir = Environment.getExternalStorageDirectory() + "/contact_images";
    /**
     * Static so that code outside an instance method can reach it; it is set again in each
     * onCreate.
     */
    private static ImageView pictureView;
    private HeaderBar header;
    private Footer buttonBar;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private TextView nameField;
    private TextView numberField;
    private TextView rabbitNameField;
    private Button callButton;
    private Button saveButton;
    private Button deleteButton;
    private Button carerButton;
    private Button selectIconButton;
    private ImageButton carerCheck;
    private Contact contact;
    /**
     * Read from the intent with a default of 0, so a missing extra opens the contact at order 0.
     */
    private int contactIndex;
    /**
     * The carer flag being edited; wasCarer keeps the value as loaded. Both start equal in
     * onCreate.
     */
    private boolean isCarer;
    private boolean wasCarer;
    private boolean useRabbit = false;
    private InputStream picStream = null;
    /**
     * 0 means no address-book id, and loadPicture then skips the photo lookup.
     */
    private long contactId = 0;
    private ImageFetcher imageFetcher;
    /**
     * Counted once in onCreate and never updated, so toggling the carer flag checks against the
     * count at opening time.
     */
    private int carerCount = 0;
    private boolean showHelp = true;
    /**
     * When false, onCreate disables the call button.
     */
    private boolean fromCarerMenu = false;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.define_contact_layout );

        prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        prefsEditor = prefs.edit();
        // Read once here and passed into every help long-click listener created below, so a change
        // made later does not reach this screen.
        showHelp = prefs.getBoolean( "show_help", true );

        contactIndex = getIntent().getIntExtra( "carerListActivity_index", 0 );
        fromCarerMenu = getIntent().getBooleanExtra( "carerListactivity_menu", false );

        imageFetcher = new ImageFetcher( getApplicationContext(), 210 );
        imageFetcher.setImageFadeIn( false );

        //Header setup:
        header = new HeaderBar( findViewById( R.id.header_root ) );
        header.setBackgroundColor( getResources().getColor( R.color.sc_dark_blue ) );
        header.setTitleIcon( R.drawable.header_icon_settings );
        header.setTitle( getString( R.string.contacts ).toUpperCase( Locale.getDefault() ) );
        header.setMode( 1 );
        header.getButtons()[0].setImageDrawable( (getResources().getDrawable( R.drawable.person_add )) );
        header.getButtons()[0].setBackgroundResource( R.drawable.btn_blue );
        header.getButtons()[0].setOnClickListener( addContactClickListener );
        header.getButtons()[0].setPadding( 10, 10, 10, 10 );
        header.getButtons()[0].setOnLongClickListener( PhoneDataHelper.createHelpLongClickListener( this, R.string.btn_help_keyboard_phonebook, showHelp ) );

        //Footer setup:
        buttonBar = new Footer( this );
        buttonBar.getButton( 0 ).setOnLongClickListener( PhoneDataHelper.createHelpLongClickListener( this, R.string.btn_help_call_contact, showHelp ) );
        buttonBar.getButton( 1 ).setOnLongClickListener( PhoneDataHelper.createHelpLongClickListener( this, R.string.help_save_contact, showHelp ) );
        buttonBar.getButton( 2 ).setOnLongClickListener( PhoneDataHelper.createHelpLongClickListener( this, R.string.help_delete_contact, showHelp ) );

        callButton = buttonBar.getButton( 0 );
        callButton.setText( R.string.call );
        saveButton = buttonBar.getButton( 1 );
        saveButton.setText( R.string.save );
        deleteButton = buttonBar.getButton( 2 );
        deleteButton.setText( R.string.delete );
        buttonBar.updateHelpListener( false );


        // One listener serves all four footer buttons and dispatches on the view id; it holds the
        // activity only weakly.
        FooterButtonListener footerButtonListener = new FooterButtonListener(this);
        saveButton.setOnClickListener( footerButtonListener );
        deleteButton.setOnClickListener( footerButtonListener );
        callButton.setOnClickListener( footerButtonListener );
        buttonBar.getBackButton().setOnClickListener( footerButtonListener );

        selectIconButton = (Button) findViewById( R.id.selectIcon );
        pictureView = (ImageView) findViewById( R.id.userIcon );
        nameField = (TextView) findViewById( R.id.wc_et_name );
        numberField = (TextView) findViewById( R.id.wc_et_number );
        carerButton = (Button) findViewById( R.id.btn_isCarer );
        carerCheck = (ImageButton) findViewById( R.id.check_isCarer );

        rabbitNameField = (TextView) findViewById( R.id.editTextRabbitName );
        useRabbit = PreferenceManager.getDefaultSharedPreferences( this.getApplicationContext() ).getBoolean( getString( R.string.preference_key_use_rabbit ), false );

        // When the username option is on, the carer button is hidden and the username field is
        // shown, but the carer check image stays usable.
        if( useRabbit )
        {
            carerButton.setVisibility( View.GONE );
            rabbitNameField.setVisibility( View.VISIBLE );
        }

        FieldClickListener fieldClickListener = new FieldClickListener(this);
        carerButton.setOnClickListener( fieldClickListener );
        nameField.setOnClickListener( fieldClickListener );
        numberField.setOnClickListener( fieldClickListener );
        selectIconButton.setOnClickListener( fieldClickListener );
        carerCheck.setOnClickListener( fieldClickListener );
        rabbitNameField.setOnClickListener( fieldClickListener );

        contact = PhoneDataHelper.fetchContactByOrder( getApplicationContext(), contactIndex );
        // No stored contact at this index means a new blank contact with empty name and number,
        // and the delete button is disabled.
        if( contact == null )
        {
            contact = new Contact( "", "" );
            buttonBar.disableButton( 2, false );
        }
        if( !fromCarerMenu )
        {
            buttonBar.disableButton( 0, true );
        }
        Log.v( "contact opened", contact.toString() );
        carerCount = PhoneDataHelper.countContacts( getApplicationContext(), true, false );

        // The return value of updateCarerButton is not used here; only the button's look is set.
        wasCarer = contact.isCarer();
        updateCarerButton( wasCarer );

        isCarer = wasCarer;

        // These two must be set before loadPicture, which reads contactId. populateFields then
        // runs and, when the contact has its own picture path, overwrites picPath and shows that
        // path. onResume later calls loadPicture again, which resets picPath from the preference.
        contactPicPath = contact.getPicPath();
        contactId = contact.getContactID();
        loadPicture();
        populateFields();
    }

    /**
     * Shows the flag as a green (theme attribute) check or a red cross, and returns the flag it
     * was given.
     */
    private boolean updateCarerButton( boolean isCarer )
    {
        boolean result;
        if( isCarer )
        {
            this.carerCheck.setBackgroundResource( SetTheme.getAttributeID( getTheme(), R.attr.btngreen ) );
            result = true;
            this.carerCheck.setImageResource( R.drawable.check_yes );
        }
        else
        {
            this.carerCheck.setBackgroundResource( R.drawable.btn_red );
            this.carerCheck.setImageResource( R.drawable.check_no );
            result = false;
        }
        return result;
    }

    private void loadPicture()
    {
        // A non-empty "pic" preference wins and loads asynchronously through the image fetcher.
        // Otherwise the address-book photo is decoded when contactId is non-zero. If neither
        // applies, the view keeps whatever it already shows.
        picPath = prefs.getString( "pic", "" );
        if( !picPath.equals( "" ) )
        {
            showPicture( pictureView, picPath );
        }
        else if( contactId != 0 )
        {
            picStream = PhoneDataHelper.openContactPhotoStream( contactId, getApplicationContext() );
            Bitmap contactPhoto = BitmapFactory.decodeStream( picStream );
            pictureView.setImageBitmap( contactPhoto );
            // The stream is closed right after decoding; an IOException on close is only printed.
            try
            {
                if( picStream != null )
                    picStream.close();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    private void showPicture( ImageView pictureView, String picPath )
    {
        imageFetcher.loadImage( picPath, pictureView );
    }

    /**
     * Opens the system contact picker; the chosen contact comes back under request code 45000.
     */
    View.OnClickListener addContactClickListener = new View.OnClickListener()
    {
        public void onClick( View v )
        {
            Intent findContactIntent = new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI );
            startActivityForResult( findContactIntent, 45000 );
        }
    };

    /**
     * Sends the field's label and its current text to the editor under request code 1991. The
     * editor's result code, not the view that launched it, decides which field onActivityResult
     * fills.
     */
    private void openTextEditor( TextView targetTextView, int idType )
    {
        Intent intent = new Intent( getApplicationContext(), SingleLineInputActivity.class );
        intent.putExtra( "com.simplephone.outofarea.typeoftext", getString( idType ) );
        intent.putExtra( "com.simplephone.outofarea.text", targetTextView.getText().toString() );
        startActivityForResult( intent, 1991 );
    }

    private static class FooterButtonListener implements View.OnClickListener
    {

        /**
         * A weak reference, so the listener does not keep a finished activity alive; clicks after
         * collection are ignored.
         */
        private WeakReference<ContactEditActivity> activityRef;

        public FooterButtonListener(ContactEditActivity activity)
        {
            activityRef = new WeakReference<ContactEditActivity>(activity);
        }

        @Override
        public void onClick( View v )
        {
            final ContactEditActivity activity = activityRef.get();
            if( activity == null )
            {
                return;
            }

            if( v.getId() == R.id.footer_btn_1 )// save
            {
                // This writes the shared static picPath, so the fallback to the opening path stays
                // in effect after this click.
                if( picPath.equals( "" ) )
                {
                    picPath = contactPicPath;
                }

                String rabbitID;

                String nameString = activity.rabbitNameField.getText().toString();

                // If the username field still holds the prompt text, the contact is saved with an
                // empty username.
                if( nameString.equals( activity.getString( R.string.rabbit_enter_carer_username ) ) )
                {
                    rabbitID = "";
                }
                else
                {
                    rabbitID = nameString;
                }

                activity.saveContact( activity.nameField.getText().toString(), activity.numberField.getText().toString(), picPath, rabbitID );
            }
            else if( v.getId() == R.id.footer_btn_2 )// delete
            {
                // Each put is committed on its own; commit writes synchronously. The "pic" path is
                // cleared so the next opening of this screen does not show this picture.
                activity.prefsEditor.putString( "pic", "" ).commit();
                activity.prefsEditor.putInt( "picOrient", -1 ).commit();
                activity.deleteContact();
                activity.finish();
            }
            else if( v.getId() == R.id.footer_btn_0 ) // call
            {
                // The call uses the raw field text after "tel:". The formatted number is stored in
                // a preference first, before the call screen starts.
                Intent callContactIntent = new Intent( Intent.ACTION_CALL );
                callContactIntent.setData( Uri.parse( "tel:" + activity.numberField.getText() ) );
                String number = PhoneNumberUtils.formatNumber( activity.numberField.getText().toString() );
                activity.prefs.edit().putString( "custom_caller_outgoing_phone_num", number ).commit();
                activity.startActivity( callContactIntent );
            }
            else if (v.getId() == R.id.footer_btn_3 ){ //back button
                // Back leaves without saving, but still clears the picture preferences.
                activity.prefsEditor.putString( "pic", "" ).commit();
                activity.prefsEditor.putInt( "picOrient", -1 ).commit();
                activity.finish();
            }
        }

    }

    private static class FieldClickListener implements View.OnClickListener
    {
        private WeakReference<ContactEditActivity> activityRef;

        public FieldClickListener(ContactEditActivity activity)
        {
            activityRef = new WeakReference<ContactEditActivity>(activity);
        }

        @Override
        public void onClick( View v )
        {

            final ContactEditActivity activity = activityRef.get();
            if( activity == null ){
                return;
            }

            if( v.getId() == R.id.selectIcon )
            {
                // Request 230913 has no case in onActivityResult; a path placed in the "pic"
                // preference is picked up by loadPicture in onResume.
                activity.startActivityForResult( new Intent( activity, PictureSourceActivity.class ), 230913 );
            }
            else if( v.getId() == R.id.editTextRabbitName )
            {
                activity.openTextEditor( activity.rabbitNameField, R.string.carer_username );
            }
            else if( v.getId() == R.id.wc_et_name )
            {
                activity.openTextEditor( activity.nameField, R.string.name );
            }
            else if( v.getId() == R.id.wc_et_number )
            {
                activity.openTextEditor( activity.numberField, R.string.phone_num );
            }
            else if( v.getId() == R.id.btn_isCarer )
            {
                if( activity.isCarer )
                {
                    activity.isCarer = false;
                }
                else
                {
                    if( activity.carerCount == 4 )
                    {
                        activity.createCustomToast( R.string.enough_carers, Toast.LENGTH_LONG );
                    }
                    else
                    {
                        activity.isCarer = true;
                    }
                }
                activity.updateCarerButton( activity.isCarer );
            }
            else if( v.getId() == R.id.check_isCarer )
            {
                if( activity.isCarer )
                {
                    activity.isCarer = false;
                }
                else
                {
                    if( activity.carerCount == 4 )
                    {
                        activity.createCustomToast( R.string.enough_carers, Toast.LENGTH_LONG );
                    }
                    else
                    {
                        activity.isCarer = true;
                    }
                }
                activity.updateCarerButton( activity.isCarer );
            }
        }
    }

    /**
     * Copies the field values onto the current contact. That contact may be the one loaded at
     * opening or the one made by showPickedContact, with contactId possibly updated by the picker.
     */
    private void saveContact( String name, String number, String picPath, String rabbitID )
    {
        contact.setName( name );
        contact.setNumber( number );
        contact.setPicPath( picPath );
        contact.setContactID( contactId );
        // Overwritten at the carer-flag line below, so the saved flag is always the edited
        // isCarer.
        contact.setCarer( wasCarer );
        contact.setRabbitID( rabbitID );
        Log.i( "picpath", ContactEditActivity.picPath + " " + contact.getPicPath() );

        contact.setCarer( isCarer );
        // Both name and number must be non-empty. Otherwise a warning toast appears and the screen
        // stays open with nothing stored.
        if( contact.getName().length() > 0 && contact.getNumber().length() > 0 )
        {
            // After a successful store the toast matches the saved carer flag. The picture
            // preferences are then cleared and the screen closes.
            PhoneDataHelper.saveContact( getApplicationContext(), contact );

            if( contact.isCarer() )
            {
                createCustomToast( R.string.carer_added, Toast.LENGTH_LONG );
            }
            else
            {
                createCustomToast( R.string.contact_added, Toast.LENGTH_LONG );
            }

            prefsEditor.putString( "pic", "" ).commit();
            prefsEditor.putInt( "picOrient", -1 ).commit();
            finish();
        }
        else
        {
            createCustomToast( R.string.contact_warning, Toast.LENGTH_LONG );
        }
    }

    private void deleteContact()
    {
        // Acts only when the helper reports success. On failure nothing is shown and the screen
        // does not close here, though the footer's delete handler finishes it anyway.
        if( PhoneDataHelper.deleteContact( getApplicationContext(), contact ) )
        {
            if( contact.isCarer() )
            {
                createCustomToast( R.string.carer_deleted, Toast.LENGTH_LONG );
            }
            else
            {
                createCustomToast( R.string.contact_deleted, Toast.LENGTH_LONG );
            }
            finish();
        }
    }

    private void populateFields()
    {
        // An empty username leaves the field's existing text in place. That text is what the save
        // handler compares against the prompt.
        if( contact != null )
        {
            nameField.setText( contact.getName() );
            numberField.setText( contact.getNumber() );
            if( !contact.getRabbitID().equals( "" ) )
            {
                rabbitNameField.setText( contact.getRabbitID() );
            }
            // A stored picture path replaces picPath and is loaded through the image fetcher, over
            // any picture loadPicture showed.
            if( !contact.getPicPath().equals( "" ) )
            {
                picPath = contact.getPicPath();
                showPicture( pictureView, picPath );
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        super.onActivityResult( requestCode, resultCode, intent );
        switch( requestCode )
        {
            // Result codes 6, 7 and 8 name the field to fill; any other code, such as a cancel,
            // changes nothing.
            case 1991:
                if( resultCode == 6 )
                {
                    Log.i( "result", "NAME" );
                    nameField.setText( intent.getStringExtra( "NAME" ) );
                }
                else if( resultCode == 7 )
                {
                    Log.i( "result", "NUMBER" );
                    numberField.setText( intent.getStringExtra( "NUMBER" ) );
                }
                else if( resultCode == 8 )
                {
                    Log.i( "result", "USERNAME" );
                    rabbitNameField.setText( intent.getStringExtra( "USERNAME" ) );
                }

                break;

            // Only RESULT_OK is handled. The picked contact's id and display name are read, its
            // photo stream is opened, and phone numbers are then gathered.
            case 45000:
                String name = "";
                ArrayList<String> numbers = new ArrayList<String>();
                if( resultCode == Activity.RESULT_OK )
                {
                    Uri contactUri = intent.getData();
                    Cursor cursor = getContentResolver().query( contactUri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null );
                    if( cursor != null && cursor.moveToFirst() )
                    {
                        name = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
                        contactId = cursor.getLong( cursor.getColumnIndex( ContactsContract.Contacts._ID ) );
                        picStream = PhoneDataHelper.openContactPhotoStream( contactId, getApplicationContext() );

                        // escape single quotes for the SQL selection below
                        String[] nameParts = name.split( "'" );
                        String fixedName = nameParts[0];
                        for( int i = 1; i < nameParts.length; i++ )
                        {
                            fixedName += "''" + nameParts[i];
                        }

                        // Numbers are matched by display name, not by contact id, so every contact
                        // with the same name adds its numbers.
                        Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER },
                            " DISPLAY_NAME = '" + fixedName + "'", null, null );
                        while( phones.moveToNext() )
                        {
                            String phoneNumber = phones.getString( phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
                            numbers.add( phoneNumber );
                        }
                        phones.close();
                    }
                    cursor.close();

                    // More than one number opens a chooser that passes no photo. Zero or one
                    // number shows the contact directly, with an empty number when none was found.
                    if( numbers.size() > 1 )
                    {
                        showNumberChooser( name, numbers );
                    }
                    else
                    {
                        if( name != null )
                        {
                            String chosenNumber = "";
                            if( numbers.size() > 0 )
                            {
                                chosenNumber = numbers.get( 0 );
                            }

                            if( picStream != null )
                            {
                                showPickedContact( name, chosenNumber, picStream );
                            }
                            else{
                                showPickedContact( name, chosenNumber, null );
                            }
                        }
                    }
                }
                break;
        }
    }

    private void showNumberChooser( String name, ArrayList<String> numbers )
    {
        // A cancelable dialog with no title bar; its list shows each number and its item listener
        // carries the dialog, the name and the list.
        final Dialog dialog = new Dialog( ContactEditActivity.this );
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialog.setContentView( R.layout.number_list );
        TextView dialogTitleTV = (TextView) dialog.findViewById( R.id.dialogTitle );
        dialogTitleTV.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 30 );
        dialog.setCancelable( true );
        ListView lv = (ListView) dialog.findViewById( R.id.list );
        lv.setAdapter( new NumberListAdapter( getApplicationContext(), R.layout.custom_list, numbers ) );
        lv.setOnItemClickListener( new NumberItemClickListener(this, dialog, name, numbers) );
        dialog.show();
    }

    private static class NumberListAdapter extends ArrayAdapter<String>
    {

        private int layoutResId;
        private Context context;
        private List<String> items;

        /**
         * Keeps the context, the row layout id and the list for getView.
         */
        public NumberListAdapter( Context context, int layoutResourceId, List<String> items )
        {
            super( context, layoutResourceId, items );
            this.context = context;
            this.layoutResId = layoutResourceId;
            this.items = items;

        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // Reuses a recycled row when given one, else inflates the row layout without a parent.
            // The row root is cast to TextView, so the layout must be a single TextView.
            View result = convertView;
            TextView tv = null;
            if( result == null )
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                result = inflater.inflate( layoutResId, null );
            }

            tv = (TextView) result;
            // A null entry leaves the row's previous text in place.
            if( items.get( position ) != null )
            {
                tv.setTextColor( Color.WHITE );
                tv.setText( items.get( position ) );
                tv.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 30 );
            }

            return result;
        }
    }

    private static class NumberItemClickListener implements AdapterView.OnItemClickListener
    {

        private WeakReference<ContactEditActivity> parentActivity;
        private Dialog dialog;
        private String name;
        private ArrayList<String> numbers;

        public NumberItemClickListener(ContactEditActivity activity, Dialog dialog, String name, ArrayList<String> numbers){
            parentActivity = new WeakReference<ContactEditActivity>( activity );
            this.dialog = dialog;
            this.numbers = numbers;
            this.name = name;
        }

        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
        {
            if( parentActivity.get() != null )
            {
                parentActivity.get().showPickedContact( name, numbers.get( position ), null );
                dialog.dismiss();
            }
        }
    }

    /**
     * Replaces the current contact with a new one holding only the upper-cased name, the number
     * and the current carer flag. Other data on the old object, such as username or picture path,
     * is not carried over, though saveContact sets those again from the fields and picPath.
     */
    private void showPickedContact( String name, String number, InputStream picStream )
    {
        // show the whole name in upper case
        name = name.toUpperCase( Locale.getDefault() );

        contact = new Contact( name, number );
        contact.setCarer( isCarer );
        nameField.setText( name );
        numberField.setText( number );

        // Without a photo stream, the default phonebook image is shown.
        if( picStream != null )
        {
            Bitmap contactPhoto = BitmapFactory.decodeStream( picStream );
            pictureView.setImageBitmap( contactPhoto );
        }
        else
        {
            pictureView.setImageResource( R.drawable.phonebook );
        }
        updateCarerButton( isCarer );
    }

    @Override
    protected void onResume()
    {
        // Runs after onCreate and on every return to this screen, so a picture path written to the
        // "pic" preference while the screen was hidden is shown.
        super.onResume();
        adjustTextSizes( findViewById( R.id.define_contact_root ) );
        loadPicture();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // The menu key is consumed so no options menu opens; other keys get the default handling.
        if( keyCode == KeyEvent.KEYCODE_MENU )
        {
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

}
