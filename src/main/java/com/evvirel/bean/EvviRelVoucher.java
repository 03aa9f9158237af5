package com.evvirel.bean;

/**
 * Corporate gift voucher. The amounts are kept as the strings the server sends; the remaining
 * amount must be numeric.
 */
public class EvviRelVoucher {
	private String corporteId;
	private String totalAmount;
	private String remainingAmount;
	private String code;
	private String pin;
	private String epiry_date;

	public EvviRelVoucher(String corporteId, String totalAmount, String remainingAmount, String code, String pin, String epiry_date) {
		this.corporteId = corporteId;
		this.totalAmount = totalAmount;
		this.remainingAmount = remainingAmount;
		this.code = code;
		this.pin = pin;
		this.epiry_date = epiry_date;
	}

	public String getCorporteId() {
		return corporteId;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public String getRemainingAmount() {
		return remainingAmount;
	}

	public String getCode() {
		return code;
	}

	public String getPin() {
		return pin;
	}

	public String getEpiry_date() {
		return epiry_date;
	}
}
