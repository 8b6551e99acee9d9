/*
 * Holds the shared fixture and helpers. A static initializer writes generated JPEG albums into two
 * temporary roots, starts FacebookServer on them and sets the facebook.url and facebook.graphUrl
 * system properties to its URL. edt and fx run a task on the Swing or JavaFX thread and wait up to
 * 30 seconds for its result, and waitFor polls a condition every 100 ms for up to 30 seconds. The
 * remaining helpers build on these to open the importer from the host's menu, log in through the
 * embedded WebView and find components by type with all. Every host comes from host, which first
 * clears the cookies shared through first so each test starts logged out.
 */
package net.milenix.facebookimporter;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import example.Example;
import facebook.FacebookServer;

/**
 * Starts the Facebook stand-in over photos made here, points the plug-in at it, and drives the
 * example host's windows.
 */
class TestSupport {

  /** Albums Trip (30 photos), Party (3, two with texts) and Empty; a second Trip in ROOT2. */
  static final File ROOT1;
  static final File ROOT2;
  /**
   * Photo 0 of each album gets this modified time, and photo i gets i seconds more.
   */
  static final long FIRST_TIME = 1293315572000L;
  /**
   * Created once by first() and kept for the whole JVM.
   */
  private static FacebookImporter first;

  static {
    try {
      ROOT1 = Files.createTempDirectory("photos").toFile();
      ROOT2 = Files.createTempDirectory("photos").toFile();
      photos(new File(ROOT1, "Trip"), 30);
      photos(new File(ROOT1, "Party"), 3);
      photos(new File(ROOT2, "Trip"), 2);
      new File(ROOT1, "Empty").mkdir();
      Files.writeString(new File(ROOT1, "Party/p0.txt").toPath(), "Birthday\nCake and candles\n");
      Files.writeString(new File(ROOT1, "Party/p1.txt").toPath(), "Only a caption");
      FacebookServer server = new FacebookServer(0, ROOT1, ROOT2);
      System.setProperty("facebook.url", server.getUrl());
      System.setProperty("facebook.graphUrl", server.getUrl());
    } catch (Exception ex) {
      // Wrapping the failure makes class loading fail, and with it every test that uses these
      // helpers.
      throw new ExceptionInInitializerError(ex);
    }
  }

