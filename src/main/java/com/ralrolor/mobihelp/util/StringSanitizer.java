package com.ralrolor.mobihelp.util;

/**
 * Cleans text typed by the user before it goes to the helpdesk: control characters other than
 * line breaks and tabs are dropped.
 */
public class StringSanitizer {

  public static String sanitize(final String text) {
    if (text == null) {
      return null;
    }
    // \p{Cntrl} matches ASCII codes 0 to 31 and 127; of these, only \n, \r and \t survive.
    return text.replaceAll("[\\p{Cntrl}&&[^\n\r\t]]", "");
  }
}
