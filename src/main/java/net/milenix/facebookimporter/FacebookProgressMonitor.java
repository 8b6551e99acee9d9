/*
 * Shows a small undecorated, always-on-top window over the importer with a spinner, a line of
 * status text and a progress bar whose range runs from 0 to the task length. Callers move the bar
 * to an absolute value with setProgress, or forward with incrementProgress and
 * incrementProgressBy; all three share one counter. setAbortAction installs an action that runs
 * from both an added button and the Escape key.
 */
package net.milenix.facebookimporter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;

import se.datadosen.component.JPlainButton;
import se.datadosen.component.JProgressSpinner;

@SuppressWarnings("serial")
class FacebookProgressMonitor extends JDialog {

	private final JProgressSpinner spinner = new JProgressSpinner(64, true);

	private final JPanel background = new JPanel(new BorderLayout());
	private final JProgressBar pBar;

	/**
	 * Running total that the increment methods add to. Only setProgress resets it, so a reused
	 * monitor keeps counting from its last value.
	 */
	private int progress = 0;

	private final JLabel info = new JLabel("");
	private final JPanel southPanel = new JPanel(new BorderLayout());

	private Action abortAction;

	private static final int BOTTOM_BORDER = 10;
	private static final int TOP_BORDER = 5;
	private static final int SIDE_BORDER = BOTTOM_BORDER;

	private static final int WINDOW_WIDTH = 240;
	private static final int WINDOW_HEIGHT = 60;

	private static final Font P_FONT = new Font("SansSerif", Font.PLAIN, 11);

	public FacebookProgressMonitor(FacebookImporter parent, int taskLength, String loaderText) {
		// Passing false makes the dialog non-modal, so showing it does not block the caller while
		// the work goes on.
		super(parent, false);
		setUndecorated(true);
		setAlwaysOnTop(true);
		setSize(WINDOW_WIDTH, WINDOW_HEIGHT);

		// use ESCAPE to trigger the abort action
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JComponent pane = getLayeredPane();
		@SuppressWarnings("serial")
		Action closeAction = new AbstractAction("close") {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (abortAction != null)
					abortAction.actionPerformed(e);
			}

		};
		// WHEN_IN_FOCUSED_WINDOW fires Escape whichever component in the dialog has focus. Escape
		// does nothing until setAbortAction supplies an action.
		pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

		pBar = new JProgressBar(0, taskLength);
		pBar.setStringPainted(true);
		pBar.setFont(P_FONT);
		pBar.setString(loaderText);

		background.setBorder(BorderFactory.createEmptyBorder(TOP_BORDER, SIDE_BORDER, BOTTOM_BORDER, SIDE_BORDER));
		background.add(spinner);

		southPanel.add(info, BorderLayout.PAGE_START);
		southPanel.add(pBar);

		background.add(southPanel, BorderLayout.SOUTH);
		add(background);

		// Runs after the size is set, so the dialog is centred on the parent using its final
		// dimensions.
		setLocationRelativeTo(parent);
	}

	public void setAbortAction(Action abortAction) {
		this.abortAction = abortAction;
		southPanel.add(new JPlainButton(abortAction), BorderLayout.AFTER_LINE_ENDS);
	}

	public void setText(String text) {
		info.setText(text);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		pBar.setValue(progress);
	}

	/**
	 * Reads the bar rather than the counter. The bar keeps its value within 0..taskLength, so with
	 * taskLength 10, twelve increments leave the counter at 12 while this returns 10.
	 */
	public int getProgress() {
		return pBar.getValue();
	}

	public void incrementProgress() {
		progress++;
		pBar.setValue(progress);
	}

	public void incrementProgressBy(int step) {
		progress += step;
		pBar.setValue(progress);
	}

	public void showPbar(boolean bool) {
		pBar.setVisible(bool);
	}

	/**
	 * Only hides the dialog; it is not disposed and can be shown again.
	 */
	public void remove() {
		setVisible(false);
	}

	public void setPosition(Point newPos) {
		setLocation(newPos);
	}

}
