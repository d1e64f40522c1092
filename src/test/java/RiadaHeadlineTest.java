import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/**
 *  One test for each job of the headline applet, run in AppletHost the way
 *  its host runs it, looking at the rendered frame, status line and console.
 */
public class RiadaHeadlineTest {

/**
 * Near-zero pauses keep the tests inside until's 5 s limit. A black background makes row colours
 * exact matches.
 */
static final String FAST = "scrollRate,2,typePause,2,linePause,0,blockPause,0,pagePause,0,fadeRate,50,borderSmooth,0,bgColor,0";
static final int    RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

AppletHost host;

/**
 * Tests that stop a host themselves set host to null, so it is not stopped twice here.
 */
@After public void stop() {
    if ( host != null ) {
        host.stop();
    }
}

AppletHost start( String tokens, String script, String... more ) throws Exception {
    // Layout is Tokens0, Script0, then the extra pairs. The test's tokens follow FAST in the
    // Tokens0 value.
    String[] params = new String[ more.length + 4 ];
    params[0] = "Tokens0"; params[1] = FAST + "," + tokens;
    params[2] = "Script0"; params[3] = script;
    System.arraycopy( more, 0, params, 4, more.length );
    // Not started here, so a test can write files into the folder before init reads them.
    return( host = new AppletHost( params ) );
}

static boolean until( java.util.function.BooleanSupplier condition ) {
    return( AppletHost.until( condition ) );
}

@Test public void startDrawsTheBorderedBoxWithEachRowInItsColour() throws Exception {
    start( "mode,3,pagePause,5000,borderTopColor,255,borderBotColor,16776960,bgColor,4210752",
           "50 2 {Red row} 7 0xFF0000; 50 2 {Green row} 7 0x00FF00; 51" ).start();

    assertTrue( until( () -> host.find( RED ) != null && host.find( GREEN ) != null ) );
    assertTrue( host.find( RED )[1] < host.find( GREEN )[1] );
    // borderTopColor 255 is 0x0000FF on the top-left edges. 16776960 is 0xFFFF00 on the
    // bottom-right. bgColor 4210752 is 0x404040 just inside.
    assertEquals( BLUE, host.pixel( 0, 0 ) );
    assertEquals( BLUE, host.pixel( 4, 50 ) );
    assertEquals( 0xFFFF00, host.pixel( 199, 99 ) );
    assertEquals( 0xFFFF00, host.pixel( 195, 50 ) );
    assertEquals( 0x404040, host.pixel( 7, 50 ) );
}

@Test public void scrollModesRiseFromTheBottomAndFade() throws Exception {
    for ( int mode : new int[] { 0, 6, 7 } ) {
        start( "mode," + mode + ",scrollRate,10", "50 2 {Rising row} 7 0xFF0000; 51" ).start();
        int[][] low = new int[1][];
        // Matches any pure red shade, faded or not, such as 0x7F0000: red above zero, green and
        // blue zero. The array lets the lambda hand back the box.
        assertTrue( until( () -> ( low[0] = host.find( c -> c > 0xFFFF && ( c & 0xFFFF ) == 0 ) ) != null ) );
        // In the 100-pixel-high box, a top above 80 means the row starts near the bottom. Below 30
        // means it has risen near the top.
        assertTrue( low[0][1] > 80 );
        int[][] high = new int[1][];
        assertTrue( until( () -> ( high[0] = host.find( c -> c > 0xFFFF && ( c & 0xFFFF ) == 0 ) ) != null && high[0][1] < 30 ) );

        // 0 keeps its colour; 7 fades in as it rises, 6 fades out
        int lowRed = low[0][4] >> 16, highRed = high[0][4] >> 16;
        assertTrue( mode + ": " + lowRed + " " + highRed,
                    mode == 0 ? lowRed == 255 && highRed == 255 : mode == 7 ? lowRed < highRed : lowRed > highRed );
        // Cleared so the next iteration's host is the only one @After stops.
        host.stop();
        host = null;
    }
}

@Test public void scrollButtonsAndDraggingMoveTheText() throws Exception {
    start( "mode,0,scrollButtons,1,scrollUpX,180,scrollUpY,5,scrollDownX,180,scrollDownY,80,scrollColor,65280",
           "50 2 {Row} 7 0xFF0000; 51" ).start();
    assertTrue( until( () -> host.find( RED ) != null && host.find( RED )[1] < 50 ) );

    // slow the animator right down, so that only the mouse moves the text
    host.applet.Script( "7 scrollRate 100000; 51", false );
    Thread.sleep( 50 );
    int top = host.find( RED )[1];

    host.mouse( Event.MOUSE_DOWN, 100, 50, 1 );
    host.mouse( Event.MOUSE_DRAG, 100, 60, 0 );
    // A 10-pixel drag down moves the text 10 pixels.
    assertEquals( top + 10, host.find( RED )[1] );
    host.mouse( Event.MOUSE_UP, 100, 60, 1 );

    // the slowed animator takes up an arrow's scroll on its next frame; the click shows it at once
    host.click( 185, 12 );  // up arrow
    assertEquals( top, host.find( RED )[1] );
    host.click( 185, 82 );  // down arrow
    assertEquals( top + 20, host.find( RED )[1] );
    // scrollColor 65280 is 0x00FF00.
    assertEquals( GREEN, host.pixel( 185, 12 ) );
}

@Test public void typingModesTypeARowCharacterByCharacter() throws Exception {
    for ( int mode : new int[] { 1, 3, 5 } ) {
        start( "mode," + mode + ",typePause,15,pagePause,5000",
               "7 OnType {5 1 {typing " + mode + "}}; 50 2 {WWWWWWWWWW} 7 0xFF0000; 51" ).start();
        int[] first = new int[1];
        assertTrue( "mode " + mode, until( () -> {
            int[] box = host.find( RED );
            if ( box != null && first[0] == 0 ) {
                // Width at the first sighting. It must be under 40 px and grow by more than 40,
                // which shows characters appearing one at a time.
                first[0] = box[2] - box[0];
            }
            return( box != null && box[2] - box[0] > first[0] + 40 );
        } ) );
        assertTrue( first[0] < 40 );
        assertTrue( host.said( "typing " + mode ) );
        host.stop();
        host = null;
    }
}

@Test public void fadeModesBlendFromTheBackgroundToTheRowColour() throws Exception {
    for ( int mode : new int[] { 2, 4 } ) {
        start( "mode," + mode + ",fadeRate,400,pagePause,5000", "50 2 {Fading row} 7 0xFF0000; 51" ).start();
        // An intermediate red: above 0x010000 and below full 0xFF0000, so a blend from the black
        // background.
        assertTrue( until( () -> host.find( c -> c > 0x10000 && c < RED && ( c & 0xFFFF ) == 0 ) != null ) );
        assertTrue( until( () -> host.find( RED ) != null ) );
        host.stop();
        host = null;
    }
}

@Test public void layoutWrapsAlignsAndDrawsRules() throws Exception {
    start( "mode,3,pagePause,5000,blockSpacing,0",
           "50 2 {Left} 7 0xFF0000; 50 2 {Mid} 1 1 7 0x00FF00; 50 2 {Right} 1 2 7 0x0000FF;"
           + "50 0 2 7 0xFFFFFF; 50 2 {a b c d e f g h i j k l m n o p q r s t u v w x y z a b c d e f} 1 3 7 0xFFFF00; 51" ).start();
    // A height over 20 px means the justified row has wrapped onto a second line.
    assertTrue( until( () -> host.find( 0xFFFF00 ) != null && host.find( 0xFFFF00 )[3] - host.find( 0xFFFF00 )[1] > 20 ) );

    assertTrue( host.find( RED )[0] <= 12 );
    int[] mid = host.find( GREEN );
    // The centred row's midpoint must lie within 2 px of x 100, half the 200-pixel width.
    assertTrue( Math.abs( ( mid[0] + mid[2] ) / 2 - 100 ) <= 2 );
    assertTrue( host.find( BLUE )[2] >= 185 );

    int[] rule = host.find( 0xFFFFFF );
    assertEquals( rule[1], rule[3] );
    // find only scans x 10..189, so 10 and 189 mean the rule reaches both scan edges.
    assertEquals( 10, rule[0] );
    assertEquals( 189, rule[2] );

    // the justified text wraps, and its first line runs from margin to margin
    int[] firstLine = null;
    // Three pixels below the row's top falls inside the glyphs of the first line.
    for ( int x = 10, y = host.find( 0xFFFF00 )[1] + 3; x < 190; x++ ) {
        if ( host.pixel( x, y ) == 0xFFFF00 ) {
            firstLine = firstLine == null ? new int[] { x, x } : new int[] { firstLine[0], x };
        }
    }
    assertTrue( firstLine[0] <= 12 && firstLine[1] >= 184 );
}

/**
 * One pixel per given colour across, 4 pixels high.
 */
static byte[] png( int... columns ) throws Exception {
    BufferedImage image = new BufferedImage( columns.length, 4, BufferedImage.TYPE_INT_RGB );
    for ( int x = 0; x < columns.length; x++ ) {
        for ( int y = 0; y < 4; y++ ) {
            image.setRGB( x, y, columns[x] );
        }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write( image, "png", out );
    return( out.toByteArray() );
}

@Test public void imagesDrawAsRowsBackdropsAndForeground() throws Exception {
    for ( int style : new int[] { 1, 2 } ) {
        start( "mode,3,pagePause,5000,bgImage,1,bgStyle," + style + ",fgImage,0",
               "50 2 {Text} 7 0xFFFFFF; 50 0 1 3 0; 51", "Images0", "red.png|bluegreen.png|missing.png" );
        host.write( "red.png", png( RED, RED, RED, RED, RED, RED ) );
        host.write( "bluegreen.png", png( BLUE, BLUE, GREEN, GREEN ) );
        host.start();

        // the image row at the left below the text, the foreground in the middle
        assertTrue( until( () -> host.find( RED ) != null && host.find( RED )[0] == 10 && host.pixel( 100, 50 ) == RED && host.pixel( 80, 60 ) == BLUE ) );
        assertTrue( host.find( RED )[1] > host.find( 0xFFFFFF )[3] );
        // tiled from the corner, or stretched over the box
        assertEquals( GREEN, host.pixel( style == 1 ? 82 : 120, 60 ) );
        assertTrue( host.said( "1stRiadaHeadline: Problem loading image 'missing.png'" ) );
        host.stop();
        host = null;
    }
}

@Test public void scheduleHidesRowsByDayAndDateAndRefreshShowsThem() throws Exception {
    Date now = new Date();
    SimpleDateFormat format = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );
    String later = format.format( new Date( now.getTime() + 3000 ) ), past = format.format( new Date( now.getTime() - 60000 ) );
    // Bit n stands for the day with getDay() n, and today's bit is cleared. On a Wednesday (3),
    // 127 & ~8 = 119.
    int notToday = 127 & ~( 1 << now.getDay() );
    start( "mode,3,pagePause,5000,refresh,200",
           "50 2 {Shown} 7 0xFFFFFF; 50 2 {Wrong day} 7 0xFF0000 8 " + notToday + ";"
           + "50 2 {Ended} 7 0x00FF00 9 {" + past + "}; 50 2 {Starts later} 7 0x0000FF 10 {" + later + "}; 51" ).start();

    assertTrue( until( () -> host.find( 0xFFFFFF ) != null ) );
    // Gives hidden rows time to have drawn, were they wrongly shown.
    Thread.sleep( 100 );
    assertNull( host.find( RED ) );
    assertNull( host.find( GREEN ) );
    assertNull( host.find( BLUE ) );
    // "Starts later" is 3 s ahead. With refresh 200 it must appear within until's 5 s.
    assertTrue( until( () -> host.find( BLUE ) != null ) );

    // with every row hidden, page (3) and fade (2) modes keep running until refresh shows one
    for ( int mode : new int[] { 3, 2 } ) {
        host.stop();
        // 1.5 s ahead, which is inside the 5 s wait.
        later = format.format( new Date( System.currentTimeMillis() + 1500 ) );
        start( "mode," + mode + ",refresh,200", "50 2 {Starts later} 7 0x0000FF 10 {" + later + "}; 51" ).start();
        assertTrue( "mode " + mode, until( () -> host.find( BLUE ) != null ) );
    }
}

@Test public void randomKeepsExactlyTheGivenNumberOfRows() throws Exception {
    start( "mode,3,pagePause,20,random,2,blockSpacing,0",
           "50 2 {One} 7 0xFF0000; 50 2 {Two} 7 0x00FF00; 50 2 {Three} 7 0x0000FF; 50 2 {Four} 7 0xFFFFFF; 51" ).start();
    Set<Integer> seen = new HashSet<Integer>();
    long end = System.currentTimeMillis() + 600;
    // With pagePause 20, many pages pass in 600 ms. Seeing exactly 2 colours shows the same two
    // rows are kept throughout.
    while ( System.currentTimeMillis() < end ) {
        for ( int colour : new int[] { RED, GREEN, BLUE, 0xFFFFFF } ) {
            if ( host.find( colour ) != null ) {
                seen.add( colour );
            }
        }
    }
    assertEquals( 2, seen.size() );
}

@Test public void mouseHighlightsScriptedRowsAndClicksRunTheirScript() throws Exception {
    start( "mode,3,pagePause,5000,highlightColor,16776960,blockSpacing,10",
           "50 2 {Plain row} 7 0xFF0000; 50 2 {Linked row} 7 0x00FF00 12 {1 page.html _top} 13 {5 0 {Over the link}}; 51" ).start();
    assertTrue( until( () -> host.find( GREEN ) != null ) );
    // Three pixels below each row's top lands inside its text.
    int plain = host.find( RED )[1] + 3, linked = host.find( GREEN )[1] + 3;

    host.mouse( Event.MOUSE_MOVE, 50, plain, 0 );
    Thread.sleep( 50 );
    assertNotNull( host.find( RED ) );
    assertNull( host.find( 0xFFFF00 ) );

    host.mouse( Event.MOUSE_MOVE, 50, linked, 0 );
    // highlightColor 16776960 is 0xFFFF00. It replaces the green of the row under the mouse.
    assertTrue( until( () -> host.find( 0xFFFF00 ) != null && host.find( GREEN ) == null ) );
    assertTrue( host.status.contains( "Over the link" ) );

    host.click( 50, linked );
    // The link is resolved against the document base and recorded as "url target".
    assertEquals( host.getDocumentBase() + "page.html _top", host.shown.lastElement() );
}

@Test public void eventScriptsRunOnTheirEvents() throws Exception {
    String[] events = { "OnInitialize", "OnStart", "OnTimer3", "OnMouseDown", "OnMouseUp", "OnMouseDblClick", "OnStop" };
    String script = "7 OnKeyDown {5 1 {event key ${keyDown}}}; 2 3 20;";
    for ( String event : events ) {
        script += "7 " + event + " {5 1 {event " + event + "}};";
    }
    start( "mode,3", script + "50 2 {Row} 7 0xFF0000; 51" ).start();

    // clickCount 2 lets the down and up also count as a double click.
    host.mouse( Event.MOUSE_DOWN, 50, 50, 2 );
    host.mouse( Event.MOUSE_UP, 50, 50, 2 );
    host.applet.keyDown( new Event( host.applet, Event.KEY_PRESS, null ), 'x' );
    // (int) 'x' is 120, so the line reads "event key 120".
    assertTrue( host.said( "event key " + ( int ) 'x' + "\n" ) );
    for ( String event : events ) {
        // OnStop can only fire after stop(), so the host is stopped before that check. It is
        // nulled afterwards for the same reason.
        if ( event.equals( "OnStop" ) ) {
            host.stop();
        }
        assertTrue( event, host.said( "event " + event + "\n" ) );
    }
    host = null;
}

@Test public void actionsRunFromScripts() throws Exception {
    start( "mode,3,pagePause,5000",
           "5 0 {to the status line}; 5 1 {to the console}; 7 answer 42; 5 1 {answer ${answer}};"
           + "7 greet {5 1 {greeted}}; 3 greet; 5 1 (11 40 2); 5 1 (12 40 2);"
           + "4 0 ding.au; 4 1 0; 4 2 0; 8 0 nobody {5 1 {no such applet}}; 8 0 news {5 1 {object executed}};"
           + "50 2 {Old row} 7 0xFF0000; 51; 99 oops",
           "name", "news" );
    // An applet with no name is placed ahead of this one, which the "name" parameter calls "news",
    // so lookup by name must pass over it.
    host.applets.insertElementAt( new AppletHost().applet, 0 );  // an applet with no name comes first
    host.write( "rows.properties", "Tokens0=mode,3\nScript0=50 2 {New row} 7 0x00FF00; 51\n".getBytes() );
    host.start();

    assertTrue( host.status.contains( "to the status line" ) );
    // The last two lines are 40 + 2 = 42 and 40 - 2 = 38.
    assertTrue( host.said( "\nto the console\nanswer 42\ngreeted\n42\n38\n" ) );
    // Paths include the temp folder, so stripping it leaves "/ding.au".
    assertEquals( "[play /ding.au, loop /ding.au, stop /ding.au]", host.audio.toString().replace( host.folder.getAbsolutePath(), "" ) );
    // The trailing "99 oops" is what produces the script error.
    assertTrue( host.said( "\nobject executed\n1stRiadaHeadline: Script Error '" ) );

    assertTrue( until( () -> host.find( RED ) != null ) );
    host.applet.Script( "9 rows.properties 1", false );
    assertTrue( until( () -> host.find( GREEN ) != null && host.find( RED ) == null ) );
}

@Test public void expansionFormatsVariablesDatesAndEscapes() throws Exception {
    start( "mode,3,who,world",
           "5 1 {hello ${who}}; 5 1 {${date.%A %B %Y} ${date}}; 5 1 {line\\nbreak \\x41\\x42}; 5 1 who; 5 1 'who'; 5 1 {who}; 50 2 {Row}; 51" ).start();
    // A bare ${date} is expected in yy/MM/dd form, and names in English.
    String today = new SimpleDateFormat( "EEEE MMMM yyyy yy/MM/dd", Locale.ENGLISH ).format( new Date() );
    // A bare who expands to its value. Quoted and braced forms stay literal.
    assertTrue( host.said( "hello world\n" + today + "\nline\nbreak AB\nworld\nwho\nwho\n" ) );
}

@Test public void licenceCheckLeavesTheAppletUnregistered() throws Exception {
    start( "mode,3", "50 2 {Row}; 51" ).start();
    assertTrue( host.said( "1stRiadaHeadline: Unregistered version" ) );
    assertFalse( host.applet.registered );
    host.stop();

    start( "mode,3", "50 2 {Row}; 51", "SerialNumber", "999-1234", "Copyright", "Example", "Reg", "12345" ).start();
    assertTrue( host.said( "1stRiadaHeadline: Invalid serial number" ) );
    assertFalse( host.applet.registered );
}
}
