/*
 * Hosts one RiadaHeadline applet in a frame for tests, acting as both its stub and its context.
 * The static block copies everything printed to System.out into a shared buffer, and said() polls
 * that buffer for text printed after this host was built. Parameters come from name/value pairs,
 * and files written with write() land in the temporary document-base folder. After start(), tests
 * can read the applet's offscreen pixels and send it old-style mouse events. Status text,
 * showDocument calls and audio calls are stored as strings in vectors instead of taking effect.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import javax.swing.ImageIcon;

/**
 *  Test host: a shown Frame holding the applet, with the stub and context a
 *  browser hands it, a document base in a temporary folder on host
 *  "localhost", and records of the status line, showDocument and audio.
 */
class AppletHost extends Frame implements AppletStub, AppletContext {

/**
 * Shared by every host and only ever grows, so each host keeps its own start offset in mark.
 */
static final ByteArrayOutputStream console = new ByteArrayOutputStream();
static {
    PrintStream real = System.out;
    // Every byte run written to System.out goes to both the buffer and the real console, with
    // autoflush on.
    System.setOut( new PrintStream( console, true ) {
        public void write( byte[] b, int off, int len ) { super.write( b, off, len ); real.write( b, off, len ); }
    } );
}

final RiadaHeadline applet = new RiadaHeadline();
final Properties    params = new Properties();
final File          folder;
final int           mark = console.size();
/**
 * Holds only this applet, so getApplets enumerates exactly one.
 */
final Vector        status = new Vector(), shown = new Vector(), audio = new Vector(), applets = new Vector( Collections.singletonList( applet ) );

AppletHost( String... nameValues ) throws Exception {
    folder = Files.createTempDirectory( "headline" ).toFile();
    // Takes arguments in pairs; an odd count such as ("a","1","b") reads index 3 and throws.
    for ( int ii = 0; ii < nameValues.length; ii += 2 ) {
        params.setProperty( nameValues[ii], nameValues[ii + 1] );
    }
    // With no layout manager, the 200x100 bounds set below stay fixed inside the 240x160 frame.
    setLayout( null );
    setSize( 240, 160 );
    add( applet );
    applet.setBounds( 0, 0, 200, 100 );
    // The stub is set before init, so the applet can read parameters there.
    applet.setStub( this );
}

/** Shows the frame and starts the applet the way its host does. */
AppletHost start() {
    setVisible( true );
    applet.init();
    applet.start();
    return( this );
}

void stop() {
    applet.stop();
    dispose();
}

/** Waits for the console to show the text, since this host began. */
boolean said( String text ) {
    // Only output after mark counts, so text printed for an earlier host cannot match.
    return( until( () -> console.toString().substring( mark ).contains( text ) ) );
}

/**
 * Polls every 5 ms for up to 5 seconds; returns false on timeout and ignores interrupts.
 */
static boolean until( BooleanSupplier condition ) {
    long end = System.currentTimeMillis() + 5000;
    while ( !condition.getAsBoolean() ) {
        if ( System.currentTimeMillis() > end ) {
            return( false );
        }
        try { Thread.sleep( 5 ); } catch ( InterruptedException ie ) { }
    }
    return( true );
}

int pixel( int x, int y ) {
    // The mask drops alpha, so callers compare plain RGB values such as 0xFF0000.
    return( ( ( BufferedImage ) applet.offImage ).getRGB( x, y ) & 0xFFFFFF );
}

/** Bounds {left, top, right, bottom, colour} of the content pixels in the given colour, or null. */
int[] find( int rgb ) {
    return( find( c -> c == rgb ) );
}

int[] find( IntPredicate colour ) {
    int[] box = null;
    // Holds the offGraphics lock, so the scan cannot interleave with drawing done under the same
    // lock.
    synchronized ( applet.offGraphics ) {
        // Skips a margin of 10 px on the sides and 5 px on top and bottom. With matches at (20,10)
        // and then (15,30), the box is {15,10,20,30,c}, where c is the first match's colour.
        for ( int y = 5; y < 95; y++ ) {
            for ( int x = 10; x < 190; x++ ) {
                int c = pixel( x, y );
                if ( colour.test( c ) ) {
                    box = box == null ? new int[] { x, y, x, y, c } : new int[] { Math.min( box[0], x ), box[1], Math.max( box[2], x ), y, box[4] };
                }
            }
        }
    }
    return( box );
}

void mouse( int id, int x, int y, int clicks ) {
    Event evt = new Event( applet, System.currentTimeMillis(), id, x, y, 0, 0 );
    evt.clickCount = clicks;
    applet.handleEvent( evt );
}

void click( int x, int y ) {
    mouse( Event.MOUSE_DOWN, x, y, 1 );
    mouse( Event.MOUSE_UP, x, y, 1 );
}

void write( String name, byte[] data ) throws Exception {
    Files.write( new File( folder, name ).toPath(), data );
}

// AppletStub
public boolean isActive() { return( true ); }
public URL getDocumentBase() {
    try { return( new URL( "file://localhost" + folder.getAbsolutePath() + "/" ) ); } catch ( Exception e ) { return( null ); }
}
public URL getCodeBase() { return( getDocumentBase() ); }
public String getParameter( String name ) { return( params.getProperty( name ) ); }
public AppletContext getAppletContext() { return( this ); }
public void appletResize( int width, int height ) { }

// AppletContext
public AudioClip getAudioClip( URL url ) {
    return( new AudioClip() {
        // Nothing is played; each call is only recorded with the clip's path.
        public void play() { audio.addElement( "play " + url.getFile() ); }
        public void loop() { audio.addElement( "loop " + url.getFile() ); }
        public void stop() { audio.addElement( "stop " + url.getFile() ); }
    } );
}
public Image getImage( URL url ) { return( new ImageIcon( url ).getImage() ); } // loaded at once, as javaws does
public Applet getApplet( String name ) { return( null ); }
public Enumeration<Applet> getApplets() { return( applets.elements() ); }
public void showDocument( URL url ) { showDocument( url, "_self" ); }
public void showDocument( URL url, String target ) { shown.addElement( url + " " + target ); }
public void showStatus( String text ) { status.addElement( text ); }
public void setStream( String key, InputStream stream ) { }
public InputStream getStream( String key ) { return( null ); }
public Iterator<String> getStreamKeys() { return( null ); }
}
