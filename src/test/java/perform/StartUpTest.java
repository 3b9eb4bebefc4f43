/*
 * Drives the link-creator window end to end: each test writes repeatable random files under a
 * temporary site folder and may serve them over a local HTTP server. It then opens the window
 * through main, fills its fields and waits for the run to finish. Swing state is read and written
 * only through onEdt on the event thread, while waitFor and start poll from the test thread. setUp
 * points the home folder at a temporary one so that the cache the app is expected to fill lands
 * there, and tearDown disposes the window and stops any server.
 */
package perform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Runs the window as main builds it; needs a display and stubs/ first on PATH (see pom.xml). */
public class StartUpTest
{
  /**
   * Gives each test a fresh folder tree that JUnit deletes afterwards; site and home both live in
   * it.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private StartUp    app;
  /**
   * Root of the files reached by URL; put writes under its jdlg subfolder.
   */
  private File       site;
  /**
   * Folder the app is expected to copy files and its script into, derived from the redirected
   * user.home.
   */
  private File       cache;
  /**
   * Set only by serve, so tearDown stops a server only in tests that used HTTP.
   */
  private HttpServer server;

  @Before
  public void setUp() throws Exception
  {
    site  = tmp.newFolder("site");
    File home = tmp.newFolder("home");
    // Must be set before open so the app sees the temporary home; each setUp overwrites the value
    // left by the previous test.
    System.setProperty("user.home", home.getPath());
    cache = new File(home, "Jdlg/cache/Netx");
  }

  @After
  public void tearDown() throws Exception
  {
    // app stays null if a test failed before open, so there is nothing to dispose.
    if (app != null)
      onEdt(() -> { app.dispose(); return null; });
    if (server != null)
      server.stop(0);
  }

  @Test
  public void windowShowsFieldsBesideLabelsAndStatusBesideProgress() throws Exception
  {
    open();
    // With no ini file present the URL field is the one that first receives focus.
    waitFor("URL field gets focus", () -> focusOwner() == app.fieldUrl);
    onEdt(() ->
    {
      assertEquals(StartUp.LINK_NAME, app.fieldName.getText());
      // Assumes the panel holds label/field pairs in add order: even indexes are labels, odd ones
      // their fields, three pairs in all.
      Component[] c = app.fieldName.getParent().getComponents();
      // Right edge of the widest label; every field must start at or after it.
      int fieldX = 0;
      for (int i = 0; i < 6; i += 2)
        fieldX = Math.max(fieldX, c[i].getX() + c[i].getWidth());
      for (int i = 0; i < 6; i += 2)
      {
        assertTrue(c[i] instanceof JLabel);
        // Each label carries a one-pixel bottom border and nothing else.
        assertEquals(new Insets(0, 0, 1, 0), ((JLabel) c[i]).getBorder().getBorderInsets(c[i]));
        assertEquals(c[0].getX(), c[i].getX());
        assertEquals(c[1].getX(), c[i + 1].getX());
        assertEquals(c[i].getY(), c[i + 1].getY());
        // Rows must not overlap: each label starts at or below the bottom of the label before it.
        if (i > 0)
          assertTrue(c[i].getY() >= c[i - 2].getY() + c[i - 2].getHeight());
      }
      assertTrue(c[1].getX() >= fieldX);

      Insets in = app.status.getParent().getInsets();
      int width = app.status.getParent().getWidth() - in.left - in.right;
      assertEquals(in.left, app.status.getX());
      // Status takes 70% of the inner width rounded down and progress 30%; with an inner width of
      // 393 that gives 275 and 117, so the pair can leave one pixel unused.
      assertEquals((int) Math.floor(width * (7 / 10.0)), app.status.getWidth());
      assertEquals(app.status.getX() + app.status.getWidth(), app.progress.getX());
      assertEquals((int) Math.floor(width * (3 / 10.0)), app.progress.getWidth());
      assertEquals(app.status.getY(), app.progress.getY());
      return null;
    });
  }

