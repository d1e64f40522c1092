/*
 * Runs a small text scripting language inside an applet, with script, token lists and audio files
 * taken from applet parameters or from a properties file fetched relative to the page. start
 * checks registration, calls Read to collect parameters (with the subclass hook ReadParams), then
 * runs the Script text. Script repeatedly calls ActionExecute, which pulls tokens through
 * TokenGetS and TokenGetI; tokens are expanded by Expand against the shared case-insensitive
 * variables table. Key, mouse and timer events store values in variables and run scripts held in
 * named variables. init must run first, since it creates the variables table.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class RiadaJfc3 extends Applet implements Runnable {
  /**
   * The advert thread waits ADVERT_INTERVAL ms before each banner, and each banner stays up for
   * ADVERT_DURATION ms.
   */
  private final static int ADVERT_INTERVAL = (60 * 2 * 1000); // 2 minutes
  private final static int ADVERT_DURATION = (20 *      1000); // 20 seconds
  private Thread advertThread;
  /**
   * While true, key input is ignored and mouse clicks open the registration page instead of
   * running scripts.
   */
  protected boolean advertising;
  protected Graphics appletGraphics;
  protected Image appletImage;
  /**
   * Entries come in pairs: the AudioClip at position 2n and its filename at 2n+1, so clip number n
   * is read at n*2.
   */
  protected Vector audio;
  private String copyright;
  /**
   * Splits tokens in scripts, token lists and the audio list; ';' is not among them because
   * TokenGetS treats it as the end of a line.
   */
  private String separators = " \t\n\f\r=,|";
  protected String docBase;
  /**
   * Set by start and cleared by stop; TimerSet only starts a thread while it is true, and a timer
   * that wakes runs its handler only if it is still true.
   */
  protected boolean executing;
  /**
   * Compared as a string with requiredLibrary in init, so the ordering is lexicographic: "1.00"
   * sorts below "1.01".
   */
  final static String LIBRARY_VERSION = "1.01";
  protected int majorVersion = 1;
  protected Graphics offGraphics;
  protected Image offImage;
  /**
   * Non-null only while Read is loading a file; while set, ParamCheck and ParamGet read from it
   * instead of the applet parameters.
   */
  protected Properties paramProperties;
  /**
   * Cursor type in effect before a banner appears, restored by AdvertiseStop.
   */
  private int savedCursor;
  protected String productCode;
  protected String productName;
  protected Dimension projectSize;
  protected boolean registered;
  protected String requiredLibrary = "1.00";
  private String defaultTokens = // name/value pairs for day, month and AM/PM names
    "Day0,Sunday,Day1,Monday,Day2,Tuesday,Day3,Wednesday,Day4,Thursday" +
    ",Day5,Friday,Day6,Saturday,Month0,January,Month1,February,Month2,March,Month3,April" +
    ",Month4,May,Month5,June,Month6,July,Month7,August,Month8,September,Month9,October" +
    ",Month10,November,Month11,December,AM,AM,PM,PM,timeOffset,0";
  protected String script;
  protected String serialNumber = "";
  private static final byte MAX_TIMERS = 10;
  /**
   * Parallel arrays indexed by timer number 0 to MAX_TIMERS-1: each timer's delay, and the thread
   * waiting on it, which is null once it has fired.
   */
  private int[] timerDelays;
  private Thread[] timerThreads;
  /**
   * Keys are lowercased names; values are Strings, except "date", which holds a Date.
   */
  protected Hashtable variables;

/**
 * Sets the same defaults as the field initialisers; the timer arrays and the audio list are
 * created again on the initial Read.
 */
public RiadaJfc3() { // Constructor
  separators = " \t\n\f\r=,|";
  majorVersion = 1;
  requiredLibrary = "1.00";
  serialNumber = "";
  copyright = "";
  docBase = "";
  script = "";
  advertising = false;
  registered = false;
  executing = false;
  timerThreads = new Thread[MAX_TIMERS]; timerDelays = new int[MAX_TIMERS];
  audio = new Vector();
}
  
