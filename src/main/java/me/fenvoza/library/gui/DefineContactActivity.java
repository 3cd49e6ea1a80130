/*
 * Edits one whitelist contact kept in a private SharedPreferences file, where each contact is
 * stored as its toString() text under the package name plus "whitelistContact_" and a list index.
 * The "titleIndex" extra picks the mode: 1 and 3 add a new contact, and 2 loads the contact at
 * "contactIndex" for editing and shows Delete. Tapping a field starts SingleLineInputActivity, and
 * onActivityResult writes the returned value into the field named by the result code. The
 * phonebook button starts a contact picker whose numbers fill the form directly or through a
 * choice dialog. Save and Delete write the store and close the screen.
 */
package me.fenvoza.library.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.WhitelistContact;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import me.fenvoza.simplephone.library.SingleLineInputActivity;
import si.torvenia.app.res.R;

public class DefineContactActivity extends MainPhoneActivity{

	private EditText etName, etNumber, etQueries;
	private Button bSave, bDelete, bAddFromPhonebook;
	private Footer footer;
	private WhitelistContact contact;
	private String name = "", num = "";
	/**
	 * dialogTitle is the mode from "titleIndex", 0 when the extra is absent, which matches no
	 * branch. quer stays 0 when the queries field is blank on save. contactIndex is only read from
	 * the intent in mode 2.
	 */
	private int dialogTitle, quer = 0, contactIndex;
	
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int 
		ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT = 45000, 
		ACTIVITY_RESULT_REQUEST_SET_DATA = 1991;
	
	// request
	public static final String ENTERDATA_TEXT = ".EnterData.text";	
	public static final String ENTERDATA_TYPE_OF_TEXT = ".EnterData.typeoftext"; 
	 
	// result
	public static final int RESULT_QUER = 5;
	/**
	 * Together with RESULT_QUER, these are the result codes onActivityResult checks on a SET_DATA
	 * reply to decide which field receives the value.
	 */
	public static final int RESULT_NAME = 6;
	public static final int RESULT_NUMBER = 7;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			setContentView(R.layout.define_contact_layout_gui);
			dialogTitle = getIntent().getIntExtra("titleIndex", 0);
			HeaderBar header = new HeaderBar(findViewById(R.id.header_root));
			header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
			header.setTitleIcon(R.drawable.header_icon_contact);
			