  @Test
  public void enterMovesOnAndInUserIdFieldPressesStart() throws Exception
  {
    // Files the run copies or links to must exist before Start; the jnlp name carries the user id
    // 42.
    put("lib/Netx.jar");
    put("lib/java.ico");
    put("config/jdlg_42.jnlp");
    open();
    waitFor("URL field gets focus", () -> focusOwner() == app.fieldUrl);
    onEdt(() ->
    {
      // A file: URL to the config folder lets this run work without the HTTP server.
      app.fieldUrl.setText(new File(site, "jdlg/config").toURI().toString());
      app.fieldId.setText("42");
      app.fieldName.requestFocus();
      return null;
    });
    waitFor("name field gets focus", () -> focusOwner() == app.fieldName);
    // Key events are dispatched straight to the field on the event thread, so focus moves only
    // through the app's own Enter handling.
    SwingUtilities.invokeAndWait(() -> pressEnter(app.fieldName));
    waitFor("Enter moves to the URL field", () -> focusOwner() == app.fieldUrl);
    SwingUtilities.invokeAndWait(() -> pressEnter(app.fieldUrl));
    waitFor("Enter moves to the User-ID field", () -> focusOwner() == app.fieldId);
    // Reaching the User-ID field by Enter selects its whole text.
    assertEquals("42", onEdt(() -> app.fieldId.getSelectedText()));

    // These checks run in the same event-thread task as the key press, so they see the state set
    // synchronously before background work can finish.
    List<String> dialogs = start(() ->
    {
      pressEnter(app.fieldId);
      assertEquals("Please wait...", app.status.getText());
      assertFalse(app.startButton.isEnabled());
      assertFalse(app.exitButton.isEnabled());
    });
    assertEquals(Collections.emptyList(), dialogs);
    assertEquals("Done! Link successfully created!", onEdt(() -> app.status.getText()));
  }

  @Test
  public void iniFileInWorkingFolderFillsFields() throws Exception
  {
    File ini = new File("NetxLnk.ini");
    // The ini file is looked up in the working directory, so it is deleted right after open
    // whether or not open succeeded.
    Files.write(ini.toPath(), "link.name = Shop\nconfig.url = 127.0.0.1/jdlg/config\nconfig.id = 7\n".getBytes());
    try
    {
      open();
    }
    finally
    {
      ini.delete();
    }
    // With all three fields filled from the ini, focus goes to the User-ID field instead of the
    // URL field.
    waitFor("User-ID field gets focus", () -> focusOwner() == app.fieldId);
    assertEquals(Arrays.asList("Shop", "127.0.0.1/jdlg/config", "7"),
                 onEdt(() -> Arrays.asList(app.fieldName.getText(), app.fieldUrl.getText(), app.fieldId.getText())));
  }

  @Test
  public void startCopiesFilesWritesScriptAndRunsIt() throws Exception
  {
    byte[] netx = put("lib/Netx.jar");
    byte[] icon = put("lib/java.ico");
    put("config/jdlg_42.jnlp");
    String config = "http://" + serve();
    open();
    // The id is typed as _42, yet the link must be named Shop (42) and the jnlp jdlg_42.jnlp, so
    // the leading underscore must not be doubled.
    List<String> dialogs = start(() -> { fill("Shop", config, "_42"); app.startButton.doClick(); });

    assertEquals(Collections.emptyList(), dialogs);
    assertArrayEquals(netx, Files.readAllBytes(new File(cache, "Netx.jar").toPath()));
    assertArrayEquals(icon, Files.readAllBytes(new File(cache, "java.ico").toPath()));
    // read turns CRLF into LF, so the checks below can use \n whatever line endings the script was
    // written with.
    String vbs = read(new File(cache, "MakeLnk.vbs"));
    assertTrue(vbs, vbs.contains("desktopPath & \"\\Shop (42).lnk\"\n"));
    assertTrue(vbs, vbs.contains(" -jnlp " + config + "/jdlg_42.jnlp\"\n"));
    File log = new File(cache, "cmd.log");
    // The log may be written after the run reports completion, so it is polled rather than read at
    // once.
    waitFor("stand-in for cmd runs", () -> log.length() > 0);
    assertEquals("/c " + new File(cache, "MakeLnk.vbs").getPath() + "\n", read(log));
    assertEquals("Done! Link successfully created!", onEdt(() -> app.status.getText()));
    assertEquals(100, (int) onEdt(() -> app.progress.getValue()));
  }

  @Test
  public void startCompletesUrlAndNamesAndFallsBackToConfigFolder() throws Exception
  {
    put("lib/Netx.jar");
    // The icon exists only under config, not lib, so its copy proves the fallback folder was used.
    byte[] icon = put("config/java.ico");
    put("config/jdlg.jnlp");
    String config = serve();
    open();
    // An empty id and a quoted name: the script must double each quote, leave off the id suffix
    // and use a jnlp without _id.
    List<String> dialogs = start(() -> { fill("My \"Shop\"", config, ""); app.startButton.doClick(); });

    assertEquals(Collections.emptyList(), dialogs);
    assertArrayEquals(icon, Files.readAllBytes(new File(cache, "java.ico").toPath()));
    String vbs = read(new File(cache, "MakeLnk.vbs"));
    assertTrue(vbs, vbs.contains("desktopPath & \"\\My \"\"Shop\"\".lnk\"\n"));
    assertTrue(vbs, vbs.contains(" -jnlp http://" + config + "/jdlg.jnlp\"\n"));
  }

