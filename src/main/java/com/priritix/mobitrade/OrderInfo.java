/*
 * Plain holder for one order's fields, all set once by the constructor and kept package-private;
 * dates are held as long values and the sum as a double.
 */
package com.priritix.mobitrade;

public class OrderInfo {
	String orderID;
	String retail;
	String orderNumber;
	long orderDate;
	long orderDeliveryDate;
	int orderStatus;
	String orderDeliveryAgent;
	double orderSum;
	boolean orderCons;
	int paid;
	String place;

	OrderInfo(String orderID, String retail, String orderNumber, long orderDate, long orderDeliveryDate,
			  int orderStatus, String orderDeliveryAgent, double orderSum, boolean orderCons, int paid, String place) {
		this.orderID = orderID;
		this.retail = retail;
		this.orderNumber = orderNumber;
		this.orderDate = orderDate;
		this.orderDeliveryDate = orderDeliveryDate;
		this.orderStatus = orderStatus;
		this.orderDeliveryAgent = orderDeliveryAgent;
		this.orderSum = orderSum;
		this.orderCons = orderCons;
		this.paid = paid;
		this.place = place;

	}
}