			footer = new Footer(this);
			bSave = footer.getButton(0);
			bSave.setText(R.string.save);
			bDelete = footer.getButton(1);
			bDelete.setText(R.string.delete);
			bAddFromPhonebook = footer.getButton(2);
			bAddFromPhonebook.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.phonebook, 0, 0);
			footer.updateHelpListener(false);
			
			etName = (EditText)findViewById(R.id.wc_et_name);
			etNumber = (EditText)findViewById(R.id.wc_et_number);
			etQueries = (EditText)findViewById(R.id.wc_et_queries);
			
			etName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openEnterData(etName, R.string.name);
				}
			});
			
			etNumber.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openEnterData(etNumber, R.string.phone_num);
				}
			});
			
			etQueries.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openEnterData(etQueries, R.string.queries);
				}
			});
			
			
			// Modes 1 and 3 start an empty contact with a default of 5 queries, and mode 2 loads
			// the stored contact the caller selected.
			if (dialogTitle == 1 || dialogTitle == 3) {	
				header.setTitleRes(R.string.add_new_contact);
				bDelete.setVisibility(View.INVISIBLE);
				
				etQueries.setText("5");
			} else if (dialogTitle == 2){
				contactIndex = getIntent().getIntExtra("contactIndex", 0);
				// Reloads the whole whitelist and takes the entry at contactIndex, so the index
				// must match the order loadWhitelist returns.
				contact = ManageCarersScreen.loadWhitelist(getApplicationContext()).get(contactIndex);
				
				header.setTitleRes(R.string.contact_details);
				bDelete.setVisibility(View.VISIBLE);
			}
			
			// contact is still null in the add modes, so the fields keep the values set above.
			fillInputFields(contact);
			
			bSave.setOnClickListener(clickListener);
			bDelete.setOnClickListener(clickListener);
			bAddFromPhonebook.setOnClickListener(clickListener);
	}

	/**
	 * One listener serves all three footer buttons and branches on the view id: footer_btn_0
	 * saves, footer_btn_1 deletes, footer_btn_2 opens the phonebook.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.footer_btn_0) {
				// Prefixing "" keeps the value a String even if the field is empty.
				name = "" + etName.getText().toString();
				num = "" + etNumber.getText().toString();
				
				if (!etQueries.getText().toString().trim().equals("")) {
					quer =  Integer.parseInt(etQueries.getText().toString());
				}
				// Saving needs a name or a number. If both are empty, a warning toast is shown
				// instead, and the screen closes in either case.
				if (!name.equals("") || !num.equals("")) {
					if(dialogTitle == 1){
						// Mode 1 writes slot 0. Mode 3 appends at the current list size, so with
						// contacts at 0..2 it writes slot 3. Mode 2 overwrites the contact's own
						// slot.
						saveContact(new WhitelistContact(name, num, quer, getApplicationContext()), 0);
					} else if (dialogTitle == 3) {			
						saveContact(new WhitelistContact(name, num, quer, getApplicationContext()), ManageCarersScreen.loadWhitelist(getApplicationContext()).size());
					} else if (dialogTitle == 2) {
						saveContact(new WhitelistContact(name, num, quer, getApplicationContext()), contactIndex);
					}
					createCustomToast(R.string.contact_saved, Toast.LENGTH_LONG);
				} else {
					createCustomToast(R.string.contact_warning, Toast.LENGTH_LONG);
				}
				finish();	
			}else if (v.getId() == R.id.footer_btn_1) {
				// Removes the entry at contactIndex, which is only read from the intent in mode 2,
				// and closes the screen.
				deleteContact(contactIndex);		
				createCustomToast(R.string.contact_deleted, Toast.LENGTH_LONG);
				finish();	
			}else if (v.getId() == R.id.footer_btn_2) {
				
				// ACTION_PICK on the Contacts URI returns the chosen contact's URI in the result
				// data.
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT);
				
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.define_contact_root));
	}
	
	/**
	 * The reply comes back under ACTIVITY_RESULT_REQUEST_SET_DATA, where the result code rather
	 * than the request decides which field is updated.
	 */
	private void openEnterData(EditText et, int titleType) {
		 // SingleLineInputActivity enters the data; the request carries the field's title and its
		 // current text.
		 Intent intent = new Intent(getApplicationContext(), SingleLineInputActivity.class);
		 intent.putExtra("com.simplephone.outofarea.typeoftext", getString(titleType));
		 intent.putExtra("com.simplephone.outofarea.text", et.getText().toString());
		 startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_SET_DATA);
		
	}
	/**
	 * Writes only the key for this index and leaves every other stored contact untouched.
	 */
	private void saveContact(WhitelistContact contact, int index){
		SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName() + ".Prefs.WhitelistContacts", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		
		edit.putString(getApplicationContext().getPackageName() + "whitelistContact_" + index, contact.toString());
		edit.commit();
	}
	
	/**
	 * Reloads the list, removes one entry, clears the file and rewrites every remaining contact at
	 * keys 0..n-1. The keys stay contiguous: deleting index 1 from A,B,C leaves A at 0 and C at 1,
	 * and the old key 2 is removed by clear().
	 */
	private void deleteContact(int index){
		ArrayList<WhitelistContact> list = ManageCarersScreen.loadWhitelist(getApplicationContext());
		list.remove(index);
		
		SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName() + ".Prefs.WhitelistContacts", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.clear();
		
		for (int i = 0; i < list.size(); i++) {
			edit.putString(getApplicationContext().getPackageName() + "whitelistContact_" + i, list.get(i).toString());
		}
		edit.commit();
	}
	
	/**
	 * A null contact changes nothing. Otherwise it becomes the screen's contact, and its name is
	 * shown upper-cased in the default locale.
	 */
	private void fillInputFields(WhitelistContact contact){
		if (contact != null) {
			this.contact = contact;
			
			etName.setText(this.contact.getName().toUpperCase(Locale.getDefault()));
			etNumber.setText(this.contact.getNumber());
			etQueries.setText(String.valueOf(this.contact.getQueries()));
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case ACTIVITY_RESULT_REQUEST_SET_DATA:
		{
			if (resultCode == RESULT_QUER)
			{
				Log.i("result","QUER");
				// The query count comes back as an int extra "QUER", 0 if it is missing.
				etQueries.setText(""+data.getIntExtra("QUER", 0));
			}
			else
				if (resultCode == RESULT_NAME)
				{
					Log.i("result","NAME");
					etName.setText(data.getStringExtra("NAME"));
				}
				else
					if (resultCode == RESULT_NUMBER)
					{
						Log.i("result","NUMBER");
						etNumber.setText(data.getStringExtra("NUMBER"));
					}

		}
		break;
		case ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT:
		{
			String name = "";
			ArrayList<String> numbers = new ArrayList<String>();
			
		    // A cancelled pick, or any other result code, leaves the form unchanged.
		    if (resultCode == Activity.RESULT_OK) {
		        Uri contactData = data.getData();
		        // First reads only the display name of the picked contact. Its numbers are then
		        // looked up by that name.
		        Cursor contactCursor = getContentResolver().query(contactData, new String[] {Contacts.DISPLAY_NAME}, null, null, null);

		        if (contactCursor != null && contactCursor.moveToFirst()) {
		        	int contactIndex = contactCursor.getColumnIndex(Contacts.DISPLAY_NAME);
		        	name = contactCursor.getString(contactIndex);
		        	// escape single quotes for the selection literal
		        	String[] chop = name.split("'", -1);
		        	// Doubling each quote lets the name sit inside the quoted selection: O'Brien
		        	// becomes O''Brien. split with -1 keeps trailing empty pieces, so a quote at
		        	// the end is still doubled.
		        	String nameFinal = chop[0];
		        	for (int i = 1; i < chop.length; i++) {
		        		nameFinal += "''" + chop[i];
					}
		        	
		        	// Matches phone rows by display name, so numbers from every contact sharing
		        	// that exact name are collected.
		        	Cursor cur = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, " DISPLAY_NAME = '" + nameFinal + "'", null, null);
		        	while (cur != null && cur.moveToNext()) {
		        	        numbers.add(cur.getString(cur.getColumnIndex(Phone.NUMBER)));		        	       
		        	}
		        	if (cur != null) cur.close();
		        }
		        
		        if (contactCursor != null) contactCursor.close();
		        // No numbers leaves the form as it was, one number fills it directly with 5
		        // queries, and several numbers open a dialog to choose one.
		        switch (numbers.size()) {
		        case 0:
		        	break;
		        case 1:
		        {
		        	fillInputFields(new WhitelistContact(name, numbers.get(0), 5, getApplicationContext()));
		        }
		        	break;
		        default://show Dialog
		        {
		        	showMultipleNumbersDialog(name, numbers);
		        }
		        	break;
		        }
		    }
		}		
		break;
		}	   
	}
	
	/**
	 * Lists the numbers in their query order. The tapped position indexes the same list to fill
	 * the form with that number and 5 queries.
	 */
	private void showMultipleNumbersDialog(final String name, final ArrayList<String> numbers)
	{
        final CharSequence[] items = new CharSequence[numbers.size()];
        for (int i=0;i<items.length;i++)
        	items[i] = numbers.get(i);       
         
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_num);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	fillInputFields(new WhitelistContact(name, numbers.get(item), 5, getApplicationContext()));
                
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

	    
	}
}