protected boolean ActionExecute (char[] scriptChars, int[] scriptPos, String[] returnValue) { /* Executes one action starting at scriptPos[0]; returns false if no action was recognised. */
int action; String[] aString = {""}; int index, oldPos; String name;

// Saved so that an unrecognised first token can be pushed back, leaving scriptPos at the text that
// Script reports as an error.
oldPos = scriptPos[0];

// The first token is the action number; a non-numeric token gives the default -1 and reaches the
// default case, while ';' gives -2 through TokenGetS's end-of-line marker.
switch (action = TokenGetI (scriptChars, scriptPos, -1, true, aString)) {
case -2: // End of line
  break;
case 1: // URLJump
  JumpUrl (true, TokenGetS (scriptChars, scriptPos, "", true), TokenGetS (scriptChars, scriptPos, "_self", true));
  break;

case 2: // TimerSet
  // The index is not range-checked here; the new thread enters run(), which sends timer threads to
  // TimerHandle to wait timerDelays[index] ms and then run the variable OnTimer<index>.
  index = TokenGetI (scriptChars, scriptPos, 0, true, aString);
  timerDelays[index] = TokenGetI (scriptChars, scriptPos, 0, true, aString);
  if (executing) {
    (timerThreads[index] = new Thread (this)).start();
  }
  break;

case 3: // run the script held in a variable
  // Read unexpanded so that the token stays a variable name, which Script looks up.
  returnValue[0] = Script (TokenGetS (scriptChars, scriptPos, "", false), true);
  break;

case 4: // WAVClip
  // Sub-actions are 0 play, 1 loop and 2 stop.
  action = TokenGetI (scriptChars, scriptPos, 0, true, aString);
  // When the clip token is not a number, TokenGetI leaves its raw text in aString[0]; that text is
  // used as a filename and loaded, or found, to get the clip number.
  if ((index = TokenGetI (scriptChars, scriptPos, -1, true, aString)) == -1) {
      index = AudioLoad (aString[0]);
  }
  switch (action) {
  case 0:
    ((AudioClip) audio.elementAt (index * 2)).play();
    break;
  case 1:
    ((AudioClip) audio.elementAt (index * 2)).loop();
    break;
  case 2:
    ((AudioClip) audio.elementAt (index * 2)).stop();
    break;
  }
  break;

case 5: // MessageOut, MessageSOut
  // 0 sends the expanded text to the status bar; any other number sends it to standard output.
  if (TokenGetI (scriptChars, scriptPos, 0, true, aString) == 0) {
    showStatus (Expand (TokenGetS (scriptChars, scriptPos, "", true)));
  } else {
    System.out.println (Expand (TokenGetS (scriptChars, scriptPos, "", true)));
  }
  break;

case 6: // CursorSet
  CursorSet (TokenGetI (scriptChars, scriptPos, 0, true, aString));
   break;

case 7: // stores the numeric token in the named variable
  // The name is unexpanded, so it is stored literally. The value is the token text left by
  // TokenGetI, normalised when numeric: "0x1F" is stored as "31".
  name = TokenGetS (scriptChars, scriptPos, "error", false);
  TokenGetI (scriptChars, scriptPos, 0, true, aString);
  VariableSet (name, aString[0]);
  break;

case 8: // ObjectExecute, ObjectGet
  // Only sub-action 0 is handled. It runs the script in the first RiadaJfc3 applet on the page
  // whose "name" parameter matches, and that script's result becomes this one's.
  if (TokenGetI (scriptChars, scriptPos, 0, true, aString) == 0) {
    name = TokenGetS (scriptChars, scriptPos, "", true); // AppletName
    aString[0] = TokenGetS (scriptChars, scriptPos, "", true); // Script
    Enumeration e = getAppletContext().getApplets();
    while (e.hasMoreElements()) {
      Applet applet = (Applet) e.nextElement();
      if ((applet != null) && (applet instanceof RiadaJfc3) && (name.equals (applet.getParameter("name")))) {
        returnValue[0] = ((RiadaJfc3) applet).Script (aString[0], false);
        break;
      }
    }
  }
  break;

case 9: // ParamRead
  // Fetches the named file relative to the document base; the second token marks an initial read,
  // which resets tokens, timers and audio. The file's Script is then run.
  Read (TokenGetS (scriptChars, scriptPos, "error", true), // URL
    (TokenGetI (scriptChars, scriptPos, 0, true, aString) != 0), true);
  break;

case 10: // PauseSet
  // Blocks whichever thread is running the script.
  Pause (TokenGetI (scriptChars, scriptPos, 0, true, aString));
  break; // PauseSet

case 11: // IntAdd(a,b) returns a+b
  // Operands are read left to right and non-numeric ones count as 0: IntAdd of "5" and "x" gives
  // "5".
  returnValue[0] = Integer.toString
    (TokenGetI (scriptChars, scriptPos, 0, true, aString) +
     TokenGetI (scriptChars, scriptPos, 0, true, aString));
  break; // IntAdd

case 12: // IntSub(a,b) returns a-b
  returnValue[0] = Integer.toString
    (TokenGetI (scriptChars, scriptPos, 0, true, aString) -
     TokenGetI (scriptChars, scriptPos, 0, true, aString));
  break; // IntSub

default: // unknown action: restore the position
  scriptPos[0] = oldPos;
  return (false);
}

return (true);
}
protected void AdvertiseStart() {

    // Switches to the hand cursor while the banner shows and keeps the previous type for
    // AdvertiseStop.
    advertising = true;
    savedCursor = CursorSet (Frame.HAND_CURSOR);

}
protected void AdvertiseStop() {

      CursorSet (savedCursor);
      advertising = false;

}
/**
 * Returns the client's start coordinate on one axis. Align 1 centres it: a server of 100 at 0 with
 * a client of 20 gives 40. Align 2 places it clientTopLeft in from the far edge: an offset of 5
 * gives 100-5-20=75. Any other value offsets it from serverTopLeft.
 */
