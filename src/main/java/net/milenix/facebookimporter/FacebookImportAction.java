/*
 * Downloads the images selected across visited albums into a target folder, writing each as a JPEG
 * carrying title, description and date as XMP. The constructor checks the folder and counts the
 * selection. It then shows a modal progress dialog while an ImportWorker builds a flat work list
 * and runs one RetrieveTask per image on a pool of up to MAX_NUM_THREADS threads. Each task calls
 * downloadImage, which picks the file path, skips existing files, fetches the bytes, saves them
 * through XmpManager and advances progress. Abort cancels the worker and stops the pool; a normal
 * finish clears the lists and closes the importer.
 */
package net.milenix.facebookimporter;

import com.adobe.xmp.XMPDateTime;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPSchemaRegistry;
import com.adobe.xmp.impl.XMPDateTimeImpl;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingWorker;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.sanselan.util.IOUtils;

import se.datadosen.milenix.Icons;
import se.datadosen.milenix.Msg;
import se.datadosen.milenix.Tracer;
import se.datadosen.util.IO;

import us.monoid.json.JSONException;

public class FacebookImportAction {

  private static final int MAX_NUM_THREADS = 10;
  /**
   * Sum of selected images over the selected albums; it sets the progress monitor's total.
   */
  private int imageCount = 0;
  private ArrayList<FacebookAlbum> selectedAlbums;
  /**
   * Filled on the worker thread by generateTodoList and cleared in done.
   */
  private volatile LinkedList<FacebookImage> allSelectedImages = new LinkedList<>();
  private final File targetFolder;
  private final boolean includeFolders;
  /**
   * Static, so each new instance overwrites the importer used by all instances.
   */
  private static FacebookImporter fbImporter;
  private final FacebookProgressMonitor progressMonitor;
  /**
   * Created only in multiThreadedDownload; the abort action stops it with shutdownNow.
   */
  private ExecutorService executor;

  public FacebookImportAction(FacebookImporter parent, JFrame parentFrame, boolean includeFolders, File targetFolder) throws IOException {

    this.includeFolders = includeFolders;
    fbImporter = parent;
    if (!targetFolder.exists()) {
      // mkdir creates only the last directory level; the canWrite check below decides whether the
      // folder is accepted.
      targetFolder.mkdir();
    }
    if (targetFolder.canWrite()) {
      this.targetFolder = targetFolder;
    } else {
      this.targetFolder = null;
      throw new IOException("not a valid or writable directory");
    }
    // Must come before the progress monitor is built, since imageCount is its total.
    calcSelectedImages();
    final ImportWorker importWorker = new ImportWorker();
    progressMonitor = new FacebookProgressMonitor(parent, imageCount, Msg.getString(this, "ui.imageLoading"));
    progressMonitor.setModal(true);
    // Add a custom action to the progressmonitor that cancels the import
    // and closes the dialog
    Action abortAction = new AbstractAction(null, Icons.getIcon("small.abort")) {

      @Override
      public void actionPerformed(ActionEvent ae) {
        // cancel(false) does not interrupt the worker; shutdownNow interrupts the download
        // threads, and done then skips cleanup because the worker is cancelled.
        importWorker.cancel(false);
        executor.shutdownNow();
        progressMonitor.setVisible(false);
      }
    };
    progressMonitor.setAbortAction(abortAction);
    progressMonitor.pack();
    // Started before the modal dialog is shown, because setVisible(true) blocks until the dialog
    // is hidden by abort or by done.
    importWorker.execute();
    progressMonitor.setVisible(true);
  }

  private void calcSelectedImages() {
    selectedAlbums = new ArrayList<>();
    // iterate over the hashmap and walk through all existing albums
    for (Map.Entry<String, FacebookAlbum> entrySet : fbImporter.facebookAlbums.entrySet()) {
      FacebookAlbum fbAlbum = entrySet.getValue();
      // An album counts only if it was visited and has at least one selected image.
      if (fbAlbum.wasVisited() && fbAlbum.numImagesSelected() > 0) {
        imageCount += fbAlbum.numImagesSelected();
        selectedAlbums.add(fbAlbum);
      }
    }
  }

  private void generateTodoList() {
    for (FacebookAlbum selectedAlbum : selectedAlbums) {
      for (FacebookImage fbImage : selectedAlbum.getSelectedImages()) {
        allSelectedImages.add(fbImage);
      }
    }
  }

  private void multiThreadedDownload() throws InterruptedException {
    Collection<Callable<File>> tasks = new ArrayList<>();
    for (FacebookImage fbImage : allSelectedImages) {
      tasks.add(new RetrieveTask(fbImage));
    }
    // This is min(MAX_NUM_THREADS, image count), e.g. 25 images give 10 threads and 3 images give
    // 3.
    final int numThreads = allSelectedImages.size() > MAX_NUM_THREADS ? MAX_NUM_THREADS : allSelectedImages.size();
    executor = Executors.newFixedThreadPool(numThreads);
    // invokeAll blocks until every task ends. A task's exception stays in its discarded Future, so
    // one failed image doesn't stop the rest.
    executor.invokeAll(tasks);
    executor.shutdown();
    Tracer.getInstance().trace("Facebook importer imported", new String[]{"fileCount:" + allSelectedImages.size()});

  }

