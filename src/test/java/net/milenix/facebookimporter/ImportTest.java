/*
 * Runs imports end to end and checks the files written into the host's current folder. The first
 * test logs in, opens albums and clicks Import through the TestSupport helpers. The other two
 * build albums with the album helper, put them in the importer's facebookAlbums map and construct
 * FacebookImportAction themselves. They use edt when the test may wait for the import, or
 * invokeLater when the test thread must keep watching while downloads run. Each test gets a new
 * host over a new temporary target folder.
 */
package net.milenix.facebookimporter;

import static net.milenix.facebookimporter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.sanselan.Sanselan;
import org.junit.jupiter.api.Test;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.sun.net.httpserver.HttpServer;

import example.Example;

/**
 * Importing the selected images into the host's current folder.
 */
class ImportTest {

  /**
   * The imported files' XMP title, description and date are read back under this Dublin Core
   * namespace.
   */
  private static final String DC = "http://purl.org/dc/elements/1.1/";

  @Test
  void importsTheSelectedImagesWithXmpAndTimes() throws Exception {
    File target = Files.createTempDirectory("target").toFile();
    FacebookImporter importer = open(host(target));
    FacebookAlbum party = openAlbum(logIn(importer), "Party");
    FacebookAlbum trip2 = openAlbum(tree(importer), "Trip 2");
    // This file already sits where Trip 2's first image would go. The end of the test checks that
    // its content survives and that nothing is added beside it.
    File existing = new File(target, "Trip 2/" + trip2.getImage(0).getId() + ".jpg");
    existing.getParentFile().mkdirs();
    Files.writeString(existing.toPath(), "already there");
    edt(() -> {
      party.setSelectAll(true);
      trip2.getImage(0).setSelected(true);
      // Ticking Include folders makes each album go into its own subfolder, which the Party/ and
      // Trip 2/ paths below expect.
      all(importer, JCheckBox.class).stream().filter(c -> c.getText().equals("Include folders")).findFirst().get().doClick();
      return null;
    });
    // Party's three images plus Trip 2's first make the count of 4, and a finished import leaves
    // the importer hidden.
    clickButton(importer, "Import 4 images");
    assertFalse(edt(importer::isVisible));

    // These are the expected title and description per Party image: p0's text file gives both,
    // p1's gives only a caption, and p2 has no text.
    String[][] texts = {{"Birthday", "Cake and candles"}, {"", "Only a caption"}, {"", ""}};
    for (int i = 0; i < 3; i++) {
      File file = new File(target, "Party/" + party.getImage(i).getId() + ".jpg");
      // Photo i was made with modified time FIRST_TIME plus i seconds, and the imported file must
      // carry the same time, e.g. image 2 gets FIRST_TIME + 2000.
      assertEquals(FIRST_TIME + i * 1000, file.lastModified());
      assertEquals(ImageIO.read(new File(ROOT1, "Party/p" + i + ".jpg")).getWidth(), ImageIO.read(file).getWidth());
      XMPMeta xmp = XMPMetaFactory.parseFromString(Sanselan.getXmpXml(file));
      assertEquals(texts[i][0], xmp.getLocalizedText(DC, "title", "", "x-default").getValue());
      assertEquals(texts[i][1], xmp.getLocalizedText(DC, "description", "", "x-default").getValue());
      assertEquals(FIRST_TIME + i * 1000, xmp.getPropertyDate(DC, "date[1]").getCalendar().getTimeInMillis());
    }
    assertEquals("already there", Files.readString(existing.toPath()));
    // The old content and a lone file in Trip 2 show the selected image was neither written over
    // it nor saved under another name.
    assertEquals(1, existing.getParentFile().list().length);
  }

