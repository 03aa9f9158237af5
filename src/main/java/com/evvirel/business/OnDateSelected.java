/*
 * Callback that receives a chosen date as text and as numbers.
 */
package com.evvirel.business;

public interface OnDateSelected {
	public void OnDateSelected(String date,int day, int month, int year);
}
