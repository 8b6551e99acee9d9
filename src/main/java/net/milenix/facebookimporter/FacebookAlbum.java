/*
 * Holds one album's images as they load and a public list of selected images that
 * FacebookImage.detectStateChange keeps current. The expected count is fixed at construction.
 * Full-population and select-all checks compare against that count, not against what has loaded.
 */
package net.milenix.facebookimporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class FacebookAlbum {

  private final String albumTitle;
  /**
   * Starts equal to the title and may be replaced; the import uses it as the album's folder name.
   */
  private String uniqueTitle;
  private final long id;
  private final int imageAmount;
  private boolean visited = false;
  private final ArrayList<FacebookImage> images;
  /**
   * Public and mutated directly by FacebookImage when an image's selection actually changes.
   */
  public final ArrayList<FacebookImage> selectedImages;
  private final FacebookImporter importer;

  public FacebookAlbum(String title, long id, int imageAmount, FacebookImporter parent) {
    albumTitle = title;
    uniqueTitle = title;
    this.id = id;
    this.imageAmount = imageAmount;
    importer = parent;
    images = new ArrayList<FacebookImage>();
    selectedImages = new ArrayList<FacebookImage>();
  }

  public FacebookImporter getImporterParent() {
    return importer;
  }

  /**
   * Adds the image at the end.
   */
  public void addImage(FacebookImage fbImage) {
    // The parent is linked before the image is listed, so a later setSelected can reach this
    // album's selectedImages and importer.
    fbImage.setParent(this);
    synchronized (images) {
      images.add(fbImage);
    }
  }

  public FacebookImage getImage(int imageNum) {
    return images.get(imageNum);
  }

  public String getAlbumTitle() {
    return albumTitle;
  }

  public long getAlbumId() {
    return id;
  }

  /**
   * Returns the expected count from the constructor; getAmountImagesLoaded gives the number
   * actually added.
   */
  public int getImageCount() {
    return imageAmount;
  }

  public int getAmountImagesLoaded() {
    return images.size();
  }

  public void setVisited() {
    visited = true;
  }

  public boolean wasVisited() {
    return visited;
  }

  public boolean isFullyPopulated() {
    return images.size() == imageAmount;
  }

  public int numImagesSelected() {
    return selectedImages.size();
  }

  public ArrayList<FacebookImage> getSelectedImages() {
    return selectedImages;
  }

  public String getUniqueTitle() {
    return uniqueTitle;
  }

  public void setUniqueTitle(String uniqueTitle) {
    this.uniqueTitle = uniqueTitle;
  }

  public boolean isSelectAll() {
    // True only when every expected image is selected. For example, 10 expected with 10 selected
    // gives true, and 10 expected with 9 gives false.
    return (imageAmount == selectedImages.size());
  }

  public void setSelectAll(boolean bool) {
    // Does nothing until all expected images have loaded, so a partly loaded album can't be
    // bulk-selected or bulk-cleared.
    if (images.size() == imageAmount) {
      for (FacebookImage image : images) {
        image.setSelected(bool);
      }
    }
  }

  public void sortImagesById() {
    Collections.sort(images,
            new Comparator<FacebookImage>() {
              @Override
              public int compare(FacebookImage t, FacebookImage t1) {
                // Subtraction comparator giving ascending internalId order, e.g. ids 3 and 7 give
                // -4, so 3 sorts first.
                return t.getInternalId() - t1.getInternalId();
              }
            });
  }
}
