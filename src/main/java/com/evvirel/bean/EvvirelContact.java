package com.evvirel.bean;

/**
 * Contact chosen as gift recipient or payee. Every String field defaults to "" rather than null,
 * so unset values compare as empty.
 */
public class EvvirelContact {

	private String name = "", email = "", id = "", type = "", bday = "",
			phone = "", oldPhone = "", occasion = "", streetAddress = "",
			city = "", pincode = "", state = "";
	private Boolean isSelected = false;
	private String elId = "", landmark = "";
	/**
	 * 0 until set. It is kept apart from the bday string and is not derived from it by this class.
	 */
	private long bdayInMillis = 0;
	private String oldEmail = "";

	/**
	 * landmark, elId, address fields, old phone and old email stay "" after either constructor.
	 */
	public EvvirelContact(String id, String name, String email, String type,
			String bday, String phone) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.type = type;
		this.bday = bday;
		this.phone = phone;
	}

	/**
	 * Same as the six-argument constructor, but also sets the occasion.
	 */
	public EvvirelContact(String id, String name, String email, String type,
			String bday, String phone, String occasion) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.type = type;
		this.bday = bday;
		this.phone = phone;
		this.occasion = occasion;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the elId
	 */
	public String getElId() {
		return elId;
	}

	/**
	 * @param elId
	 *            the elId to set
	 */
	public void setElId(String elId) {
		this.elId = elId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the bday
	 */
	public String getBday() {
		return bday;
	}

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * @param phone
	 *            the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * @return the occasion
	 */
	public String getOccasion() {
		return occasion;
	}

	/**
	 * @param occasion
	 *            the occasion to set
	 */
	public void setOccasion(String occasion) {
		this.occasion = occasion;
	}

	/**
	 * @return the streetAddress
	 */
	public String getStreetAddress() {
		return streetAddress;
	}

	/**
	 * @param address
	 *            the streetAddress to set
	 */
	public void setStreetAddress(String address) {
		this.streetAddress = address;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the pincode
	 */
	public String getPincode() {
		return pincode;
	}

	/**
	 * @param pincode
	 *            the pincode to set
	 */
	public void setPincode(String pincode) {
		this.pincode = pincode;
	}

	/**
	 * @return the landmark
	 */
	public String getLandmark() {
		return landmark;
	}

	/**
	 * @param landmark
	 *            the landmark to set
	 */
	public void setLandmark(String landmark) {
		this.landmark = landmark;
	}

	/**
	 * @return the bdayInMillis
	 */
	public long getBdayInMillis() {
		return bdayInMillis;
	}

	/**
	 * @param bdayInMillis
	 *            the bdayInMillis to set
	 */
	public void setBdayInMillis(long bdayInMillis) {
		this.bdayInMillis = bdayInMillis;
	}

	/**
	 * @return the oldPhone
	 */
	public String getOldPhone() {
		return oldPhone;
	}

	/**
	 * @param oldPhone
	 *            the oldPhone to set
	 */
	public void setOldPhone(String oldPhone) {
		// Stored separately from phone, so the previous value remains available after setPhone.
		this.oldPhone = oldPhone;
	}

	/**
	 * @return the oldEmail
	 */
	public String getOldEmail() {
		return oldEmail;
	}

	/**
	 * @param oldEmail
	 *            the oldEmail to set
	 */
	public void setOldEmail(String oldEmail) {
		// Stored separately from email, so the previous value remains available after setEmail.
		this.oldEmail = oldEmail;
	}

	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

}
