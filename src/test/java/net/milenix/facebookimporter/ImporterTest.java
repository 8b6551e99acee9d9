/*
 * Drives the importer window through sessions against the test server, covering the album list,
 * thumbnail loading, selection, switching albums mid-load and logging out. Selection is done from
 * thumbnails, tree checkboxes and keys. Most tests open a new host, log in through the embedded
 * browser, and read state back on the event thread with edt. clickRow fires mouse events at a
 * chosen offset inside a tree row. assertSelected compares each image's flag with its thumbnail
 * checkbox and with the Import button's label and state. The last two tests work on FacebookImage
 * and FacebookAlbum directly, without a login.
 */
package net.milenix.facebookimporter;

import static net.milenix.facebookimporter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.JFXPanel;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import example.Example;

/**
 * Logging in, browsing and selecting against the Facebook stand-in, and logging out.
 */
class ImporterTest {

  @Test
  void logsInAndListsTheAlbums() throws Exception {
    FacebookImporter importer = open(host(Files.createTempDirectory("target").toFile()));
    JTree tree = logIn(importer);
    assertEquals("Facebook Importer - " + System.getProperty("user.name"), edt(importer::getTitle));
    // Empty has no photos; the second Trip gets a number
    assertEquals(List.of("Party", "Trip", "Trip 2"), edt(() -> {
      List<String> titles = new ArrayList<>();
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
      for (int i = 0; i < root.getChildCount(); i++) {
        titles.add(((FacebookAlbum) ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject()).getUniqueTitle());
      }
      return titles;
    }));
  }

  @Test
  void cancelClosesAndNoAlbumGivesAnError() throws Exception {
    Example host = host(Files.createTempDirectory("target").toFile());
    FacebookImporter importer = open(host);
    // Clicking the element u_0_3 on the login page closes the importer. The close comes from the
    // browser asynchronously, so the test polls.
    click(importer, "u_0_3");
    waitFor("the importer to close", () -> !edt(importer::isVisible));

    File hidden1 = new File(ROOT1 + ".hidden");
    File hidden2 = new File(ROOT2 + ".hidden");
    // With both photo roots renamed away the server has no albums, so logging in must end in an
    // error dialog. The finally block puts them back for the other tests.
    assertTrue(ROOT1.renameTo(hidden1) && ROOT2.renameTo(hidden2));
    try {
      open(host);
      // Reopening shows the same importer window, so the earlier importer reference is clicked.
      click(importer, "login");
      waitFor("the error dialog", () -> edt(() -> {
        for (Window window : host.getOwnedWindows()) {
          if (window.isVisible() && !all(window, JOptionPane.class).isEmpty()) {
            // The error is a JOptionPane in a window the host owns, and it is disposed once found.
            window.dispose();
            return true;
          }
        }
        return false;
      }));
    } finally {
      assertTrue(hidden1.renameTo(ROOT1) && hidden2.renameTo(ROOT2));
    }
  }

  @Test
  void browsesAlbums() throws Exception {
    FacebookImporter importer = open(host(Files.createTempDirectory("target").toFile()));
    JTree tree = logIn(importer);
    JPanel images = imagePanel(importer);
    FacebookAlbum trip = openAlbum(tree, "Trip");
    assertEquals(30, edt(images::getComponentCount));
    // Trip's 30 photos give 30 thumbnails and 30 files cached under
    // java.io.tmpdir/fbImporter/<album id>.
    assertEquals(30, new File(System.getProperty("java.io.tmpdir"), "fbImporter/" + trip.getAlbumId()).list().length);
    DefaultMutableTreeNode tripNode = albumNode(tree, "Trip");
    assertEquals(30, edt(tripNode::getChildCount));
    // The last image node has an icon once the whole album has loaded.
    assertNotNull(((FacebookImage) ((DefaultMutableTreeNode) tripNode.getChildAt(29)).getUserObject()).getNodeicon());
    // p0 is landscape, p1 portrait: the thumbnails keep their shape and show the photos
    Icon landscape = edt(() -> ((JLabel) ((JPanel) images.getComponent(0)).getComponent(0)).getIcon());
    Icon portrait = edt(() -> ((JLabel) ((JPanel) images.getComponent(1)).getComponent(0)).getIcon());
    // The longer side scales to 160. The 64x40 photo becomes 160x100, and the 40x60 photo becomes
    // 106x160, its width cut down from 106.7.
    assertEquals(List.of(160, 100, 106, 160), List.of(landscape.getIconWidth(), landscape.getIconHeight(), portrait.getIconWidth(), portrait.getIconHeight()));
    BufferedImage painted = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
    landscape.paintIcon(null, painted.getGraphics(), 0, 0);
    // A non-white centre pixel shows the icon paints the photo's colour, not a blank box.
    assertNotEquals(0xFFFFFF, painted.getRGB(80, 50) & 0xFFFFFF);

    openAlbum(tree, "Party");
    // Label 1 of a thumbnail shows the name when there is one, else the caption: p0 gives
    // Birthday, p1 its caption, and p2, with no text, a single space.
    assertEquals(List.of("Birthday", "Only a caption", " "), edt(() -> {
      List<String> captions = new ArrayList<>();
      for (int i = 0; i < 3; i++) {
        captions.add(((JLabel) ((JPanel) images.getComponent(i)).getComponent(1)).getText());
      }
      return captions;
    }));
    // Trip again is shown at once; an image node of Party brings Party back
    assertEquals(30, edt(() -> {
      tree.setSelectionPath(new TreePath(tripNode.getPath()));
      return images.getComponentCount();
    }));
    // Showing Trip again did not load it a second time; 30 images are still loaded.
    assertEquals(30, trip.getAmountImagesLoaded());
    DefaultMutableTreeNode partyImage = (DefaultMutableTreeNode) albumNode(tree, "Party").getChildAt(1);
    assertEquals(3, edt(() -> {
      tree.setSelectionPath(new TreePath(partyImage.getPath()));
      return images.getComponentCount();
    }));
  }

