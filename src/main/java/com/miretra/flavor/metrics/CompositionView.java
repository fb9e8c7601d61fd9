/*
 * Builds a model component from an XbModel graph. Node records become MetricNode elements hung
 * under their parent chain, and dependency records become relation elements directly under the
 * root. A folder organizer then groups the result by the flavor's module separator. The measure
 * and the separator are static, so each build resets them for every instance of this view and of
 * CodemapView. The flavor is taken from context.source, which must be a ModelRunner.
 */
package com.miretra.flavor.metrics;

import com.miretra.flavor.Flavor;
import com.miretra.runner.ModelRunner;
import com.miretra.runner.NodeRecord;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Measure;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ViewBuilder;
import com.miretra.foundation.model.ViewSettings;
import com.miretra.foundation.model.hierarchy.FolderOrganizer;
import com.miretra.foundation.model.hierarchy.HierarchyResolver;
import com.miretra.foundation.model.hierarchy.RelationElement;
import com.miretra.foundation.model.hierarchy.RelationKey;
import com.miretra.foundation.xb.DependencyRecord;
import com.miretra.foundation.xb.XbModel;
import com.miretra.util.job.Job;
import com.miretra.util.job.ProgressJob;

public class CompositionView extends ViewBuilder {

    /**
     * Shared by all instances; each buildModel swaps its delegate for the current flavor's
     * measure, or for a fresh Metric when there is no flavor.
     */
    private static final MetricStrategy attributes = new MetricStrategy();

    // let's keep separator around
    private static char separator = '?';


    public String getLabel() {
        return "Composition";
    }


    public String getDescription() {
        return "Composition hierarchy";
    }


    public Measure getAttributes() {
        return attributes;
    }


    /**
     * Gives '?' until buildModel first runs; after that it gives the separator of the last built
     * flavor, or '/' when that flavor was null.
     */
    @Override
    public char getSeparatorChar() {
        return separator;
    }


    @Override
    protected ModelComponent buildModel(XbModel context,
                                        Job job,
                                        ViewSettings settings) throws Exception {

        this.settings = settings;

        // context.source must be a ModelRunner.
        Flavor flavor = ((ModelRunner) context.source).getFlavor();

        // set separator
        SeparatorResolver resolver = new SeparatorResolver(flavor);

        // Must be set before FolderOrganizer runs, and before ModuleView reads getSeparatorChar,
        // because both depend on the static value.
        separator = resolver.getSeparator();

        // set attributes
        attributes.setDelegate(flavor != null ? flavor.getMeasure() : new com.miretra.foundation.metric.Metric());

        // create root
        ModelComponent comp_m = new ModelComponent(context, this);

        // The total is the node count, and each node ticks once, whether it is built, ignored or
        // of another element type.
        ProgressJob pj_m = new ProgressJob(job,
                "Populating model",
                context.graph.getNodes().size());

        job.fireProgressStart(pj_m);

        // build hierarchy
        for (NodeIterator ni_m = context.graph.nodeIterator();
             ni_m.hasNext(); ) {

            Node node_m = ni_m.next();

            // Elements that are neither node records nor dependency records are skipped but still
            // count toward progress.
            if (node_m.element instanceof NodeRecord) {
                buildNodeElement(comp_m, node_m);
            } else if (node_m.element instanceof DependencyRecord) {
                buildRelation(comp_m,
                        context.graph,
                        (DependencyRecord) node_m.element);
            }

            job.fireProgress(pj_m, true);

        }

        //  organise as folder hierarchy
        (new FolderOrganizer(resolver, flavor != null ? flavor.getFolderTypeName() : "folder")).apply(comp_m);

        return comp_m;

    }


    /**
     * Recursively ensures that an element exists for the node, building its parents first so each
     * child has somewhere to attach. For example, if C's parent is B and B's parent is A, visiting
     * C builds A under the root, then B under A, then C under B; later visits to A or B find them
     * and return them as they are. Ignored records yield null.
     */
    private Element2
    buildNodeElement(ModelComponent comp,
                     Node node) {

        NodeRecord record_m = (NodeRecord) node.element;

        if (record_m.isIgnored()) return null;

        Element2 element_c = comp.findElement(record_m.getKey(), false);

        if (element_c == null) {
            // create element
            element_c = new MetricNode(node);

            // add to parent
            Element2 parent_c;

            // The parent's graph node is resolved by the parent record's key through the same
            // graph, so parent and child share one model.
            if (record_m.getParent() != null)
                parent_c = buildNodeElement(comp,
                        node.getGraph().findNode(
                                record_m.getParent().getKey(), true));
            else
                parent_c = comp.root;

            // A null parent means an ignored ancestor; the element is then created but left
            // unattached.
            if (parent_c != null)
                parent_c.addChild(element_c);

        }

        return element_c;

    }


    /**
     * Keeps one relation element per dependency key, reusing it when the component already holds
     * one, and always places it directly under the root.
     */
    private RelationElement
    buildRelation(ModelComponent comp,
                  Graph graph,
                  DependencyRecord relation) {

        RelationElement relation_c = (RelationElement) comp.getElement(relation.getKey());

        if (relation_c == null) {

            relation_c = new RelationElement(graph.findNode(
                    relation.getKey(), true),
                    (RelationKey) relation.getKey());

            comp.root.addChild(relation_c);

        }

        return relation_c;

    }


    /**
     * Hierarchy rules for FolderOrganizer: the parent name is the full name cut at the last
     * separator, every parent container is the model root, and compare returns 0 for every
     * element.
     */
    private class SeparatorResolver implements HierarchyResolver {

        final Flavor flavor;


        SeparatorResolver(Flavor flavor) {
            this.flavor = flavor;
        }


        public char getSeparator() {
            return flavor != null ? flavor.getModuleSeparator() : '/';
        }


        public String getPrefix() {
            return null;
        }


        public Object getDefaultKey() {
            return null;
        }


        /**
         * For example, with '/' the full name "a/b/c" has the parent name "a/b", and "c" with no
         * separator has null, which makes it top level.
         */
        public String
        getParentName(Assembly assembly) {

            String fullName = assembly.getFullName(false);

            int sepIx = fullName.lastIndexOf(getSeparator());

            return sepIx == -1 ? null :
                    fullName.substring(0, sepIx);

        }


        public Element2
        getParentContainer(Assembly assembly,
                           String parentName,
                           Object parentKey) {

            // Ignores parentName and parentKey; every parent container is the model root.
            return assembly.getModel().root;

        }


        public int compare(Object ele) {
            return 0;
        }

    }

}