protected int Align (int serverSize, int clientSize, int serverTopLeft, int align, int clientTopLeft) {

  switch (align) {
    case 1: return (serverTopLeft + serverSize/2 - clientSize/2);
    case 2: return (serverTopLeft + serverSize - clientTopLeft - clientSize);
    default: return (serverTopLeft + clientTopLeft);
  }

}
/**
 * Searches the filenames at odd positions and returns an existing clip's number; otherwise it
 * appends a new pair. With a.au and b.au loaded (size 4), loading c.au grows the list to 6 and
 * returns 2.
 */
protected int AudioLoad (String audioFilename) {
    for (int index = 0; index < audio.size(); index += 2) {
      if (((String) audio.elementAt (index+1)).equals (audioFilename)) {
        return (index / 2);
      }
    }
    audio.addElement (getAudioClip (getDocumentBase(), audioFilename));
    audio.addElement (audioFilename);
    return (audio.size()/2 - 1);
}
/**
 * Changes the cursor only when the direct parent is a Frame, and returns that Frame's previous
 * type; otherwise nothing changes and 0 is returned.
 */
protected int CursorSet (int mouseCursor) {
  Container parent;
  int tempCursor = 0;

    if ((parent = getParent()) instanceof Frame) {
      tempCursor = ((Frame) parent).getCursorType();
      ((Frame) parent).setCursor (mouseCursor);
    }
    return (tempCursor);
}
protected String Expand (String aString) {
  StringBuffer sb = new StringBuffer();
  int index, index1;
  char character;

  // "date" is reset to the current time on each call, so ${date} and its formats show the time of
  // expansion.
  VariableSet ("date", new Date());
  for (index = 0; index < aString.length(); index++) {
    character = aString.charAt (index);
    if ((index+1) < aString.length()) {
      // \x followed by two hex digits becomes that character: index advances 3 and the loop
      // increment skips the fourth. If the digits do not parse, the backslash is dropped and
      // scanning resumes at the 'x'.
      if ((character == '\\') && (aString.charAt(index+1) == 'x') && ((index+4) <= aString.length())) {
        try {
          character = (char) Integer.parseInt (aString.substring (index+2, index+4), 16);
          index += 3;
        } catch (NumberFormatException nfe) {
          continue;
        }
      } else {
        // The table holds ten escape letters followed by the ten characters they stand for, so a
        // letter's partner lies half the length further on: 'n' at 2 maps to position 12, a
        // newline.
        if ((character == '\\') && (((index1 = "btnfr\"'\\{}\b\t\n\f\r\"'\\{}".indexOf (aString.charAt(index+1))) != -1))) {
          character = "btnfr\"'\\{}\b\t\n\f\r\"'\\{}".charAt (index1 + "btnfr\"'\\{}\b\t\n\f\r\"'\\{}".length()/2);
          index += 1;
        } else {
          // ${name} or ${name.format} is replaced by VariableFormat's output and scanning resumes
          // after the '}'; an empty "${}" is not substituted.
          if ((character == '$') && (aString.charAt(index+1) == '{')) {
            index += 1;
            if (((index1 = aString.indexOf ('}', index)) != -1) && (index1 != index)) { // contains at least 1 character
              sb.append (VariableFormat (aString.substring (index+1, index1)));  index = index1; continue;
            }
          }
        }
      }
    }
    sb.append (character);
  }
  return (sb.toString());

}
public void init () {
  serialNumber = getParameter ("SerialNumber");
  docBase = getDocumentBase().getHost();
  copyright = getParameter ("Copyright");
  projectSize = size();
  // Both off-screen images match the applet's size; the advert banner is drawn into offImage.
  offImage = this.createImage (projectSize.width, projectSize.height);
  offGraphics = offImage.getGraphics();
  appletImage = this.createImage (projectSize.width, projectSize.height);
  appletGraphics = appletImage.getGraphics();
  variables = new Hashtable();

  // The exception text is also logged, because Message prints it.
  if (requiredLibrary.compareTo (LIBRARY_VERSION) > 0) {
    throw new RuntimeException (Message ("Requires RiadaJfc1, version "+requiredLibrary+" or greater!"));
  }
}
protected void JumpUrl (boolean systemBaseURL, String url, String frame) {

  try {
    // With systemBaseURL the url resolves against the page; otherwise it must be absolute. Any
    // failure, such as a malformed URL, is ignored.
    getAppletContext().showDocument (new URL (systemBaseURL ? getDocumentBase() : null, url), frame);
  } catch (Exception e) {
  }
}
public boolean keyDown (Event ev, int key) {

  // Keys are ignored before start and while a banner shows, but the event is still reported as
  // handled.
  if (!executing || advertising) return (true);

  // Stores the key code in keyDown, then runs the script held in the variable OnKeyDown; if that
  // variable is unset, nothing runs.
  VariableSet ("keyDown", String.valueOf (key));
  Script ("OnKeyDown", true);
  return (true);

}
protected String Message (String error) {
  // Each line has the form product name, text, current time; the line is returned so that init can
  // use it as exception text.
  error = productName+": "+error+": "+(new Date()).toString();
  System.out.println (error);
  return (error);
}
protected boolean MouseEvent (Event evt, int x, int y, int time, String eventName) {
String baseURL;

  // While a banner shows, a mouse-up opens the registration page in a new window. The page is
  // given the product code, the serial number and the host, or "(Local)" when the page has no
  // host.
  if (advertising) {
    baseURL = docBase;
    if ((baseURL == null) || (baseURL.length() <= 0)) {
      baseURL = "(Local)";
    }

 if (evt.id == Event.MOUSE_UP) {
      JumpUrl (true, "http://www.examplesoft.example/cgi-bin/main.cgi?prod="+productCode+"&serialNumber="+serialNumber+"&baseURL="+baseURL, "_blank");
    }
    return (false);
  }

  // Otherwise the position is stored in mouseX and mouseY and the script in the variable named by
  // eventName runs; a double-click mouse-down runs OnMouseDblClick after it.
  VariableSet ("mouseX", Integer.toString (x));
  VariableSet ("mouseY", Integer.toString (y));
  Script (eventName, true);
  if ((evt.id == Event.MOUSE_DOWN) && (evt.clickCount == 2)) {
    Script ("OnMouseDblClick", true);
  }
  return (true);
}
protected boolean ParamCheck (String tag) {

    // The source is the loaded file while one is set, otherwise the applet's own parameters.
    if (((paramProperties != null) ? paramProperties.getProperty (tag) : getParameter (tag)) == null) {
      return (false);
    }
    return (true);
}
/**
 * Joins the numbered parameters tag0, tag1 and so on, unexpanded, up to the first missing one.
 * Script0="a" with Script1="b" gives "ab"; a missing Script0 gives "" even when Script1 exists.
 */