  @Test
  public void missingJnlpFileEndsInErrorDialogAndRedStatus() throws Exception
  {
    // No jnlp is put on the site, so the server answers 404 for it.
    put("lib/Netx.jar");
    put("lib/java.ico");
    String config = serve();
    open();
    List<String> dialogs = start(() -> { fill("Shop", config, "99"); app.startButton.doClick(); });

    // start saw and closed exactly one dialog, titled ERROR.
    assertEquals(Collections.singletonList("ERROR"), dialogs);
    // The failure stops the run before the script is written.
    assertFalse(new File(cache, "MakeLnk.vbs").exists());
    onEdt(() ->
    {
      assertEquals("An Error occured: Link creation failed!", app.status.getText());
      assertEquals(Color.red, app.status.getForeground());
      assertTrue(app.startButton.isEnabled());
      assertTrue(app.exitButton.isEnabled());
      return null;
    });
  }

  /** Builds and shows the window as main does, on the event dispatch thread. */
  private void open() throws Exception
  {
    // main runs on the event thread and leaves the built window in the static application field.
    onEdt(() -> { StartUp.main(new String[0]); return null; });
    app = StartUp.application;
    waitFor("window opens", () -> app.isShowing());
  }

  private void fill(String name, String url, String id)
  {
    app.fieldName.setText(name);
    app.fieldUrl.setText(url);
    app.fieldId.setText(id);
  }

  /** Runs the action on the event thread, then waits for the link run to end; returns the titles of the dialogs it closed. */
  private List<String> start(Runnable action) throws Exception
  {
    List<String> titles = new ArrayList<>();
    // invokeAndWait returns once the action ran; the run goes on after it, and a disabled Start
    // button marks it as still running.
    SwingUtilities.invokeAndWait(action);
    long end = System.currentTimeMillis() + 20000;
    while (!onEdt(() -> app.startButton.isEnabled()))
    {
      // Each visible dialog is recorded and closed while waiting; disposal is queued, so a dialog
      // still showing on the next poll is recorded again.
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
        {
          titles.add(((JDialog) w).getTitle());
          SwingUtilities.invokeLater(w::dispose);
        }
      // Fails after 20 seconds instead of hanging if Start is never enabled again.
      assertTrue("link run ends", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    return titles;
  }

  /** Presses Enter in the field; call on the event dispatch thread. */
  private static void pressEnter(JTextField field)
  {
    // Only KEY_PRESSED is sent, with no modifiers, so only handling bound to the press reacts.
    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
  }

  /** Writes a file of random bytes under the site's jdlg folder and returns its bytes. */
  private byte[] put(String path) throws Exception
  {
    byte[] bytes = new byte[5000];
    // Seeding with the path's hash makes the content repeatable for each path, so copies can be
    // compared byte for byte.
    new Random(path.hashCode()).nextBytes(bytes);
    File f = new File(site, "jdlg/" + path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes);
    return bytes;
  }

  /** Serves the site on 127.0.0.1 and returns the config folder's address without scheme. */
  private String serve() throws Exception
  {
    // Port 0 lets the system pick a free port, read back in the returned address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex ->
    {
      // The request path is resolved against site, so /jdlg/config/x maps to site/jdlg/config/x.
      File f = new File(site, ex.getRequestURI().getPath());
      byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
      // 404 is sent for anything that is not a regular file; a length of -1 means the response has
      // no body.
      ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
      if (body.length > 0)
        ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    return "127.0.0.1:" + server.getAddress().getPort() + "/jdlg/config";
  }

  private static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
  }

  private static Component focusOwner()
  {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }

  private static <T> T onEdt(Callable<T> call) throws Exception
  {
    FutureTask<T> task = new FutureTask<>(call);
    // Calling get after the task ran rethrows on the test thread any assertion or exception raised
    // on the event thread, wrapped in ExecutionException.
    SwingUtilities.invokeAndWait(task);
    return task.get();
  }

  private static void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    // Polls every 50 ms for up to 10 seconds, with the condition checked on the event thread.
    for (long end = System.currentTimeMillis() + 10000; !onEdt(condition); Thread.sleep(50))
      assertTrue(what, System.currentTimeMillis() < end);
  }
}
