/*
 * Shows the user's place in the daemon's queue: one box for each job ahead of the user and a
 * filled box for the user's own job at the end.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Picture of the queue.
 */
public class QueueView extends JComponent {
    static final int BOX = 16;
    static final int GAP = 4;
    int rank;

    public QueueView(int rank) {
        this.rank = rank;
        Dimension d = new Dimension((rank + 1) * (BOX + GAP) + GAP, BOX + 2 * GAP);
        setPreferredSize(d);
        setMaximumSize(d);
    }

    protected void paintComponent(Graphics g) {
        for (int i = 0; i <= rank; i++) {
            int x = GAP + i * (BOX + GAP);
            if (i == rank) {
                g.setColor(Color.blue);
                g.fillRect(x, GAP, BOX, BOX);
            }
            g.setColor(Color.darkGray);
            g.drawRect(x, GAP, BOX - 1, BOX - 1);
        }
    }
} // class QueueView
