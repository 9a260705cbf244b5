/*
 * Builds a CDView over a temporary folder holding a 1234-byte file and a subfolder with one file.
 * It checks the rows and their name and size values, opening and closing the folder by mouse
 * presses, and toggling the selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CDViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Presses 2 px inside the row's first cell, left of the name; dispatchEvent reaches the view's
     * mouse listeners without a window, and clicks sets the click count.
     */
    void click(CDView view, int row, int clicks) {
        java.awt.Rectangle cell = view.getCellRect(row, 0, false);
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0,
                                          cell.x + 2, cell.y + 2, clicks, false));
    }

    @Test
    public void listsTheFolderAndOpensSubfolders() throws Exception {
        FileOutputStream out = new FileOutputStream(folder.newFile("a.txt"));
        out.write(new byte[1234]);
        out.close();
        new File(folder.newFolder("sub"), "b.txt").createNewFile();
        CDView view = new CDView(new FileTreeTableModel(folder.getRoot()));
        // The root row is followed by its entries in name order: row 1 is a.txt and row 2 is sub.
        assertEquals(3, view.getRowCount());
        assertEquals(folder.getRoot().getName(), view.getValueAt(0, 0));
        assertEquals("a.txt", view.getValueAt(1, 0));
        assertEquals(Long.valueOf(1234), view.getValueAt(1, 1));
        assertEquals("sub", view.getValueAt(2, 0));
        assertNull(view.getValueAt(2, 1));

        // Opening sub inserts b.txt as row 3, and a second press closes it again.
        click(view, 2, 1);
        assertEquals(4, view.getRowCount());
        assertEquals("b.txt", view.getValueAt(3, 0));
        click(view, 2, 1);
        assertEquals(3, view.getRowCount());
        click(view, 1, 2); // a file does not open
        assertEquals(3, view.getRowCount());
        view.changeSelection(1, 0, false, false);
        assertTrue(view.isRowSelected(1));
        // With toggle true, changeSelection flips the row that is already selected.
        view.changeSelection(1, 0, true, false); // ctrl-click deselects
        assertFalse(view.isRowSelected(1));
    }
} // class CDViewTest
