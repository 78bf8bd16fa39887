/*
 * Holds a search page whose rows are a MappedResult<R>, alongside cnt and offset; all three start
 * null and the setters store references as given.
 */
package net.valderex.services;

public class VMappedSearchResult<R> {
	
	public Integer cnt = null;
	public Integer offset = null;
	public MappedResult<R> result = null;

	// Getters
	public Integer getCnt() {
		return cnt;
	}
	public Integer getOffset() {
		return offset;
	}
	public MappedResult<R> getResult() {
		return result;
	}
	
	// Setters
	public void setCnt(Integer cnt) {
		this.cnt = cnt;
	}
	public void setOffset(Integer offset) {
		this.offset = offset;
	}
	public void setResult(MappedResult<R> result) {
		this.result = result;
	}
}
