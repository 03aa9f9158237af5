/*
 * Pins down what ValidatorUtils.isValidMailId accepts and rejects with the mail pattern the app
 * uses.
 */
package com.evvirel.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorUtilsTest {

	// The pattern EvvirelWishlistActivity passes.
	private static final String MAIL = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	@Test
	public void mailCheckAcceptsAndRejectsAsWritten() {
		assertTrue(ValidatorUtils.isValidMailId("first+tag.last@mail.example.in", MAIL));
		// The plus sign is allowed only before the first dot.
		assertFalse(ValidatorUtils.isValidMailId("first.last+tag@example.in", MAIL));
		assertFalse(ValidatorUtils.isValidMailId("no-at-sign.example.com", MAIL));
		// The domain needs a final dot part of two or more letters.
		assertFalse(ValidatorUtils.isValidMailId("name@host", MAIL));
		// A space is in none of the pattern's character classes.
		assertFalse(ValidatorUtils.isValidMailId("two words@example.com", MAIL));
	}
}
