package app.datasource;

import app.arview.ArContextWrapper;
import sources.DataSourceEntry;
import sources.DataSourceStore;
import app.touch.TrackUtils;

import android.content.SharedPreferences;

import com.evmerex.tabaccomapp.R;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Loads data source entries from the shared DataSourceStore, first seeding it with the bundled
 * defaults when fewer sources are stored than defaults exist.
 */
public class DataSourceManager implements DataSourceProvider {

    public final ArContextWrapper context;
    public final ConcurrentLinkedQueue<DataSourceEntry> entries = new ConcurrentLinkedQueue<>();

    public DataSourceManager(ArContextWrapper context) {
        this.context = context;
    }

    public void loadDefaultSources() {
        // Clearing first keeps repeated calls from doubling the list.
        entries.clear();

        if (DataSourceStore.instance == null) {
            DataSourceStore.instance = new DataSourceStore(context);
        }
        DataSourceStore store = DataSourceStore.instance;

        // SE LE SORGENTI SALVATE SONO MENO DI QUELLE DI DEFAULT, SALVO LE SORGENTI DI DEFAULT
        String[] defaults = store.context.getResources().getStringArray(R.array.defaultdatasources);
        // When the store holds fewer entries than defaults, only the defaults past the stored ones
        // are appended, so a store with 2 of 3 defaults ends up with 3 entries.
        if (defaults.length > store.getCount()) {
            for (int i = store.getCount(); i < defaults.length; i++) {
                // The index is re-read on every pass, so each default is appended after the
                // current last source, which is slot i.
                int index = store.getCount();
                String key = TrackUtils.concat("DataSource", index);
                String value = defaults[i];
                SharedPreferences.Editor editor = store.preferences.edit();
                editor.putString(key, value);
                // commit() writes synchronously, so getCount() and getSource() below already see
                // this entry.
                editor.commit();

                // UNA SORGENTE COMPLETA VIENE MARCATA COME ABILITATA
                String[] fields = store.getSource(index);
                if (fields.length == 5) {
                    fields[4] = String.valueOf(true);
                    SharedPreferences.Editor editor2 = store.preferences.edit();
                    editor2.putString(TrackUtils.concat("DataSource", index),
                            fields[0] + "|" + fields[1] + "|" + fields[2] + "|" + fields[3] + "|" + fields[4]);
                    editor2.commit();
                }
            }
        }

        int count = DataSourceStore.instance.getCount();
        for (int i = 0; i < count; i++) {
            String[] item = DataSourceStore.instance.getSource(i);
            // Field 1 is skipped; each stored source must split into at least five fields, or this
            // throws.
            entries.add(new DataSourceEntry(item[0], item[2], item[3], item[4]));
        }
    }
}
