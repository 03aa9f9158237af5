/*
 * Holds one order's display data as plain fields, read and written through getters and setters
 * with no logic between them. Text fields start as empty strings and the int status and flag
 * fields start at -1, so an unset value can be told apart from one a caller stored. The two
 * constructors fill the id, customer name, purchase date and type, and the longer one also fills
 * the total. Everything else is filled afterwards through setters.
 */
package com.evvirel.bean;

public class EvvirelOrder 
{
	private String orderId="";
	private String customerName="";
	private String datePurchased="";
	private String orderTotal="";
	private String type="";
	private String orderStatusName="";
	/**
	 * Each int field keeps -1 until its setter is called; the bean itself gives no meaning to any
	 * other value.
	 */
	private int orderStatus=-1;
	private int swappableStatus=-1 ;
	private int unwrappableStatus=-1;
	private int isAccepted=-1;
	private int isSwapClicked=-1;
	private int isSendNowClicked=-1;
	
	public EvvirelOrder(){
		
	}
	
	/**
	 * Leaves orderTotal as the empty string, so callers that need a total must use the
	 * five-argument constructor or setOrderTotal.
	 */
	public EvvirelOrder(String oid, String name, String date, String orderType){
		setOrderId(oid);
		setCustomerName(name);
		setDatePurchased(date);
		// type can only be given through the constructors; it has no accessor here.
		type =orderType;
	}
	public EvvirelOrder(String oid, String name, String date, String total, String orderType){
		setOrderId(oid);
		setCustomerName(name);
		setDatePurchased(date);
		setOrderTotal(total);
		type =orderType;
	}
	
	public String getCustomerName() {
		return customerName;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public String getDatePurchased() {
		return datePurchased;
	}
	public void setDatePurchased(String datePurchased) {
		this.datePurchased = datePurchased;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public int getSwappableStatus() {
		return swappableStatus;
	}

	public void setSwappableStatus(int swappableStatus) {
		this.swappableStatus = swappableStatus;
	}

	public String getOrderStatusName() {
		return orderStatusName;
	}

	public void setOrderStatusName(String orderStatusName) {
		this.orderStatusName = orderStatusName;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	public int getUnwrappableStatus() {
		return unwrappableStatus;
	}

	public int getIsAccepted() {
		return isAccepted;
	}

	public void setIsAccepted(int isAccepted) {
		this.isAccepted = isAccepted;
	}

	public int getIsSwapClicked() {
		return isSwapClicked;
	}

	public void setIsSwapClicked(int isSwapClicked) {
		this.isSwapClicked = isSwapClicked;
	}

	public int getIsSendNowClicked() {
		return isSendNowClicked;
	}

	public void setIsSendNowClicked(int isSendNowClicked) {
		this.isSendNowClicked = isSendNowClicked;
	}

	public void setUnwrappableStatus(int unwrappableStatus) {
		this.unwrappableStatus = unwrappableStatus;
	}

	public String getOrderTotal() {
		return orderTotal;
	}

	public void setOrderTotal(String orderTotal) {
		this.orderTotal = orderTotal;
	}
}
