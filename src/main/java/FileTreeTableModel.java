/*
 * The content of the CD as a tree table: the nodes are the files and folders under one folder,
 * each folder's entries sorted by name, with a name and a size column (folders show no size).
 * The content is read when a folder is first opened and not watched afterwards.
 */
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Files of a folder as a TreeTableModel.
 */
public class FileTreeTableModel implements TreeTableModel {
    static final String[] columnNames = { "Name", "Size" };
    static final Class[] columnClasses = { String.class, Long.class };

    File root;
    HashMap children = new HashMap(); // File -> File[]

    public FileTreeTableModel(File root) {
        this.root = root;
    }

    File[] getChildren(Object node) {
        File[] files = (File[]) children.get(node);
        if (files == null) {
            files = ((File) node).listFiles();
            if (files == null) {
                files = new File[0];
            }
            Arrays.sort(files);
            children.put(node, files);
        }
        return files;
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        return getChildren(parent)[index];
    }

    public int getChildCount(Object parent) {
        return getChildren(parent).length;
    }

    public boolean isLeaf(Object node) {
        return !((File) node).isDirectory();
    }

    public int getIndexOfChild(Object parent, Object child) {
        return Arrays.asList(getChildren(parent)).indexOf(child);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        // the files are not renamed here
    }

    public void addTreeModelListener(TreeModelListener l) {
        // the content does not change
    }

    public void removeTreeModelListener(TreeModelListener l) {
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class getColumnClass(int column) {
        return columnClasses[column];
    }

    public Object getValueAt(Object node, int column) {
        File file = (File) node;
        if (column == 0) {
            return file.getName().length() > 0 ? file.getName() : file.getPath();
        }
        return file.isDirectory() ? null : new Long(file.length());
    }
} // class FileTreeTableModel
