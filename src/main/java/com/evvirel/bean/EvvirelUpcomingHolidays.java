package com.evvirel.bean;

/**
 * Upcoming holiday from getUpcomingHolidays: id, name, date and image name.
 */
public class EvvirelUpcomingHolidays {
	private String holidayId;
	private String holidayName;
	private String holidayDate;
	private String holidayImage;

	public EvvirelUpcomingHolidays(String holidayId, String holidayName, String holidayDate, String holidayImage) {
		this.holidayId = holidayId;
		this.holidayName = holidayName;
		this.holidayDate = holidayDate;
		this.holidayImage = holidayImage;
	}
}
