/*
 * A table whose rows are the expanded rows of a tree. The tree in the field tree draws column 0
 * row by row as the cell renderer; the table model reads the other columns from the
 * TreeTableModel for the node of each row. Expanding or collapsing the tree refreshes the rows. A
 * click in column 0 left of a folder's name, or a double click on it, opens or closes the folder.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Tree table.
 */
public class JTreeTable extends JTable {
    protected TreeTableCellRenderer tree;

    public JTreeTable(final TreeTableModel treeTableModel) {
        super();
        tree = new TreeTableCellRenderer(treeTableModel);
        tree.setRowHeight(getRowHeight());
        tree.setShowsRootHandles(true);
        setModel(new AbstractTableModel() {
                public int getRowCount() {
                    return tree.getRowCount();
                }

                public int getColumnCount() {
                    return treeTableModel.getColumnCount();
                }

                public String getColumnName(int column) {
                    return treeTableModel.getColumnName(column);
                }

                public Class getColumnClass(int column) {
                    return treeTableModel.getColumnClass(column);
                }

                public Object getValueAt(int row, int column) {
                    return treeTableModel.getValueAt(tree.getPathForRow(row).getLastPathComponent(),
                                                     column);
                }
            });
        tree.addTreeExpansionListener(new TreeExpansionListener() {
                public void treeExpanded(TreeExpansionEvent e) {
                    ((AbstractTableModel) getModel()).fireTableDataChanged();
                }

                public void treeCollapsed(TreeExpansionEvent e) {
                    ((AbstractTableModel) getModel()).fireTableDataChanged();
                }
            });
        addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    int column = columnAtPoint(e.getPoint());
                    int row = rowAtPoint(e.getPoint());
                    if (row < 0 || column < 0 || convertColumnIndexToModel(column) != 0) {
                        return;
                    }
                    int x = e.getX() - getCellRect(row, column, false).x;
                    Rectangle bounds = tree.getRowBounds(row);
                    if (x < bounds.x || e.getClickCount() == 2) {
                        if (tree.isExpanded(row)) {
                            tree.collapseRow(row);
                        } else {
                            tree.expandRow(row);
                        }
                    }
                }
            });
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        if (convertColumnIndexToModel(column) == 0) {
            return tree;
        }
        return super.getCellRenderer(row, column);
    }

    /**
     * The tree is as high as the table and is moved up so that only the row being drawn shows in
     * the cell.
     */
    class TreeTableCellRenderer extends JTree implements TableCellRenderer {
        int visibleRow;

        TreeTableCellRenderer(TreeTableModel model) {
            super(model);
        }

        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        public void paint(Graphics g) {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public String convertValueToText(Object value, boolean selected, boolean expanded,
                                         boolean leaf, int row, boolean hasFocus) {
            return String.valueOf(((TreeTableModel) getModel()).getValueAt(value, 0));
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            visibleRow = row;
            return this;
        }
    } // class TreeTableCellRenderer
} // class JTreeTable