  /** Landscape photos at even places, portrait ones at odd, a second apart from FIRST_TIME. */
  private static void photos(File album, int count) throws Exception {
    album.mkdirs();
    for (int i = 0; i < count; i++) {
      // Even i gives a 64x40 landscape photo and odd i a 40x60 portrait one; the 64x64 fill covers
      // both.
      BufferedImage image = i % 2 == 0 ? new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB) : new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      // The hue i/30 gives each of Trip's 30 photos its own colour, e.g. photo 15 sits half way
      // round the hue circle.
      g.setColor(Color.getHSBColor(i / 30f, 0.5f, 0.9f));
      g.fillRect(0, 0, 64, 64);
      g.dispose();
      File photo = new File(album, "p" + i + ".jpg");
      ImageIO.write(image, "jpg", photo);
      // Set after ImageIO.write, which would otherwise leave the time of writing.
      photo.setLastModified(FIRST_TIME + i * 1000L);
    }
  }

  static <T> T edt(Callable<T> task) throws Exception {
    // The FutureTask carries the result or exception back. get rethrows a task's exception wrapped
    // in ExecutionException, and throws TimeoutException after 30 seconds.
    FutureTask<T> future = new FutureTask<>(task);
    SwingUtilities.invokeLater(future);
    return future.get(30, TimeUnit.SECONDS);
  }

  static <T> T fx(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<>(task);
    // The same as edt, but on the JavaFX application thread.
    Platform.runLater(future);
    return future.get(30, TimeUnit.SECONDS);
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // The condition is checked before each 100 ms sleep, and the test fails only once the deadline
    // has passed. Conditions usually call edt or fx themselves.
    for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(100)) {
      if (System.currentTimeMillis() > end) {
        fail("waited in vain for " + what);
      }
    }
  }

  /**
   * The search is depth first with the root before its children, so get(0) is the outermost match.
   */
  static <T> List<T> all(Component root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof Container) {
      for (Component child : ((Container) root).getComponents()) {
        found.addAll(all(child, type));
      }
    }
    return found;
  }

  /**
   * The importer of the first host. JavaFX's WebView keeps the cookie handler that was the default
   * at its first request, so all importers in this JVM share this importer's cookies.
   */
  static synchronized FacebookImporter first() throws Exception {
    if (first == null) {
      // Opening the first importer and waiting for its login page makes its WebView the one whose
      // cookie handler later importers share; it is then closed.
      first = open(edt(() -> new Example(Files.createTempDirectory("target").toFile())));
      loginPage(first);
      clickButton(first, "Close");
    }
    return first;
  }

  /** A new start of the program, with no cookies yet. */
  static Example host(File folder) throws Exception {
    // Clearing that shared store is what makes each new host start logged out.
    first().cookieManager.getCookieStore().removeAll();
    return edt(() -> new Example(folder));
  }

  /** Clicks Import from Facebook... in the host's menu; null when no importer window opened. */
  static FacebookImporter open(Example host) throws Exception {
    edt(() -> {
      host.getJMenuBar().getMenu(0).getItem(0).doClick();
      return null;
    });
    return importer(host);
  }

  static FacebookImporter importer(Example host) throws Exception {
    return edt(() -> {
      for (Window window : host.getOwnedWindows()) {
        // Only a visible importer counts, so one hidden by an earlier close is not returned.
        if (window instanceof FacebookImporter && window.isVisible()) {
          return (FacebookImporter) window;
        }
      }
      return null;
    });
  }

  static WebEngine engine(FacebookImporter importer) throws Exception {
    JFXPanel panel = edt(() -> all(importer, JFXPanel.class).get(0));
    // The panel is found on the Swing thread, but its scene is read on the JavaFX thread.
    return fx(() -> ((WebView) panel.getScene().getRoot()).getEngine());
  }

  static WebEngine loginPage(FacebookImporter importer) throws Exception {
    WebEngine engine = engine(importer);
    // The page counts as loaded once element u_0_3 is in its document.
    waitFor("the login page", () -> fx(() -> engine.getDocument() != null && engine.getDocument().getElementById("u_0_3") != null));
    return engine;
  }

  /** Waits for the login page and clicks the button with that id. */
  static void click(FacebookImporter importer, String id) throws Exception {
    WebEngine engine = loginPage(importer);
    // The click runs as JavaScript inside the page, on the JavaFX thread.
    fx(() -> engine.executeScript("document.getElementById('" + id + "').click()"));
  }

  static JTree logIn(FacebookImporter importer) throws Exception {
    click(importer, "login");
    waitFor("the album tree", () -> edt(() -> {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) all(importer, JTree.class).get(0).getModel().getRoot();
      // The tree counts as loaded once the first child of its root holds a FacebookAlbum.
      return root.getChildCount() > 0 && ((DefaultMutableTreeNode) root.getFirstChild()).getUserObject() instanceof FacebookAlbum;
    }));
    return tree(importer);
  }

  static JTree tree(FacebookImporter importer) throws Exception {
    return edt(() -> all(importer, JTree.class).get(0));
  }

  static DefaultMutableTreeNode albumNode(JTree tree, String title) throws Exception {
    return edt(() -> {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
      for (int i = 0; i < root.getChildCount(); i++) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
        // Albums are matched by unique title, which numbers repeated titles as in Trip 2; the
        // lookup gives null when no album has the title.
        if (((FacebookAlbum) node.getUserObject()).getUniqueTitle().equals(title)) {
          return node;
        }
      }
      return null;
    });
  }

  /** Selects the album in the tree and waits until it is loaded. */
  static FacebookAlbum openAlbum(JTree tree, String title) throws Exception {
    DefaultMutableTreeNode node = albumNode(tree, title);
    FacebookAlbum album = (FacebookAlbum) node.getUserObject();
    edt(() -> {
      tree.setSelectionPath(new TreePath(node.getPath()));
      return null;
    });
    waitFor("album " + title, () -> edt(album::wasVisited));
    return album;
  }

  static JPanel imagePanel(FacebookImporter importer) throws Exception {
    // The image panel is the first scroll pane view that is a JPanel.
    return edt(() -> all(importer, JScrollPane.class).stream().map(s -> s.getViewport().getView())
            .filter(JPanel.class::isInstance).map(JPanel.class::cast).findFirst().get());
  }

  static JButton button(FacebookImporter importer, String text) throws Exception {
    // A prefix match finds Import whatever count its label shows; get fails when no button
    // matches.
    return edt(() -> all(importer, JButton.class).stream().filter(b -> b.getText().startsWith(text)).findFirst().get());
  }

  static void clickButton(FacebookImporter importer, String text) throws Exception {
    JButton button = button(importer, text);
    // doClick runs its action listeners at once, so the helper returns only after they have run.
    edt(() -> {
      button.doClick();
      return null;
    });
  }
}
