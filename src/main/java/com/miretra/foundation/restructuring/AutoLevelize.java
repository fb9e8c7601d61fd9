/*
 * Levelizes a container element by flattening it and then grouping its children into new folders,
 * built from partition trees, with each step recorded as an action in the inherited actionSet.
 * levelize runs these steps on the live model and then undoes them in reverse order, so the model
 * is restored and the recorded actions stay in actionSet when the inherited apply runs. An
 * instance built for a container levelizes inside its constructor; the root instance waits until
 * apply, when the model is passed in. Its parameters are stored as a "params" element holding the
 * container reference and flattenLeafFolders.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.NodeResolver;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.navigatable.NavigatableItem;
import com.miretra.foundation.partition.ConeSet;
import com.miretra.foundation.partition.PartitionGroup;
import com.miretra.foundation.partition.PartitionNode;
import com.miretra.foundation.partition.PartitionParams;
import com.miretra.foundation.partition.PartitionTree;
import com.miretra.logging.HeadwayLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class AutoLevelize extends Layering {

    public static String label = "Auto-levelize";
    public static String TYPE_ID = "auto-structure";
    
    /**
     * Stays null only in the element constructor until load sets it.
     */
    private ElementRef container = null;
    private boolean flattenLeafFolders = true;
    /**
     * Depth limit for partition's recursion: calls at depths 0 to 50 do work, and depth 51 stops.
     */
    private int maxLevel = 50;
    /**
     * True only for the root constructor, which makes apply run levelize.
     */
    private boolean isRoot = false;
    
    AutoLevelize(Element element) {
        super(element);
    }

    /**
     * Levelizes straight away on the container's model and passes component as
     * expectedHighestMappingID; levelize errors and exceptions are logged rather than thrown.
     */
    AutoLevelize(Element2 container, int component, boolean flattenLeafFolders) {
        super(label + " " + container.getName(true));
        this.container = new ElementRef(container);         
        this.flattenLeafFolders = flattenLeafFolders;
        
        try {
            String s = levelize(container.getModel(), component);
            if (s != null)
                HeadwayLogger.severe("Auto levelize failed with " + s);
        } catch (Exception e) {
            HeadwayLogger.severe("Auto levelize exception", e);
        }
    }

    /**
     * Build an AutoLevelize for the root.  The levelize work is not done until apply time.
     * 
     * @param flattenLeafFolders
     */
    AutoLevelize(boolean flattenLeafFolders) {
        super(label + " root");
        this.container = new ElementRef();
        this.flattenLeafFolders = flattenLeafFolders;
        this.isRoot = true;
    }

    @Override
    public String apply(ModelComponent elements, int expectedHighestMappingID) throws Exception {
        // Container instances already levelized in the constructor, so only the root does the work
        // here.
        if (isRoot) {
            // the root is levelized at apply time
            try {
                String s = levelize(elements, expectedHighestMappingID);
                if(s != null)
                    HeadwayLogger.severe("Auto levelize failed with " + s);
            } catch(Exception e) {
                HeadwayLogger.severe("Auto levelize exception", e);      
            }
        }
        
        // Runs whether or not levelize reported an error.
        return super.apply(elements, expectedHighestMappingID);
    }
    
    @Override
    public Element2 getTarget() {
        // When levelize has got past resolving the container, the first recorded action is the
        // Flatten on that container.
        if(actionSet.getActions().size() > 0) {
            Action action = (Action)actionSet.getActions().get(0);
            return action.getTarget();
        } else {
            return super.getTarget();
        }
            
    }

    @Override
    public String getType() {
        return TYPE_ID;
    }

    @Override
    public NavigatableItem getNavigatableItem() {
        return container.getItem();
    }

    @Override
    protected Element writeParams(Element element) throws Exception {
        Element params = new Element("params");
        element.addContent(params);
        
        // Written under the name "container", which is the same name load reads back.
        container.writeTo("container", params);
        params.setAttribute("flattenLeafFolders", "" + flattenLeafFolders);
            
        return params;
    }

    @Override
    void load() throws Exception {
        
        // Expects a params child to exist; if flattenLeafFolders is missing, the default true is
        // kept.
        Element params = element.getChild("params");
        this.container = new ElementRef(params, "container");
        String flattenStr = params.getAttributeValue("flattenLeafFolders");
        if(flattenStr != null) {
            flattenLeafFolders = Boolean.parseBoolean(flattenStr);    
        }
            
        // The superclass is loaded after this class's own fields are set.
        super.load();
    }

    @Override
    public String validate() {
        String superResult = super.validate();
        // The container error is reported only when the superclass validation passes; otherwise
        // the superclass message is returned.
        return (superResult == null && container == null) 
            ? "Container cannot be null" : superResult;
    }

    @Override
    protected boolean isRecursive() {
        return true;
    }

    ////////// Auto-levelize
    
    /**
     * Flattens the container, then folds it into partition folders.
     * All collected actions are validated and applied in reverse order.
     * 
     * @param elements
     * @param expectedHighestMappingID
     * @throws Exception
     */
    private String levelize(ModelComponent elements, int expectedHighestMappingID)
        throws Exception {
        final String prefix = "[Info] ";
        // Starts from an empty action set, so a repeated call does not keep actions from an
        // earlier run.
        actionSet.clear();
        
        Element2 target = container.resolve(
            elements, expectedHighestMappingID, false);
        if (target == null) {
            // Returns before any action is recorded, so nothing has to be undone.
            return "Container not found.";
        }

        // flatten to start
        Flatten flattener = new Flatten(target, flattenLeafFolders);
        actionSet.addAction(flattener);
        flattener.setApplied(false); 
        
        String error = flattener.apply(elements, expectedHighestMappingID);
        // If Flatten fails, the error is logged and partitioning is skipped; the error is still
        // returned after the undo loop below.
        if (error != null)
            HeadwayLogger.info(prefix + "Flatten failed with: " + error 
                    + " : " + flattener);
        
        else try {
            // fold packages into "bins"
            PartitionParams sizeOne =
                new PartitionParams(false, true);
            // Two passes are made over the same target, first with PartitionParams(false, true)
            // and then with (true, false); the second pass runs only if the first returned no
            // error.
            error = partition(target, expectedHighestMappingID, sizeOne, 0);

            // then a second pass with the other partition parameters
            if (error == null) {
                PartitionParams sizeAll =
                    new PartitionParams(true, false);
                error = partition(target, expectedHighestMappingID, sizeAll, 0);
            }
        } catch (Exception e) {
            // Uses toString when the exception has no message, so the caller still gets an error
            // text.
            error = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }
        
        // Undoes the steps last to first, because each one ran on the model left by the steps
        // before it; for example, [Flatten, group A, group B] is undone as B, then A, then
        // Flatten. Each action is marked applied before its undo, and every action stays in
        // actionSet.
        for (int i = actionSet.actions.size() - 1; i >= 0; i--) {
            Action a = (Action)actionSet.actions.get(i);
            a.setApplied(true);
            a.undo(expectedHighestMappingID, false);
        }
        
        return error;
    }

    /**
     * Recursively folds the groups of target's partition tree into new folders,
     * until a pass adds no actions or maxLevel is exceeded.
     *  
     * @param target which element to repartition
     * @param expectedHighestMappingID
     * @param params describes how the partition tree is built
     * @param depth used so this method can limit its own recursion
     */
    private String partition(Element2 target, int expectedHighestMappingID, 
        PartitionParams params, int depth)
    throws Exception {
        
        if (depth > maxLevel) {
            HeadwayLogger.info(label + " partition maximum level (" + maxLevel + ") reached.");
            // Reaching the limit ends the recursion without an error.
            return null;
        }

        Graph set = target.getGraph(false);
        ConeSet cones = new ConeSet(set, false);
        // The cone set takes its options from the model history before the tree is built from it.
        cones.configure(target.getModel().history.getOptions());
        PartitionTree tree = new PartitionTree(cones, params);
        
        String error = null;
        
        String preName;
        // The letter placed between count and size depends on the model separator: with '/' a bin
        // of 3 elements of total size 1200 is named "(3x1200)", and with any other separator it is
        // named "(3/1200)".
        if (target.getModel().history.getSeparator() == '/')
            preName = "x";
        else
            preName = "/";

        // Records how many actions exist now, to tell whether this pass added folders.
        int prevActionSize = actionSet.actions.size();
        
        // Stops at the first fold that fails.
        for (Iterator c = tree.getRoot().getChildren().iterator(); 
            c.hasNext() && error == null; ) {

            PartitionNode cube0 = (PartitionNode)c.next();
            PartitionGroup node = cube0.getGroup();

            // Only root children that have a group become folders.
            if (node != null) {
                
                // build name
                long size = 0;
                List bin = new ArrayList();
                
                // find size of this bin and gather the elements.
                
                for (Object o : ((Element2)node).getChildren()) {
                    
                    PartitionNode in = (PartitionNode)o;
                    in = in.getSource();
                    if (in != null) {
                        
                        Element2 element = NodeResolver.resolve(in.getSource());
                        // Sources that cannot be resolved are skipped, and neither their count nor
                        // their size is added.
                        if (element != null) {
                            bin.add(element);
                            size += element.getSize();
                        }
                    }
                }
                
                String name = "(" + bin.size() + preName + size + ")";
                error = foldPartition(target, expectedHighestMappingID, size, bin, name);
                
                if (error != null) {
                    HeadwayLogger.info("[Info] Partition fold failed with: " + error);
                }
            }
        }
        
        // Recurses with depth + 1 only when the pass succeeded and added at least one GroupAction;
        // a pass that adds nothing ends the recursion.
        if ((error == null) && (prevActionSize < actionSet.actions.size()))
            error = partition(target, expectedHighestMappingID, params, depth + 1);
        
        return error;
    }
    
    private String foldPartition(
        Element2 target, int expectedHighestMappingID,
        long size, List elements, String name)
    throws Exception {
        
        // find a unique name for the folder
        String folderName = uniqueFolderName(
            target, name.replace(" ", "_"));

        // The GroupAction is recorded before execute, so the undo loop in levelize also covers a
        // fold whose execute returns an error.
        GroupAction bin = new GroupAction(
                elements, target, folderName, true);
        actionSet.addAction(bin);
        bin.setApplied(false);

        return bin.execute(target.getModel(), expectedHighestMappingID);
    }

    private String uniqueFolderName(Element2 target, String prefix) {
        // Tries the prefix first, then prefix_2, prefix_3 and so on; if "(3x1200)" already exists,
        // the result is "(3x1200)_2".
        int id = 2;
        String name = prefix;
        while (Naming.exists(target, name, "folder", null))  {
            name = prefix + "_" + id;
            id++;
        }
        return name;
    }
}
