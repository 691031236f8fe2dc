/*
 * Builds a contact screen from string resources and lets the user act on each entry. In onCreate,
 * an empty resource means the field isn't configured: only fields with a value get their row made
 * visible, filled in and given a click listener that passes the value to IntentLauncher to dial,
 * email, open a URL or show a map. Separators are shown only when there is content both before and
 * after them. The options menu's add-contact item packs the same resources into an insert intent
 * for the contacts app. onToolbarSwatchReady later tints the row icons found in the layout.
 */
package com.mivorio.dev530485.app487404;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact24778 extends MivorioActivity {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about "material".
	 */
	private static ParentReachabilityChecker materialChecker = new ParentReachabilityChecker();
	/**
	 * -1 means the variant hasn't been read yet; onCreate fetches it from AppInfo only while it
	 * still holds -1.
	 */
	int layoutVariant = -1;
	/**
	 * Set in onCreateOptionsMenu, so it stays null until the menu has been inflated.
	 */
	private MenuItem addContactItem;
	private int pendingSlot = -1;
	
	/**
	 * Walks the phone slots of the contacts insert intent: "" gives PHONE, PHONE gives
	 * SECONDARY_PHONE, and SECONDARY_PHONE or any other value gives TERTIARY_PHONE. A fourth call
	 * would therefore return the third slot again, which is why the caller adds phone4 only when
	 * fewer than three phones were placed.
	 */
	private static String nextPhoneKey(String currentPhoneKey) {
		String nextSlot = Insert.TERTIARY_PHONE;
		if (currentPhoneKey.equals("")) {
			nextSlot = Insert.PHONE;
		} else if (currentPhoneKey.equals(Insert.PHONE)) {
			nextSlot = Insert.SECONDARY_PHONE;
		} else if (currentPhoneKey.equals(Insert.SECONDARY_PHONE)) {
			nextSlot = Insert.TERTIARY_PHONE;
		}
		return nextSlot;
	}

	/**
	 * Same walk over the phone type keys. The caller advances this in step with nextPhoneKey, so
	 * each number and its type land in matching slots (PHONE with PHONE_TYPE, and so on).
	 */
	private static String nextPhoneTypeKey(String currentPhoneTypeKey) {
		String nextSlot = Insert.TERTIARY_PHONE_TYPE;
		if (currentPhoneTypeKey.equals("")) {
			nextSlot = Insert.PHONE_TYPE;
		} else if (currentPhoneTypeKey.equals(Insert.PHONE_TYPE)) {
			nextSlot = Insert.SECONDARY_PHONE_TYPE;
		} else if (currentPhoneTypeKey.equals(Insert.SECONDARY_PHONE_TYPE)) {
			nextSlot = Insert.TERTIARY_PHONE_TYPE;
		}
		return nextSlot;
	}
	
	/**
	 * Maps a phone label to a Phone.TYPE_* constant by comparing it with the localized label
	 * strings; for example, the fax label gives TYPE_FAX_WORK. An empty label counts as work. Any
	 * other text returns 0, which the add-contact code takes as a signal to store the label itself
	 * as a custom type.
	 */
	private int phoneTypeFromLabel(String label) {
		int phoneType = 0;
		if (label.equals(getString(R.string.contact_us_phone_label_work))) {
			phoneType = Phone.TYPE_WORK;
		} else if (label.equals(getString(R.string.contact_us_phone_label_home))) {
			phoneType = Phone.TYPE_HOME;
		} else if (label.equals(getString(R.string.contact_us_phone_label_mobile))) {
			phoneType = Phone.TYPE_MOBILE;
		} else if (label.equals(getString(R.string.contact_us_phone_label_fax))) {
			phoneType = Phone.TYPE_FAX_WORK;
		} else if (label.equals("")) {
			phoneType = Phone.TYPE_WORK;	// default to work
		}

		return phoneType;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Contact24778_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Contact";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;	// this is NOT a detail activity
	}

	@Override
	protected boolean isParentReachable() {
		return materialChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (layoutVariant == -1) {
			layoutVariant = AppInfo.getLayoutVariant(this);
		}

		setToolbarTitle(R.string.Contact24778_activity_title);
		
		// Set title
		final String contactTitleText	= getString(R.string.Contact24778_title);
		// The title view is looked up and shown only when the title resource is non-empty;
		// otherwise it is left as the layout defines it.
		boolean useContactTitle = !contactTitleText.equals("");
		if (useContactTitle) {
			final TextView contactTitle = findViewById(R.id.title);
			if (contactTitle != null) {
				contactTitle.setText(contactTitleText);
				contactTitle.setVisibility(View.VISIBLE);
				
			}
		}

		// Get phone, email and address fields
		final String phone1Text = getString(R.string.Contact24778_phone1);
		// Each flag records whether its resource is non-empty. The flags decide which rows are
		// shown, and they are reused below to decide which separators and which phone icon appear.
		final boolean usePhone1 = !phone1Text.equals("");

		final String phone2Text = getString(R.string.Contact24778_phone2);
		final boolean usePhone2 = !phone2Text.equals("");
		
		final String phone3Text = getString(R.string.Contact24778_phone3);
		final boolean usePhone3 = !phone3Text.equals("");
		
		final String phone4Text = getString(R.string.Contact24778_phone4);
		final boolean usePhone4 = !phone4Text.equals("");
		
		final String emailText	= getString(R.string.Contact24778_email);
		final boolean useEmail	= !emailText.equals("");
		
		final String websiteText= getString(R.string.Contact24778_website_url);
		final boolean useWebsite= !websiteText.equals("");
		
		final String addressText= getString(R.string.Contact24778_address_text);
		final boolean useAddress= !addressText.equals("");
		
		final String descriptionText = getString(R.string.Contact24778_description);
		final boolean useDescription = !descriptionText.equals("");

		
		/////////////////////////////////////////
		// PHONE 1
		////
		if (usePhone1) {
			RelativeLayout phone1Layout = findViewById(R.id.phone1Layout);
			TextView phone1View = findViewById(R.id.phone1);
			TextView phone1LabelView = findViewById(R.id.phone1Label);
			findViewById(R.id.phone1Icon);
			
			if (phone1Layout != null) {
				phone1Layout.setVisibility(View.VISIBLE);
				
				if (phone1View != null) {
					phone1View.setText(phone1Text);
				}
				
				String phone1LabelText	= getString(R.string.Contact24778_phone1_label);
				if (phone1LabelView != null) {
					phone1LabelView.setText(phone1LabelText);
				}

				// Set phone1 onClick listener
				phone1Layout.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						// phone1Text is final, so the listener dials the same number that the row
						// displays.
						IntentLauncher.dialPhone(Contact24778.this, phone1Text);
					}
				});
			}
		}
		////
		// PHONE 2
		////
		if (usePhone2) {
			RelativeLayout phone2Layout = findViewById(R.id.phone2Layout);
			TextView phone2View = findViewById(R.id.phone2);
			TextView phone2LabelView = findViewById(R.id.phone2Label);
			ImageView phone2IconView = findViewById(R.id.phone2Icon);
			
			if (phone2Layout != null) {
				phone2Layout.setVisibility(View.VISIBLE);
				
				if (phone2View != null) {
					phone2View.setText(phone2Text);
				}
				
				String phone2LabelText	= getString(R.string.Contact24778_phone2_label);
				if (phone2LabelView != null) {
					phone2LabelView.setText(phone2LabelText);
				}
				
				// Only the first visible phone row gets its icon shown here. For example, with
				// phone1 empty and phones 2 and 3 set, phone2's icon becomes visible while
				// phone3's stays as laid out, because usePhone2 is true.
				if ((phone2IconView != null) && !usePhone1) {
					// Show the icon for phone2 if phone1 is not shown in the layout
					phone2IconView.setVisibility(View.VISIBLE);
				}

				// Set phone2 onClick listener
				phone2Layout.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						IntentLauncher.dialPhone(Contact24778.this, phone2Text);
					}
				});
			}
		}
		////
		// PHONE 3
		////
		if (usePhone3) {
			RelativeLayout phone3Layout = findViewById(R.id.phone3Layout);
			TextView phone3View = findViewById(R.id.phone3);
			TextView phone3LabelView = findViewById(R.id.phone3Label);
			ImageView phone3IconView = findViewById(R.id.phone3Icon);
			
			if (phone3Layout != null) {
				phone3Layout.setVisibility(View.VISIBLE);
				
				if (phone3View != null) {
					phone3View.setText(phone3Text);
				}
				
				String phone3LabelText	= getString(R.string.Contact24778_phone3_label);
				if (phone3LabelView != null) {
					phone3LabelView.setText(phone3LabelText);
				}
				
				if ((phone3IconView != null) && !usePhone1 && !usePhone2) {
					// Show the icon for phone 3 if phones 1 and 2 are not shown in the layout
					phone3IconView.setVisibility(View.VISIBLE);
				}

				// Set phone3 onClick listener
				phone3Layout.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						IntentLauncher.dialPhone(Contact24778.this, phone3Text);
					}
				});
			}
		}
		////
		// PHONE 4
		////
		if (usePhone4) {
			RelativeLayout phone4Layout = findViewById(R.id.phone4Layout);
			TextView phone4View = findViewById(R.id.phone4);
			TextView phone4LabelView = findViewById(R.id.phone4Label);
			ImageView phone4IconView = findViewById(R.id.phone4Icon);
			
			if (phone4Layout != null) {
				phone4Layout.setVisibility(View.VISIBLE);
				
				if (phone4View != null) {
					phone4View.setText(phone4Text);
				}
				
				String phone4LabelText	= getString(R.string.Contact24778_phone4_label);
				if (phone4LabelView != null) {
					phone4LabelView.setText(phone4LabelText);
				}
				
				if ((phone4IconView != null) && !usePhone1 && !usePhone2 && !usePhone3) {
					// Show the icon for phone 4 if phones 1, 2 and 3 are not shown in the layout
					phone4IconView.setVisibility(View.VISIBLE);
				}

				// Set phone4 onClick listener
				phone4Layout.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						IntentLauncher.dialPhone(Contact24778.this, phone4Text);
					}
				});
			}
		}
		
		// Show separators as necessary
		if ((usePhone1 || usePhone2 || usePhone3 || usePhone4) && (useEmail || useWebsite || useAddress)) {
			View separator = findViewById(R.id.phoneSeparator);
			if (separator != null) {
				separator.setVisibility(View.VISIBLE);
			}
		}
		
		////
		// EMAIL
		////
		if (useEmail) {
			RelativeLayout emailLayout = findViewById(R.id.emailLayout);
			TextView emailView = findViewById(R.id.email);
			findViewById(R.id.emailIcon);
			
			if (emailLayout != null) {
				emailLayout.setVisibility(View.VISIBLE);
				
				if (emailView != null) {
					emailView.setText(emailText);
				}

				// Set email onClick listener
				emailLayout.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						// The address is passed with an empty subject and body.
						IntentLauncher.sendEmail(Contact24778.this, emailText, "", "");
					}
				});

				// Show separator if necessary
				if (useWebsite || useAddress) {
					View separator = findViewById(R.id.emailSeparator);
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		
		////
		// WEBSITE
		////
		if (useWebsite) {
			RelativeLayout websiteLayout = findViewById(R.id.websiteLayout);
			TextView websiteView = findViewById(R.id.website);
			findViewById(R.id.websiteIcon);
			
			if (websiteLayout != null) {
				websiteLayout.setVisibility(View.VISIBLE);
				
				if (websiteView != null) {
					websiteView.setText(websiteText);
				}

				// Set website onClick listener
				websiteLayout.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						// If no app can open the URL, the ActivityNotFoundException is caught and
						// a short toast is shown, so the tap does not crash the activity.
						try {
							IntentLauncher.openUrl(Contact24778.this, websiteText);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(Contact24778.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}
				});

				// Show separator if necessary
				if (useAddress) {
					View separator = findViewById(R.id.websiteSeparator);
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		

		////
		// ADDRESS
		////
		if (useAddress) {
			RelativeLayout addressLayout = findViewById(R.id.addressLayout);
			TextView addressView = findViewById(R.id.addressText);
			findViewById(R.id.addressIcon);
			
			if (addressLayout != null) {
				addressLayout.setVisibility(View.VISIBLE);
				
				if (addressView != null) {
					// The address resource may hold HTML: it is shown as styled text here, and
					// toString() flattens it to plain text wherever it is used as data.
					addressView.setText(Html.fromHtml(addressText));
				}

				// Read once while the row is set up; the click listener captures this value.
				final String addressCoords = getString(R.string.Contact24778_address_coordinates);

				// Set address onClick listener
				addressLayout.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						// The contact title is used as the map label; when the title resource is
						// empty, the plain-text address is used instead.
						String mapTitle = contactTitleText;

						if (mapTitle.equals(""))
							mapTitle = Html.fromHtml(addressText).toString();
						
						// Configured coordinates take priority; the address text is sent for
						// lookup only when no coordinates are set.
						if (!addressCoords.equals("")) {
							IntentLauncher.showMapAtCoordinates(Contact24778.this, addressCoords, mapTitle);
						} else {
							IntentLauncher.showMapAtAddress(Contact24778.this, Html.fromHtml(addressText).toString(), mapTitle);
						}
					}
				});

			}
		}
		
		
		/////////////
		////
		//// DESCRIPTION
		////
		//////////////
		if (useDescription) {
			TextView descriptionView = findViewById(R.id.description);
			View separator = findViewById(R.id.descriptionSeparator);
			// The description separator appears only if some row above it is visible, so a screen
			// with just a description shows no line above it.
			if (usePhone1 || usePhone2 || usePhone3 || usePhone4 || useEmail || useWebsite || useAddress) {
				if (separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
			}
			if (descriptionView != null) {
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(Html.fromHtml(descriptionText));
			}
		}
		
		// The banner is requested here and again in onDelayedAdLoad, with the same container view
		// both times.
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.contact_us_options_menu, menu);
	    
	    addContactItem = menu.findItem(R.id.add_contact);
	    
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.add_contact:
	        	// ACTION_INSERT on Contacts.CONTENT_URI asks the contacts app to open a new
	        	// contact prefilled from the Insert extras added below.
	        	Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

	        	// The activity title string fills both the name and the company fields, and it is
	        	// skipped when empty.
	        	String name = getString(R.string.Contact24778_activity_title);
	        	if (!name.equals("")) {
		        	intent.putExtra(Insert.NAME, name);
		        	intent.putExtra(Insert.COMPANY, name);
	        	}
	        	
	        	// Both slot keys start empty, so the first nextPhoneKey and nextPhoneTypeKey calls
	        	// return PHONE and PHONE_TYPE. numPhones counts the numbers placed so far.
	        	int numPhones = 0;
	        	String phoneSlotKey = "";
	        	String phoneTypeSlotKey = "";

	        	String phone1 = getString(R.string.Contact24778_phone1);
	        	if (!phone1.equals("")) {
	        		String phoneLabel = getString(R.string.Contact24778_phone1_label);
	        		
	        		// put phone number in the next free phone field
	        		phoneSlotKey = nextPhoneKey(phoneSlotKey);
	        		phoneTypeSlotKey = nextPhoneTypeKey(phoneTypeSlotKey);
		        	intent.putExtra(phoneSlotKey, phone1);
		        	
		        	// put phone type
		        	int phoneTypeFromLabel = phoneTypeFromLabel(phoneLabel);
		        	// A recognized label is stored as an integer type. Otherwise the label text
		        	// itself goes in the type extra, so the contacts app can show it as a custom
		        	// type.
		        	if (phoneTypeFromLabel != 0)
			        	intent.putExtra(phoneTypeSlotKey, phoneTypeFromLabel);
		        	else
		        		intent.putExtra(phoneTypeSlotKey, phoneLabel);	// add the label as custom
		        	numPhones++;
	        	}
	        	
	        	String phone2 = getString(R.string.Contact24778_phone2);
	        	if (!phone2.equals("")) {
	        		String phoneLabel = getString(R.string.Contact24778_phone2_label);
	        		
	        		// put phone number in the next free phone field
	        		phoneSlotKey = nextPhoneKey(phoneSlotKey);
	        		phoneTypeSlotKey = nextPhoneTypeKey(phoneTypeSlotKey);
		        	intent.putExtra(phoneSlotKey, phone2);
		        	
		        	// put phone type
		        	int phoneTypeFromLabel = phoneTypeFromLabel(phoneLabel);
		        	if (phoneTypeFromLabel != 0)
			        	intent.putExtra(phoneTypeSlotKey, phoneTypeFromLabel);
		        	else
		        		intent.putExtra(phoneTypeSlotKey, phoneLabel);	// add the label as custom
		        	numPhones++;
	        	}

	        	String phone3 = getString(R.string.Contact24778_phone3);
	        	if (!phone3.equals("")) {
	        		String phoneLabel = getString(R.string.Contact24778_phone3_label);
	        		
	        		// put phone number in the next free phone field
	        		phoneSlotKey = nextPhoneKey(phoneSlotKey);
	        		phoneTypeSlotKey = nextPhoneTypeKey(phoneTypeSlotKey);
		        	intent.putExtra(phoneSlotKey, phone3);
		        	
		        	// put phone type
		        	int phoneTypeFromLabel = phoneTypeFromLabel(phoneLabel);
		        	if (phoneTypeFromLabel != 0)
			        	intent.putExtra(phoneTypeSlotKey, phoneTypeFromLabel);
		        	else
		        		intent.putExtra(phoneTypeSlotKey, phoneLabel);	// add the label as custom
		        	numPhones++;
	        	}

	        	// The insert intent has only three phone slots. Phone4 is added only when fewer
	        	// than three of phones 1 to 3 were placed. For example, with phone1 empty and
	        	// phones 2, 3 and 4 set, numPhones is 2 and phone4 goes into TERTIARY_PHONE. With
	        	// all four set, phone4 is left out.
	        	if (numPhones < 3) {
		        	String phone4 = getString(R.string.Contact24778_phone4);
		        	if (!phone4.equals("")) {
		        		String phoneLabel = getString(R.string.Contact24778_phone4_label);
		        		// put phone number in the next free phone field
		        		phoneSlotKey = nextPhoneKey(phoneSlotKey);
		        		phoneTypeSlotKey = nextPhoneTypeKey(phoneTypeSlotKey);
			        	intent.putExtra(phoneSlotKey, phone4);
			        	
			        	// put phone type
			        	int phoneTypeFromLabel = phoneTypeFromLabel(phoneLabel);
			        	if (phoneTypeFromLabel != 0)
				        	intent.putExtra(phoneTypeSlotKey, phoneTypeFromLabel);
			        	else
			        		intent.putExtra(phoneTypeSlotKey, phoneLabel);	// add the label as custom
		        	}
	        	}		// numPhones < 3
	        	
	        	// put email address
	        	String emailAddress = getString(R.string.Contact24778_email);
	        	if (!emailAddress.equals("")) {
	        		intent.putExtra(Insert.EMAIL, emailAddress);
	        		// The email is always given the work type, whatever label the phones have.
	        		intent.putExtra(Insert.EMAIL_TYPE, Email.TYPE_WORK);	// default to work
	        	}
	        	
	        	// put postal (aka address)
	        	String addressText = getString(R.string.Contact24778_address_text);
	        	if (!addressText.equals("")) {
		        	// Tags are removed from the HTML address so the contacts app receives plain
		        	// text.
		        	intent.putExtra(Insert.POSTAL, Html.fromHtml(addressText).toString());
		        	intent.putExtra(Insert.POSTAL_TYPE, Email.TYPE_WORK);	// default to work
	        	}
	        	
	        	// On a device with no app that handles the insert intent, a toast is shown instead
	        	// of a crash. The item counts as handled either way.
	        	try {
	        		startActivity(intent);
	        	} catch (ActivityNotFoundException e) {
	        		Toast.makeText(Contact24778.this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
	        	}
	            return true;
	        default:
	            // Every other menu item is passed to the base activity.
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, int textColor) {
		// Tint the icons with the swatch color
		if (toolbarColor != 0) {
			ImageView phone1Icon = findViewById(R.id.phone1Icon);
			if (phone1Icon != null) {
				phone1Icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);						
			}
			ImageView phone2Icon = findViewById(R.id.phone2Icon);
			if (phone2Icon != null) {
				phone2Icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);						
			}
			ImageView phone3Icon = findViewById(R.id.phone3Icon);
			if (phone3Icon != null) {
				phone3Icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);						
			}
			ImageView phone4Icon = findViewById(R.id.phone4Icon);
			if (phone4Icon != null) {
				phone4Icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);						
			}
			
			ImageView emailIcon = findViewById(R.id.emailIcon);
			if (emailIcon != null) {
				emailIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);						
			}
			
			ImageView websiteIcon = findViewById(R.id.websiteIcon);
			if (websiteIcon != null) {
				websiteIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);						
			}
			
			ImageView addressIcon = findViewById(R.id.addressIcon);
			if (addressIcon != null) {
				addressIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);						
			}
		}
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that all the findViewById lookups in onCreate and
		// onToolbarSwatchReady search.
		setContentView(R.layout.contact_us_main);
	}

}
