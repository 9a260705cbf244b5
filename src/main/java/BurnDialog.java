/*
 * Panel shown during a burn session: a message label, a main progress bar, an optional buffer bar
 * and a button row, plus a details toggle that inserts the shared log view. Burn's hint handlers
 * call setMessage, setProgress, setBuffer and setIndeterminate, which queue their changes on the
 * Swing event thread; setRange changes the bar directly. Every layout change removes all children,
 * re-adds them through addMain and then asks the parent command to validate or pack.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Dialog for a burn session.
 */
class BurnDialog extends JPanel {
    Command parent;
    JLabel label;
	JProgressBar bar;
	/**
	 * Created by the first setBuffer call and dropped by every setMessage, so a buffer bar appears
	 * only within one phase.
	 */
	JProgressBar bufferBar = null;
	JPanel buttons;
	/**
	 * Built anew by prepareDetails on each details click; each bar swaps to the other when its
	 * button is pressed.
	 */
	JPanel hideBar, showBar;

	BurnDialog(Command p) {
        parent = p;
		setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		label = new JLabel();
		label.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		bar = new JProgressBar();
		bar.setStringPainted(true);
		JButton showDetails = new JButton(i18n("details"));
		showDetails.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				prepareDetails();
				// The new layout is main, hide bar, log view and the button row; the glue is not
				// re-added.
				removeAll();
				addMain();
				add(hideBar);
				add(Log.getView());
				add(buttons);
				parent.validate();
			}
		});
		buttons = new JPanel();
		buttons.setLayout(new FlowLayout());
		buttons.add(showDetails);
		add(Box.createVerticalGlue());
		addMain();
		add(Box.createVerticalStrut(15));
		add(buttons);
    }

	void addButton(JButton b) {
		buttons.add(b);
		parent.validate();
	}

	private void addMain() {
		add(label);
		add(Box.createVerticalStrut(10));
		add(bar);
		if(bufferBar != null) {
			add(Box.createVerticalStrut(10));
			add(bufferBar);
		}
	}

    static String i18n(String key) {
        // Keys starting with "." get this class's prefix, e.g. ".buffer" becomes
        // "BurnDialog.buffer"; other keys pass through unchanged.
        if(key.startsWith("."))
            key = "BurnDialog" + key;
        return CDcreator.i18n(key);
    }

	void prepareDetails() {
		JButton hide = new JButton(MainWin.getIcon("up.png"));
		hide.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeAll();
				addMain();
				add(showBar);
				add(buttons);
				parent.pack();
			}
		});
		hide.setPreferredSize(new Dimension(25,25));
		hideBar = new JPanel();
		hideBar.setLayout(new BoxLayout(hideBar, BoxLayout.X_AXIS));
		hideBar.add(Box.createHorizontalGlue());
		hideBar.add(hide);
		Log.getView().setAlignmentX(JPanel.CENTER_ALIGNMENT);
		Log.getView().setPreferredSize(new Dimension(400, 160));
		JButton show = new JButton(MainWin.getIcon("down.png"));
		show.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeAll();
				addMain();
				add(hideBar);
				add(Log.getView());
				add(buttons);
				parent.pack();
			}
		});
		show.setPreferredSize(new Dimension(25,25));
		showBar = new JPanel();
		showBar.setLayout(new BoxLayout(showBar, BoxLayout.X_AXIS));
		showBar.add(Box.createHorizontalGlue());
		showBar.add(show);
	}

	public void setBuffer(final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The first value rebuilds the layout so that addMain places the new buffer bar
				// under the main bar; a shown log view stays.
				if(bufferBar == null) {
					// rebuild the layout to include the buffer bar
					bufferBar = new JProgressBar(0, 100);
					bufferBar.setString(i18n(".buffer"));
					bufferBar.setStringPainted(true);
					boolean details = Log.getView().getParent() == BurnDialog.this;
					removeAll();
					if(!details)
						add(Box.createVerticalGlue());
					addMain();
					if(details) {
						add(hideBar);
						add(Log.getView());
					}
					else
						add(Box.createVerticalStrut(15));
					add(buttons);
					parent.validate();
				}
				bufferBar.setValue(value);
			}
		});
	}

    public void setIndeterminate(final boolean value) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                bar.setIndeterminate(value);
				bar.setStringPainted(!value);
            }
        });
    }

    public void setMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                label.setText(message);
				// A new phase message removes any buffer bar, so the bar only reappears when new
				// buffer figures arrive.
				if(bufferBar != null) {
					remove(bufferBar);
					bufferBar = null;
					parent.validate();
				}
            }
        });
    }

	public void setRange(int min, int max) {
		bar.setMinimum(min);
		bar.setMaximum(max);
	}

    public void setProgress(final int n) { 
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                bar.setValue(n);
				// When the main bar reaches its maximum, the buffer bar is set back to 0.
				if(bufferBar != null && n == bar.getMaximum())
					bufferBar.setValue(0);
            }
        });
    }
}
