/*
 * Per-image state: Facebook id, position in the album, URL, icon and metadata that the import
 * writes into XMP. Changing the selection also updates the parent album's selectedImages, the
 * importer's imagesSelected counter and its import button. setParent (done by
 * FacebookAlbum.addImage) must come before any setSelected that changes the value.
 */
package net.milenix.facebookimporter;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Represents a single image to download. Its parent album is referred.
 * Also provides image information such as name and caption and upload date.
 */
class FacebookImage {

  private final long id;

  // the internal image number in the respective album
  private int internalId = 0;

  private FacebookAlbum parent;
  private boolean selected = false;
  /**
   * Platform line separator; setFacebookString splits on it, so a text using another separator is
   * kept whole as the caption.
   */
  private static final String NEW_LINE = System.getProperty("line.separator");

  private ImageIcon nodeicon;

  private URL imageUrl = null;

  //image meta info
  private String fbName = "";
  private String fbCaption = "";
  private long fbUploadDateLong = 0L;
  private String fbUploadDateString = "";
  private String[] fbLocationData;

  public FacebookImage(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public String getImageLabel() {
    // Two spaces then the number, e.g. internalId 7 gives "  7".
    return "  " + internalId;
  }

  public int getInternalId() {
    return internalId;
  }

  public synchronized void setInternalId(int internalId) {
    this.internalId = internalId;
  }

  public FacebookAlbum getParentAlbum() {
    return parent;
  }

  public void setParent(FacebookAlbum parent) {
    this.parent = parent;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    // Must run before the assignment because it compares the old value with the new one.
    detectStateChange(selected);
    this.selected = selected;
  }

  public String getName() {
    return fbName;
  }

  public String getCaption() {
    return fbCaption;
  }
  
  public void setFacebookString(String fbString) {
    // With limit 2 only the first separator splits. For example, "Sunset", separator, "Beach",
    // separator, "Day" gives the name "Sunset" and the caption "Beach", separator, "Day".
    if (fbString.contains(NEW_LINE)) {
      String[] allInfo = fbString.split(NEW_LINE,2);
      fbName = allInfo[0];
      fbCaption = allInfo[1];
    } else {
      // With no separator the whole text becomes the caption and the name keeps its previous
      // value, initially "".
      fbCaption = fbString;
    }
  }

  public URL getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(URL imageUrl) {
    this.imageUrl = imageUrl;
  }

  public long getFbUploadDateLong() {
    return fbUploadDateLong;
  }

  public void setFbUploadDateLong(long fbUploadDate) {
    this.fbUploadDateLong = fbUploadDate;
  }

  public void setFbUploadDateString(String date) {
    this.fbUploadDateString = date;
  }
  
  public String getFbUploadDateString() {
    return fbUploadDateString;
  }

  public String[] getFbLocationData() {
    return fbLocationData;
  }

  public void setFbLocationData(String[] fbLocationData) {
    this.fbLocationData = fbLocationData;
  }

  private void detectStateChange(boolean selected) {
    // A repeated call with the same value changes nothing, so the counter and list never count an
    // image twice.
    if (this.selected != selected) {
      if (selected) {
        parent.getImporterParent().imagesSelected++;
        parent.selectedImages.add(this);
      } else {
        parent.getImporterParent().imagesSelected--;
        parent.selectedImages.remove(this);
      }
      // Refreshed once per real change, after the counter is updated.
      parent.getImporterParent().updateImportButton();
    }
  }

  public ImageIcon getNodeicon() {
    return nodeicon;
  }

  public void setNodeicon(ImageIcon nodeicon) {
    this.nodeicon = nodeicon;
  }

}
