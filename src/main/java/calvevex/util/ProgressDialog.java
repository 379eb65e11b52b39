package calvevex.util;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

/** A small dialog with a progress bar, shown from its creation until dispose(). */
public class ProgressDialog extends JDialog {
	private final JProgressBar progressBar = new JProgressBar(0, 100);

	public ProgressDialog(Frame owner) {
		super(owner, "Progress");
		this.progressBar.setStringPainted(true);
		add(this.progressBar);
		setSize(300, 80);
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	public void changeValue(float percent) {
		this.progressBar.setValue((int) percent);
	}
}
