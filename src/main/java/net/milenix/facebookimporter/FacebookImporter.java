package net.milenix.facebookimporter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.milenix.browser.WebViewBrowser;
import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.sanselan.util.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.EventTarget;

import se.datadosen.milenix.Config;
import se.datadosen.milenix.MileNixContext;
import se.datadosen.milenix.Msg;
import se.datadosen.milenix.Tracer;
import se.datadosen.util.Debug;

import us.monoid.json.JSONArray;
import us.monoid.json.JSONException;
import us.monoid.json.JSONObject;
import us.monoid.web.Resty;

public class FacebookImporter extends JDialog implements TreeSelectionListener {

    private URL treeRequest;
    public static final File tempDir = new File(System.getProperty("java.io.tmpdir"), "fbImporter");
    private final ImageIcon defaultImageIcon;
    private String accessToken = "";
    // Settings that point Facebook's addresses elsewhere, e.g. at a stand-in on this machine
    private static final String FACEBOOK = System.getProperty("facebook.url", "https://www.facebook.com");
    private static final String GRAPH = System.getProperty("facebook.graphUrl", "https://graph.facebook.com");
    private static final String INITIAL_REQUEST = FACEBOOK + "/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=" + FACEBOOK + "/connect/login_success.html&response_type=token&display=popup&scope=user_photos";
    private static final String TREE_REQUEST = GRAPH + "/me/albums?access_token=";
    private static final String USER_REQUEST = GRAPH + "/me?access_token=";
    private static final int THUMBNAIL_MAX_DIM = 160;
    private static final int MAX_NUM_CAPTION_CHARS = 22;
    public static final int FOLDERICON_MAX_DIM = 16;
    private static final int FOLDER_TREE_ROW_HEIGHT = 20;
    private static final int THUMBNAIL_ROW_GAP = 40;
    private static final int THUMBNAIL_COLUMN_GAP = 40;
    private static final int DIVIDER_LOCATION = 240;
    private static final int SLIDE_BORDER_WIDTH = 2;
    private static final int DIA_BORDER_WIDTH = 10;
    private static final int FACEBOOK_PAGELENGTH = 25;
    private static final int NUMBER_COLUMNS = 3;
    // Weight of each page loading to progressmonitor (one page being 25 images)
    private static final int PAGING_LOAD_WEIGHT = 5;
    private static final Color SLIDE_BGCOLOR = new Color(233, 233, 233);
    private static final Color IMAGE_PANE_BGCOLOR = new Color(199, 199, 199);
    private static final Font CAPTIONS_FONT = new Font("SansSerif", Font.PLAIN, 11);

    private static final int MAX_NUM_THREADS = 12;
    private static final int SCROLL_SPEED = 40;
    private int mainWindowHeight = 700;
    private Object currentSelectedNode;
    private Resty resty;
    private JSONObject rootJson;
    private JSONObject albumJson;
    private JSONArray treeContent;
    private FacebookAlbum currentAlbum;
    public LinkedHashMap<String, FacebookAlbum> facebookAlbums;
    private LinkedList<FBPair> albumJsonQueue;
    private final HashMap<String, HashMap<Integer, JPanel>> thumbnailPanels;
    private int[][] thumbSizes;
    private JTree folderTree = new JTree();
    private DefaultMutableTreeNode top;
    private final WebViewBrowser browser;

    // set up the cookie manager to store the cookies globally
    CookieManager cookieManager = new CookieManager();
    private FacebookWorker fbWorker;
    // Albums whose load has started and not yet ended, so that selecting one again starts no second load
    private final HashSet<FacebookAlbum> albumsLoading = new HashSet<>();
    // One album loads at a time: the loads share thumbSizes, albumJsonQueue and resty
    private final Semaphore albumLoad = new Semaphore(1, true);
    private final JFrame parent;
    private final MileNixContext context;
    // Keep track of how many images overall are selected
    public int imagesSelected = 0;
    public boolean returnValue = false;

    // Card String identifier
    private static final String BROWSER = "Card with browserPanel";
    private static final String MAIN = "Card with mainPanel";

