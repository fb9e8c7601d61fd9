package com.miretra.assemblies.seaview;

import com.miretra.foundation.xb.XBHandler;
import com.miretra.util.ListUtil;
import com.miretra.util.xml.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>Superclass for settings related to project types having one or more
 * paths on disk. </p>
 *
 */
public class PathProjectSettings extends ProjectSettings {

    private final List paths = new ArrayList();
    private final SimpleProjectFactory owner;


    /**
     * <p>Constructs a new (empty) settings instance, letting the owner
     * configure <code>settings</code>. </p>
     */
    public PathProjectSettings(SimpleProjectFactory owner) {

        super(owner.languagePack);

        this.owner = owner;
        // Only a new, empty instance is configured by the owner. The loading constructor takes its
        // settings from the element through super.
        owner.configureSettings(settings);

    }


    public PathProjectSettings(
            SimpleProjectFactory owner, Element e, File originalLocation
    ) {

        super(owner.languagePack, e, originalLocation);

        this.owner = owner;

        // Each child "path" element is trimmed and passed to addPath. More paths than getMaxPaths,
        // or none at all, throws IllegalStateException. A null element skips both checks.
        if (e != null) {

            Iterator pe = e.getChildren("path").iterator();
            while (pe.hasNext())
                addPath(((Element) pe.next()).getText().trim());

            if (paths.size() == 0)
                throw new IllegalStateException("Project settings must contain at least one path");

        }

    }


    /**
     * <p>Returns the maximum number of paths that can be associated with the
     * project. Subclasses may override if multiple paths are allowed. </p>
     *
     * @return 1 by default
     */
    public int getMaxPaths() {
        return 1;
    }


    /**
     * The capacity check comes before the null check. With the default maximum of 1, a second add
     * fails.
     */
    public final void addPath(String path) {

        if (paths.size() >= getMaxPaths())
            throw new IllegalStateException("Project settings already has maximum number of paths");

        if (path == null)
            throw new IllegalArgumentException("Path cannot be null");

        paths.add(path);

    }


    public final void clearPaths() {
        paths.clear();
    }


    public final int getPathCount() {
        return paths.size();
    }


    public final String getPath(int index) {
        return (String) paths.get(index);
    }


    public final void setPath(String path) {

        // Clearing first lets a single-path setting be replaced without hitting the maximum.
        clearPaths();
        addPath(path);

    }


    /**
     * <p>Gets the first (only) path. Equivalent to <code>getPathCount() == 0 ?
     * null : getPath(0) </code>. Primarily of use in single-path cases. </p>
     */
    public final String getFirstPath() {
        return paths.size() == 0 ? null : getPath(0);
    }


    public final XBHandler getXBHandler() {
        return owner.buildModel(this);
    }


    public final void copyFrom(PathProjectSettings others) {

        paths.clear();
        // Copies the other instance's paths without checking getMaxPaths.
        paths.addAll(others.paths);

        settings.copyFrom(others.settings);

    }


    @Override
    protected final boolean matchesProject(ProjectSettings other) {
        // Assumes other is a PathProjectSettings; any other type fails the cast.
        return ListUtil.sameElements(paths, ((PathProjectSettings) other).paths);
    }


    @Override
    protected void writeSettingsBody(Element el, File saveLocation) {

        Iterator pi = paths.iterator();
        while (pi.hasNext()) XmlUtil.addChild(el, "path").setText(pi.next().toString());

    }


}
