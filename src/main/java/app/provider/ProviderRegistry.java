package app.provider;

import java.util.EnumMap;
import java.util.Map;

import sources.DataSourceEntry;

/**
 * Finds the ResultProvider for a data source: one per kind of toponym, made on first use.
 */
public class ProviderRegistry {
    /**
     * Created lazily by getInstance; read it through that method so creation stays synchronized.
     */
    public static ProviderRegistry instance;

    public final Map<DataSourceEntry.FilterType, ResultProvider> providers =
            new EnumMap<DataSourceEntry.FilterType, ResultProvider>(DataSourceEntry.FilterType.class);

    public static synchronized ProviderRegistry getInstance() {
        if (instance == null) {
            instance = new ProviderRegistry();
        }
        return instance;
    }

    /**
     * Null for a source without a kind.
     */
    public synchronized ResultProvider getProvider(DataSourceEntry source) {
        if (source == null || source.type == null) {
            return null;
        }
        // There is one provider per kind, and it is reused for every later source of that kind.
        ResultProvider provider = providers.get(source.type);
        if (provider == null) {
            provider = new ResultProvider(source.type);
            providers.put(source.type, provider);
        }
        return provider;
    }
}
