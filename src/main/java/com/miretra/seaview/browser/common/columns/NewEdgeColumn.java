/*
 * Marker column that flags new edges and registers itself as a project listener so its width
 * follows the comparison state. configureColumn captures the Swing column; until then, width
 * changes are ignored. Each relevant project event then reapplies either the spec's own widths or
 * zero.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.diff.DiffEdge;
import com.miretra.foundation.model.Link;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.ProjectListener;
import com.miretra.widgets.graphview.Palette;
import com.miretra.widgets.perspective.Perspective;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.DelegatingCellRenderer;

import javax.swing.table.TableColumn;

/**
 * A simple column that renders a marker indicating whether an edge is new.
 * The column is hidden (zero width) unless the project is compared with a snapshot.
 */
public class NewEdgeColumn extends ColumnSpec implements ProjectListener {

   private TableColumn column;

   public NewEdgeColumn(final ProjectBrowser browser) {
      setName(" "); // blank name

      DelegatingCellRenderer cr = new DelegatingCellRenderer();
      cr.setText("(new)");
      cr.setForeground(Palette.purpleColors[0]);
      setCellRenderer(cr);
      // The column's widths are the marker label's preferred width plus 10 pixels of padding.
      setAllWidths(cr.getPreferredSize().width+10);
      setToolTip("Is new");
      
      getSorter().setAscending(false);
      
      // From here on, the browser's project events drive applyWidth through the listener methods
      // below.
      browser.addProjectListener(this);
   }

   protected void configureColumn(TableColumn column) {
      this.column = column;
      super.configureColumn(column);
      // A newly configured column starts hidden until a comparison is reported.
      applyWidth(false);
   }
   
   public Object extractValue(Object obj) {
      if (obj instanceof DiffEdge) {
         DiffEdge edge = (DiffEdge) obj;
         // Only change type 1 yields TRUE; any other type gives null, the same as an unmarked
         // edge.
         return edge.getChangeType() == 1 ? Boolean.TRUE : null;
         
      } else if (obj instanceof Link) {
         Link link = (Link) obj;
         // Plain links are marked by one bit of the edge's flag word.
         return link.getEdge().hasFlag(16777216) ? Boolean.TRUE : null;
         
      } else if (obj != null) {
         // Unsupported non-null objects are logged and treated as not new.
         HeadwayLogger.info("Unknown object type "+obj.getClass()+" passed to IsNewEdgeColumn");
      }
      
      return null;
   }
   
   // ProjectListener implementation
   
   public void projectOpened(ProjectSource product) {}
   public void projectLoaded(ProjectSource product) {}
   public void projectCompared(ProjectSource product, Snapshot compareSnap) {
      // The column is shown only while a snapshot is set; comparing with null hides it again.
      applyWidth(compareSnap!=null);
   }
   public void projectUnloaded(ProjectSource product) {
      applyWidth(false);
   }
   public void projectClosed(ProjectSource product) {
      applyWidth(false);
   }
   public void projectDecorated(ProjectSource product) {}
   public void projectUpdated(ProjectSource product) {}
   public void projectPerspectiveChanged(Perspective p) {}
   
   /**
    * Zero min, max and preferred widths hide the column without removing it from the table, and
    * the spec's own widths restore it.
    */
   private void applyWidth(boolean show) {
      if (column!=null) {
         if (show) {
            column.setMaxWidth(getMaxWidth());
            column.setMinWidth(getMinWidth());
            column.setPreferredWidth(getPreferredWidth());
         } else {
            column.setMaxWidth(0);
            column.setMinWidth(0);
            column.setPreferredWidth(0);            
         }
      }
   }

   
}
