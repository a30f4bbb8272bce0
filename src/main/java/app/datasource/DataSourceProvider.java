package app.datasource;

/**
 * Gives the AR view its data sources.
 */
public interface DataSourceProvider {

    /** (Re)loads the sources, seeding the defaults first when needed. */
    void loadDefaultSources();
}
