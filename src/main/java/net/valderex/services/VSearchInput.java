/*
 * Bundles the inputs of a search: a criteria object of caller-chosen type S, lists of ids and
 * fields, a ctx string and an opts value.
 */
package net.valderex.services;

import java.util.List;

public class VSearchInput<S> {
	
	public List<Long> ids = null;
	public List<String> fields = null;
	public String ctx = null;
	public S criteria = null;
	
	public Long opts = null;
	
	// Constructor
	public VSearchInput() {
		// Default search options
		opts = 3L;
	}
	/**
	 * Unlike the no-argument constructor, this one does not set the default of 3, so opts stays
	 * null here.
	 */
	public VSearchInput(S criteria) {
		this.criteria = criteria;
	}
	
	// Getters
	public S getCriteria() {
		return criteria;
	}
	public String getCtx() {
		return ctx;
	}
	public List<String> getFields() {
		return fields;
	}
	public List<Long> getIds() {
		return ids;
	}
	public Long getOpts() {
		return opts;
	}
	
	// Setters
	public void setCriteria(S criteria) {
		this.criteria = criteria;
	}
	public void setCtx(String ctx) {
		this.ctx = ctx;
	}
	public void setFields(List<String> fields) {
		this.fields = fields;
	}
	public void setIds(List<Long> ids) {
		this.ids = ids;
	}
	public void setOpts(Long opts) {
		this.opts = opts;
	}
}
