/*
 * Draws tree nodes that wrap FacebookAlbum or FacebookImage objects as a checkbox beside a label.
 * Albums get a folder icon and their unique title, and images get their node icon and internal id.
 * Any other value falls back to the default label drawing, and the root gets a bold font with no
 * icon. Both checkboxes share one button model, so each call sets the checked state just before
 * returning its panel, and no state carries over between rows.
 */
package net.milenix.facebookimporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import se.datadosen.milenix.MileNixColor;
import se.datadosen.util.Platform;

@SuppressWarnings("serial")
class FacebookTreeCellRenderer extends DefaultTreeCellRenderer {

	private final JPanel imageBox = new JPanel(new BorderLayout());
	private final JPanel folderBox = new JPanel(new BorderLayout());

	// checkboxes serve as renderers, not editors; thus the same model can be
	// shared
	private final JCheckBox folderCheckBox = new JCheckBox();
	private final JCheckBox imageCheckBox = new JCheckBox();

	private final JLabel folderLabel = new JLabel("", null, JLabel.RIGHT);
	private final JLabel imageLabel = new JLabel();

	private final boolean linux = Platform.isLinux();
	private final Font rootFont = imageLabel.getFont().deriveFont(Font.BOLD, 13);
	private final Font otherFont = imageLabel.getFont().deriveFont(Font.PLAIN, 12);

	public FacebookTreeCellRenderer() {
		super();
		// After this call, selecting either checkbox also selects the other, since both now read
		// the same model.
		folderCheckBox.setModel(imageCheckBox.getModel());

		// Focus painting follows the look and feel's setting for tree icons and stays off when
		// that key is absent.
		Boolean b = (Boolean) UIManager.get("Tree.drawsFocusBorderAroundIcon");
		imageCheckBox.setFocusPainted(b != null && b.booleanValue());
		folderCheckBox.setOpaque(false); // never paint a box behind the icon
		folderCheckBox.setFocusPainted(b != null && b.booleanValue());
		imageCheckBox.setOpaque(false); // never paint a box behind the icon

		folderLabel.setIcon(UIManager.getIcon("FileView.directoryIcon"));

		// labels are opaque everywhere except on Linux
		if (!linux) {
			folderLabel.setOpaque(true);
			imageLabel.setOpaque(true);
		} else {
			folderLabel.setOpaque(false);
			imageLabel.setOpaque(false);
		}

		folderLabel.setFont(otherFont);
		imageLabel.setFont(otherFont);

		folderBox.setOpaque(false);
		imageBox.setOpaque(false);

		folderBox.add(folderCheckBox, BorderLayout.BEFORE_LINE_BEGINS);
		folderBox.add(folderLabel, BorderLayout.AFTER_LINE_ENDS);
		imageBox.add(imageCheckBox, BorderLayout.BEFORE_LINE_BEGINS);
		imageBox.add(imageLabel, BorderLayout.AFTER_LINE_ENDS);

		folderBox.validate();
		imageBox.validate();
		// The panels and checkboxes are only painted as images of a row, so none of them should
		// take keyboard focus.
		imageBox.setFocusable(false);
		folderBox.setFocusable(false);
		imageCheckBox.setFocusable(false);
		folderCheckBox.setFocusable(false);
	}

	private static final Color highlight = MileNixColor.highlight;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {

		// The superclass call sets the inherited selected field read below and prepares this label
		// for the fallback return.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			if (node.isRoot()) {
				setIcon(null);
				// Labels are not opaque on Linux, so the root row is made opaque here so that its
				// selection background shows.
				if (linux) {
					setOpaque(true);
				}
				setFont(rootFont);
				setBackgroundSelectionColor(highlight);
				setForeground(Color.BLACK);
				setBorderSelectionColor(null);

			}

			// Only the album and image labels get this background; the transparent panels and
			// checkboxes let the tree show through.
			if (selected) {
				folderLabel.setBackground(highlight);
				imageLabel.setBackground(highlight);
			} else {
				folderLabel.setBackground(UIManager.getColor("Tree.textBackground"));
				imageLabel.setBackground(UIManager.getColor("Tree.textBackground"));
			}

			if (node.getUserObject() instanceof FacebookAlbum) {
				FacebookAlbum fbAlbum = (FacebookAlbum) node.getUserObject();
				folderLabel.setText(fbAlbum.getUniqueTitle());
				folderCheckBox.setEnabled(tree.isEnabled());
				// The album box is ticked when isSelectAll is true, whatever the state of the
				// album's individual images.
				folderCheckBox.setSelected(fbAlbum.isSelectAll());

				return folderBox;
			} else if (node.getUserObject() instanceof FacebookImage) {
				FacebookImage fbImage = (FacebookImage) node.getUserObject();

				// The empty-string concatenation turns the id into label text.
				imageLabel.setText("" + fbImage.getInternalId());
				imageLabel.setIcon(fbImage.getNodeicon());
				imageCheckBox.setEnabled(tree.isEnabled());
				imageCheckBox.setSelected(fbImage.isSelected());

				return imageBox;
			}
		}

		// Reached for non-DefaultMutableTreeNode values and for nodes holding neither an album nor
		// an image, such as the root.
		return this;
	}

	/**
	 * Because the model is shared, this checkbox also reflects the folder checkbox's current
	 * state.
	 */
	protected JCheckBox getLeafRenderer() {
		return imageCheckBox;
	}
}