    private CardLayout cards = new CardLayout();
    private final JPanel motherPanel = new JPanel(cards);
    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private JScrollPane treeScroller = new JScrollPane(folderTree);
    private final LC thumbPanelConstraints = new LC().wrapAfter(1).alignY("bottom").gridGapY("15").insets("10");
    /**
     * Thumbnails wrap after NUMBER_COLUMNS per row, with 40 pixel gaps, aligned to the row bottom.
     */
    private final JPanel imagePanel = new JPanel(new MigLayout("wrap " + NUMBER_COLUMNS + ",gap " + THUMBNAIL_COLUMN_GAP + " " + THUMBNAIL_ROW_GAP, "", "align bottom"));
    private final JButton importButton = new JButton(Msg.getString(this, "ui.importImages", imagesSelected));
    private final JCheckBox includeFolders = new JCheckBox(Msg.getString(this, "ui.includeFolders"), false);
    private final JCheckBox logoutOnClose = new JCheckBox(Msg.getString(this, "ui.logoutExit"), false);
    Action closeAction = new AbstractAction(Msg.get("close")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            close();
        }
    };

    public FacebookImporter(final MileNixContext context) {
        // false makes the dialog modeless, so the main window stays usable while importing.
        super(context.getFrame(), false);

        setTitle(Msg.getString(this, "ui.mainTitle"));

        // Use our own cookie manager so the session cookies can be cleared on logout
        CookieHandler.setDefault(cookieManager);
        try {
            defaultImageIcon = new ImageIcon(new File(Config.getConfig().progDir, "res/image.png").toURI().toURL());
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }

        this.context = context;
        parent = context.getFrame();

        addWindowListener(new FbWindowListener());

        // Check if the window is high enough
        int screenHeight = parent.getGraphicsConfiguration().getBounds().height;
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(parent.getGraphicsConfiguration());
        // Usable height excludes screen insets such as taskbars, e.g. 1080 - 40 = 1040.
        int maxHeight = screenHeight - (screenInsets.top + screenInsets.bottom);

        if (mainWindowHeight > maxHeight) {
            mainWindowHeight = maxHeight;
        }

        // Register the escape key
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JComponent pane = getLayeredPane();
        pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

        thumbnailPanels = new HashMap<>();

        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // Setup the facebook WebView
        browser = getFacebookBrowser();

        // Add swing components to the respective panels and add with the layout manager
        motherPanel.add(browser.getView(), BROWSER);
        motherPanel.add(mainPanel, MAIN);
        setupImporterUI();
        add(motherPanel);

        pack();
        setLocationRelativeTo(parent);

        Preferences prefs = Preferences.userNodeForPackage(FacebookImporter.class);
        int w = prefs.getInt("window.width", -1);
        int h = prefs.getInt("window.height", -1);
        if (w != -1 && h != -1) {
            setSize(w, h);
        }

        // Applied after restoring the saved size, so a size saved on a taller screen is cut to the
        // current usable height.
        if (getHeight() > maxHeight) {
            setSize(getWidth(), maxHeight);
            validate();
        }

    }

    /**
     * Attempts to load the facebook dialog if no access token has been found.
     * 
     * @return the current return value
     * @throws IOException 
     */
    public boolean openDialog() throws IOException {

        // Check if we have already obtained an access token (importer being reopened)
        if (accessToken.isEmpty()) {
            // Open the facebook OAuth dialog
            cards.show(motherPanel, BROWSER);
            setVisible(true);
            browser.load(INITIAL_REQUEST);
        } else {
            // Import possible without FB OAuth dialog
            cards.show(motherPanel, MAIN);
            setVisible(true);
        }

        return returnValue;
    }

    /**
     * 
     * @return returns an instance of WebViewBrowser after setting up an event
     * listener to check when the window is closed or cancelled
     */
    private WebViewBrowser getFacebookBrowser() {

        final WebViewBrowser browser = new WebViewBrowser();

        // Detect when close button or cancel button is clicked
        Platform.runLater(() -> {

            browser.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {

                @Override
                public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {

                    if (newState == Worker.State.SUCCEEDED) {

                        Document doc = browser.getDocument();
                        Element el = doc.getElementById("u_0_3");

                        if (el != null) {
                            ((EventTarget) el).addEventListener("click", evt -> {
                             browser.stop();
                             SwingUtilities.invokeLater(() -> {
                                    close();
                                });
                             }, true);
                        }
                        String answer = browser.getLocation();

                        // Facebook login was successful
                        if (answer.contains("#access_token")) {
                            // Access token has been aquired
                            accessToken = answer.substring(answer.indexOf("=") + 1, answer.indexOf("&"));
                            browser.stop();

                            SwingUtilities.invokeLater(() -> {

                                cards.show(motherPanel, MAIN);

                                setupFolderTree();
                                
                                // Three steps: one after initiateRequest, one after getAlbums, and
                                // the last one in InitialWorker.done.
                                FacebookProgressMonitor pm = new FacebookProgressMonitor(FacebookImporter.this, 3, Msg.getString(this, "ui.initialLoading"));

                                InitialWorker initialLoader = new InitialWorker(pm);
                                initialLoader.execute();
                            });
                        }
                    }
                }
            });
        });
        return browser;
    }

    /**
     * If the user logged in successfully once, the App is granted access to the accound and a 
     * new JSONObject to get authorised for a request can be obtained. This is done here.
     */
    private void initiateRequest() throws URISyntaxException, IOException, JSONException {
        // Create the main request JSONObject

        resty = new Resty();
        JSONObject userData = resty.json(new URL(USER_REQUEST + accessToken).toURI()).object();

        // Set the username to the dialog title
        setTitle(Msg.getString(this, "ui.mainTitle") + " - " + userData.getString("name"));

        treeRequest = new URL(TREE_REQUEST + accessToken);
        rootJson = resty.json(treeRequest.toURI()).object();

        // Extract all album data objects
        treeContent = rootJson.getJSONArray("data");

    }

    /**
     * To create the folder tree the JSONArray has to be processed and all objects within
     * turned into FacebookAlbums. Using a map locally ensures that each album title is
     * unique (albums with the same title will be counted "Albumname 2" etc.)
     * 
     * @return map of facebookAlbum objects
     * @throws JSONException
     */
    private LinkedHashMap<String, FacebookAlbum> getAlbums() throws JSONException {

        // Local map ensures the albums will have unique titles
        // LinkedHashMap to process albums in the order they are retrieved
        LinkedHashMap<String, FacebookAlbum> fbAlbums = new LinkedHashMap<>();
        int counter = 1;

        if (treeContent != null) {
            for (int i = 0; i < treeContent.length(); i++) {
                JSONObject currentAlbumJSON = treeContent.getJSONObject(i);
                if (currentAlbumJSON != null) {
                    String currentAlbumTitle = "No Title";

                    if (!currentAlbumJSON.isNull("name")) {
                        currentAlbumTitle = currentAlbumJSON.getString("name");
                    }

                    long albumID = 0;

                    if (!currentAlbumJSON.isNull("id")) {
                        albumID = currentAlbumJSON.getLong("id");
                    }

                    int albumCount = 0;

                    if (!currentAlbumJSON.isNull("count")) {
                        albumCount = currentAlbumJSON.getInt("count");
                    }
                    // Don't add album if we don't have all information
                    if (albumID == 0 || albumCount == 0) {
                        continue;
                    }

                    FacebookAlbum fbAlbum = new FacebookAlbum(currentAlbumTitle, albumID, albumCount, FacebookImporter.this);

                    // If the album has the same title as another one, increase number and append to title
                    if (fbAlbums.containsKey(currentAlbumTitle)) {
                        // One counter is shared by all duplicate titles and is pre-incremented
                        // from 1. For "Trip", "Trip", "Party", "Party" this gives "Trip", "Trip
                        // 2", "Party", "Party 3".
                        currentAlbumTitle = currentAlbumTitle.concat(" " + ++counter);
                        fbAlbum.setUniqueTitle(currentAlbumTitle);
                    }
                    fbAlbums.put(currentAlbumTitle, fbAlbum);
                }
            }
        }
        return fbAlbums;
    }

    /**
     * Creates the UI for the importer.
     */
    private void setupImporterUI() {

        // Set background color for ImagePanel
        imagePanel.setBackground(IMAGE_PANE_BGCOLOR);
        //Set border to create empty space around panel
        imagePanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        JScrollPane imageView = new JScrollPane(imagePanel);
        imageView.getVerticalScrollBar().setUnitIncrement(SCROLL_SPEED);
        // Create matte border to the right of image view to distinguish it from folder tree
        imageView.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, IMAGE_PANE_BGCOLOR));
        imageView.setPreferredSize(new Dimension(712, mainWindowHeight));

        treeScroller.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, IMAGE_PANE_BGCOLOR));
        treeScroller.setPreferredSize(new Dimension(250, mainWindowHeight));

        setupBottomPanel();

        // The button is disabled until user has selected an image
        importButton.setEnabled(false);

        // Set as the central JButton proposal
        getRootPane().setDefaultButton(importButton);

        importButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    new FacebookImportAction(FacebookImporter.this, parent, includeFolders.isSelected(), context.getExplorer().getCurrentFolder().getFile());
                } catch (IOException ex) {
                    Logger.getLogger(FacebookImporter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroller, imageView);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerLocation(DIVIDER_LOCATION);
        mainPanel.add(splitPane, BorderLayout.CENTER);
        mainPanel.validate();
    }

    private void setupBottomPanel() {
        Box optionsPanel = Box.createHorizontalBox();
        optionsPanel.add(includeFolders);
        optionsPanel.add(logoutOnClose);

        optionsPanel.add(Box.createGlue());
        optionsPanel.add(new JButton(closeAction));
        optionsPanel.add(importButton);

        optionsPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        mainPanel.add(optionsPanel, BorderLayout.SOUTH);
    }

    /**
     * Takes the current node in the JTree, checks if it has already been loaded and shows its
     * content in the right panel. If it hasn't been loaded, a new SwingWorker is created and
     * the UI for the image panel is created.
     */
    @Override
    public void valueChanged(TreeSelectionEvent tse) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) folderTree.getLastSelectedPathComponent();
        if (node == null) {
            return;
        }
        currentSelectedNode = node.getUserObject();

        validateTreeNode(currentSelectedNode);
    }

    /**
     * Checks if a FacebookAlbum or a FacebookImage has been planted onto the treeNode and
     * acts accordingly.
     *
     * @param currentNode
     */
    private void validateTreeNode(Object currentNode) {
        // If the node is a FacebookAlbum, check if thumbnails are already available
        if (currentNode instanceof FacebookAlbum) {
            //Retrieve the folder node to add the images to
            DefaultMutableTreeNode currentFolderNode = (DefaultMutableTreeNode) folderTree.getSelectionPath().getPathComponent(1);
            currentAlbum = (FacebookAlbum) currentNode;

            imagePanel.removeAll();
            imagePanel.updateUI();

            // wasVisited is set only in FacebookWorker.done after a successful load. An album that
            // is still loading is not loaded again; what it has loaded so far is shown.
            if (!currentAlbum.wasVisited() && albumsLoading.add(currentAlbum)) {
                try {
                    int currentAlbumLength = currentAlbum.getImageCount();
                    // Set the queue length, currentAlbumLength is incremented with the number of PAGING_LOAD_WEIGHT being added
                    int pMonQueueLength = currentAlbumLength > FACEBOOK_PAGELENGTH ? currentAlbumLength + ((int) (Math.ceil((double) currentAlbumLength / FACEBOOK_PAGELENGTH)) * PAGING_LOAD_WEIGHT) : currentAlbumLength;
                    FacebookProgressMonitor progressMonitor = new FacebookProgressMonitor(this, pMonQueueLength * 2, Msg.getString(this, "ui.loading") + " " + currentAlbum.getUniqueTitle());

                    fbWorker = new FacebookWorker(
                            currentAlbum,
                            currentFolderNode,
                            progressMonitor);
                    fbWorker.execute();
                } catch (NullPointerException ex) {
                    Logger.getLogger(FacebookImporter.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                // Images have been loaded, or are loading: show those loaded so far
                showAlbumThumbnails(currentAlbum);
            }
        } else if (currentNode instanceof FacebookImage) {
            // if the selected node is a FacebookImage
            FacebookImage currentImage = (FacebookImage) currentNode;

            // If the FacebookImage is not part of the current displayed FacebookAlbum
            if (currentAlbum != null && currentImage.getParentAlbum() != currentAlbum) {
                imagePanel.removeAll();
                imagePanel.updateUI();
                currentAlbum = currentImage.getParentAlbum();
                showAlbumThumbnails(currentAlbum);
            }
        }
    }

    /**
     * Creates the tree on the left and therefore is only called once
     */
    private void setupFolderTree() {
        top = new DefaultMutableTreeNode(Msg.getString(this, "ui.treeTitle"));
        // Replaces the placeholder tree from field initialisation. setViewportView below puts this
        // new tree into the scroller.
        folderTree = new JTree(top);
        // set height manually for the nodes to beautifully display the folder icon
        folderTree.setRowHeight(FOLDER_TREE_ROW_HEIGHT);
        folderTree.setCellRenderer(new FacebookTreeCellRenderer());
        folderTree.setCellEditor(new FacebookNodeEditor(folderTree, thumbnailPanels));
        folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        folderTree.addTreeSelectionListener(this);
        folderTree.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        folderTree.setEditable(true);
        folderTree.setBackground(SystemColor.text);
        // Set the root folder selected
        folderTree.setSelectionPath(folderTree.getPathForRow(0));
        folderTree.addKeyListener(new TreeKeyListener());
        folderTree.requestFocus();
        treeScroller.setViewportView(folderTree);
    }

    /**
     * Iterates of the facebookAlbums LinkedHashMap and adds a new MutableTreeNode to the tree.
     *
     * @param root
     */
    private void createFolderNodes(DefaultMutableTreeNode root) {

        // Fill the tree with folder nodes
        for (Map.Entry<String, FacebookAlbum> entrySet : facebookAlbums.entrySet()) {
            root.add(new DefaultMutableTreeNode(entrySet.getValue()));
        }
        // Notifies expansion listeners that the root row was expanded after the album nodes were
        // added.
        folderTree.fireTreeExpanded(folderTree.getPathForRow(0));
    }

    /**
     * Adds image nodes to tree, only gets called when the FacebookAlbum the nodes should be added to has
     * been fully loaded.
     *
     * @param root
     * @param fbAlbum
     */
    private void createImageNodes(DefaultMutableTreeNode root, FacebookAlbum fbAlbum) {

        // Sorting by id fixes the order of the image nodes whichever pool thread added each image
        // first.
        fbAlbum.sortImagesById();

        // Fill the tree with images
        for (int i = 0; i < fbAlbum.getAmountImagesLoaded(); i++) {
            calcFolderIcon(fbAlbum.getImage(i));
            root.add(new DefaultMutableTreeNode(fbAlbum.getImage(i)));
        }
    }

    /**
     * Checks if a paging element is available and eventually processes the data to retrieve
     * the whole album.
     * 
     * @param pagingData
     * @param result
     * @throws JSONException
     * @throws MalformedURLException
     * @throws IOException
     * @throws URISyntaxException 
     */
    private ArrayList<JSONArray> getNextPages(JSONObject pagingData, ArrayList<JSONArray> result, FacebookProgressMonitor pMon) throws JSONException, MalformedURLException, IOException, URISyntaxException {
        // Follows "next" links recursively, one level per page, and appends each page's "data"
        // array to the same list that was passed in. A page without a "paging" object makes
        // getJSONObject throw.
        if (pagingData.has("next")) {
            URL nextPage = new URL(pagingData.getString("next"));
            JSONObject nextJson = resty.json(nextPage.toURI()).object();
            JSONArray nextPageArray = nextJson.getJSONArray("data");
            result.add(nextPageArray);
            JSONObject nextPagingData = nextJson.getJSONObject("paging");
            // Add the fact that we loaded a page with PAGING_LOAD_WEIGHT images to the progressbar
            pMon.incrementProgressBy(PAGING_LOAD_WEIGHT);
            getNextPages(nextPagingData, result, pMon);
        }
        return result;
    }

    /**
     * Creates a linked list with index and JSON pairs which should be placed in the order
     * facebook returns the fetched pages for consistent image numbering.
     *
     * @param albumContent
     * @param albumSize
     * @throws JSONException
     */
    private void createAlbumQueue(ArrayList<JSONArray> albumContent, int albumSize) throws JSONException {
        albumJsonQueue = new LinkedList<>();
        // Save the image dimensions, used to size the placeholder thumbnails and the folder icons
        thumbSizes = new int[albumSize][2];
        int albumCounter = 0;
        for (JSONArray pageContent : albumContent) {
            for (int i = 0; i < pageContent.length(); i++) {
                final JSONObject currentObject = pageContent.getJSONObject(i);
                // Save the thumbnail dimensions
                thumbSizes[albumCounter][0] = currentObject.getInt("width");
                thumbSizes[albumCounter][1] = currentObject.getInt("height");
                // Indexes are 1-based through pre-increment, so the first image gets 1. They match
                // the thumbnailPanels keys (i + 1) and the "- 1" used when reading thumbSizes in
                // calcFolderIcon. thumbSizes has getImageCount() rows, so the pages must not
                // contain more entries than the album's count, or this throws
                // ArrayIndexOutOfBoundsException.
                albumJsonQueue.add(new FBPair(++albumCounter, currentObject));
            }
        }
    }

    /**
     * Creates a facebook album with all images.
     * 
     * @param fbAlbum
     * @param albumDir
     * @param pMonitor
     * @throws JSONException
     * @throws MalformedURLException
     * @throws IOException
     * @throws InterruptedException
     * @throws ExecutionException 
     */
    private void generateAlbum(FacebookAlbum fbAlbum, final File albumDir, FacebookProgressMonitor pMonitor) throws JSONException, MalformedURLException, IOException, InterruptedException, ExecutionException {

        Collection<Callable<FacebookImage>> tasks = new ArrayList<>();

        // One task per queued pair. A task does not own a specific pair; each one pops the next
        // pair from the shared queue when it runs, so an image's internal id comes from queue
        // order, not from task order. The size read here is stable because no task starts before
        // invokeAll.
        for (int i = 0; i < albumJsonQueue.size(); i++) {
            tasks.add(new RetrieveTask(albumJsonQueue, albumDir, fbAlbum, pMonitor));
        }
        // If 12 or more images in album we need 12 threads, else the amount of threads is equal to the amount of images
        int numThreads = fbAlbum.getImageCount() > MAX_NUM_THREADS ? MAX_NUM_THREADS : fbAlbum.getImageCount();

        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        // invokeAll blocks until every task has finished. The returned futures are discarded, so
        // an exception in one image's task does not stop the others and is not rethrown here.
        executor.invokeAll(tasks);
        executor.shutdown();
    }

    private final class RetrieveTask implements Callable<FacebookImage> {

        private final LinkedList<FBPair> albumJsonList;
        private final File albumDir;
        private final FacebookAlbum fbAlbum;
        private final FacebookProgressMonitor pMonitor;

        RetrieveTask(LinkedList<FBPair> albumJsonList, File albumDir, FacebookAlbum fbAlbum, FacebookProgressMonitor pMonitor) {
            this.albumJsonList = albumJsonList;
            this.albumDir = albumDir;
            this.fbAlbum = fbAlbum;
            this.pMonitor = pMonitor;
        }

        @Override
        public FacebookImage call() throws JSONException, IOException, MalformedURLException, ParseException {
            return retrieveImageFromURL(albumJsonList, albumDir, fbAlbum, pMonitor);
        }
    }

    /**
     * Eventually retrieves a facebook image.
     *
     * @param albumJsonList
     * @param albumDir
     * @throws JSONException
     * @throws MalformedURLException
     * @throws IOException
     */
    private FacebookImage retrieveImageFromURL(final LinkedList<FBPair> albumJsonList, final File albumDir, final FacebookAlbum fbAlbum, final FacebookProgressMonitor progressMonitor) throws JSONException, MalformedURLException, IOException, ParseException {

        FBPair pair;

        // Queue which is used as a placeholder for each image workload
        synchronized (albumJsonList) {
            // Pool threads share this LinkedList, so removal must be synchronized. The number of
            // tasks equals the queue length, so removeFirst never finds the queue empty.
            pair = albumJsonList.removeFirst();
        }

        FacebookImage fbImage = new FacebookImage(pair.facebookImageJSON.getLong("id"));
        fbImage.setInternalId(pair.index);
        fbAlbum.addImage(fbImage);

        // Retrieve the metadata from the current JSON file, will be available for all requests
        getMetaData(pair.facebookImageJSON, fbImage);

        // Obtain the thumbnail and the original image's URL off of the object
        URL thumbnailURL = getImageURLs(pair.facebookImageJSON, fbImage);

        InputStream is = null;
        // Download the thumbnail unless it is already stored in the album directory
        File currentPicFile = new File(albumDir, fbImage.getId() + ".jpg");
        // Thumbnails are cached in the temp directory by image id, so reopening an album or a
        // later session skips the download.
        if (!currentPicFile.exists()) {
            is = new BufferedInputStream(thumbnailURL.openStream());
            // Request has been successful, save
            IOUtils.putInputStreamToFile(is, currentPicFile);
        }
        if (is != null) {
            is.close();
        }

        finalizeThumbnail(fbImage, albumDir);
        progressMonitor.incrementProgress();

        return fbImage;
    }

    /**
     * Method to retrieve the metadata from facebook and inject it into the FacebookImage
     * for later use.
     *
     * @param currentPic
     * @param fbImage
     * @throws JSONException
     */
    private void getMetaData(JSONObject currentPic, FacebookImage fbImage) throws JSONException, ParseException {

        if (!currentPic.isNull("name")) {
            fbImage.setFacebookString(currentPic.getString("name"));
        }

        // Facebook returns the time in something like "2010-12-25T22:19:32+0000"
        // That requires a special format to parse it in
        if (!currentPic.isNull("created_time")) {
            String s = currentPic.getString("created_time");
            fbImage.setFbUploadDateString(s);
            // A new SimpleDateFormat is built per call because instances are not thread-safe and
            // this runs on pool threads. "kk" is the 1-24 hour field and "Z" accepts offsets such
            // as "+0000".
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ssZ").parse(s);
            fbImage.setFbUploadDateLong(date.getTime());
        }

        if (!currentPic.isNull("backdated_time")) {
        }

        if (!currentPic.isNull("place")) {
            JSONObject locationData = currentPic.getJSONObject("place");
            // Values are stored in the alphabetical order of the keys present, so what each slot
            // holds depends on which keys the place object contains.
            String[] locData = new String[locationData.length()];
            Iterator<String> it = locationData.sortedKeys();
            for (int i = 0; i < locationData.length(); i++) {
                locData[i] = locationData.getString(it.next());
            }
            fbImage.setFbLocationData(locData);
        }
    }

    /**
     * Returns an URL with the medium-sized thumbnail, the original image's URL is directly
     * injected into the FacebookImage.
     *
     * @param currentPic
     * @param fbImage
     * @return
     * @throws JSONException
     * @throws MalformedURLException
     */
    private URL getImageURLs(JSONObject currentPic, FacebookImage fbImage) throws JSONException, MalformedURLException {
        // Get the image url, apply layering of JSONObjects to get source
        JSONArray thumbnails = currentPic.getJSONArray("images");

        JSONObject smallestThumb;

        // Just to make sure we can get a thumbnail
        if (thumbnails.length() > 1) {
            // Obtain the second smallest (medium-sized) thumbnail version
            smallestThumb = thumbnails.getJSONObject(thumbnails.length() - 2);
        } else if (thumbnails.length() == 1) {
            // Only one thumbnail, use that
            smallestThumb = thumbnails.getJSONObject(thumbnails.length() - 1);
        } else {
            throw new JSONException("JSONException");
        }
        // Save the original image's URL
        fbImage.setImageUrl(new URL(thumbnails.getJSONObject(0).getString("source")));
        // Return the URL to the to-be-downloaded thumbnail
        return new URL(smallestThumb.get("source").toString());
    }

    /**
     * Creates a resized Icon to be used as an image thumbnail.
     *
     * @param albumDir
     * @param fbImage - the current image create the icon for
     * @return
     */
    private Image resizeIcon(File albumDir, FacebookImage fbImage) {

        // Load the image from disk into a suitable format and calculate the ratio
        ImageIcon imageIcon = new ImageIcon(albumDir.toString() + File.separator + fbImage.getId() + ".jpg");
        // Landscape images get a width of 160, other images get a height of 160. Example: 320x240
        // gives a ratio of 1.33 and a 160x120 thumbnail; 240x320 gives 0.75 and 120x160.
        double aspectRatio = (double) imageIcon.getIconWidth() / imageIcon.getIconHeight();
        Image img = imageIcon.getImage();
        Image newThumbImg;

        if (aspectRatio > 1) {
            // If the thumbnail is in landscape mode
            int newThumbHeight = (int) (THUMBNAIL_MAX_DIM / aspectRatio);
            newThumbImg = img.getScaledInstance(THUMBNAIL_MAX_DIM, newThumbHeight, Image.SCALE_SMOOTH);
        } else {
            // Thumbnail has portrait or square layout
            int newThumbWidth = (int) (THUMBNAIL_MAX_DIM * aspectRatio);
            newThumbImg = img.getScaledInstance(newThumbWidth, THUMBNAIL_MAX_DIM, Image.SCALE_SMOOTH);
        }
        return newThumbImg;
    }

    /**
     * Create the folder node icon
     *
     * @param fbImage
     */
    private void calcFolderIcon(FacebookImage fbImage) {

        // internalId is 1-based while thumbSizes rows are 0-based.
        int imageWidth = thumbSizes[fbImage.getInternalId() - 1][0];
        int imageHeight = thumbSizes[fbImage.getInternalId() - 1][1];
        File albumDir = new File(tempDir, "" + fbImage.getParentAlbum().getAlbumId());
        ImageIcon imageIcon = new ImageIcon(albumDir.toString() + File.separator + fbImage.getId() + ".jpg");
        Image img = imageIcon.getImage();
        // Uses the sizes saved from the album JSON rather than the downloaded file. Example:
        // 400x300 gives a 16x12 icon.
        double aspectRatio = (double) imageWidth / imageHeight;
        Image newThumbImg;

        if (aspectRatio > 1) {
            // If the thumbnail is in landscape mode
            int newFolderIconHeight = (int) (FOLDERICON_MAX_DIM / aspectRatio);
            newThumbImg = img.getScaledInstance(FOLDERICON_MAX_DIM, newFolderIconHeight, Image.SCALE_FAST);
        } else {
            // Thumbnail has portrait layout
            int newFolderIconWidth = (int) (FOLDERICON_MAX_DIM * aspectRatio);
            newThumbImg = img.getScaledInstance(newFolderIconWidth, FOLDERICON_MAX_DIM, Image.SCALE_FAST);
        }

        fbImage.setNodeicon(new ImageIcon(newThumbImg));
    }

    /**
     * This method obtains all the PIDs for the requested albums and stores them in a
     * LinkedList. These PIDs are later used to retrieve the data asynchronuously for a
     * faster achievement of this task.
     *
     * @param fbAlbum
     * @throws JSONException
     * @throws IOException
     * @throws URISyntaxException
     * @throws MalformedURLException
     */
    private void fetchAlbumJSONObjects(FacebookAlbum fbAlbum, FacebookProgressMonitor progressMonitor) throws JSONException, IOException, URISyntaxException, MalformedURLException, InterruptedException, ExecutionException {
        long albumID = fbAlbum.getAlbumId();
        // create URL with appropriate request
        URL albumRequest = new URL(GRAPH + "/" + albumID + "/photos?access_token=" + accessToken);

        File albumDir = new File(tempDir, "" + fbAlbum.getAlbumId());

        if (!albumDir.exists()) {
            albumDir.mkdir();
        }

        // This replaces the shared Resty that getNextPages uses for the following page requests.
        resty = new Resty();
        albumJson = resty.json(albumRequest.toURI()).object();

        // Handle paging if more than 25 elements
        JSONObject pagingJson = albumJson.getJSONObject("paging");
        ArrayList<JSONArray> allAlbumJSONs = new ArrayList<>();
        allAlbumJSONs.add(albumJson.getJSONArray("data"));

        // Check if a paging object is present otherwise we can proceed with the album
        if (pagingJson.has("next")) {
            allAlbumJSONs = getNextPages(pagingJson, allAlbumJSONs, progressMonitor);
        }
        createAlbumQueue(allAlbumJSONs, fbAlbum.getImageCount());
    }

    private void finalizeThumbnail(final FacebookImage fbImage, final File albumDir) {

        // The panel must already exist under the album's unique title and this 1-based index, as
        // created by renderDummyAlbum. The component order fixed there is 0 image label, 1
        // caption, 2 checkbox.
        JPanel currentPanel = thumbnailPanels.get(fbImage.getParentAlbum().getUniqueTitle()).get(fbImage.getInternalId());
        JLabel imageLabel = (JLabel) currentPanel.getComponent(0);
        JLabel captionsLabel = (JLabel) currentPanel.getComponent(1);
        JCheckBox imageCheckBox = (JCheckBox) currentPanel.getComponent(2);

        // Load the images and rescale them 
        imageLabel.setIcon(new ImageIcon(resizeIcon(albumDir, fbImage)));
        captionsLabel.setFont(CAPTIONS_FONT);

        // Put the FacebookImage's name, or else its caption, as the label
        if (!fbImage.getName().equals("")) {
            // Titles are cut to the first 22 characters. The name is preferred and the caption is
            // used only when the name is empty.
            int captionLength = fbImage.getName().length() > MAX_NUM_CAPTION_CHARS ? MAX_NUM_CAPTION_CHARS : fbImage.getName().length();
            captionsLabel.setText(fbImage.getName().substring(0, captionLength));
        } else if (!fbImage.getCaption().equals("")) {
            int captionLength = fbImage.getCaption().length() > MAX_NUM_CAPTION_CHARS ? MAX_NUM_CAPTION_CHARS : fbImage.getCaption().length();
            captionsLabel.setText(fbImage.getCaption().substring(0, captionLength));
        }

        imageCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent ce) {
                fbImage.setSelected(imageCheckBox.isSelected());
                folderTree.treeDidChange();
            }
        });

        // Clicking anywhere on the slide toggles the image. Setting the checkbox then fires its
        // change listener, which writes the same state again.
        currentPanel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                fbImage.setSelected(!fbImage.isSelected());
                imageCheckBox.setSelected(fbImage.isSelected());
                folderTree.treeDidChange();
            }
        });
    }

    /**
     * Adds a static image to each album while it is loading to improve UX for
     * larger albums.
     */
    private void renderDummyAlbum(final FacebookAlbum fbAlbum, final FacebookProgressMonitor progressMonitor) throws InterruptedException, InvocationTargetException {
        // Create the img from the ImageIcon
        Image img = defaultImageIcon.getImage();
        String currentAlbumTitle = fbAlbum.getUniqueTitle();
        thumbnailPanels.put(currentAlbumTitle, new HashMap<Integer, JPanel>());

        for (int i = 0; i < fbAlbum.getImageCount(); i++) {

            JPanel thumbPanel = new JPanel(new MigLayout(thumbPanelConstraints, new AC(), new AC()));

            // Create empty caption JLabel and JCheckbox for each panel
            JLabel captionsLabel = new JLabel(" ");
            JCheckBox imageCheckBox = new JCheckBox("" + (i + 1));
            imageCheckBox.setOpaque(false);
            imageCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);

            // Resize dummy image according to target aspect ratio
            Image newImg;
            // thumbSizes rows are 0-based and line up with panel key i + 1. The placeholder
            // therefore already has the final thumbnail's proportions, so the layout does not jump
            // when the real image arrives.
            double aspectRatio = (double) thumbSizes[i][0] / thumbSizes[i][1];

            if (aspectRatio > 1) {
                // If the thumbnail is in landscape mode
                int newThumbHeight = (int) (THUMBNAIL_MAX_DIM / aspectRatio);
                newImg = img.getScaledInstance(THUMBNAIL_MAX_DIM, newThumbHeight, Image.SCALE_FAST);
            } else {
                // Thumbnail has portrait layout
                int newThumbWidth = (int) (THUMBNAIL_MAX_DIM * aspectRatio);
                newImg = img.getScaledInstance(newThumbWidth, THUMBNAIL_MAX_DIM, Image.SCALE_FAST);
            }

            JLabel imageLabel = new JLabel(new ImageIcon(newImg));

            thumbPanel.setBackground(SLIDE_BGCOLOR);

            thumbPanel.add(imageLabel, "align center");
            thumbPanel.add(captionsLabel, "align center");
            thumbPanel.add(imageCheckBox, "align center");

            imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
            imageLabel.setBorder(BorderFactory.createMatteBorder(SLIDE_BORDER_WIDTH, SLIDE_BORDER_WIDTH, SLIDE_BORDER_WIDTH, SLIDE_BORDER_WIDTH, Color.darkGray));
            imageLabel.setOpaque(true);
            imageLabel.setBackground(Color.WHITE);

            // Shown on the event thread, and only while the user has not selected another album
            SwingUtilities.invokeAndWait(() -> {
                if (currentAlbum == fbAlbum) {
                    imagePanel.add(thumbPanel, "align center");
                    imagePanel.updateUI();
                }
            });
            // The key is 1-based to match FBPair.index and FacebookImage.getInternalId.
            thumbnailPanels.get(currentAlbumTitle).put(i + 1, thumbPanel);

            // Add dummy content successful, increase progressBar value by 1
            progressMonitor.incrementProgress();
        }
    }

    /**
     * Retrieves an HashMap with the key being the internal image id and the
     * value a JPanel containing all data to be shown. When the user clicks on
     * an facebookAlbum, the panel has to be retrieved and placed into the right
     * area of the JSplitPane to let the user navigate through the facebookAlbum.
     *
     * @param fbAlbum
     */
    private void showAlbumThumbnails(FacebookAlbum fbAlbum) {
        HashMap<Integer, JPanel> currentAlbumPanels = thumbnailPanels.get(fbAlbum.getUniqueTitle());

        // Panel keys run from 1 up to the number of images loaded.
        for (int i = 1; i <= fbAlbum.getAmountImagesLoaded(); i++) {
            imagePanel.add(currentAlbumPanels.get(i), "align center");
        }
    }

    /**
     * Updates the import button, e.g. if the selected images were
     * changed.
     */
    public void updateImportButton() {
        // Importing is possible only while at least one image is selected.
        importButton.setEnabled(imagesSelected > 0);
        importButton.setText(Msg.getString(this, "ui.importImages", imagesSelected));
    }

    public void close() {

        // If the user's logout check box is selected we need to reset all important parameters to start fresh
        if (logoutOnClose.isSelected()) {
            accessToken = "";
            imagesSelected = 0;
            updateImportButton();
            thumbnailPanels.clear();
            currentAlbum = null;
            imagePanel.removeAll();
            cookieManager.getCookieStore().removeAll();
        }

        Preferences prefs = Preferences.userNodeForPackage(FacebookImporter.class);
        // Read back in the constructor to restore the window size.
        prefs.putInt("window.width", getWidth());
        prefs.putInt("window.height", getHeight());

        setVisible(false);

        // Clear the browser content
        browser.loadContent("<html></html>");

        Tracer.getInstance().trace("Facebook importer closed");
    }

    /**
     * Inner class for facebook data retrieval, implements a SwingWorker for asynchronous
     * fetching and increments the progressMonitor accordingly.
     */
    private class InitialWorker extends SwingWorker<Void, Object> {

        private final FacebookProgressMonitor pMon;

        public InitialWorker(final FacebookProgressMonitor pMon) {
            this.pMon = pMon;
        }

        @Override
        public void done() {

            try {
                // Final step of the three-step initial monitor.
                pMon.incrementProgress();
                pMon.remove();
                get();

                // An empty album list shows an error, but the tree is still built, with only the
                // root node.
                if (facebookAlbums.size() < 1) {
                    Debug.showErrorDialog(parent, new Throwable("Error retrieving Facebook data"));
                }

                createFolderNodes(top);
                cards.show(motherPanel, MAIN);
                
                // Stop and remove previous content
                browser.loadContent("<html></html>");

                Tracer.getInstance().trace("Facebook importer login");

                // Have to wrap in case of exception
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        protected Void doInBackground() throws URISyntaxException, IOException, MalformedURLException, JSONException {
            pMon.setVisible(true);
            initiateRequest();
            pMon.incrementProgress();
            facebookAlbums = getAlbums();
            pMon.incrementProgress();
            return null;
        }
    }

    /**
     * Inner class for facebook image retrieval, implements a SwingWorker for
     * asynchronous fetching and increments the progressMonitor accordingly.
     */
    private class FacebookWorker extends SwingWorker<Void, Object> {

        private final FacebookAlbum fbAlbum;
        private final FacebookProgressMonitor pMonitor;
        private final DefaultMutableTreeNode currentFolderNode;

        private FacebookWorker(FacebookAlbum fbAlbum, DefaultMutableTreeNode currentFolderNode, FacebookProgressMonitor pMonitor) {
            this.fbAlbum = fbAlbum;
            this.pMonitor = pMonitor;
            this.currentFolderNode = currentFolderNode;
        }

        @Override
        public void done() {
            try {
                // The monitor is removed before get() so that it also disappears when loading
                // failed; a failed album loads again when it is selected again.
                pMonitor.remove();
                albumsLoading.remove(fbAlbum);
                get();
                createImageNodes(currentFolderNode, fbAlbum);
                fbAlbum.setVisited();
                // An album selected again while it was loading shows all its thumbnails now
                if (currentAlbum == fbAlbum) {
                    imagePanel.removeAll();
                    showAlbumThumbnails(fbAlbum);
                    imagePanel.updateUI();
                }
                // Notifies tree listeners that the album path was collapsed after its image nodes
                // were added.
                folderTree.fireTreeCollapsed(new TreePath(currentFolderNode.getPath()));
                // Have to wrap in case of exception
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            } finally {
                albumLoad.release();
            }
        }

        @Override
        protected Void doInBackground() throws IOException, JSONException, URISyntaxException, MalformedURLException, InterruptedException, ExecutionException, InvocationTargetException {
            // Waits until the previous album load has run its done(), which releases the semaphore
            albumLoad.acquire();
            pMonitor.setVisible(true);
            // Order matters. fetchAlbumJSONObjects fills thumbSizes and albumJsonQueue, which
            // renderDummyAlbum needs for placeholder aspect ratios. renderDummyAlbum creates the
            // panels that finalizeThumbnail later looks up by album title and image index during
            // generateAlbum.
            fetchAlbumJSONObjects(fbAlbum, pMonitor);
            renderDummyAlbum(fbAlbum, pMonitor);
            generateAlbum(fbAlbum, new File(tempDir, "" + fbAlbum.getAlbumId()), pMonitor);
            return null;
        }
    }

    private class FbWindowListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            close();
        }
    }

    private class TreeKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            // Check for spacebar presses
            if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                // If the user holds a FacebookImage and presses the space bar:
                if (currentSelectedNode instanceof FacebookImage) {
                    FacebookImage fbImage = (FacebookImage) currentSelectedNode;
                    // Toggle selected state for current FacebookImage
                    fbImage.setSelected(!fbImage.isSelected());
                    // Set the checkbox of the current FacebookImage selected
                    JCheckBox imagePanelCbox = (JCheckBox) thumbnailPanels.get(fbImage.getParentAlbum().getUniqueTitle()).get(fbImage.getInternalId()).getComponent(2);
                    imagePanelCbox.setSelected(fbImage.isSelected());
                    // Otherwise check if the user holds a FacebookAlbum:    
                } else if (currentSelectedNode instanceof FacebookAlbum) {
                    // Toggle the select all boolean for the current FacebookAlbum
                    currentAlbum.setSelectAll(!currentAlbum.isSelectAll());
                    // get all panels and set their checkbox state recursively
                    HashMap<Integer, JPanel> thumbnailPanel = thumbnailPanels.get(currentAlbum.getUniqueTitle());

                    for (Map.Entry<Integer, JPanel> entrySet : thumbnailPanel.entrySet()) {
                        JPanel currentPanel = entrySet.getValue();
                        JCheckBox imagePanelCbox = (JCheckBox) currentPanel.getComponent(2);
                        imagePanelCbox.setSelected(currentAlbum.isSelectAll());
                    }
                }
                // Menu shortcut key + A for selection of all images in a facebookAlbum
            } else if (e.getKeyCode() == KeyEvent.VK_A && (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
                // No album has been opened yet
                if (currentAlbum == null) {
                    // No album has been shown yet, so there are no panels to toggle.
                    return;
                }
                currentAlbum.setSelectAll(!currentAlbum.isSelectAll());
                // get all panels and set their checkbox state recursively
                HashMap<Integer, JPanel> thumbnailPanel = thumbnailPanels.get(currentAlbum.getUniqueTitle());

                for (Map.Entry<Integer, JPanel> entrySet : thumbnailPanel.entrySet()) {
                    JPanel currentPanel = entrySet.getValue();
                    JCheckBox imagePanelCbox = (JCheckBox) currentPanel.getComponent(2);
                    imagePanelCbox.setSelected(currentAlbum.isSelectAll());
                }
            }
        }
    }
}
