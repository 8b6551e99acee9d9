/*
 * Checks the plug-in as loaded by the Example host. It covers the menu item's text and icon and
 * how the text follows the Msg locale, and opening the importer only when a project is loaded. It
 * also checks that each of three close paths hides the importer while its width is remembered for
 * the next host, and what Dummy prints. Every test builds new hosts over temporary folders through
 * TestSupport.
 */
package net.milenix.facebookimporter;

import static net.milenix.facebookimporter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import example.Example;
import se.datadosen.milenix.Msg;

/**
 * The plug-in in the example host: its menu item, opening and closing the importer, and Dummy.
 */
class PluginTest {

  @Test
  void registersTheImportActionThatFollowsTheLanguage() throws Exception {
    Example host = host(Files.createTempDirectory("target").toFile());
    // The plug-in's action is the first item of the host's first menu.
    JMenuItem item = host.getJMenuBar().getMenu(0).getItem(0);
    assertEquals("Import from Facebook...", item.getText());
    assertNotNull(item.getIcon());
    try {
      edt(() -> {
        Msg.setLocale(Locale.FRENCH);
        return null;
      });
      assertEquals("Importer de Facebook...", item.getText());
    } finally {
      // Restoring the root locale in finally keeps later tests on the default texts.
      Msg.setLocale(Locale.ROOT);
    }
  }

  @Test
  void opensTheImporterOnlyWithAProject() throws Exception {
    assertNotNull(open(host(Files.createTempDirectory("target").toFile())));

    Example host = host(null);
    // A host without a folder has no project, so the menu first asks for a new project.
    // invokeLater keeps the test thread from waiting on the modal chooser.
    SwingUtilities.invokeLater(() -> host.getJMenuBar().getMenu(0).getItem(0).doClick());
    waitFor("the new project dialog", () -> edt(() -> chooser(host) != null));
    edt(() -> {
      chooser(host).cancelSelection();
      return null;
    });
    waitFor("the dialog to close", () -> edt(() -> chooser(host) == null));
    // Cancelling the chooser must leave no importer window open.
    assertNull(importer(host));
  }

  private static JFileChooser chooser(Window host) {
    // Returns the file chooser inside a visible dialog owned by the host, or null when there is
    // none.
    for (Window window : host.getOwnedWindows()) {
      if (window instanceof Dialog && window.isVisible() && !all(window, JFileChooser.class).isEmpty()) {
        return all(window, JFileChooser.class).get(0);
      }
    }
    return null;
  }

  @Test
  void closingHidesTheImporterAndKeepsItsSize() throws Exception {
    String[] ways = {"button", "escape", "close box"};
    for (int i = 0; i < ways.length; i++) {
      FacebookImporter importer = open(host(Files.createTempDirectory("target").toFile()));
      if (i > 0) {
        // Each pass sets the width to 601 + i before closing, and the next importer, in a new
        // host, must open at that width; e.g. the escape pass sets 602, which the close box pass
        // then sees.
        assertEquals(600 + i, edt(importer::getWidth), ways[i - 1]);
      }
      String way = ways[i];
      int width = 601 + i;
      JButton close = button(importer, "Close");
      edt(() -> {
        importer.setSize(width, 500);
        if (way.equals("button")) {
          close.doClick();
        } else if (way.equals("escape")) {
          JComponent pane = importer.getLayeredPane();
          // This calls the layered pane's Escape binding directly rather than posting a key event.
          pane.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).actionPerformed(new ActionEvent(pane, 0, "close"));
        } else {
          importer.dispatchEvent(new WindowEvent(importer, WindowEvent.WINDOW_CLOSING));
        }
        return null;
      });
      assertFalse(edt(importer::isVisible), way);
    }
    assertEquals(603, edt(open(host(Files.createTempDirectory("target").toFile()))::getWidth), ways[2]);
  }

  @Test
  void dummyEnds() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, so the console comes back even
    // if main throws.
    System.setOut(new PrintStream(printed, true));
    try {
      Dummy.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertEquals("Ending", printed.toString().trim());
  }
}
