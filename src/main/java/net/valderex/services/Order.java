/*
 * Carries a sort instruction: a field name and a direction of the net.valderex.enums.Order type,
 * both tagged with @API under "field" and "order".
 */
package net.valderex.services;

import net.valderex.annotations.API;

public class Order {
	
	@API(descr="The field to sort on", value="field")
	public String field = null;
	@API(descr="The sort direction", value="order")
	public net.valderex.enums.Order order = null;
	
	// Constructor
	public Order() {}
	public Order(String field) {
		// Passes a null direction, so this gives the same state as new Order() followed by
		// setField(field).
		this(field, null);
	}
	public Order(String field, net.valderex.enums.Order order) {
		this.field = field;
		this.order = order;
	}
	
	// Getters
	public String getField() {
		return field;
	}
	public net.valderex.enums.Order getOrder() {
		return order;
	}
	
	// Setters
	public void setField(String field) {
		this.field = field;
	}
	public void setOrder(net.valderex.enums.Order order) {
		this.order = order;
	}
}
