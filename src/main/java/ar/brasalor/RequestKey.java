/*
 * Wraps a queued request with an id built from the current time and the hash code. Equality
 * compares only the request's place key.
 */
package ar.brasalor;

public class RequestKey {

	public final String id;
	public final QueryRequest request;
	
	
	public RequestKey(QueryRequest r) {
		request = r;
		// hashCode runs before id is assigned, so the id suffix reflects only the request's hash.
		id = System.currentTimeMillis() + "_" + hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (RequestKey.class != obj.getClass()) {

			return false;
		}
		RequestKey other = (RequestKey) obj;
		return request.place.key.equals(other.request.place.key);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((request == null) ? 0 : request.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	
	
}
