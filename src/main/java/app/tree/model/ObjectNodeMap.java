/*
 * Specialises the node-data map so that every tree node holds a DataNode whose payload can be
 * replaced separately. Acting as its own ObjectFactory, it fills the map with fresh DataNode
 * objects on construction; setClassName and populateFrom then walk the tree again and set each
 * DataNode's payload. The value accessors cast the stored object to DataNode, so they rely on
 * initNodeData having run.
 */
package app.tree.model;

public class ObjectNodeMap extends NodeDataMap implements ObjectFactory {
    protected class DataAssigner implements NodeVisitor {
        private boolean useClassName;
        private String className;
        private ObjectFactory factory;

        public DataAssigner(String className) {
            this.className = className;
            this.useClassName = true;
        }

        public DataAssigner(ObjectFactory factory) {
            this.factory = factory;
            this.useClassName = false;
        }

        public void visit(TreeNode tree) {
            DataNode dn = ObjectNodeMap.this.getDataNode((TreeNodeBase) tree);
            if (this.useClassName) {
                try {
                    // Stores the Class object for the name, not an instance of it, and repeats the
                    // lookup for every node.
                    dn.setData(Class.forName(this.className));
                    return;
                } catch (ClassNotFoundException e) {
                    System.err.println("Data object class in TreeNodeWrapperMap not found!");
                    if (!TreeNodeBase.continueFlag) {
                        return;
                    }
                }
            }
            // Factory form: each node receives its own newly created object.
            dn.setData(this.factory.create());
        }
    }

    public ObjectNodeMap(Graph graph) {
        super(graph);
        // Overridable call from the constructor, so a subclass override runs before that
        // subclass's own field initializers.
        initNodeData();
    }

    protected void initNodeData() {
        NodeTraversal.traverseBreadthFirstFromEdge(new DataPopulator(this), this.graph);
    }

    public void setClassName(String className) {
        NodeTraversal.traverseBreadthFirstFromEdge(new DataAssigner(className), this.graph);
    }

    public void populateFrom(ObjectFactory factory) {
        NodeTraversal.traverseBreadthFirstFromEdge(new DataAssigner(factory), this.graph);
    }

    public void putDataObject(TreeNodeBase treeEntry, DataNode data) {
        putData(treeEntry, data);
    }

    public DataNode getDataNode(TreeNodeBase treeEntry) {
        return (DataNode) getData(treeEntry);
    }

    public Object getDataValue(TreeNodeBase treeEntry) {
        return ((DataNode) getData(treeEntry)).getData();
    }

    public void setDataValue(TreeNodeBase treeEntry, Object value) {
        ((DataNode) getData(treeEntry)).setData(value);
    }

    public Object create() {
        return new DataNode();
    }

    public String toString() {
        return NodeUtils.describeEdgeEnd(this);
    }
}
