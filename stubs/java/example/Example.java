package example;

import java.io.File;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import net.milenix.facebookimporter.FacebookImporterPlugin;
import se.datadosen.milenix.Explorer;
import se.datadosen.milenix.MileNixContext;
import se.datadosen.milenix.MileNixFrame;
import se.datadosen.milenix.PluginContext;

/**
 * The start: a plain stand-in for the host application that loads the plug-in. Its window has an
 * Import menu, and its explorer's current folder is the folder named on the command line; with none
 * named, no project is loaded.
 */
public class Example extends MileNixFrame implements PluginContext, MileNixContext, Explorer {

  final JMenu importMenu = new JMenu("Import");
  private File folder;

  public Example(File folder) {
    super("Host application");
    this.folder = folder;
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(importMenu);
    setJMenuBar(menuBar);
    setSize(500, 300);
    new FacebookImporterPlugin().init(this);
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> {
      Example host = new Example(args.length > 0 ? new File(args[0]) : null);
      host.setDefaultCloseOperation(EXIT_ON_CLOSE);
      host.setVisible(true);
    });
  }

  /**
   * Asks for the new project's folder; false when that is cancelled.
   */
  @Override
  public boolean newProject() {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showDialog(this, "New project") != JFileChooser.APPROVE_OPTION) {
      return false;
    }
    folder = chooser.getSelectedFile();
    return true;
  }

  @Override
  public MileNixContext getMileNixContext() {
    return this;
  }

  @Override
  public void addImportAction(Action action) {
    importMenu.add(action);
  }

  @Override
  public MileNixFrame getFrame() {
    return this;
  }

  @Override
  public Explorer getExplorer() {
    return this;
  }

  @Override
  public boolean isProjectLoaded() {
    return folder != null;
  }

  @Override
  public Folder getCurrentFolder() {
    return () -> folder;
  }
}
