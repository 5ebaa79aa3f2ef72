/*
 * Makes components by reflection through one shared instance.
 */
package dsp.lib;

import dsp.graph.Component;

/**
 * Makes components of library items.
 */
public class LibraryManagerBase {

    private static final LibraryManagerBase INSTANCE = new LibraryManagerBase();

    private int made;

    public static LibraryManagerBase getInstance() {
        return INSTANCE;
    }

    /** A new component of the item's type, named after the type and a running number. */
    public synchronized Component manufactureComponent(LibraryItem item) throws ReflectiveOperationException {
        // One counter serves all items: a first call for "Osc" gives "Osc 1", a following one for
        // "Filter" gives "Filter 2". Synchronized, so each call gets its own number; a failed
        // construction still uses one up.
        made++;
        return item.getComponentClass().getConstructor(String.class).newInstance(item.getName() + " " + made);
    }
}
