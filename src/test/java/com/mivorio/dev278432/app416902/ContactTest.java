/*
 * Checks the contact screen as started by AppHost: the text it shows, which rows and icons are
 * visible, and the intents it starts when a row or the add-contact menu item is tapped. The
 * expected strings follow the screen's resources: filled phone rows with labels, an empty third
 * phone slot, an email, an address and a description.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact screen as the dashboard starts it, with the placeholder contact data. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void showsTheFilledRowsAndHidesTheEmptyOne() {
        Contact18995 activity = AppHost.start(Contact18995.class, new Intent());
        // describe flattens the visible text. Matching a run of lines also checks their order and
        // the newline between each number and its label, and the message argument prints the whole
        // text on failure.
        String shown = AppHost.describe(activity);
        assertTrue(shown, shown.contains("+1 555 0100\nWork\n+1 555 0101\nMobile\n+1 555 0104\nStudio\nstudio@example.com\n"));
        assertTrue(shown, shown.contains("1 Harbour Street\nHamburg\nThe station by the harbour, on air day and night."));
        // The empty phone3 row is hidden entirely rather than shown blank.
        assertEquals(View.GONE, activity.findViewById(R.id.phone3Layout).getVisibility());
        // one phone icon for the group, on the first row
        assertEquals(View.VISIBLE, activity.findViewById(R.id.phone1Icon).getVisibility());
        // isShown is false when the view itself or any of its parents is hidden.
        assertFalse(activity.findViewById(R.id.phone2Icon).isShown());
    }

    @Test
    public void tappingARowDialsMailsOpensTheSiteOrTheMap() {
        Contact18995 activity = AppHost.start(Contact18995.class, new Intent());

        activity.findViewById(R.id.phone2Layout).performClick();
        // Each tap starts one activity, and getNextStartedActivity takes them in order.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is the data URI's scheme-specific part, spaces included.
        assertEquals("+1 555 0101", dial.getData().getSchemeSpecificPart());

        activity.findViewById(R.id.emailLayout).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("studio@example.com", mail.getData().getSchemeSpecificPart());

        activity.findViewById(R.id.websiteLayout).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site intent's data is the URL resource itself.
        assertEquals(activity.getString(R.string.Contact18995_website_url), site.getDataString());

        activity.findViewById(R.id.addressLayout).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Uri.decode undoes the percent-encoding of the query, so the label and parentheses
        // compare literally.
        assertEquals("geo:53.5461,9.9661?q=53.5461,9.9661(Loopback Radio)", Uri.decode(map.getDataString()));
    }

    @Test
    public void addContactSendsTheFilledPhonesTypedByTheirLabels() {
        Contact18995 activity = AppHost.start(Contact18995.class, new Intent());
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.add_contact));
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        // The contact's name is the screen's title string.
        assertEquals(activity.getString(R.string.Contact18995_activity_title), insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // phone3 is empty, so phone4 moves up to the third slot; a label that is no known type goes as text
        assertEquals("+1 555 0100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // Labels that match a known type become Phone constants such as TYPE_WORK and TYPE_MOBILE.
        assertEquals(Phone.TYPE_WORK, insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, -1));
        assertEquals("+1 555 0101", insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
        assertEquals(Phone.TYPE_MOBILE, insert.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, -1));
        assertEquals("+1 555 0104", insert.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE));
        assertEquals("Studio", insert.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE));
        assertEquals("studio@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        // The postal extra joins the two address lines with a newline.
        assertEquals("1 Harbour Street\nHamburg", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
    }
}