protected String ParamGet (String tag) {
  String value = "";
  int index = 0;
  while (ParamCheck (tag+index)) {
    value += ParamGet (tag+index, "", false);
    index++;
  }
  return (value);
}
protected String ParamGet (String tag, String value, boolean doExpand) {
  String param = ((paramProperties != null) ? paramProperties.getProperty (tag) : getParameter (tag));
  if (param != null) {
    if (doExpand) {
      param = Expand (param);
    }
    value = param;
  }
  // A value wrapped in '+' loses both marks, so "+ red +" becomes " red " and its spaces survive.
  if ((value.length() > 0) && (value.charAt (0) == '+') && (value.charAt (value.length()-1) == '+')) {
    value = value.substring (1, value.length()-1);
  }
  return (value);
}
protected void Pause (long milliseconds) {
  try {
    Thread.sleep (milliseconds);
  } catch (InterruptedException ie) {
  }
}
protected synchronized String Read (String paramFile, boolean initialRequest, boolean executeScript) {
InputStream input = null;
URLConnection connection;
String value = null;

    try {
      if (paramFile != null) {
        // Caching is turned off so that each read fetches the file afresh.
        URL url = new URL (getDocumentBase(), paramFile);
        connection = url.openConnection();
        connection.setUseCaches (false);
        input = connection.getInputStream();
        paramProperties = new Properties();
        paramProperties.load (input);
      }

      value = ParamGet ("Tokens");

      // The subclass reads its own parameters here; returning false makes Read return "".
      if (!ReadParams (initialRequest)) {
        return ("");
      }

      // Defaults are loaded first so that Tokens entries with the same name override them; timers
      // and audio are cleared before the Audio list is loaded.
      if (initialRequest) {
        ReadTokens (defaultTokens);
        ReadTokens (value);
        timerThreads = new Thread[MAX_TIMERS]; timerDelays = new int[MAX_TIMERS];
        audio = new Vector();
      }
      StringTokenizer st = new StringTokenizer (ParamGet ("Audio"), separators);
      while (st.hasMoreTokens()) {
        AudioLoad (st.nextToken());
      }
      value = ParamGet ("Script");
      if (input != null) {
        paramProperties = null;
        input.close(); showStatus ("");
      }
    } catch (Exception e) {
      Message ("Problem reading parameters");
      return ("");
    } finally { // a read that stops early leaves neither the file's parameters nor its stream behind
      if (input != null) {
        paramProperties = null;
        try {
          input.close();
        } catch (Exception e) {
        }
      }
    }

    // With executeScript the script is run and its result returned; otherwise the script text
    // itself is returned, as start expects.
    return (executeScript ? Script (value, false) : value);
}
/**
 * Called by Read after any file has loaded; false makes Read stop and return "".
 */
