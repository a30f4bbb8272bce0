package ar.brasalor;

/**
 * Runs the AR view's place queries and keeps their results, which belong to the position they were
 * made for.
 */
public interface LocationCache {

    /** Queues a query; the returned id finds its result. */
    String enqueue(QueryRequest request);
}
