/*
 * Static checks on form input strings; a null string throws in every check except isEmpty.
 */
package com.evvirel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Validation utilities 
 */
public class ValidatorUtils {

	/**
	 * To validate mail id
	 * 
	 * @param input
	 * @param regex
	 * @return <code>true</code> or <code>false</code>
	 */
	public static boolean isValidMailId(String input, String regex) {

		return regexHelper(input, regex);

	}
	

	private static boolean regexHelper(String input, String regex) {

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(input);
		// matches requires the whole input to fit the pattern, which is compiled again on each
		// call.
		return m.matches();

	}

	public static boolean isValidPhoneNumber(String input) {
		boolean isValidPhoneNumber = false;
		// Accepts at most 10 characters that parse as a long, so a leading sign passes and an
		// empty string fails.
		if (input.length() < 11) {
			try {
				Long.parseLong(input);
				isValidPhoneNumber = true;
			} catch (Exception e) {
			}
		}
		return isValidPhoneNumber;
	}

	public static boolean isAboveMinLength(String input,
			int minLengthLimitation) {
		// Strict: with a limit of 5, a 5-character input fails both this and isUnderMaxLength.
		return input.length() > minLengthLimitation ? true : false;
	}

	public static boolean isUnderMaxLength(String input,
			int maxLengthLimitation) {
		return input.length() < maxLengthLimitation ? true : false;
	}

	public static boolean isEmpty(Object input) {
		boolean isEmpty = true;
		if (input != null) {
			// Whitespace-only text and any non-null non-String value count as empty.
			if (input instanceof String) {
				String strInput = (String) input;
				if (strInput.trim().length() != 0) {
					isEmpty = false;
				}
			}
		}
		return isEmpty;
	}

	public static boolean isNotContainSpace(String input) {
		return !input.contains(" ");
	}

	public static boolean isUnderRange(String inputString, int minLengthLimitation,
			int maxLengthLimitation) {
		int inputLength=inputString.length();
		boolean isUnderRange= false ;
		
		// Inclusive at both ends: with 3 and 5, lengths 3 to 5 pass.
		isUnderRange= ((inputLength<=maxLengthLimitation)& (inputLength>=minLengthLimitation));
		
		return isUnderRange;
	}

}
