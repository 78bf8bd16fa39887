/*
 * Holds one page of search results with the total match count and the page's offset, all exposed
 * through @API, and releases them in close().
 */
package net.valderex.services;

import java.io.Closeable;
import java.util.List;

import net.valderex.annotations.API;
import net.valderex.annotations.Bean;

@API(descr="A result object for when a search has been performed", value="SearchResult")
@Bean
public class VSearchResult<R> implements Closeable {
	
	@API(descr="The total number of records which matched this search query", value="Count")
	public Integer cnt = null;
	@API(descr="The offset where the paginated results were returned from", value="Offset")
	public Integer offset = null;
	@API(descr="The paginated result set", value="Results")
	public List<R> results = null;

	// Override
	@Override
	public void close() {
		// The first element alone decides whether elements are closed: if it is null or not
		// Closeable, none are. Any cast or close() exception is swallowed, so one failing element
		// doesn't stop the rest.
		if (results != null) {
			// Does the list of results contain closeable objects?
			if (results.size() > 0 && results.get(0) instanceof Closeable)
				// Iterate through results and close each
				for (R result : results)
					try { ((Closeable) result).close(); } catch (Exception e) {}
			
			// Finally clear the results
			results.clear();
		}
		
		// Clear the other fields
		cnt = null;
		// Afterwards every field is null, and the list given to setResults has been emptied in
		// place.
		offset = null;
		results = null;
	}
	
	// Getters
	public Integer getCnt() {
		return cnt;
	}
	public Integer getOffset() {
		return offset;
	}
	public List<R> getResults() {
		return results;
	}
	
	// Setters
	public void setCnt(Integer cnt) {
		this.cnt = cnt;
	}
	public void setOffset(Integer offset) {
		this.offset = offset;
	}
	public void setResults(List<R> results) {
		this.results = results;
	}
}
