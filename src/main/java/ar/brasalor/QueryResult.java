/*
 * Outcome of one query. Its defaults describe a failed result with no id and an empty place list
 * until executeQuery fills it in.
 */
package ar.brasalor;

import sources.DataSourceEntry;

import java.util.ArrayList;
import java.util.List;
import poi.PointOfInterest;

public class QueryResult {

    public DataSourceEntry place = null;
    public List<PointOfInterest> places = new ArrayList<PointOfInterest>();
    public boolean failed = true;
    public QueryRequest request = null;
    public String requestId = "";
    
}