  @Test
  void escapeStopsTheImport() throws Exception {
    // The server holds every request until this latch is released, so downloads are still in
    // progress when Escape is pressed.
    CountDownLatch release = new CountDownLatch(1);
    AtomicInteger requests = new AtomicInteger();
    // Port 0 lets the system pick a free port, which is read back below to build the images' URL.
    HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    slow.createContext("/", exchange -> {
      requests.incrementAndGet();
      try {
        release.await();
      } catch (InterruptedException ex) {
      }
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    // A cached pool gives each held request its own thread, so ten can block at once.
    slow.setExecutor(Executors.newCachedThreadPool());
    slow.start();
    Example host = host(Files.createTempDirectory("target").toFile());
    FacebookImporter importer = edt(() -> new FacebookImporter(host));
    FacebookAlbum album = album(importer, "Slow", true, 12, new URL("http://localhost:" + slow.getAddress().getPort() + "/"));
    // The map holds only the built album, so the import sees nothing else.
    importer.facebookAlbums = new LinkedHashMap<>();
    importer.facebookAlbums.put("Slow", album);
    // invokeLater does not wait for the import, so the test thread stays free to watch requests
    // arrive.
    SwingUtilities.invokeLater(() -> {
      try {
        new FacebookImportAction(importer, host, false, Files.createTempDirectory("target").toFile());
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    });
    // ten downloads run at a time; the other two wait
    waitFor("ten downloads", () -> requests.get() == 10);
    FacebookProgressMonitor monitor = edt(() -> {
      for (Window window : importer.getOwnedWindows()) {
        if (window instanceof FacebookProgressMonitor && window.isVisible()) {
          return (FacebookProgressMonitor) window;
        }
      }
      return null;
    });
    // This calls the Escape binding of the monitor's layered pane directly, as a key press would.
    edt(() -> {
      JComponent pane = monitor.getLayeredPane();
      pane.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).actionPerformed(new ActionEvent(pane, 0, "close"));
      return null;
    });
    assertFalse(edt(monitor::isVisible));
    release.countDown();
    // Half a second after the release gives any queued download time to start. The count staying
    // at 10 shows the two waiting images were never requested.
    Thread.sleep(500);
    assertEquals(10, requests.get());
    slow.stop(0);
  }

  @Test
  void downloadsOnlySelectedImagesOfVisitedAlbumsIntoTheTarget() throws Exception {
    File parent = Files.createTempDirectory("parent").toFile();
    // target does not exist yet, and the empty parent lets the test see anything created outside
    // it.
    File target = new File(parent, "target");
    Example host = host(target);
    FacebookImporter importer = edt(() -> new FacebookImporter(host));
    URL photo = new File(ROOT1, "Party/p0.jpg").toURI().toURL();
    importer.facebookAlbums = new LinkedHashMap<>();
    // Unvisited is never marked visited, and ../outside names a folder above the target; neither
    // may be written.
    for (FacebookAlbum album : new FacebookAlbum[] {album(importer, "Inside", true, 2, photo), album(importer, "Unvisited", false, 1, photo), album(importer, "../outside", true, 1, photo)}) {
      importer.facebookAlbums.put(album.getUniqueTitle(), album);
    }
    edt(() -> {
      // Only image 0 of Inside stays selected, so exactly one file is expected.
      importer.facebookAlbums.get("Inside").getImage(1).setSelected(false);
      return null;
    });

    // A target whose parent folder is missing makes the constructor throw an IOException, and
    // parent must still be empty afterwards.
    assertThrows(IOException.class, () -> new FacebookImportAction(importer, host, true, new File(parent, "missing/target")));
    assertEquals(0, parent.list().length);

    edt(() -> new FacebookImportAction(importer, host, true, target));
    assertArrayEquals(new String[] {"Inside"}, target.list());
    assertArrayEquals(new String[] {importer.facebookAlbums.get("Inside").getImage(0).getId() + ".jpg"}, new File(target, "Inside").list());
    // The ../outside album must not have made a folder next to target.
    assertFalse(new File(parent, "outside").exists());
  }

  /** An album of selected images with ids 1 to count, all at that address. */
  private static FacebookAlbum album(FacebookImporter importer, String title, boolean visited, int count, URL url) throws Exception {
    // The title's hashCode serves as album id, and count is the number of images the album
    // expects.
    FacebookAlbum album = new FacebookAlbum(title, title.hashCode(), count, importer);
    if (visited) {
      album.setVisited();
    }
    // Images are added and selected on the event thread, where the tests make all other album and
    // image changes.
    edt(() -> {
      for (int i = 1; i <= count; i++) {
        FacebookImage image = new FacebookImage(i);
        image.setImageUrl(url);
        image.setFbUploadDateString("2010-12-25T22:19:32+0000");
        album.addImage(image);
        image.setSelected(true);
      }
      return null;
    });
    return album;
  }
}