  private File downloadImage(FacebookImage fbImage) throws IOException, ImageReadException, XMPException {
    InputStream is = null;
    File albumFolder = new File(targetFolder, fbImage.getParentAlbum().getUniqueTitle());
    File currentPicFile;
    if (!includeFolders) {
      // Flat layout names the file by Facebook id, e.g. id 12345 becomes 12345.jpg directly in the
      // target folder.
      currentPicFile = new File(targetFolder, fbImage.getId() + ".jpg");
    } else {
      // Rejects unique titles, such as ones containing "..", whose canonical path falls outside
      // the target folder.
      if (!isWithinFolder(targetFolder, albumFolder)) {
        throw new IOException("Album folder " + albumFolder.getName() + " is not located inside " + targetFolder);
      }
      currentPicFile = new File(albumFolder, fbImage.getId() + ".jpg");
    }
    try {
      // An existing file is not downloaded again but still counts toward progress below.
      if (!currentPicFile.exists()) {
        if (!currentPicFile.getParentFile().exists()) {
          currentPicFile.getParentFile().mkdirs();
        }
        is = new BufferedInputStream(fbImage.getImageUrl().openStream());
        byte[] bytes = IOUtils.getInputStreamBytes(is);
        injectMetaData(fbImage, bytes, currentPicFile);
        // The upload date, as milliseconds since the epoch, becomes the file's modification time.
        currentPicFile.setLastModified(fbImage.getFbUploadDateLong());
      }
    } finally {
      if (is != null) {
        is.close();
      }
    }
    // Reached only when no exception was thrown, so a failed image leaves the progress short.
    progressMonitor.incrementProgress();
    return currentPicFile;
  }

  private static boolean isWithinFolder(File base, File child) throws IOException {
    String basePath = base.getCanonicalPath();
    String childPath = child.getCanonicalPath();
    // Adding the separator keeps siblings out. For example, base /a/photos accepts /a/photos/x but
    // not /a/photos2.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return childPath.equals(basePath) || childPath.startsWith(prefix);
  }

  private void injectMetaData(FacebookImage fbImage, byte[] bytes, File destFile) throws XMPException, IOException {
    // A fresh manager per image gives each download thread its own XMPMeta and rewriter.
    XmpManager manager = new XmpManager();
    manager.setTitle(fbImage.getName());
    manager.setDescription(fbImage.getCaption());
    manager.setDate(fbImage.getFbUploadDateString());
    manager.save(bytes, destFile);
  }

  private final class RetrieveTask implements Callable<File> {

    private final FacebookImage fbImage;

    RetrieveTask(FacebookImage fbImage) {
      this.fbImage = fbImage;
    }

    @Override
    public File call() throws JSONException, IOException, ImageReadException, XMPException {
      return downloadImage(fbImage);
    }
  }

  private final class XmpManager {

    private final XMPMeta meta = XMPMetaFactory.create();
    private JpegXmpRewriter rewriter = new JpegXmpRewriter();

    public XmpManager() {
      XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
      try {
        // A failure to register the namespace is only logged and the manager is still built.
        registry.registerNamespace("http://ns.milenix.net/1.0/", "milenix");
      } catch (XMPException ex) {
        Logger.getLogger(XmpManager.class.getName()).log(Level.SEVERE, null, ex);
      }
    }

    private void save(byte jpegBytes[], File dest) throws IOException
    { String newXml;
      try {
        newXml = XMPMetaFactory.serializeToString(meta, null);
      } catch (XMPException ex) {
        throw new IOException(ex);
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      BufferedOutputStream os = new BufferedOutputStream(baos);
      try {
        // On any failure the plain JPEG bytes are written without metadata, so the image is still
        // saved; a failure of that fallback write fails the image.
        rewriter.updateXmpXml(jpegBytes, os, newXml);
        IO.close(os);
        // os is closed first so its buffer is flushed into baos before the bytes are taken.
        IO.writeBytes(baos.toByteArray(), dest);
      } catch (Exception ex) {
        IO.close(os);
        try {
          IO.writeBytes(jpegBytes, dest);
        } catch (IOException ex2) {
          ex2.addSuppressed(ex);
          throw ex2;
        }
        System.err.println("Error appending xmp metadata to " + dest.getName() + ". Metadata skipped. Error was:");
        ex.printStackTrace(System.err);
      }
    }

    public void setTitle(String title) throws XMPException {
      // Stored as the "x-default" entry of dc:title's language alternative.
      meta.setLocalizedText("http://purl.org/dc/elements/1.1/", "dc:title", "", "x-default", title);
    }
    
    public void setDescription(String description) throws XMPException
    { if (description != null)
        meta.setLocalizedText("http://purl.org/dc/elements/1.1/", "dc:description", "", "x-default", description);
      else
        meta.deleteProperty("http://purl.org/dc/elements/1.1/", "dc:description");
    }
    
    public void setDate(String date) throws XMPException
    {
      // The string is parsed as an XMP date, and one it can't parse raises XMPException, which
      // fails that image.
      XMPDateTime dtime = new XMPDateTimeImpl(date);
      meta.setPropertyDate("http://purl.org/dc/elements/1.1/", "dc:date", dtime);
    }
  }

  private class ImportWorker extends SwingWorker<Void, Object> {

    @Override
    public void done() {
      // Runs on the event thread after doInBackground ends, is cancelled or throws. Hiding the
      // dialog unblocks the constructor.
      progressMonitor.setVisible(false);
      if (!isCancelled()) {
        selectedAlbums.clear();
        allSelectedImages.clear();
        fbImporter.close();
      }
    }

    @Override
    protected Void doInBackground() throws InterruptedException {
      // The work list must exist before the download tasks are built from it.
      generateTodoList();
      multiThreadedDownload();
      return null;
    }
  }
}
