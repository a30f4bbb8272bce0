/*
 * Carries the data source entry a query runs for; toString prints its type followed by an empty
 * params field.
 */
package ar.brasalor;

import sources.DataSourceEntry;

public class QueryRequest
{
	
	public DataSourceEntry place;
	
	public QueryRequest(DataSourceEntry place, String input) {
		this.place = place;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder( );
		b.append(" type: ").append(place.type);
		b.append(", params: ").append("");
		return b.toString();
	}

}
