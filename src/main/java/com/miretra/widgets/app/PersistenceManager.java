package com.miretra.widgets.app;

import com.miretra.util.options.Options;
import com.miretra.util.settings.Persistable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the parts of the application that save their state in the options: each is restored from
 * its own section (named by its class) when it is added, and saved back by saveAll before the
 * options are written.
 */
public class PersistenceManager {

    private final ApplicationContext application;

    private final List persistables = new ArrayList();

    public PersistenceManager(ApplicationContext application) {
        this.application = application;
    }

    public void addPersistable(Persistable p) {
        persistables.add(p);
        Options options = application.getOptions();
        if (options != null)
            p.restore(options.getSection(p.getClass().getName()));
    }

    public void saveAll() {
        Options options = application.getOptions();
        if (options == null)
            return;
        for (int i = 0; i < persistables.size(); i++) {
            Persistable p = (Persistable) persistables.get(i);
            p.save(options.getSection(p.getClass().getName()));
        }
    }
}
