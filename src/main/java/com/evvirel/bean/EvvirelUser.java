package com.evvirel.bean;

/**
 * Signed-in customer as the backend returns it: id, e-mail and auth token, then name and phone.
 */
public class EvvirelUser {
	private String custId;
	private String custEmail;
	private String custAuthToken;
	private String custName = "";
	private String phoneNo = "";

	public EvvirelUser(String custId, String custEmail, String custAuthToken) {
		this.custId = custId;
		this.custEmail = custEmail;
		this.custAuthToken = custAuthToken;
	}

	public String getCustId() {
		return custId;
	}

	public String getCustEmail() {
		return custEmail;
	}

	public String getCustAuthToken() {
		return custAuthToken;
	}

	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = custName;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
}
