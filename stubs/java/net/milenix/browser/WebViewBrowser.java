package net.milenix.browser;

import java.awt.Component;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;

/**
 * Stand-in for the host application's embedded browser: a JavaFX WebView inside a JFXPanel.
 * Calls from Swing are handed on to the FX thread.
 */
public class WebViewBrowser {

  private final JFXPanel view = new JFXPanel();
  private WebEngine engine;

  public WebViewBrowser() {
    // Creating the JFXPanel started the FX toolkit; keep it running while the window is hidden.
    Platform.setImplicitExit(false);
    // Wait until the FX thread has built the WebView and set the scene, so that JavaFX's
    // scene-graph classes are initialised before Swing adds the panel to a window.
    CountDownLatch ready = new CountDownLatch(1);
    onFxThread(() -> {
      WebView webView = new WebView();
      engine = webView.getEngine();
      view.setScene(new Scene(webView));
      ready.countDown();
    });
    try {
      ready.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public Component getView() {
    return view;
  }

  /**
   * To be called on the FX thread.
   */
  public WebEngine getEngine() {
    return engine;
  }

  public Document getDocument() {
    return engine.getDocument();
  }

  public String getLocation() {
    return engine.getLocation();
  }

  public void load(String url) {
    onFxThread(() -> engine.load(url));
  }

  public void loadContent(String html) {
    onFxThread(() -> engine.loadContent(html));
  }

  public void stop() {
    onFxThread(() -> engine.getLoadWorker().cancel());
  }

  private static void onFxThread(Runnable task) {
    if (Platform.isFxApplicationThread()) {
      task.run();
    } else {
      Platform.runLater(task);
    }
  }
}
