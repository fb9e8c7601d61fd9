package com.miretra.flavor;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.source.Source;
import com.miretra.widgets.app.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of available flavors.  A flavor registry will have a list of
 * flavor.
 */
public class FlavorList {

    public int getFlavorCount() {
        return flavors.size();
    }

    public int getNamedFlavorCount() {
        return namedFlavors.size();
    }

    public Flavor getFlavor(int i) {
        return (Flavor) flavors.get(i);
    }

    public Flavor getNamedFlavor(int i) {
        return (Flavor) namedFlavors.get(i);
    }

    /**
     * Finds a flavor that is a suitable match for the given descriptor.
     * <p/>
     * A suitable match is a flavor with the same name and version but if the requested
     * version isn't available, we settle for any version.
     *
     * @param d The descriptor
     * @return The flavor instance that most closely matches the descriptor.
     */
    public Flavor findFlavorFor(FlavorInfo d) {

        // Tries the exact name and version first, then the highest version of that name. A null
        // descriptor or an empty list gives null.
        Flavor f = null;

        if (d != null && flavors.size() > 0) {

            f = findMatchingFlavor(d.name, d.version);

            if (f == null && d.version != null)
                f = findMatchingFlavor(d.name, null);
        }

        return f;

    }

    /**
     * @param flavorName The flavor name
     * @return The flavor
     */
    public Flavor findFlavorByName(String flavorName) {

        // Named flavors are searched by exact name first. Otherwise the highest version of that
        // name among all flavors is returned.
        for (int i = 0; i < namedFlavors.size(); i++) {
            Flavor f = (Flavor) namedFlavors.get(i);

            if (f.getName().equals(flavorName))
                return f;
        }

        return findMatchingFlavor(flavorName, null);
    }

    /**
     * A null version matches any. Among matches, the highest version wins, and on equal versions
     * the earliest in the list is kept. For 1.0, 2.0 and 1.5 with a null version, 2.0 is returned.
     */
    private Flavor findMatchingFlavor(String name, Version version) {

        Flavor f = null;

        for (int ii = 0; ii < flavors.size(); ii++) {

            Flavor f1 = getFlavor(ii);

            if (f1.getName().equals(name) && (version == null || f1.getVersion().compareTo(version) == 0)) {

                Flavor f2 = getFlavor(ii);

                if (f == null || f2.getVersion().compareTo(f.getVersion()) > 0)
                    f = f2;
            }
        }

        return f;
    }

    /**
     * @param xf The element the flavor is to be extracted from
     * @return The flavor, or null if it could not be determined.
     */
    public Flavor fromDocument(Element2 xf) {

        return findFlavorFromText(xf.getFlavorDescriptor());
    }

    public Flavor fromModel(ModelComponent rs) {

        return findFlavorFromText(rs.flavorDescriptor);
    }

    public static Flavor fromSource(Source source) {
        // source.owner must be a FlavorSource, or a ClassCastException is thrown.
        return ((FlavorSource) source.owner).getFlavor();
    }

    public Flavor findFlavorFromText(String s) {

        FlavorInfo info = FlavorInfo.parse(s);

        // Text that does not parse into a descriptor yields null.
        return info == null ? null : findFlavorFor(info);
    }

    protected final List flavors = new ArrayList();
    protected final List namedFlavors = new ArrayList();
}
