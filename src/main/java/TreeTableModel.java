/*
 * The model behind a JTreeTable: a tree of nodes, each of which also has a value in every column.
 * Column 0 is drawn by the table's tree, so its value is the text of the node there.
 */
import javax.swing.tree.TreeModel;

/**
 * Tree model with columns.
 */
public interface TreeTableModel extends TreeModel {
    int getColumnCount();

    String getColumnName(int column);

    Class getColumnClass(int column);

    Object getValueAt(Object node, int column);
} // interface TreeTableModel