  @Test
  void selectsImages() throws Exception {
    FacebookImporter importer = open(host(Files.createTempDirectory("target").toFile()));
    JTree tree = logIn(importer);
    FacebookAlbum party = openAlbum(tree, "Party");
    JPanel images = imagePanel(importer);
    JButton importButton = button(importer, "Import");
    // Nothing is selected yet, so Import starts disabled.
    assertFalse(edt(importButton::isEnabled));

    // Component 2 of a thumbnail panel is its checkbox. A mouse click anywhere on the second panel
    // selects that image too.
    edt(() -> {
      ((JCheckBox) ((JPanel) images.getComponent(0)).getComponent(2)).doClick();
      JPanel second = (JPanel) images.getComponent(1);
      second.dispatchEvent(new MouseEvent(second, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
      return null;
    });
    assertSelected(importer, party, true, true, false);

    DefaultMutableTreeNode partyNode = albumNode(tree, "Party");
    // Ticking the album node's checkbox selects every image of the album, including the third.
    clickCheckBox(tree, partyNode);
    assertSelected(importer, party, true, true, true);
    // Unticking one image node clears only that image.
    clickCheckBox(tree, (DefaultMutableTreeNode) partyNode.getChildAt(2));
    assertSelected(importer, party, true, true, false);

    edt(() -> {
      tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) partyNode.getChildAt(2)).getPath()));
      // Space on a selected image row toggles that image back on.
      tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
      return null;
    });
    assertSelected(importer, party, true, true, true);
    // a click on a row's label selects the row and leaves no editor whose checkbox applies later
    clickRow(tree, partyNode, 40);
    edt(() -> {
      tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), KeyEvent.VK_A, 'a'));
      return null;
    });
    // An offset of 40 puts the click on the row's label, while clickCheckBox uses 6 to hit the
    // checkbox.
    clickRow(tree, (DefaultMutableTreeNode) partyNode.getChildAt(0), 40);
    assertSelected(importer, party, false, false, false);
    assertEquals("Import 0 images", edt(importButton::getText));
    assertFalse(edt(importButton::isEnabled));
    // each edit uses the same checkbox, which keeps a single listener
    clickCheckBox(tree, (DefaultMutableTreeNode) partyNode.getChildAt(0));
    clickCheckBox(tree, (DefaultMutableTreeNode) partyNode.getChildAt(0));
    assertSelected(importer, party, false, false, false);
    assertEquals(1, ((FacebookNodeEditor) tree.getCellEditor()).renderer.getLeafRenderer().getItemListeners().length);
  }

  @Test
  void switchesAlbumsWhileTheyLoad() throws Exception {
    FacebookImporter importer = open(host(Files.createTempDirectory("target").toFile()));
    JTree tree = logIn(importer);
    JPanel images = imagePanel(importer);
    DefaultMutableTreeNode tripNode = albumNode(tree, "Trip");
    DefaultMutableTreeNode partyNode = albumNode(tree, "Party");
    FacebookAlbum trip = (FacebookAlbum) tripNode.getUserObject();
    FacebookAlbum party = (FacebookAlbum) partyNode.getUserObject();
    edt(() -> {
      tree.setSelectionPath(new TreePath(tripNode.getPath()));
      return null;
    });
    // Party, then Trip again, are selected while Trip loads
    waitFor("Trip's first thumbnail", () -> edt(() -> images.getComponentCount() > 0));
    edt(() -> {
      tree.setSelectionPath(new TreePath(partyNode.getPath()));
      tree.setSelectionPath(new TreePath(tripNode.getPath()));
      return null;
    });
    waitFor("both albums", () -> edt(() -> trip.wasVisited() && party.wasVisited()));
    // only Trip's thumbnails are shown, each once and in order
    List<String> expected = new ArrayList<>();
    for (int i = 1; i <= 30; i++) {
      expected.add("" + i);
    }
    assertEquals(expected, edt(() -> {
      List<String> numbers = new ArrayList<>();
      for (int i = 0; i < images.getComponentCount(); i++) {
        numbers.add(((JCheckBox) ((JPanel) images.getComponent(i)).getComponent(2)).getText());
      }
      return numbers;
    }));
    // Party still loaded completely, and its first image took its name from the first line of
    // p0.txt.
    assertEquals("Birthday", party.getImage(0).getName());
    // albums load one after another, so Trip 2 loads after any further load of Trip
    openAlbum(tree, "Trip 2");
    // Node and image counts of 30 and 3 show neither album was loaded twice into its node.
    assertEquals(List.of(30, 30, 3, 3), edt(() -> List.of(trip.getAmountImagesLoaded(), tripNode.getChildCount(), party.getAmountImagesLoaded(), partyNode.getChildCount())));
  }

  private static void clickCheckBox(JTree tree, DefaultMutableTreeNode node) throws Exception {
    // An offset of 6 from the row's left edge lands on the node's checkbox.
    clickRow(tree, node, 6);
  }

  private static void clickRow(JTree tree, DefaultMutableTreeNode node, int x) throws Exception {
    edt(() -> {
      TreePath path = new TreePath(node.getPath());
      // makeVisible expands the node's parents, so getPathBounds has a row to return.
      tree.makeVisible(path);
      Rectangle row = tree.getPathBounds(path);
      for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
        // A press, a release and a click go to x pixels into the row, at its vertical middle, as a
        // real button-1 click would.
        tree.dispatchEvent(new MouseEvent(tree, id, 0, 0, row.x + x, row.y + row.height / 2, 1, false, MouseEvent.BUTTON1));
      }
      return null;
    });
  }

  /** Checks each image, its thumbnail's checkbox, and the Import button's count. */
  private static void assertSelected(FacebookImporter importer, FacebookAlbum album, boolean... selected) throws Exception {
    JPanel images = imagePanel(importer);
    int count = 0;
    for (int i = 0; i < selected.length; i++) {
      // index copies i because the lambda needs an effectively final variable.
      int index = i;
      assertEquals(selected[i], album.getImage(i).isSelected(), "image " + i);
      assertEquals(selected[i], edt(() -> ((JCheckBox) ((JPanel) images.getComponent(index)).getComponent(2)).isSelected()), "thumbnail " + i);
      count += selected[i] ? 1 : 0;
    }
    // Only the images named in selected are counted, so a check must list every image of the album
    // for the label to match.
    assertEquals("Import " + count + " images", edt(button(importer, "Import")::getText));
    assertEquals(count > 0, edt(button(importer, "Import")::isEnabled));
  }

  @Test
  void logsOutOnCloseOnlyWhenTicked() throws Exception {
    // first() gives the importer whose cookies all importers share, and clearing them makes this
    // test start logged out.
    FacebookImporter importer = first();
    importer.cookieManager.getCookieStore().removeAll();
    // The first importer's owner is its host, reused so that the same window and browser come
    // back.
    Example host = (Example) importer.getOwner();
    open(host);
    JTree tree = logIn(importer);
    JFXPanel browser = edt(() -> all(importer, JFXPanel.class).get(0));
    clickButton(importer, "Close");
    open(host);
    // Closing without the tick keeps the session, so on reopening the browser panel stays hidden.
    assertFalse(edt(browser::isVisible));

    FacebookAlbum party = openAlbum(tree, "Party");
    edt(() -> {
      party.setSelectAll(true);
      all(importer, JCheckBox.class).stream().filter(c -> c.getText().equals("Log out on close")).findFirst().get().doClick();
      return null;
    });
    clickButton(importer, "Close");
    open(host);
    // With Log out on close ticked, reopening shows the browser again. After the new login,
    // Party's earlier selection is gone and Import counts 0.
    assertTrue(edt(browser::isVisible));
    logIn(importer);
    assertEquals("Import 0 images", edt(button(importer, "Import")::getText));
  }

  @Test
  void nameAndCaptionComeFromTheText() {
    FacebookImage image = new FacebookImage(1);
    image.setFacebookString("Beach\nSunset\nat nine");
    // The first line becomes the name, and the rest, newlines kept, becomes the caption. A
    // one-line text sets only the caption and leaves the old name.
    assertEquals(List.of("Beach", "Sunset\nat nine"), List.of(image.getName(), image.getCaption()));
    image.setFacebookString("No name");
    assertEquals(List.of("Beach", "No name"), List.of(image.getName(), image.getCaption()));
  }

  @Test
  void selectAllWaitsForTheWholeAlbum() throws Exception {
    Example host = host(Files.createTempDirectory("target").toFile());
    FacebookImporter importer = edt(() -> new FacebookImporter(host));
    // The album expects 2 images. With only one added, select all changes nothing: the count stays
    // 0 and isSelectAll stays false.
    FacebookAlbum album = new FacebookAlbum("Album", 1, 2, importer);
    edt(() -> {
      album.addImage(new FacebookImage(1));
      album.setSelectAll(true);
      return null;
    });
    assertEquals(0, importer.imagesSelected);
    assertFalse(album.isSelectAll());
    edt(() -> {
      album.addImage(new FacebookImage(2));
      album.setSelectAll(true);
      return null;
    });
    // Once both expected images are there, select all ticks them and the importer's count becomes
    // 2.
    assertEquals(2, importer.imagesSelected);
    assertTrue(album.isSelectAll());
  }
}
