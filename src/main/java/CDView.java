/*
 * Shows a tree table whose row selection is driven by its tree. A custom list selection model
 * passes every set, add and index removal of rows on to the tree, and answers selection queries
 * from the tree. The constructor also registers a drop target whose listener only prints
 * drag-and-drop events, and installs a Swing transfer handler bound to the "text" property.
 */
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.DefaultListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeSelectionModel;

class CDView extends JTreeTable {


    //
    // Constructor
    //
    public CDView(TreeTableModel treeTableModel) {
        super(treeTableModel);

        // Keep the list selection in sync with the tree selection.
        tree.setSelectionModel(new DefaultTreeSelectionModel());
        // Installed after the tree gets its fresh selection model, so the forwarded calls land in
        // that new model.
        setSelectionModel(new MyListSelectionModel());

        // Each drag callback only prints its name to standard output; nothing here accepts or
        // rejects the drag.
        new DropTarget(this, new DropTargetListener() {
            public void dragEnter(DropTargetDragEvent e) {
                System.out.println("dragEnter");
            }

            public void dragOver(DropTargetDragEvent e) {
                System.out.println("dragOver");
            }

            public void dropActionChanged(DropTargetDragEvent e) {
                System.out.println("dropActionChanged");
            }

            public void dragExit(DropTargetEvent e) {
                System.out.println("dragExit");
            }

            public void drop(DropTargetDropEvent e) {
                try {
                    // Prints the data of the flavour at index 3 of the transferable's flavour
                    // list; any exception is caught and ignored, so a failed read prints nothing.
                    System.out.println("drop: " +
                                       e.getTransferable().getTransferData(e.getTransferable().getTransferDataFlavors()[3]));
                } catch (Exception ex) {
                }
            }
        });

        // TransferHandler's string constructor moves data through the component's bean property of
        // that name.
        setTransferHandler(new TransferHandler("text"));
    }

    //
    // List selection model that forwards to the tree
    //
    class MyListSelectionModel extends DefaultListSelectionModel {
        public MyListSelectionModel() {
            super();
        }

        /**
         * Updates the tree first and then this model, so the tree already holds the rows when this
         * model notifies its listeners.
         */
        public void addSelectionInterval(int index0, int index1) {
            tree.addSelectionInterval(index0, index1);
            super.addSelectionInterval(index0, index1);
        }

        /**
         * Answers from the tree, not from this model's own state, so rendering follows the tree's
         * selection even when it changes elsewhere.
         */
        public boolean isSelectedIndex(int index) {
            return tree.isRowSelected(index);
        }

        /**
         * Called when rows are removed; the tree's selection of those rows is cleared as well.
         */
        public void removeIndexInterval(int index0, int index1) {
            System.out.println("removeIndexInterval(" + index0 + ", " +
                               index1 + ")");
            tree.removeSelectionInterval(index0, index1);
            super.removeIndexInterval(index0, index1);
        }

        public void removeSelectionInterval(int index0, int index1) {
            tree.removeSelectionInterval(index0, index1);
            super.removeSelectionInterval(index0, index1);
        }

        public void setLeadSelectionIndex(int leadIndex) {
            super.setLeadSelectionIndex(leadIndex);
        }

        public void setSelectionInterval(int index0, int index1) {
            tree.setSelectionInterval(index0, index1);
            super.setSelectionInterval(index0, index1);
        }
    }
}