protected abstract boolean ReadParams (boolean isInit);
/**
 * Tokens must come in name/value pairs; an odd count makes the last nextToken throw
 * NoSuchElementException, which Read catches.
 */
protected void ReadTokens (String tokens) {
StringTokenizer st; // tokenizes tokens

  for (st = new StringTokenizer (tokens, separators); st.hasMoreTokens();) {
    VariableSet (st.nextToken(), st.nextToken());
  }
}
protected boolean Register() {
String s1 = getParameter ("Reg"), s2 = getParameter ("RegDebug");
char[] key;
int b;

  // Unless RegDebug is "1" or the page has a host outside the vendor's domain, Register returns
  // true without any check.
  if (((s2 != null) && s2.equals ("1")) || // in debugging mode, or hosted outside the vendor's site
      ((docBase != null) && (docBase.length() > 0) && (docBase.indexOf ("examplesoft") == -1))) {
    if ((copyright == null) ||
        (serialNumber == null) ||
        (s1 == null)) {
      return (false);
    }
    if (!serialNumber.startsWith (productCode)) {
      Message ("Invalid serial number"); return (false);
    }

    key = (productCode + (char) ('0' + majorVersion) + serialNumber + copyright).toUpperCase().toCharArray();
    b = 230567;
    for (int i = 0; i < key.length; i++) {
      b ^= (key[i] << (i % 8));
    }

    return (Integer.toString(b).equals (s1));
  }

  return (true);
}
public void run() {

  // Shared by the advert thread and every timer thread. Only the current advertThread stays in the
  // loop, so timer threads go straight to TimerHandle. The advert thread also reaches it once stop
  // clears advertThread, but it matches no slot.
  while (Thread.currentThread() == advertThread) {
    Pause (ADVERT_INTERVAL); AdvertiseStart();

    offGraphics.setFont (new Font ("Arial", Font.BOLD, 11));
    offGraphics.setColor (Color.black);
    offGraphics.fillRect (0, 0, projectSize.width, projectSize.height);
    offGraphics.setColor (Color.white);
    FontMetrics fm = offGraphics.getFontMetrics();
    // Lines are drawn from the top, each 10 pixels further right and one line height lower, until
    // the baseline passes the bottom edge.
    int ax = 0, ay = fm.getAscent();
    do {
      offGraphics.drawString ("Courtesy of Examplesoft - click here", ax, ay); ax += 10; ay += fm.getHeight();
    } while (ay <= projectSize.height);

    repaint(); Pause (ADVERT_DURATION); AdvertiseStop();

  } // while
  TimerHandle();
}
/**
 * With aVariable, thisString names a variable holding the script, and a missing or non-String
 * value gives "". Actions run until the text ends or one is not recognised, and any leftover text
 * is logged. The result is whatever value an action last stored; exceptions are logged, and the
 * value so far is returned.
 */
