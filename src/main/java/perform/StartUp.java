/*
 * A Swing window collects a link name, a configuration folder URL and a user ID, then creates a
 * Windows desktop shortcut that opens a cached jar with a -jnlp argument. The constructor builds
 * the form and pre-fills it from an ini file in the working directory. Start disables both buttons
 * and queues run() on the event dispatch thread. run() normalises the URL, copies the jar and an
 * icon into a cache folder under the user's home and checks that the JNLP file can be opened, then
 * writes a VBScript that creates the shortcut and runs it through cmd. Any failure shows the stack
 * trace in a dialog, and both buttons are enabled again afterwards.
 */
package perform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import perform.border.UnderlineBorder;
import perform.layout.ExtendedGridLayout;
import perform.layout.RelativeLayout;

public class StartUp
  extends JFrame
  implements KeyListener, FocusListener, Runnable
{

  /**
   * Über diese Angabe wird der Name des Links etc. identifiziert
   */
  protected static final String LINK_NAME    = "Perform Warenwirtschaft";

  /**
   * Property keys that readIniFile looks up in NetxLnk.ini to pre-fill the name, URL and ID
   * fields.
   */
  protected static final String KEY_LINK_NAME  = "link.name";
  protected static final String KEY_CONFIG_URL = "config.url";
  protected static final String KEY_CONFIG_ID  = "config.id";

  /**
   * Set by main to the single frame it creates; nothing else in the shown code reads it.
   */
  protected static StartUp application = null;

  protected JButton        startButton;
  protected JButton        exitButton;
  protected JTextField     fieldUrl;
  protected JTextField     fieldId;
  protected JTextField     fieldName;
  protected JLabel         status;
  protected JProgressBar   progress;
  
  /**
   * Field that gets focus once the window opens. The constructor sets the URL field, and
   * readIniFile switches to the ID field when the ini supplies a URL. The window listener clears
   * it after use, so it applies only once.
   */
  protected JTextField     focusField    = null;
  /**
   * The progress bar's original foreground, captured on the first Start so later runs can reset
   * the green or red colour left by the previous run.
   */
  protected Color          progressFgColor = null;

  public StartUp()
  {
    super("Download Netx and create Link on Desktop");

    getContentPane().setLayout(new BorderLayout());

    addWindowListener(new WindowAdapter()
    {
      public void windowOpened(WindowEvent e)
      {
        // A focus request made before the window is visible does not take effect, so the chosen
        // field is focused from this windowOpened event instead.
        if (focusField != null)
        {
          focusField.requestFocus();
          focusField = null;
        }
      }
    });

    // Buttonpanel mit Startbutton und Beendenbutton
    JPanel pButtons = new JPanel();
    pButtons.setLayout(new FlowLayout(FlowLayout.CENTER));
    pButtons.setBorder(BorderFactory.createEtchedBorder());

    startButton = new JButton("Start");
    startButton.setMnemonic('S');
    startButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // Resets the status line and the progress bar from any previous run before the new one is
        // queued.
        status.setForeground(Color.black);
        status.setText("Please wait...");
        if (progressFgColor == null)
          progressFgColor = progress.getForeground();
        progress.setForeground(progressFgColor);
        progress.setValue(0);
        
        // Both buttons stay disabled so a second run cannot be queued. run() re-enables them on
        // success and on failure, because those calls come after its try/catch.
        startButton.setEnabled(false);
        exitButton.setEnabled(false);
        
        // run link creation on the event dispatch thread
        SwingUtilities.invokeLater(StartUp.this);
      }
    }); // startButton.addActionListener
    pButtons.add(startButton);
    pButtons.add(new JLabel("  ")); // distance

    exitButton = new JButton("Exit");
    exitButton.setMnemonic('E');
    exitButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // Ends the JVM at once; no window is disposed first.
        System.exit(0);
      }
    }); // exitButton.addActionListener
    pButtons.add(exitButton);

    // Panel mit Eingabefeldern Linkname, Konfigurations-URL und User-ID
    JLabel fieldLabel;
    JPanel pFields = new JPanel();
    pFields.setBorder(BorderFactory.createEtchedBorder());
    pFields.setLayout(new ExtendedGridLayout(2, -1, new Insets(5, 5, 5, 5), true));
    
    fieldLabel = new JLabel("Name of the link: ");
    fieldLabel.setToolTipText("Text of the link, which is shown on desktop");
    fieldLabel.setBorder(UnderlineBorder.createUnderlineBorder());
    fieldLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    pFields.add(fieldLabel);

    // Starts with the built-in link name, which readIniFile replaces only when the ini supplies a
    // non-empty name.
    fieldName = new JTextField(LINK_NAME, 20);
    fieldName.addKeyListener(this);
    fieldName.addFocusListener(this);
    pFields.add(fieldName);

    fieldLabel = new JLabel("URL of config folder: ");
    fieldLabel.setToolTipText("Web address of the JDLG config folder");
    fieldLabel.setBorder(UnderlineBorder.createUnderlineBorder());
    fieldLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    pFields.add(fieldLabel);

    fieldUrl = new JTextField(40);
    fieldUrl.addKeyListener(this);
    fieldUrl.addFocusListener(this);
    pFields.add(fieldUrl);

    fieldLabel = new JLabel("User-ID: ");
    fieldLabel.setToolTipText("The ID of the configuration file: jdlg_[User-ID].jnlp");
    fieldLabel.setBorder(UnderlineBorder.createUnderlineBorder());
    fieldLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    pFields.add(fieldLabel);

    // The column count of 3 only sets the preferred width; it does not limit how many characters
    // can be typed.
    fieldId = new JTextField(3);
    fieldId.addKeyListener(this);
    fieldId.addFocusListener(this);
    pFields.add(fieldId);

    // Panel, um dem Benutzer den Status mitzuteilen
    JPanel pStatus = new JPanel();
    pStatus.setLayout(new RelativeLayout(pStatus));
    pStatus.setBorder(BorderFactory.createEtchedBorder());

    // Statuszeile
    status = new JLabel(" ");
    status.setHorizontalAlignment(SwingConstants.CENTER);
    pStatus.add(status, new Integer(7));

    // progress indicator
    progress = new JProgressBar();
    progress.setMaximum(100);
    pStatus.add(progress, new Integer(3));

    getContentPane().add(pButtons,  BorderLayout.NORTH);
    getContentPane().add(pFields,   BorderLayout.CENTER);
    getContentPane().add(pStatus,   BorderLayout.SOUTH);

    // Tooltips on the field labels stay visible until the mouse leaves, instead of hiding after
    // the default delay.
    ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

    // Must be set before readIniFile, which may redirect the initial focus to the ID field.
    focusField = fieldUrl;

    // Werte aus NetxLnk.ini einlesen und ggf. URL setzen
    readIniFile();
  } // Konstruktor Startup

  // Hier wird das Programm gestartet
  public static void main(String args[])
  {
    application = new StartUp();
    application.pack();
    // pack() computes the preferred size first. setWindowBounds then clamps that size to the
    // usable screen area and centres the window before it is shown.
    setWindowBounds(application);
    application.show();
  }


  public void run()
  {
    PrintWriter exec = null;
    try
    {
      // Konfigurations-URL
      String jnlpUrl   = fieldUrl.getText().trim();
      String lowerUrl  = jnlpUrl.toLowerCase();
      if (! lowerUrl.startsWith("http:/") && ! lowerUrl.startsWith("https:/") && ! lowerUrl.startsWith("file:/"))
      {
        jnlpUrl  = "http://" + jnlpUrl;
        lowerUrl = jnlpUrl.toLowerCase();
      }
      if (! jnlpUrl.endsWith("/"))
        jnlpUrl += '/';
      int ix   = jnlpUrl.lastIndexOf("/", jnlpUrl.length()-2);
      String libUrl = jnlpUrl.substring(0, ix) + "/lib/";

      // Benutzer-Id und Linkname
      String id   = fieldId.getText().trim();
      String lnkName  = fieldName.getText().trim();

      // A leading underscore is dropped, so "_12" and "12" both lead to jdlg_12.jnlp. A lone "_"
      // is kept as typed.
      if (id.startsWith("_") && id.length() > 1)
        id = id.substring(1);

      // user.home folder and cache folder for Netx.jar and java.ico
      String userHome = System.getProperty("user.home");
      // Kept with backslashes because the same string is reused inside the VBScript after
      // %userprofile%. Only the Java file path converts it to the local separator.
      String appPath  = "\\Jdlg\\cache\\Netx\\";
      String fullPath = userHome + appPath.replace('\\', File.separatorChar);

      // fullPath anlegen
      File path = new File(fullPath);
      // The result of mkdirs is not checked. If the folder cannot be created, the FileOutputStream
      // in extractResource throws instead.
      path.mkdirs();
      progress.setValue(20);

      // extract Netx.jar and java.ico
      extractResource("Netx.jar",  libUrl, jnlpUrl, fullPath);
      progress.setValue(50);
      extractResource("java.ico",  libUrl, jnlpUrl, fullPath);
      progress.setValue(60);

      String jnlpName = jnlpUrl + "jdlg" + (id.length() > 0 ? "_"+id : "") + ".jnlp";
      // Throws if the JNLP file cannot be opened, so no script is written for a missing
      // configuration. By this point the jar and icon are already cached.
      checkJnlpUrl(jnlpName);

      // Shortcut per VBScript anlegen
      exec = new PrintWriter(new DataOutputStream(new FileOutputStream(fullPath + "MakeLnk.vbs")), true);

      // For example, name "Shop" with id "12" gives "Shop (12).lnk". Without an id it gives
      // "Shop.lnk".
      String lnkFileName;
      if (id.length() > 0)
        lnkFileName = lnkName + " (" + id + ").lnk";
      else
        lnkFileName = lnkName + ".lnk";

      // Anführungszeichen für VBScript-Strings verdoppeln
      String vbsLnkFileName = lnkFileName.replace("\"", "\"\"");
      String vbsJnlpName    = jnlpName.replace("\"", "\"\"");

      exec.println("Option Explicit");
      exec.println("Dim WshShell, FSO, objShortcut, desktopPath, shortCut");

      // getQmStr only wraps its argument in quotes, which is enough here because these literals
      // contain no quote characters.
      exec.println("Set WshShell = WScript.CreateObject(" + getQmStr("WScript.Shell") + ")");
      exec.println("Set FSO = WScript.CreateObject(" + getQmStr("Scripting.FileSystemObject") + ")");
      exec.println("desktopPath = WshShell.SpecialFolders(" + getQmStr("Desktop") + ")");
      exec.println("shortCut = desktopPath & \"\\" + vbsLnkFileName + '"');
      // An existing shortcut with the same name is deleted first, so repeated runs replace it.
      exec.println("If FSO.FileExists(shortCut) Then FSO.DeleteFile shortCut");
      exec.println("Set objShortcut = WshShell.CreateShortcut(shortCut)");
      exec.println("objShortcut.TargetPath = " + getQmStr("%windir%\\system32\\rundll32.exe"));
      exec.println("objShortcut.Description = " + getQmStr("Eloquence Java(tm) based Dialog Server"));
      // rundll32 with ShellExec_RunDLL opens the jar through the Windows file association for .jar
      // files and passes -jnlp and the JNLP URL. Chr(34) wraps the jar path in quotes so a profile
      // path with spaces stays one argument.
      exec.println("objShortcut.Arguments = \"SHELL32.DLL,ShellExec_RunDLL \" & Chr(34) & \"%userprofile%" + appPath + "Netx.jar" + '"' + " & Chr(34) & "  + '"' + " -jnlp " + vbsJnlpName + '"');
      exec.println("objShortcut.WorkingDirectory = \"%userprofile%" + appPath + '"');
      exec.println("objShortcut.IconLocation =  \"%userprofile%" + appPath + "java.ico" + '"');
      exec.println("objShortcut.Save");
      exec.println("Set WshShell = nothing");
      exec.println("Set FSO = nothing");
      exec.println("Set objShortcut = nothing");
      exec.println("WScript.Quit");
      // Closed here so the whole script is on disk before cmd runs it. The close after the catch
      // block covers the failure path.
      exec.close();
      progress.setValue(80);

      // VBScript ausführen, um den Link anzulegen
      ArrayList list = new ArrayList();
      // cmd /c hands the .vbs file to its registered script host, which creates the shortcut.
      list.add("cmd");
      list.add("/c");
      list.add(fullPath + "MakeLnk.vbs");
      ProcessBuilder pb = new ProcessBuilder(list);
      // waitFor blocks until the script ends. A non-zero exit code is turned into an exception so
      // it reaches the same error handling as other failures.
      int exitCode = pb.start().waitFor();
      if (exitCode != 0)
        throw new Exception("MakeLnk.vbs failed with exit code " + exitCode);

      status.setText("Done! Link successfully created!");
      progress.setForeground(Color.green);
      progress.setValue(100);
    }
    catch (Throwable t)
    {
      // Catching Throwable also routes errors, not only exceptions, into the dialog. Focus goes
      // back to the URL field, which is the most likely input to correct.
      JOptionPane.showMessageDialog(this, getStackTrace(t), "ERROR", JOptionPane.ERROR_MESSAGE);
      status.setForeground(Color.red);
      status.setText("An Error occured: Link creation failed!");
      progress.setForeground(Color.red);
      progress.setValue(100);
      fieldUrl.requestFocus();
    }
    // Writer wieder schließen
    try { if (exec != null) exec.close(); } catch(Exception ex2) {}
    startButton.setEnabled(true);
    exitButton.setEnabled(true);
  } // run

  /**
   * Invoked when a key has been pressed.
   */
  public void keyPressed(KeyEvent keyEvent)
  {
    // Enter arrives as key char '\n'. In the name and URL fields it moves focus onward. In the ID
    // field, doClick runs the same listener as a mouse click, including the button disabling and
    // the queued run.
    if (keyEvent.getKeyChar() == '\n')
    {
      // Enter moves to the next field; in the User-ID field it starts the link creation
      if (keyEvent.getSource() != fieldId)
        ((Component)keyEvent.getSource()).transferFocus();
      else
        startButton.doClick();
    }
  } // keyPressed

  /**
   * Invoked when a key has been typed.
   */
  public void keyTyped(KeyEvent keyEvent)
  {
  }

  /**
   * Invoked when a key has been released.
   */
  public void keyReleased(KeyEvent keyEvent)
  {
  }

  /**
   * Invoked when a component gains the keyboard focus.
   */
  public void focusGained(FocusEvent focusEvent)
  {
    ((JTextField)focusEvent.getSource()).selectAll();
  }

  /**
   * Invoked when a component loses the keyboard focus.
   */
  public void focusLost(FocusEvent focusEvent)
  {
  }

  /**
   * setWindowBounds
   * sets the boundaries of a Window
   *
   * @param window   Window
   */
  public static void setWindowBounds(Window window)
  {
    // Preferred size is clamped to the available area and then centred. For example, 800x600 on a
    // 1920x1040 area gives x=560 and y=220. Any exception is swallowed, leaving the default size
    // and position.
    try
    {
      Dimension windowSize = window.getPreferredSize();
      Dimension desktopSize = getAvailabeScreenSize();
      if (windowSize.width > desktopSize.width)
        windowSize.width = desktopSize.width;
      if (windowSize.height > desktopSize.height)
        windowSize.height = desktopSize.height;
      int xPos = (desktopSize.width  - windowSize.width) / 2;
      int yPos = (desktopSize.height - windowSize.height) / 2;
      window.setSize(windowSize);
      window.setLocation(xPos, yPos);
    }
    catch (Throwable ignore) {}
  } // setWindowBounds

  /**
   * getAvailabeScreenSize
   * returns the size of the screen for this application
   * thereby sensitive to taskbar etc.
   *
   * @return Dimension
   */
  public static Dimension getAvailabeScreenSize()
  {
    try
    {
      // The maximum window bounds exclude areas such as the taskbar. If that lookup throws, the
      // full screen size is used instead.
      return GraphicsEnvironment.getLocalGraphicsEnvironment() // availabe graphics environment on this machine
         .getMaximumWindowBounds()                            // availabe area for display windows
         .getSize();                                          // returnt this size as Dimension
    }
    catch (Throwable t)
    {
      return Toolkit.getDefaultToolkit().getScreenSize();
    }
  } // getAvailabeScreenSize

  public static String getStackTrace(Throwable e)
  {
    String result;
    // A null argument yields a fixed message text instead of throwing.
    if (e != null)
    {
      // Das Ergebnis liegt in einem StringWriter ab.
      Writer w = new StringWriter();

      // PrintWriter ist der Stream, der die Ausgabe dorthin umleitet.
      PrintWriter pw = new PrintWriter(w);
      // The trace is written into the StringWriter, which is read before both writers are closed.
      e.printStackTrace(pw);

      result = w.toString();
      try { pw.close(); } catch(Exception ex) {}
      try { w.close(); }  catch(Exception ex) {}
    }
    else
      result = "getStackTrace: NullPointerException";
    return result;
  } // getStackTrace

  public String getQmStr(String str)
  {
    return '"' + str + '"';
  }

  public InputStream getNetxResourceAsStream()
  {
    try
    {
      // The leading slash looks the resource up at the classpath root rather than in the perform
      // package; null is returned when the resource is absent.
      return StartUp.class.getResourceAsStream("/Netx.jar");
    }
    catch(Throwable t)
    {
      JOptionPane.showMessageDialog(this, getStackTrace(t), "ERROR", JOptionPane.ERROR_MESSAGE);
      return null;
    }
  } // getNetxResourceAsStream
  
  public void readIniFile()
  {
    try
    {
      File f = new File(".");
      // The ini file is looked up in the process's current working directory, not next to the jar.
      f = new File(f.getCanonicalPath() + File.separator + "NetxLnk.ini");
      if (f.exists())
      {
        URL url = f.toURI().toURL();
        Properties p = new Properties();
        InputStream in = url.openStream();
        // Standard Properties format, so each key=value line maps to one of the KEY_ constants.
        p.load(in);
        in.close();

        // default for link name
        String linkName = (String) p.get(KEY_LINK_NAME);
        if (linkName != null)
        {
          linkName = linkName.trim();
          if (linkName.length() > 0)
            fieldName.setText(linkName);
        }

        // default for configuration url
        String configUrl = (String) p.get(KEY_CONFIG_URL);
        if (configUrl != null)
        {
          configUrl = configUrl.trim();
          if (configUrl.length() > 0)
          {
            fieldUrl.setText(configUrl);
            // With the URL already known, the user only has to type the ID, so initial focus moves
            // there.
            focusField = fieldId;
          }
        }

        // default for user id
        String id = (String) p.get(KEY_CONFIG_ID);
        if (id != null)
        {
          id = id.trim();
          // Unlike the other two values, the ID is applied even when it is empty.
          fieldId.setText(id);
        }
      } // if (f.exists())
    }
    catch(Throwable t) {}
  } // readIniFile

  public void checkJnlpUrl(String jnlpUrl)
    throws Throwable
  {
    // The stream is opened only to prove the URL is reachable and is closed at once. A malformed
    // URL or an I/O error propagates to run().
    new URL(jnlpUrl).openStream().close();
  } // checkJnlpUrl
  
  public void extractResource(String fname, String libUrl, String jnlpUrl, String fullPath)
    throws Throwable
  {
    InputStream in = null;
    OutputStream out = null;
    try
    {
      in = getJarResourceAsStream(fname);
      if (in == null)
      {
        URL url = null;
        try
        {
          url = new URL(libUrl + fname);
          in = url.openStream();
        }
        catch (Throwable t)
        {
          url = new URL(jnlpUrl + fname);
          in = url.openStream();
        }
      } // end if (in == null)
      // Any copy already in the cache folder is overwritten.
      out = new FileOutputStream(fullPath + fname);

      byte[] buffer = new byte[4096];
      int size;
      // Copies in 4 KB chunks until read returns -1 at end of stream.
      while ((size=in.read(buffer)) != -1)
      {
        out.write(buffer, 0, size);
      }
      in.close();
      out.close();
    }
    // a failed download still closes the streams, then ends the link creation in run()
    finally
    {
      try { if (in != null) in.close(); } catch (Exception ex) {}
      try { if (out != null) out.close(); } catch (Exception ex) {}
    }
  } // extractResource

  public InputStream getJarResourceAsStream(String fname)
  {
    try
    {
      // Returns null when the name is not on the classpath, which makes extractResource fall back
      // to the two URLs.
      return StartUp.class.getResourceAsStream("/" + fname);
    }
    catch(Throwable t)
    {
      return null;
    }
  } // getJarResourceAsStream

} // class StartUp
