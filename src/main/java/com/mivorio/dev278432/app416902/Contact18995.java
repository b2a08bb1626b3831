/*
 * Builds a contact screen from string resources and offers to save the same details to the
 * device's contacts. In onCreate, each phone, email, website, address and description row is shown
 * only when its resource string is non-empty. Each visible row gets a click action routed through
 * IntentHelper: dial, email, open a URL or show a map. Separators appear only where a visible
 * group has another group below it. Later, the toolbar colour callback tints the row icons. The
 * add-contact menu item packs the same resources into a contacts insert intent, and getPhoneKey
 * and getPhoneTypeKey hand out the phone extra slots in order.
 */
package com.mivorio.dev278432.app416902;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact18995 extends MivorioActivity  {
    /**
     * Static, so one checker instance is shared by every instance of this screen; it is used only
     * by isParentReachable.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * A value of -1 means the theme has not been resolved yet; onCreate fills it once from
     * AppLabels, and a value already set is kept.
     */
    int themeId = -1;
    private int cachedIndex = -1;
    /**
     * Assigned when the options menu is inflated, so it stays null until onCreateOptionsMenu has
     * run.
     */
    private MenuItem addContactItem;

	/**
	 * Supplies the layout that every findViewById lookup in this class searches; most rows in it
	 * start hidden until onCreate reveals them.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.contact_us_main);
	}

    /**
     * Returns the string key code for the next unused phone entry.
     *
     * @param lastKey The last phone entry parsed.
     * @return String key code from android.provider.ContactsContract.Intents.Insert
     */
    private static String getPhoneKey( String lastKey )
    {
        // Advances through the insert slots: "" gives PHONE, PHONE gives SECONDARY_PHONE, and
        // SECONDARY_PHONE gives TERTIARY_PHONE; any other input, including TERTIARY_PHONE itself,
        // also yields TERTIARY_PHONE.
        if ( lastKey.equals( "" )) {
            return ContactsContract.Intents.Insert.PHONE;
        }
        if ( lastKey.equals( ContactsContract.Intents.Insert.PHONE )) {
            return ContactsContract.Intents.Insert.SECONDARY_PHONE;
        }
        if ( lastKey.equals( ContactsContract.Intents.Insert.SECONDARY_PHONE )) {
            return ContactsContract.Intents.Insert.TERTIARY_PHONE;
        }
        return ContactsContract.Intents.Insert.TERTIARY_PHONE;
    }

    /**
     * Returns the string key code for the phone type.
     *
     * @param lastKey The last type entry parsed.
     * @return String key code from android.provider.ContactsContract.Intents.Insert
     */
    private static String getPhoneTypeKey( String lastKey )
    {
        // Mirrors getPhoneKey step for step, so when both start from "" and are advanced together,
        // a number and its type always land in matching slots.
        if ( lastKey.equals( "" )) {
            return ContactsContract.Intents.Insert.PHONE_TYPE;
        }
        if ( lastKey.equals( ContactsContract.Intents.Insert.PHONE_TYPE )) {
            return ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
        }
        if ( lastKey.equals( ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE )) {
            return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
        }
        return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
    }

    /**
     * Returns the phone type for the Android framework from the given label
     *
     * @param label The label given for this phone number
     * @return One of android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_*, or 0 for a custom label
     */
    private int getPhoneTypeFromLabel(String label)
    {
        // Labels are compared with the localized label strings, so matching follows the device
        // language; for example, a label equal to the mobile string returns TYPE_MOBILE.
        if ( label.equals( getString( R.string.contact_us_phone_label_work ))) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else if ( label.equals( getString( R.string.contact_us_phone_label_home ))) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if ( label.equals( getString( R.string.contact_us_phone_label_mobile ))) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if ( label.equals( getString( R.string.contact_us_phone_label_fax ))) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        } else if ( label.equals( "" )) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else {
            // A return of 0 tells the caller to store the label text itself as a custom type; for
            // example, "Reception" comes back as 0.
            return 0;
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Resolved only on the first creation of this instance, because the -1 check skips the
        // lookup once themeId holds a value.
        if ( themeId == -1 ) { themeId = AppLabels.getThemeId(this); }
        setToolbarTitle( R.string.Contact18995_activity_title );

        final String title = getString(R.string.Contact18995_title);
        // The title row is shown only for a non-empty title, and the same value is reused later as
        // the map pin title.
        if ( !title.equals("") )
{
    TextView titleView = (TextView) findViewById(R.id.title);
    if (titleView != null) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }
}

        // Each has* flag is computed once here and then controls both its own row and the
        // separators and icon rules further down.
        final String phone1 = getString(R.string.Contact18995_phone1);
        boolean hasPhone1 = !phone1.equals( "" );
        final String phone2 = getString(R.string.Contact18995_phone2);
        boolean hasPhone2 = !phone2.equals( "" );
        final String phone3 = getString(R.string.Contact18995_phone3);
        boolean hasPhone3 = !phone3.equals( "" );
        final String phone4 = getString(R.string.Contact18995_phone4);
        boolean hasPhone4 = !phone4.equals( "" );
        final String email = getString(R.string.Contact18995_email);
        boolean hasEmail = !email.equals( "" );
        final String websiteUrl = getString(R.string.Contact18995_website_url);
        boolean hasWebsite = !websiteUrl.equals( "" );
        final String addressText = getString(R.string.Contact18995_address_text);
        boolean hasAddress = !addressText.equals( "" );
        final String description = getString(R.string.Contact18995_description);
        boolean hasDescription = !description.equals( "" );

        if ( hasPhone1 )
        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone1Layout);
            TextView phoneNumber = (TextView) findViewById(R.id.phone1);
            TextView phoneLabel = (TextView) findViewById(R.id.phone1Label);
            findViewById(R.id.phone1Icon);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (phoneNumber != null) {
                    phoneNumber.setText( phone1 );
                }
                final String phone1_label = getString(R.string.Contact18995_phone1_label);
                if (phoneLabel != null) {
                    phoneLabel.setText(phone1_label);
                }
                // The listener captures the final phone1 string, so a tap dials the number that
                // was read at creation time.
                layout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { IntentHelper.dialPhone(Contact18995.this, phone1); } });
            }
        }

        if ( hasPhone2 )
        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone2Layout);
            TextView phoneNumber = (TextView) findViewById(R.id.phone2);
            TextView phoneLabel = (TextView) findViewById(R.id.phone2Label);
            ImageView phoneIcon = (ImageView) findViewById(R.id.phone2Icon);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (phoneNumber != null) {
                    phoneNumber.setText( phone2 );
                }
                final String phone2_label = getString(R.string.Contact18995_phone2_label);
                if (phoneLabel != null) {
                    phoneLabel.setText(phone2_label);
                }
                // Only the first visible number shows the phone icon; for example, with phone1
                // empty and phones 2 and 3 set, phone2 shows the icon and phone3 does not.
                if (phoneIcon != null && !hasPhone1) {
                    phoneIcon.setVisibility(View.VISIBLE);
                }
                layout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { IntentHelper.dialPhone(Contact18995.this, phone2); } });
            }
        }

        if ( hasPhone3 )
        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone3Layout);
            TextView phoneNumber = (TextView) findViewById(R.id.phone3);
            TextView phoneLabel = (TextView) findViewById(R.id.phone3Label);
            ImageView phoneIcon = (ImageView) findViewById(R.id.phone3Icon);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (phoneNumber != null) {
                    phoneNumber.setText( phone3 );
                }
                final String phone3_label = getString(R.string.Contact18995_phone3_label);
                if (phoneLabel != null) {
                    phoneLabel.setText(phone3_label);
                }
                // The same rule as for phone2, extended to all earlier rows: phone3's icon appears
                // only when both phone1 and phone2 are absent.
                if (phoneIcon != null && !hasPhone1 && !hasPhone2) {
                    phoneIcon.setVisibility(View.VISIBLE);
                }
                layout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { IntentHelper.dialPhone(Contact18995.this, phone3); } });
            }
        }

        if ( hasPhone4 )
        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone4Layout);
            TextView phoneNumber = (TextView) findViewById(R.id.phone4);
            TextView phoneLabel = (TextView) findViewById(R.id.phone4Label);
            ImageView phoneIcon = (ImageView) findViewById(R.id.phone4Icon);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (phoneNumber != null) {
                    phoneNumber.setText( phone4 );
                }
                final String phone4_label = getString(R.string.Contact18995_phone4_label);
                if (phoneLabel != null) {
                    phoneLabel.setText(phone4_label);
                }
                // Phone4 carries the icon only when it is the sole number shown, which means
                // phones 1 to 3 are all empty.
                if (phoneIcon != null && !hasPhone1 && !hasPhone2 && !hasPhone3) {
                    phoneIcon.setVisibility(View.VISIBLE);
                }
                layout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { IntentHelper.dialPhone(Contact18995.this, phone4); } });
            }
        }

        // The phone separator appears only when at least one phone row is shown and at least one
        // of email, website or address follows it; a description alone does not trigger it.
        if ( ( hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 ) && ( hasEmail || hasWebsite || hasAddress ) )
        {
            View phoneSeparator = findViewById(R.id.phoneSeparator);
            if (phoneSeparator != null) { phoneSeparator.setVisibility(View.VISIBLE); }
        }

        if ( hasEmail )
        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.emailLayout);
            TextView emailAddress = (TextView) findViewById(R.id.email);
            findViewById(R.id.emailIcon);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (emailAddress != null) {
                    emailAddress.setText( email );
                }
                // The two empty strings leave the subject and body blank, so only the recipient is
                // prefilled.
                layout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { IntentHelper.sendEmail(Contact18995.this, email, "", "" ); } });
                // The email divider is drawn only when the website or address row follows;
                // otherwise the email row is the last in its group.
                if ( hasWebsite || hasAddress ) {
                    View divider = findViewById(R.id.emailSeparator);
                    if (divider != null) { divider.setVisibility(View.VISIBLE); }
                }
            }
        }

        if ( hasWebsite )
        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.websiteLayout);
            TextView websiteUrlText = (TextView) findViewById(R.id.website);
            findViewById(R.id.websiteIcon);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (websiteUrlText != null) {
                    websiteUrlText.setText( websiteUrl );
                }
                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // When no installed app can open the URL, the resulting
                        // ActivityNotFoundException becomes a short toast instead of ending the
                        // screen.
                        try { IntentHelper.openUrl(Contact18995.this, websiteUrl); }
                        catch (android.content.ActivityNotFoundException ex) { Toast.makeText(Contact18995.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show(); }
                    }
                });
                if ( hasAddress ) {
                    View divider = findViewById(R.id.websiteSeparator);
                    if (divider != null) { divider.setVisibility(View.VISIBLE); }
                }
            }
        }

        if ( hasAddress )
        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.addressLayout);
            TextView addressTextView = (TextView) findViewById(R.id.addressText);
            findViewById(R.id.addressIcon);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (addressTextView != null) {
                    // The address resource is parsed as HTML, so markup such as line breaks
                    // renders as formatting rather than as literal tags.
                    addressTextView.setText( Html.fromHtml( addressText ) );
                }
                // Read once at creation, then captured by the click listener below.
                final String addressCoordinates = getString(R.string.Contact18995_address_coordinates);
                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String mapTitle = title;
                        // Without a title, the pin is labelled with the address converted to plain
                        // text, so that no HTML tags appear in the map app.
                        if (mapTitle.equals("")) {
                            mapTitle = Html.fromHtml(addressText).toString();
                        }
                        // Coordinates take priority; the free-text address is sent for geocoding
                        // only when no coordinates are configured.
                        if (!addressCoordinates.equals("")) {
                            IntentHelper.showMapAtCoordinates(Contact18995.this, addressCoordinates, mapTitle);
                        } else {
                            IntentHelper.showMapAtAddress(Contact18995.this, Html.fromHtml(addressText).toString(), mapTitle);
                        }
                    }
                });
            }
        }

        if ( hasDescription )
        {
            TextView descriptionTextView = (TextView) findViewById(R.id.description);
            View divider = findViewById(R.id.descriptionSeparator);
            // The divider above the description shows only if some contact row sits above it; a
            // screen with only a description has no divider.
            if ( hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress )
            {
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
            }
            if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText( Html.fromHtml( description ) );
            }
        }

        // The ad is requested here and again in onDelayedAdLoad, into the same container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_us_options_menu, menu);
        // Keeps a reference to the add-contact item after inflation, before the base class
        // finishes building the menu.
        addContactItem = menu.findItem(R.id.add_contact);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onToolbarSwatchReady(int bg_color, int title_color) {
        // A colour of 0 leaves the icons with their drawable colours unchanged.
        if ( bg_color != 0 ) {
            ImageView phone1Icon = (ImageView) findViewById(R.id.phone1Icon);
            if ( phone1Icon != null ) {
                // SRC_IN keeps each icon's shape and transparency but replaces its colour with the
                // toolbar background colour; the same is applied to every row icon below.
                phone1Icon.setColorFilter(bg_color, PorterDuff.Mode.SRC_IN);
            }
            ImageView phone2Icon = (ImageView) findViewById(R.id.phone2Icon);
            if ( phone2Icon != null ) {
                phone2Icon.setColorFilter(bg_color, PorterDuff.Mode.SRC_IN);
            }
            ImageView phone3Icon = (ImageView) findViewById(R.id.phone3Icon);
            if ( phone3Icon != null ) {
                phone3Icon.setColorFilter(bg_color, PorterDuff.Mode.SRC_IN);
            }
            ImageView phone4Icon = (ImageView) findViewById(R.id.phone4Icon);
            if ( phone4Icon != null ) {
                phone4Icon.setColorFilter(bg_color, PorterDuff.Mode.SRC_IN);
            }
            ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);
            if ( emailIcon != null ) {
                emailIcon.setColorFilter(bg_color, PorterDuff.Mode.SRC_IN);
            }
            ImageView websiteIcon = (ImageView) findViewById(R.id.websiteIcon);
            if ( websiteIcon != null ) {
                websiteIcon.setColorFilter(bg_color, PorterDuff.Mode.SRC_IN);
            }
            ImageView addressIcon = (ImageView) findViewById(R.id.addressIcon);
            if ( addressIcon != null ) {
                addressIcon.setColorFilter(bg_color, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Contact18995_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type string, unlike the title above, which comes from a localized resource.
        return "Contact";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Calls the base implementation first, then repeats the content-ad request made in
        // onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
		{
            case R.id.add_contact:
                // Both keys start empty, so the first non-empty number gets the PHONE slot
                // whichever resource it came from; for example, with phone1 empty, phone2 becomes
                // PHONE.
                String phoneKey = "";
                String phoneTypeKey = "";
                Intent intent = new Intent( ContactsContract.Intents.Insert.ACTION, android.provider.ContactsContract.Contacts.CONTENT_URI );
                // The screen's title is used as both the contact name and the company, and neither
                // is set when it is empty.
                final String name = getString(R.string.Contact18995_activity_title);
                if ( !name.equals( "" ) ) {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                    intent.putExtra(ContactsContract.Intents.Insert.COMPANY, name);
                }
                int phoneCount = 0;
                final String phone1 = getString(R.string.Contact18995_phone1);
                if ( !phone1.equals( "" )) {
                    final String label = getString( R.string.Contact18995_phone1_label );
                    phoneKey = getPhoneKey( phoneKey );
                    phoneTypeKey = getPhoneTypeKey( phoneTypeKey );
                    intent.putExtra(phoneKey, phone1);
                    // A recognised label is stored as its integer type; otherwise the label text
                    // itself goes under the same type key, as a custom type.
                    int type = getPhoneTypeFromLabel(label);
                    if ( type != 0 ) {
                        intent.putExtra(phoneTypeKey, type);
                    } else {
                        intent.putExtra(phoneTypeKey, label);
                    }
                    phoneCount++;
                }
                final String phone2 = getString(R.string.Contact18995_phone2);
                if ( !phone2.equals( "" )) {
                    final String label = getString( R.string.Contact18995_phone2_label );
                    phoneKey = getPhoneKey( phoneKey );
                    phoneTypeKey = getPhoneTypeKey( phoneTypeKey );
                    intent.putExtra(phoneKey, phone2);
                    int type = getPhoneTypeFromLabel(label);
                    if ( type != 0 ) {
                        intent.putExtra(phoneTypeKey, type);
                    } else {
                        intent.putExtra(phoneTypeKey, label);
                    }
                    phoneCount++;
                }
                final String phone3 = getString(R.string.Contact18995_phone3);
                if ( !phone3.equals( "" )) {
                    final String label = getString( R.string.Contact18995_phone3_label );
                    phoneKey = getPhoneKey( phoneKey );
                    phoneTypeKey = getPhoneTypeKey( phoneTypeKey );
                    intent.putExtra(phoneKey, phone3);
                    int type = getPhoneTypeFromLabel(label);
                    if ( type != 0 ) {
                        intent.putExtra(phoneTypeKey, type);
                    } else {
                        intent.putExtra(phoneTypeKey, label);
                    }
                    phoneCount++;
                }
                // The insert intent has only three phone slots, so phone4 is added only when fewer
                // than three earlier numbers were added; for example, with phones 1 and 3 set,
                // phone4 takes the TERTIARY slot.
                if ( phoneCount < 3 ) {
                    final String phone4 = getString(R.string.Contact18995_phone4);
                    if (!phone4.equals("")) {
                        final String label = getString( R.string.Contact18995_phone4_label );
                        phoneKey = getPhoneKey( phoneKey );
                        phoneTypeKey = getPhoneTypeKey( phoneTypeKey );
                        intent.putExtra(phoneKey, phone4);
                        int type = getPhoneTypeFromLabel(label);
                        if ( type != 0 ) {
                            intent.putExtra(phoneTypeKey, type);
                        } else {
                            intent.putExtra(phoneTypeKey, label);
                        }
                    }
                }
                final String email = getString(R.string.Contact18995_email);
                if ( !email.equals( "" )) {
                    intent.putExtra( ContactsContract.Intents.Insert.EMAIL, email );
                    // Email is always filed as a work address, whatever the displayed rows show.
                    intent.putExtra( ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK );
                }
                final String addressText = getString(R.string.Contact18995_address_text);
                if ( !addressText.equals( "" )) {
                    // The address is converted from HTML to plain text so that the contacts app
                    // stores no markup.
                    intent.putExtra( ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(addressText).toString() );
                    intent.putExtra( ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK );
                }
                // Devices without a contacts app that handles this insert action get a toast
                // instead of a crash.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the item as handled, so the base class never sees
                // add_contact.
                return true;
            default:
                // Every other item, toolbar navigation included, falls through to the base class.
                return super.onOptionsItemSelected(item);
        }
	}

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker, passing this screen and the fixed string
        // "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent candidates come from a string-array resource, not from code, so the list can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