public String Script (String thisString, boolean aVariable) {

String[] returnValue = {""};
int[] scriptPos = {0};
Object variable;
char[] scriptChars;

  if (aVariable) {
    if ((variable = VariableGet (thisString)) == null) return ("");
    if (!(variable instanceof String)) return ("");
    thisString = (String) variable;
  }

  scriptChars = thisString.toCharArray();

  try {
    while ((scriptPos[0] < scriptChars.length) && (ActionExecute (scriptChars, scriptPos, returnValue)));

    if (scriptPos[0] < scriptChars.length) {
      Message ("Script Error '"+thisString.substring(scriptPos[0])+"'");
    }
  } catch (Exception e) {
    Message ("Script Error "+e);
  }
  return (returnValue[0]);
}
/**
 * Runs the script and discards its result.
 */
public void ScriptNR (String thisString, boolean aVariable) {

  Script (thisString, aVariable);
}
public void start() {
  // An unregistered applet starts the banner thread, once per advertThread.
  if (!(registered = Register())) {
    Message ("Unregistered version");
    if (copyright != null) {
      Message (copyright);
    }
    if (advertThread == null) {
      advertThread = new Thread (this);
      advertThread.start();
    }
  }

  // Set before the script runs so that TimerSet actions in it start their threads.
  executing = true;
  script = Read (null, true, false);
  Script (script, false);

}
public void stop() {
  // Cleared first so that timer threads woken by the interrupt skip their handler; Pause swallows
  // the interrupt. The advert thread leaves its loop at its next check, after its current pause.
  executing = false;
  for (int index = 0; index < MAX_TIMERS; index++) {
    if (timerThreads[index] != null) {
      timerThreads[index].interrupt();
    }
  }
  if (advertThread != null) {
    advertThread = null;
  }
  // Stops every clip; the clips stay loaded.
  for (int i = 0; i < audio.size()/2; i++) {
    ((AudioClip) audio.elementAt (i*2)).stop();
  }
}
/**
 * Matches the calling thread to its slot, waits that slot's delay, frees the slot, then runs
 * OnTimer<n> if the applet is still executing.
 */
