/*
 * Tests the contact screen. The rows must show phone, label and address text, the first phone
 * row's icon must be visible and the second's invisible, and the separators and description must
 * be visible. Tapping a row must start an activity with the matching action and URI. The
 * add-contact entry must build an insert intent holding three typed phone numbers, an email
 * address and a postal address. When no app can handle an intent, each tap must show its own toast
 * and the screen must stay open. click taps a row, checks the started intent's action, and returns
 * its decoded data string.
 */
package com.mivorio.dev530485.app487404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void showsTheRowsAndHandsEachToItsApp() {
        Contact24778 contact = Robolectric.setupActivity(Contact24778.class);
        assertEquals("+1 555 0103", ((TextView) contact.findViewById(R.id.phone4)).getText().toString());
        assertEquals("Newsroom", ((TextView) contact.findViewById(R.id.phone4Label)).getText().toString());
        // trim drops surrounding whitespace, so only the three address lines are compared.
        assertEquals("Example Radio\n1 Main Street\nSpringfield", ((TextView) contact.findViewById(R.id.addressText)).getText().toString().trim());
        // Only the first phone row shows its icon; the shown icons take the toolbar's colour.
        assertEquals(View.VISIBLE, contact.findViewById(R.id.phone1Icon).getVisibility());
        assertEquals(View.INVISIBLE, contact.findViewById(R.id.phone2Icon).getVisibility());
        // This checks only that a colour filter is set on the icon, not which colour it applies.
        assertNotNull(((ImageView) contact.findViewById(R.id.emailIcon)).getColorFilter());
        // Every section has content, so each separator and the description view must be visible.
        for (int id : new int[]{R.id.phoneSeparator, R.id.emailSeparator, R.id.websiteSeparator, R.id.descriptionSeparator, R.id.description}) {
            assertEquals(View.VISIBLE, contact.findViewById(id).getVisibility());
        }

        // The second phone row dials the second number; the mail, website and address rows follow
        // the same pattern with their own actions.
        assertEquals("tel:+1 555 0101", click(contact, R.id.phone2Layout, Intent.ACTION_DIAL));
        assertEquals("mailto:studio@example.com", click(contact, R.id.emailLayout, Intent.ACTION_SENDTO));
        assertEquals("https://www.example.com", click(contact, R.id.websiteLayout, Intent.ACTION_VIEW));
        // The address row opens a geo URI with the coordinates, repeated in the query together
        // with a label.
        assertEquals("geo:40.7128,-74.0060?q=40.7128,-74.0060(Example Radio studio)",
                click(contact, R.id.addressLayout, Intent.ACTION_VIEW));
    }

    @Test
    public void addContactFillsThreePhoneSlotsEmailAndPostal() {
        Contact24778 contact = Robolectric.setupActivity(Contact24778.class);
        // A RoboMenuItem carrying the entry's id stands in for a tap on that toolbar entry.
        contact.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        Intent insert = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Contact", insert.getStringExtra(Insert.NAME));
        assertEquals("+1 555 0100", insert.getStringExtra(Insert.PHONE));
        // Each phone slot carries its own type: work for the first, mobile for the second, and
        // work fax for the third.
        assertEquals(Phone.TYPE_WORK, insert.getIntExtra(Insert.PHONE_TYPE, 0));
        assertEquals("+1 555 0101", insert.getStringExtra(Insert.SECONDARY_PHONE));
        assertEquals(Phone.TYPE_MOBILE, insert.getIntExtra(Insert.SECONDARY_PHONE_TYPE, 0));
        assertEquals("+1 555 0102", insert.getStringExtra(Insert.TERTIARY_PHONE));
        assertEquals(Phone.TYPE_FAX_WORK, insert.getIntExtra(Insert.TERTIARY_PHONE_TYPE, 0));
        assertEquals("studio@example.com", insert.getStringExtra(Insert.EMAIL));
        assertEquals(Email.TYPE_WORK, insert.getIntExtra(Insert.EMAIL_TYPE, 0));
        assertEquals("Example Radio\n1 Main Street\nSpringfield", insert.getStringExtra(Insert.POSTAL).trim());
    }

    @Test
    public void withoutAppsEachTapGivesItsToast() {
        Contact24778 contact = Robolectric.setupActivity(Contact24778.class);
        // With checkActivities on, starting an activity that nothing resolves throws, which sends
        // the screen down its no-app path for each tap.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        contact.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        assertEquals("No contacts app available", ShadowToast.getTextOfLatestToast());
        contact.findViewById(R.id.phone1Layout).performClick();
        assertEquals("No phone app available", ShadowToast.getTextOfLatestToast());
        contact.findViewById(R.id.websiteLayout).performClick();
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
        contact.findViewById(R.id.addressLayout).performClick();
        assertEquals("No app found to show this location", ShadowToast.getTextOfLatestToast());
        // No intent was recorded as started, and the screen did not finish itself after any of the
        // failures.
        assertNull(shadowOf(contact).getNextStartedActivity());
        assertFalse(contact.isFinishing());
    }

    private static String click(Contact24778 contact, int rowId, String action) {
        contact.findViewById(rowId).performClick();
        Intent intent = shadowOf(contact).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        // Uri.decode turns percent escapes back into plain characters, so the assertions can
        // compare readable text.
        return Uri.decode(intent.getDataString());
    }
}
