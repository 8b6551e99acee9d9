package net.milenix.facebookimporter;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * Tree cell editor for the album/image tree: a checkbox click selects images and mirrors the new
 * state onto the thumbnail panels.
 */
class FacebookNodeEditor extends AbstractCellEditor	implements TreeCellEditor {

    FacebookTreeCellRenderer renderer = new FacebookTreeCellRenderer();
    ChangeEvent changeEvent = null;
    // Here we keep a reference of the node that was last clicked
    private FacebookImage currentImage = null;
    private FacebookAlbum currentAlbum = null;
    private boolean isAlbum, isImage;
    JTree tree;
    // Keep a reference to the hash map of all image panels
    // so that a state change can be reflected
    private JCheckBox imagePanelCbox;
    /**
     * Keyed by album unique title, then by image internal id. Each panel must hold a JCheckBox at
     * component index 2, or the casts below fail.
     */
    private HashMap<String, HashMap<Integer, JPanel>> thumbnailPanels;

    // Stop editing as soon as the checkbox changes
    private final ItemListener itemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent itemEvent) {
            if (stopCellEditing()) {
                fireEditingStopped();
            }
        }
    };

    public FacebookNodeEditor(JTree tree, HashMap<String, HashMap<Integer, JPanel>> thumbnailPanels) {
        this.tree = tree;
        this.thumbnailPanels = thumbnailPanels;
    }

    @Override
    public Object getCellEditorValue() {

        JCheckBox checkBox = renderer.getLeafRenderer();

        // isImage, isAlbum and the current node are set by isCellEditable for the clicked node, so
        // this relies on that having run first.
        if (isImage) {
            // this is when an image node has been clicked
            currentImage.setSelected(checkBox.isSelected());
            // we now have to communicate this state change to 
            // the hashmap so that the thumbnail panel become active
            imagePanelCbox = (JCheckBox) thumbnailPanels.get(
                    currentImage.getParentAlbum().getUniqueTitle()).get(
                    currentImage.getInternalId()).getComponent(2);
            // Reads the state back from the image, so the thumbnail shows what was actually
            // stored.
            imagePanelCbox.setSelected(currentImage.isSelected());
            return currentImage;
        } else if (isAlbum) {
            // this is when an album node has been clicked
            // update all the thumbnails from that album
            // with the change in state.           
            currentAlbum.setSelectAll(checkBox.isSelected());
            // Needs a thumbnail map for the album's unique title; a missing one gives null here.
            HashMap<Integer, JPanel> thumbnailPanel = thumbnailPanels.get(currentAlbum.getUniqueTitle());
            for (Map.Entry<Integer, JPanel> entrySet : thumbnailPanel.entrySet()) {
                JPanel currentPanel = entrySet.getValue();
                imagePanelCbox = (JCheckBox) currentPanel.getComponent(2);
                // Uses the album's resulting state, not the checkbox, so thumbnails stay
                // consistent even when setSelectAll did nothing because the album is not fully
                // loaded.
                imagePanelCbox.setSelected(currentAlbum.isSelectAll());
            }
            return currentAlbum;
        } else {
            // Neither flag set: returns whatever image was clicked earlier, or null if none.
            return currentImage;
        }
    }

    /**
     * Editing will start if this returns true
     */
    @Override
    public boolean isCellEditable(EventObject event) {
        boolean returnValue = false;
        if (event instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) event;
            TreePath path = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
            // Only a click on the checkbox edits. Elsewhere on the row it just selects, as an
            // open editor's checkbox would be applied again, stale, when editing ends.
            if (path != null && mouseEvent.getX() >= tree.getPathBounds(path).x + renderer.getLeafRenderer().getPreferredSize().width) {
                path = null;
            }
            if (path != null) {
                Object node = path.getLastPathComponent();
                if ((node != null) && (node instanceof DefaultMutableTreeNode)) {
                    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
                    // remember which kind of element has been clicked
                    Object userObject = treeNode.getUserObject();
                    // currentImage and currentAlbum keep their last value when the other kind is
                    // clicked; only the flags tell which one is current.
                    if (userObject instanceof FacebookImage) {
                        currentImage = (FacebookImage) userObject;
                        isImage = true;
                        isAlbum = false;
                    } else if (userObject instanceof FacebookAlbum) {
                        currentAlbum = (FacebookAlbum) userObject;
                        isAlbum = true;
                        isImage = false;
                    } else {
                        isImage = false;
                        isAlbum = false;
                    }
                    // Only album nodes with children and image nodes
                    // start the editor
                    returnValue = ((userObject instanceof FacebookAlbum && treeNode.isLeaf() == false)
                            || userObject instanceof FacebookImage);
                }
            }
        }
        return returnValue;
    }

    @Override
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
        // Always rendered as selected and focused, whatever the tree's actual selection.
        Component editor = renderer.getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);

        // Component 0 of the renderer's panel must be its checkbox. The checkboxes are kept from
        // one edit to the next, so each holds the listener once.
        if (editor instanceof JPanel) {
            JCheckBox checkBox = (JCheckBox) ((JPanel) editor).getComponent(0);
            checkBox.removeItemListener(itemListener);
            checkBox.addItemListener(itemListener);
        }
        return editor;
    }
}
