/*
 * Checks EvvirelUtilities.createNotification, which turns a push payload's JSON into an
 * EvvirelNotification. Also checks getMonth, which names a month from its one-based number.
 */
package com.evvirel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evvirel.bean.EvvirelNotification;

@RunWith(RobolectricTestRunner.class)
public class EvvirelUtilitiesTest {

	@Test
	public void turnsAPushPayloadIntoANotification() {
		// flags is itself a JSON string, and the note is read from inside it.
		EvvirelNotification notif = EvvirelUtilities.createNotification("{\"idfortype\":\"1042\",\"type\":\"thankyou\","
				+ "\"message\":\"<b>Asha</b> thanked you\",\"date\":\"1700000000000\",\"flags\":\"{\\\"note\\\":\\\"Loved it\\\"}\"}");
		assertEquals("1042", notif.getIdForType());
		assertEquals("thankyou", notif.getType());
		assertEquals("<b>Asha</b> thanked you", notif.getMessage());
		assertEquals("1700000000000", notif.getDate());
		assertEquals("Loved it", notif.getNote());

		EvvirelNotification reminder = EvvirelUtilities.createNotification("{\"idfortype\":\"7\",\"type\":\"payment reminder\",\"message\":\"Pay now\"}");
		assertEquals("payment reminder", reminder.getType());
		// A missing date stays null, while a missing flags field gives an empty note.
		assertNull(reminder.getDate());
		assertEquals("", reminder.getNote());

		// callers show nothing for an empty message
		EvvirelNotification broken = EvvirelUtilities.createNotification("not json");
		assertEquals("", broken.getMessage());
		assertEquals("", broken.getType());
	}

	@Test
	public void namesTheMonthOfABirthdayRow() {
		// Months count from 1, so 1 is January and 12 is December; 13 is past the end and throws.
		assertEquals("January", EvvirelUtilities.getMonth(1));
		assertEquals("March", EvvirelUtilities.getMonth(3));
		assertEquals("December", EvvirelUtilities.getMonth(12));
		// the birthday row catches this and leaves the date blank
		try {
			EvvirelUtilities.getMonth(13);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}
}