protected void TimerHandle() {
Thread currentThread = Thread.currentThread();

  for (int index = 0; index < MAX_TIMERS; index++) {
    if (timerThreads[index] == currentThread) {
      Pause (timerDelays[index]); timerThreads[index] = null;
      if (executing) {
        Script ("OnTimer"+index, true);
      }
    }
  }
}
/**
 * Reads one token: a "0x" prefix means hex, otherwise decimal. On success returnValue[0] gets the
 * decimal form, so "0x10" gives 16 and "16". Otherwise the default is returned and returnValue[0]
 * keeps the token text. A ';' token gives -2.
 */
protected int TokenGetI (char[] scriptChars, int[] scriptPos, int value, boolean expand, String[] returnValue) {
int number;

  returnValue[0] = TokenGetS (scriptChars, scriptPos, "", expand);
  if ((returnValue[0] != null) && (returnValue[0] != "")) {
    try {
      number = ((returnValue[0].indexOf ("0x") == 0)
        ? Integer.parseInt (returnValue[0].substring(2), 16)
        : Integer.parseInt (returnValue[0]));
      returnValue[0] = Integer.toString (number);
      return (number);
    } catch (NumberFormatException nfe) {
    }
  }
  return (value);
}
protected String TokenGetS (char[] scriptChars, int[] scriptPos, String value, boolean expand) {

int index, level; String aString; char character, closing, lastCharacter = 0;

  aString = value;

  // Leading separators are skipped; at the end of the text the default value is returned.
  while ((scriptPos[0] < scriptChars.length) && (separators.indexOf (scriptChars[scriptPos[0]]) != -1)) {
    scriptPos[0]++;
  }
  if (scriptPos[0] >= scriptChars.length) {
    return (value);
  }
  index = scriptPos[0]++;
  character = scriptChars[index];

  // The ';' is consumed and reported as "-2", which ActionExecute treats as the end of a line.
  if (character == ';') { // end of line
    return ("-2");
  }

  // The openers ( { ' pair with the closers three places later. Nesting is counted only for the
  // same opener, and a delimiter after a backslash is ignored. A quote opens and closes with the
  // same character, so it cannot nest.
  if (("({')}'".indexOf (character) != -1) && ("({')}'".indexOf (character) < 3)) { // compound
    closing = "({')}'".charAt ("({')}'".indexOf (character) + 3);

    level = 1;
    while ((scriptPos[0] < scriptChars.length) && (level > 0)) {
      if ((scriptChars[scriptPos[0]] == closing) && (lastCharacter != '\\')) {
        level--;
      } else if ((scriptChars[scriptPos[0]] == character) && (lastCharacter != '\\')) {
        level++;
      }
      lastCharacter = scriptChars[scriptPos[0]++];
    }

    // The delimiters are stripped: "(abc)" starting at 0 ends with the position at 5, and 3
    // characters "abc" are copied.
    aString = String.copyValueOf (scriptChars, index+1, (scriptPos[0]-index)-2);
    // The text inside parentheses runs as a script and its result replaces it, and that result is
    // still expanded; quoted and braced text stays literal.
    if (character == '(') { // recursive compound
      aString = Script (aString, false);
    }
    if ((character == '\'') || (character == '{')) { // quoted or braced compound is not expanded
      expand = false;
    }
  } else { // atomic token
    // An atomic token runs from its first character to a separator or ';', and the ';' is left for
    // the next call.
    for (scriptPos[0]--; (scriptPos[0] < scriptChars.length) &&
           (separators.indexOf (scriptChars[scriptPos[0]]) == -1) &&
           (scriptChars[scriptPos[0]] != ';'); scriptPos[0]++);

    aString = String.copyValueOf (scriptChars, index, (scriptPos[0]-index));
  }

  // After expansion, text that names a String variable is replaced by the variable's value, one
  // level only.
  if (expand) {
    aString = Expand (aString);
    Object variable;
    if ((variable = VariableGet (aString)) != null) {
      if (variable instanceof String) {
        aString = (String) variable;
      }
    }
  }
  return (aString);

}
protected String VariableFormat (String str) {
Object value;
StringBuffer sb;
Date date;
StringTokenizer st;
String aString, format;
int index1, valueI, padDigit; boolean inFormat;

  // str is "name" or "name.format". A missing variable gives "???", a String is returned as is, a
  // Date is formatted, and any other type gives "".
  if (str.length() <= 0) return ("");
  st = new StringTokenizer (str, ".");
  sb = new StringBuffer();
  aString = st.nextToken();

  if ((value = VariableGet (aString)) == null) return ("???");

  if (value instanceof Date) {
    date = (Date) value;
    // A Date at or before the epoch gives "???".
    if (date.getTime() <= 0) return ("???");

    // With no format after the name, "%y/%m/%d" is used.
    if ((format = str).length() <= aString.length()+1) {
      format = aString+".%y/%m/%d";
    }
    // the format follows the variable name and its '.'
    index1 = aString.length()+1;
    inFormat = false;
    padDigit = 1;
    // '%' makes the next character a field, and after each character the state resets. '#' keeps
    // the field state and turns off padding for the following field: 9 minutes gives "09" with %M
    // and "9" with %#M. A '%' in last place is output literally.
    while (index1 < format.length()) {
      valueI = -1; // means no number to append
      if ((format.charAt (index1) == '%') && ((index1+1) < format.length())) {
        index1++;
        inFormat = !inFormat;
        continue;
      }
      if (inFormat) {
        switch (format.charAt (index1)) {
        case '#': // no zero padding for the next field
          padDigit = 0;
          index1++;
          continue;
        case 'A': // Day name
          sb.append (VariableGet ("Day"+date.getDay()));
          break;
        case 'B': // Month name
          sb.append (VariableGet ("Month"+date.getMonth()));
          break;
        case 'H':
          valueI = date.getHours();
          break;
        case 'I':
          // Twelve-hour form: 13 gives 1, 0 gives 12, and 12 stays 12.
          if ((valueI = date.getHours()) > 12) {
            valueI -= 12; // 12 hour mode
          } else if (valueI == 0) {
            valueI = 12; // the hour after midnight
          }
          break;
        case 'M':
          valueI = date.getMinutes();
          break;
        case 'S':
          valueI = date.getSeconds();
          break;
        case 'Y':
          valueI = (date.getYear() + 1900);
          break; // Year
        case 'c':
          sb.append (date.toLocaleString());
          break;
        case 'd':
          valueI = date.getDate();
          break; // Date
        case 'g':
          sb.append (date.toGMTString());
          break;
        case 'm': // Month
          valueI = date.getMonth()+1;
          break;
        case 'p':
          // The AM and PM names are variables, so the token lists can rename them.
          sb.append (date.getHours() >= 12 ? VariableGet ("PM") : VariableGet ("AM"));
          break;
        case 'w': // Day
          valueI = date.getDay()+1;
          break;
        case 'y': // Year
          // getYear counts from 1900; subtracting 100 once brings counts from 100 to 199 down to
          // two digits.
          if ((valueI = date.getYear()) >= 100) {
            valueI -= 100;
          }
          break;
        default:
          sb.append (format.charAt (index1));
          break;
        }
        if (valueI != -1) {
          aString = Integer.toString (valueI);
          if ((valueI <= 9) && (padDigit != 0)) {
            aString = "0"+aString;
          }
          sb.append (aString);
        }
      } else {
        sb.append (format.charAt (index1));
      }
      index1++;
      inFormat = false;
      padDigit = 1;
    }
  } else if (value instanceof String) {
    return ((String) value);
  }
  return (sb.toString());

}
protected Object VariableGet (String varName) {
  // Lowercasing the name, as VariableSet does, makes lookups case-insensitive.
  return (variables.get (varName.toLowerCase()));
}
protected int VariableGetI (String varName) {
  // Throws if the variable is missing, is not a String, or is not a decimal number.
  return (Integer.parseInt ((String) VariableGet (varName)));
}
protected void VariableSet (String varName, Object value) {
  variables.put (varName.toLowerCase(), value);
}
}
