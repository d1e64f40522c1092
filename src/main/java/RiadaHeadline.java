/*
 * Runs a headline applet. Configured rows of text, images and rules are filtered by weekday, date
 * window and an enabled flag, then word-wrapped into display lines. Each frame is drawn off-screen
 * inside a bordered area, with all line drawing clipped to that area. A scroller thread calls
 * renderFrame in a loop and sleeps for the delay it returns; renderFrame picks pixel scrolling
 * (with optional typing and fading), page-by-page typing, or block fading by mode. A refresher
 * thread can rebuild the lines on a timer. The shared scrollState array carries position, page,
 * typing and fade progress between frames, mouse handlers shift it and run per-row scripts, and
 * rebuildLines must run before any frame because rendering and hit tests read lines.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *    Headline applet: shows rows of text, images and rules that scroll,
 *    page, type or fade inside a bordered area.
 */
public class RiadaHeadline extends RiadaJfc3 {

/////////////////////////////////////////
//
//  Class Constants
//
/////////////////////////////////////////

private static final int FIELD_COUNT      = 15;
private static final int SLOT_LIMIT       = 8;

/////////////////////////////////////////
//
// Class Variables
//
/////////////////////////////////////////

private int              rowCount;
/**
 * Each row is an Object array of FIELD_COUNT Strings: 0 type, 1 align, 2 text, 3 image slot, 4
 * font family, 5 font size, 6 font style, 7 colour, 8 weekday mask, 9 last date, 10 first date, 11
 * block-start flag, 12 click script, 13 over script, 14 enabled flag.
 */
private Vector           rows;

/**
 * Display lines built by rebuildLines from the rows that pass the enabled, weekday and date tests;
 * createLine gives the layout of each entry.
 */
private Vector           lines;
/**
 * Image slots kept as pairs, the Image at an even index and its URL string right after it, so slot
 * n lives at index n*2.
 */
private Vector           images;

private long             lastRebuild;

/**
 * Both threads run this object's run method and are told apart by comparing these fields with the
 * current thread.
 */
private Thread           animThread;
private Thread           refreshThread;

// default user preferences
private int              linePause, blockPause, pagePause;
private int              fadeRate;
/**
 * Time at which the current block's fade reaches full colour, set when slot 0 of the scroll state
 * is negative.
 */
private long             fadeStart;
private int              typePause;
private int              lineSpacing, blockSpacing;
private int              hMargin, vMargin;
private Rectangle        contentBounds;
private boolean          highlight;
private int              highlightColor;
/**
 * Arrow-click shifts waiting for the scroller thread to add to slot 4 after its current frame.
 */
private int              pendingScroll;
/**
 * Display mode: 0, 1 and 6 to 9 scroll continuously (1, 8 and 9 also type, 6 to 9 also fade), 3
 * and 5 type page by page, and every other value fades block by block.
 */
private int              mode;
private int              scrollRate;
private int              borderSize, borderStyle, frameSize;
private boolean          borderSmooth;

// "scroll" state:
private int              scrollState[];

// current mouse state:
private boolean          pressed = false;
private int              pressX, pressY;
private int              mouseX, mouseY = -1;
/**
 * First and last line of the hovered block, -1 when none; lastHover is the block start seen by the
 * previous updateHover call.
 */
private int              hoverStart, hoverEnd, lastHover;

// border params:
private Color            borderTopColor, borderMidColor, borderBotColor, frameColor;

// scroll buttons
private boolean          scrollButtons;
private int              scrollDownX, scrollDownY;
private int              scrollUpX,   scrollUpY;
private Color            scrollColor;
private int              scrollSize;
/**
 * Arrow shapes used both for drawing and for hit tests; null unless arrows are enabled in a scroll
 * mode.
 */
private Polygon          scrollUpArea, scrollDownArea;

// default image backdrop params:
private int              bgImage;                // image slot num: [0..], -1 means none
/**
 * Also the colour that fading text blends away from.
 */
private Color            bgColor;
private int              bgStyle, bgAlignX, bgAlignY, bgOffsetX, bgOffsetY;

// default image foreground params:
private int              fgImage;                // image slot num: [0..], -1 means none
private int              fgStyle, fgAlignX, fgAlignY, fgOffsetX, fgOffsetY;

/**
 * Milliseconds between rebuilds by the refresher thread; zero or less leaves it idle.
 */
private long             refreshMillis;
private MediaTracker     tracker;

// fonts created so far
private Vector           fontCache = new Vector( 1, 1 );

public RiadaHeadline() {

    mouseX      = -1;
    hoverStart  = -1;
    hoverEnd    = -1;
    // lastHover starts at -2, which no hover value equals, so the first updateHover sees a change
    // and clears the status line.
    lastHover   = -2;
    // Slots: 0 fade level (-1 starts a new fade), 1 first line of the page, 2 last line for hit
    // tests, 3 line or block being typed or faded in, 4 y of the top of the text, 5 line being
    // typed, 6 characters typed so far, 7 nonzero when typing lets the display move. Slot 4 at
    // Integer.MAX_VALUE makes the first advancing scroll frame restart at the content bottom.
    scrollState = new int[] { -1, 0, 0, 0, Integer.MAX_VALUE, -1, -1, 0 };

    requiredLibrary = "1.01";
    productName     = "1stRiadaHeadline";
    productCode     = "005";
}

/////////////////////////////////////////
//
// Container methods
//
/////////////////////////////////////////

public void init() {

    setBackground( Color.black );
    show();

    // The tracker must exist before any image is loaded, because loadImage registers each new
    // image with it and getLoadedImage asks it for error status.
    tracker = new MediaTracker( this );

    super.init();
}

public void start() {

    super.start();

    // Lines are rebuilt before either thread starts so the first frame and the mouse hit tests
    // have a lines Vector to read; the null checks keep a second thread of a kind from starting
    // while one is still referenced.
    rebuildLines();
    Script( "OnInitialize", true );

    // start the scroller and refresher threads
    if ( animThread == null ) {
        animThread = new Thread( this );
        animThread.start();
    }

    if ( refreshThread == null ) {
        refreshThread = new Thread( this );
        refreshThread.start();
    }
}

public void stop() {

    Script( "OnStop", true );

    super.stop();

    // stop the scroller and refresher threads
    if ( animThread != null ) {
        // Clearing the fields is what ends the loops in run, which continue only while the field
        // still names the current thread.
        animThread.interrupt();
        animThread = null;
    }

    if ( refreshThread != null ) {
        refreshThread.interrupt();
        refreshThread = null;
    }

    System.gc();
}

public void paint( Graphics g ) {

    if ( offImage == null || offGraphics == null ) {
        return;
    }

    // Copying under the offGraphics lock keeps paint from showing a frame that renderFrame is
    // still copying into offImage.
    synchronized( offGraphics ) {
        g.drawImage( offImage, 0, 0, null );
    }
}

/**
 * Calling paint directly skips AWT's default clearing of the background in update, so each frame
 * replaces the last without a blank flash.
 */
public final void update( Graphics g ) {

    paint( g );
}

public String getAppletInfo() {

    return( "RiadaHeadline Copyright © 1997-99, Sample Ticker Software (http://www.ticker-vendor.example)" );
}

protected void AdvertiseStop() {

    super.AdvertiseStop();
    // renderFrame skips its copy to offGraphics while advertising is set, so one non-advancing
    // frame is rendered here to refresh the shown image.
    renderFrame( false, null );
}

/**
 *	Runs the scroller and the refresher threads.
 */
public void run() {

    long            startTime;
    long            wait;
    int             state[];

    long lastTime = 0;

    // Both threads enter here; each then takes only the branch whose field names it.
    super.run();

    // *** THREAD: scroller
    if ( Thread.currentThread() == animThread ) {

        Script( "OnStart", true );
        scrollState[ 4 ] = Integer.MAX_VALUE;

        scrollState[ 0 ] = -1;
        // Each frame renders from a copy of scrollState that is written back only when the frame
        // advanced, so while the mouse is pressed frames are drawn in place and the shared state
        // stays as the drag handler sets it.
        state = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

        while ( animThread == Thread.currentThread() ) {

            startTime = System.currentTimeMillis();

            // work on a copy of the scroll state
            System.arraycopy( scrollState, 0, state, 0, scrollState.length );
            wait = renderFrame( !pressed, state );

            if ( !pressed ) {
                // The delay returned by the mode is reduced by the time spent rendering, never
                // below zero; e.g. a 40 ms delay after a 15 ms render sleeps 25 ms.
                wait = Math.max( 0, wait - ( System.currentTimeMillis() - startTime ) );
                Pause( wait );

                // copy our local state back out again
                System.arraycopy( state, 0, scrollState, 0, scrollState.length );
            }

            // Arrow clicks only add to pendingScroll; applying it here, after the copy-back, keeps
            // the frame's own write from wiping the shift out.
            scrollState[ 4 ] += pendingScroll;
            pendingScroll  = 0;
        }
    }

    // *** THREAD: refresher
    if ( Thread.currentThread() == refreshThread ) {

        while ( refreshThread == Thread.currentThread() ) {

            startTime = System.currentTimeMillis();

            // A refresh of 0, the default, leaves the line list as built; a positive value
            // re-reads all settings and rows each period, so rows whose date window opens or
            // closes appear or vanish.
            if ( refreshMillis > 0 ) {
                rebuildLines();
                renderFrame( !pressed, null );
                wait = Math.max( 0, refreshMillis - ( System.currentTimeMillis() - startTime ) );
                Pause( wait );

            } else {
                // allow for interrupts, takeoff-wait etc.
                Pause( 1000 );
            }
        }

        return;
    }
}

//////////////////////////////////////////////////////////////////////////////
//
//      Heavyweight (mouse) event handlers
//
//////////////////////////////////////////////////////////////////////////////

public boolean mouseDown( Event evt, int x, int y ) {

    // The press is recorded only when the base class's MouseEvent returns true; pressed then stops
    // run from advancing and from writing its frame state back.
    if ( animThread != null && MouseEvent( evt, x, y, Event.MOUSE_DOWN, "OnMouseDown" ) ) {
        pressed = true;
        pressX  = x;
        mouseX  = x;
        pressY  = y;
        mouseY  = y;
    }

    return( true );
}

public boolean mouseUp( Event evt, int x, int y ) {

    if ( animThread != null && MouseEvent( evt, x, y, Event.MOUSE_UP, "OnMouseUp" ) ) {

        // A release on a scroll arrow shifts the text by 10 pixels and ends there; otherwise a
        // release within 2 pixels of the press in both axes counts as a click.
        int lineDelta = scrollZoneAt( x, y );

        pressed = false;
        mouseY  = y;
        mouseX  = x;

        if ( lineDelta != 0 ) {

            // redraw at once with the scroll applied
            int state[] = new int[] { 0,0,0,0,0,0,0,0,0 };
            System.arraycopy( scrollState, 0, state, 0, scrollState.length );

            pendingScroll += lineDelta;
            state[ 4 ] += lineDelta;
            renderFrame( false, state );

            return( true );
        }

        if ( Math.abs( pressX - x ) <= 2 && Math.abs( pressY - y ) <= 2 ) {

            updateHover();
            int hovered = hoverStart;

            if ( hovered != -1 ) {
                // The clicked line's source row (line field 4) supplies its field 12 script, the
                // same field updateHover treats as the click script.
                int rowidx = getLineInt( hovered, 4 );
                Script( getRowString( rowidx, 12 ), false );
            }
        }
    }

    return( true );
}

public boolean mouseMove( Event evt, int x, int y ) {

    if ( animThread != null && MouseEvent( evt, x, y, Event.MOUSE_MOVE, "OnMouseMove" ) ) {

        mouseY = y;
        mouseX = x;

        BlockTest();
    }

    return( true );
}

public boolean mouseDrag( Event evt, int x, int y ) {

    if ( animThread != null && MouseEvent( evt, x, y, Event.MOUSE_DRAG, "OnMouseDrag" ) ) {

        // pressY moves to y after each step, so each event adds only the movement since the
        // previous one; e.g. a press at 47 then drags to 50 and 53 add 3 and 3.
        scrollState[ 4 ] += y - pressY;
        renderFrame( false, null );

        mouseY = y;
        pressY = y;
        mouseX = x;
    }

    return( true );
}

public boolean mouseEnter( Event evt, int x, int y ) {

    if ( animThread != null && MouseEvent( evt, x, y, Event.MOUSE_ENTER, "OnMouseEnter" ) ) {

        mouseY = y;
        mouseX = x;
        BlockTest();
    }

    return( true );
}

public boolean mouseExit( Event evt, int x, int y ) {

    if ( animThread != null && MouseEvent( evt, x, y, Event.MOUSE_EXIT, "OnMouseExit" ) ) {

        // A position of -1 makes updateHover clear the highlight and the status line.
        mouseX = -1;
        mouseY = -1;
        BlockTest();
    }

    return( true );
}

/**
 * Re-renders only when the hovered range actually changes, so movement within the same block draws
 * nothing.
 */
public void BlockTest() {

    int oldHStart, oldHEnd;

    if ( animThread == null ) {
        return;
    }

    oldHStart = hoverStart;
    oldHEnd   = hoverEnd;

    updateHover();

    if ( oldHStart != hoverStart || oldHEnd != hoverEnd ) {
        renderFrame( false, null );
    }
}

//////////////////////////////////////////////////////////////////////////////
//
//      Private methods
//
//////////////////////////////////////////////////////////////////////////////

/**
 *  Changes highlight to reflect current mouse position
 */
synchronized private void updateHover() {

    // disable highlighting with a negative mouse position
    if ( mouseY >= 0 && mouseY <= projectSize.height && mouseX >= 0 && mouseX <= projectSize.width && scrollZoneAt( mouseX, mouseY ) == 0 ) {

        // The hit test is skipped outside the applet and over the arrows; blockAt gives the first
        // line of the block under mouseY, and the loop extends to the line before the next line
        // whose block-start field (7) is 1.
        hoverStart = blockAt( mouseY );

        // find the end of the hovered paragraph
        if ( hoverStart != -1 ) {

            int     scan;

            for ( scan = hoverStart; scan + 1 < lines.size() && getLineInt( scan + 1, 7 ) != 1; scan++ ) {
                // skip
            }

            hoverEnd = scan;

        } else {
            hoverEnd = -1;
        }

    } else {
        hoverEnd = -1;
        hoverStart = -1;

    }

    //
    // make/update a script call here...
    //
    if ( hoverStart != lastHover ) {

        // Scripts and the status line change only when the hovered block differs from the one seen
        // on the previous call, so staying over one block runs its over script once.
        if ( hoverStart == -1 ) {
            // clear the status line
            showStatus( "" );

        } else {

            // run the row's mouse-over script
            int rowidx = getLineInt( hoverStart, 4 );
            String over = getRowString( rowidx, 13 );

            String onclick = getRowString( rowidx, 12 );

            // A block counts as hoverable only when its row has a click script (12) or an over
            // script (13); Script is then called with the over text.
            if ( ( onclick.length() > 0 || over.length() > 0 ) ) {
                Script( over, false );

            } else {

                // rows without scripts are not highlighted
                hoverStart = -1;
                hoverEnd   = -1;
            }
        }
    }

    // The no-script reset happens before this, so a block without scripts leaves lastHover at -1
    // and is checked again on every call.
    lastHover = hoverStart;
}

/**
 *	Find and return the block # that is at the display coord
 */
private int blockAt( int coord ) {

    // Walks whole blocks from the page's first line (slot 1) to slot 2, adding block heights to
    // the text top in slot 4; top stays fixed, so the first block whose running bottom reaches
    // coord wins. E.g. slot 4 at 10 with blocks 48 and 30 high: coord 70 misses 58 and matches the
    // second block at 88.
    int yy = scrollState[ 1 ], top = scrollState[ 4 ], offset = scrollState[ 4 ];

    if ( coord < 0 || ( coord > projectSize.height && coord < offset ) ) {
        return( -1 );
    }

    while ( yy <= scrollState[ 2 ] ) {

        int blockTop = yy;

        // skip over entire block
        int blockBot = yy;
        while (    blockBot + 1 < lines.size()
            && getLineInt( blockBot + 1, 7 ) != 1 ) {
            blockBot++;
        }

        yy = blockBot + 1;

        offset += blockHeight( blockTop, blockBot );
        if ( coord >= top && coord <= offset ) {
            return( blockTop );
        }
    }

    return( -1 );
}

/**
 * Returns the first index at or after idx that is not a space or tab, or text.length when only
 * such characters remain.
 */
private int skipSpaces( char text[], int idx ) {

    char    chr;

    while ( idx < text.length && ( ( chr = text[ idx ] ) == ' ' || chr == '\t' ) ) {
        idx++;
    }

    return( idx );
}

/**
 *	Given a string of text, word-wrap it out to a number of paragraphs.
 *  @return index of first char not on current line
 */
private int wrapLine
(
char        text[],
Graphics    comp,
Font        lineFont,
int         start,
int         lenBack[],
int         heightBack[],
int         baseBack[],
int         wordsBack[]
) {

    FontMetrics     fm;
    int             index = 0, length = 0, lastWord = -1;
    int             lastWordLength = 0, widthLimit;
    char            lastChar = 0, chr;

    index       = start;
    fm          = comp.getFontMetrics( lineFont );
    // The limit matches the width drawText fills: applet width less margin, border and frame on
    // both sides, less 2; e.g. width 200, hMargin 5, borderSize 5, frameSize 0 gives 178.
    widthLimit  = projectSize.width - ( hMargin + borderSize + frameSize ) * 2 - 2;

    wordsBack[0] = 0;
    // Height and baseline come from the font's maximum metrics, so every line in one font gets the
    // same height whatever its characters.
    baseBack[0]  = fm.getMaxAscent();
    heightBack[0] = baseBack[0] + fm.getMaxDescent() + fm.getLeading();
    lenBack[0] = 0;

    // skip leading whitespace
    index = skipSpaces( text, index );

    for ( length = index; length < text.length; length++ ) {

        chr = text[ length ];

        // A newline is consumed into this line and zeroes the word count, which drawText reads as
        // no stretching, so a paragraph's last line stays unjustified.
        if ( chr == '\n' ) {
            length++;
            wordsBack[0] = 0;
            break;
        }

        // remember where the last word ended
        if ( Character.isSpace( chr ) && !Character.isSpace( lastChar ) ) {
            lastWordLength = lenBack[0];
            lastWord = length;
            wordsBack[0]++;
        }

        lenBack[0] += fm.charWidth( chr );

        if ( lenBack[0] <= widthLimit ) {
            lastChar = chr;

        } else if ( lastWord == -1 ) {
            // With no word break seen yet, the line is cut within the run of characters instead of
            // at a space.
            length--;
            break;

        } else {
            // Otherwise the line ends at the last word break; the space there starts the next
            // call, which skipSpaces drops, and the count loses the gap that now ends the line.
            length    = lastWord;
            lenBack[0] = lastWordLength;

            if ( wordsBack[0] > 0 ) {
                wordsBack[0]--;
            }

            break;
        }
    }

    return( length );
}

private Font cachedFont( String family, int style, int size ) {

    Font f;

    // Linear search of the fonts made so far; a miss creates the font and appends it, so the cache
    // only grows.
    for ( int x = 0; x < fontCache.size(); x++ ) {

        f = ( Font ) fontCache.elementAt( x );

        if ( f.getSize() == size && f.getStyle() == style && f.getName() == family ) {
            return( f );
        }
    }

    f = new Font( family, style, size );
    fontCache.addElement( f );

    return( f );
}

private Object[] createLine
(
int         type,
int         row,
Object      data,
int         height,
int         width,
int         numWords,
int         base,
boolean     first
) {

    Object      line[];

    // Entry layout: 0 type (0 text, 1 image, 2 rule), 1 text or image slot, 2 height, 3 width in
    // pixels, 4 source row, 5 word count, 6 baseline, 7 1 when the line starts a block. getLineInt
    // unboxes each of these as an Integer except the text in slot 1.
    line = new Object[ 8 ];
    line[0] = new Integer( type );

    line[4] = new Integer( row );
    line[1] = data;
    line[2] = new Integer( height );
    line[3] = new Integer( width );
    line[5] = new Integer( numWords );
    line[6] = new Integer( base );
    line[7] = new Integer( first ? 1 : 0 );

    return( line );
}

/**
 *	Build the list of display lines.  This handles parsing the input data
 *	rows and producing the output lines.  You get running headlines because
 *	this method filters out contents that are out-of-date.
 */
private synchronized void rebuildLines() {

    // A new Vector replaces lines instead of clearing the old one; the method is synchronized, as
    // are renderFrame and imageUpdate, which read lines.
    lines = new Vector( 5, 5 );

    int        ii, totalHeight;

    totalHeight = 0;

    int[]      lineLength, lineHeight, lineBase, lineWords;
    lineLength = new int[1];
    lineHeight = new int[1];
    lineBase   = new int[1];
    lineWords  = new int[1];

    lineLength[0] = 0;
    lineHeight[0] = 0;

    int day;
    boolean run;

    Date now = new Date();
    // Date.getDay numbers Sunday 0 through Saturday 6, matching bit positions in a row's weekday
    // mask.
    day = now.getDay();

    // some system params
    lineSpacing     = VariableGetI( "lineSpacing" );
    blockSpacing    = VariableGetI( "blockSpacing" );
    scrollRate      = VariableGetI( "scrollRate" );
    linePause       = VariableGetI( "linePause" );
    blockPause      = VariableGetI( "blockPause" );
    pagePause       = VariableGetI( "pagePause" );
    fadeRate        = VariableGetI( "fadeRate" );
    typePause       = VariableGetI( "typePause" );
    highlight       = VariableGetI( "highlight" ) == 1;
    highlightColor  = VariableGetI( "highlightColor" );
    refreshMillis   = Long.parseLong( ( String ) VariableGet( "refresh" ) );
    mode            = VariableGetI( "mode" );
    hMargin         = VariableGetI( "hMargin" );
    vMargin         = VariableGetI( "vMargin" );
    borderTopColor  = new Color( VariableGetI( "borderTopColor" ) );
    borderMidColor  = new Color( VariableGetI( "borderMidColor" ) );
    borderBotColor  = new Color( VariableGetI( "borderBotColor" ) );
    frameSize       = VariableGetI( "frameSize" );
    frameColor      = new Color( VariableGetI( "frameColor" ) );
    borderSize      = VariableGetI( "borderSize" );
    borderSmooth    = VariableGetI( "borderSmooth" ) == 1;
    borderStyle     = VariableGetI( "borderStyle" );
    scrollButtons   = VariableGetI( "scrollButtons" ) == 1;

    scrollDownX     = VariableGetI( "scrollDownX" );
    scrollDownY     = VariableGetI( "scrollDownY" );
    scrollUpX       = VariableGetI( "scrollUpX" );
    scrollUpY       = VariableGetI( "scrollUpY" );
    scrollColor     = new Color( VariableGetI( "scrollColor" ) );
    scrollSize      = VariableGetI( "scrollSize" );

    bgColor         = new Color( VariableGetI( "bgColor" ) );
    bgImage         = VariableGetI( "bgImage" );
    bgStyle         = VariableGetI( "bgStyle" );
    bgAlignX        = VariableGetI( "bgAlignX" );
    bgAlignY        = VariableGetI( "bgAlignY" );
    bgOffsetX       = VariableGetI( "bgOffsetX" );
    bgOffsetY       = VariableGetI( "bgOffsetY" );

    fgImage         = VariableGetI( "fgImage" );
    fgStyle         = VariableGetI( "fgStyle" );
    fgAlignX        = VariableGetI( "fgAlignX" );
    fgAlignY        = VariableGetI( "fgAlignY" );
    fgOffsetX       = VariableGetI( "fgOffsetX" );
    fgOffsetY       = VariableGetI( "fgOffsetY" );

    // contentBounds is the applet less margin, border and frame on every side; lines are clipped
    // to it and its top and bottom drive scrolling. E.g. 200 by 100 with hMargin 5, vMargin 0 and
    // borderSize 5 gives x 10, y 5, 180 by 90.
    contentBounds = new Rectangle(
        hMargin + borderSize + frameSize,
        vMargin + borderSize + frameSize,
        projectSize.width - ( hMargin + borderSize + frameSize ) * 2,
        projectSize.height - ( vMargin + borderSize + frameSize ) * 2
    );

    scrollDownArea = scrollUpArea = null;
    // Arrows are built only for the continuous scroll modes (0, 1, 6 to 9); the page and fade
    // modes reset slot 4 every frame, so a shift would have no effect there.
    if ( scrollButtons && ( mode == 0 || mode == 1 || ( mode >= 6 && mode <= 9 ) ) ) {
        // closed triangles, so that inside() can hit-test them
        int scrollUpXx[] = {
            0, scrollSize / 2, scrollSize, 0
        };
        int scrollUpYy[] = {
            scrollSize, 0, scrollSize, scrollSize
        };

        int scrollDownXx[] = {
            0, scrollSize / 2, scrollSize, 0
        };
        int scrollDownYy[] = {
            0, scrollSize, 0, 0
        };

        // Each arrow is a triangle scrollSize wide and high, built at the origin and then moved;
        // e.g. size 10 at (100, 20) makes the up arrow (100,30), (105,20), (110,30).
        for ( int ii2 = 0; ii2 < scrollUpXx.length; ii2++ ) {
            scrollUpXx[ii2] += scrollUpX;
            scrollUpYy[ii2] += scrollUpY;
            scrollDownXx[ii2] += scrollDownX;
            scrollDownYy[ii2] += scrollDownY;
        }

        scrollUpArea   = new Polygon( scrollUpXx, scrollUpYy, scrollUpXx.length );
        scrollDownArea = new Polygon( scrollDownXx, scrollDownYy, scrollDownXx.length );
    }

    for ( int row = 0; row < rowCount; row++ ) {

        // in which slot is our data
        int type = getRowInt( row, 0 );

        // Field 14 (FIELD_COUNT - 1) is the enabled flag that random selection switches; disabled
        // rows produce no lines.
        if ( getRowInt( row, FIELD_COUNT - 1 ) != 1 ) {
            continue;
        }

        // test for validity by day of the week
        run = false;
        // Field 8 is a weekday bitmask; the default 127 sets bits 0 to 6, so e.g. on day 3 the
        // test 127 & 8 == 8 passes.
        if ( ( getRowInt( row, 8 ) & ( 1 << day ) ) == ( 1 << day ) ) {
            run = true;
        }

        //
        // test for validity by date (vs.Now)...
        //
        if ( run && ( "0".equals( getRowString( row, 9 ) ) || !now.after( new Date( getRowString( row, 9 ) ) ) ) && ( "0".equals( getRowString( row, 10 ) ) || !now.before( new Date( getRowString( row,  10 ) ) ) ) ) {

            // Field 9 is the last date and field 10 the first date a row shows; "0" turns either
            // bound off, and other values are parsed with the Date(String) constructor.
            switch( type ) {
                case 2: {   // line
                    // A rule is one pixel high and takes field 11 as its block-start flag.
                    lines.addElement( createLine( type, row, new Integer( 0 ), 1, 0, 0, 0, getRowInt( row, 11 ) == 1 ) );
                    totalHeight++;
                    break;
                }

                case 1: {
                    // Images whose slot is missing or errored are left out; the size read here is
                    // -1 while loading, which imageUpdate later replaces.
                    Image image = getLoadedImage( getRowInt( row, 3 ) );

                    if ( image != null ) {
                        int imgHt = image.getHeight( this );
                        lines.addElement( createLine( type, row, new Integer( getRowInt( row, 3 ) ), imgHt, image.getWidth( this ), 0, 0, getRowInt( row, 11 ) == 1 ) );
                        totalHeight += imgHt;
                    }

                    break;
                }

                case 0: {
                    int         index;
                    char        text[];
                    String      rowText;
                    boolean     firstLine = false;
                    Font        f;

                    index        = 0;
                    // The appended newline makes the last wrapLine call consume it, so the next
                    // call starts at the end and returns its start index, which ends the loop.
                    rowText      = Expand( getRowString( row, 2 ) ) + '\n';
                    firstLine    = true;

                    while ( true ) {

                        // Field 4 is the family, 6 the style and 5 the point size.
                        f = cachedFont( getRowString( row, 4 ), getRowInt( row, 6 ), getRowInt( row, 5 ) );
                        ii = wrapLine( rowText.toCharArray(), appletGraphics, f, index, lineLength, lineHeight, lineBase, lineWords );

                        // stop if nothing's done
                        if ( ii == index ) {
                            break;
                        }

                        // construct line object
                        lines.addElement( createLine( type, row, rowText.substring( index, ii ), lineHeight[0], lineLength[0], lineWords[0], lineBase[0], false ) );

                        // Only the first wrapped line takes the row's block-start flag; the others
                        // get 0 and join its block, so hover and block pauses treat the whole row
                        // as one unit.
                        if ( firstLine ) {
                            ( ( Object[] ) lines.lastElement() )[ 7 ] = new Integer( getRowInt( row, 11 ) );
                        }

                        firstLine = false;
                        totalHeight += lineHeight[0];

                        index = ii;
                        ii     = 0;
                        text   = rowText.toCharArray();

                        // Spaces and tabs after a break are skipped so the next stored substring
                        // starts with visible text.
                        while ( ii + index < text.length && ( text[ ii + index ] == ' ' || text[ ii + index ] == '\t' ) ) {
                            ii++;
                        }

                        index += ii;
                    }

                    break;
                }
            }
        }
    }

    lastRebuild = System.currentTimeMillis();
}

/**
 *	Return the image in the given slot, or null if it is missing or broken
 */
private Image getLoadedImage( int index ) {

    // Slot n is checked at index n*2; a slot nulled by imageUpdate or marked ERRORED by the
    // tracker gives null. statusID with true also asks the tracker to start loading.
    if ( index < 0 || index * 2 >= images.size() || images.elementAt( index * 2 ) == null
         || tracker.statusID( index, true ) == MediaTracker.ERRORED ) {
        return( null );
    }

    return( ( Image ) images.elementAt( index * 2 ) );
}

private int loadImage( String url ) {

    Image image;
    int   ii;

    // find an existing one
    for ( ii = 0; ii < images.size(); ii += 2 ) {
        if ( ( ( String ) images.elementAt( ii + 1 ) ).equals( url ) ) {
            return( ii / 2 );
        }
    }

    try {
        if ( ( image = getImage( getDocumentBase(), url ) ) != null ) {
            // The tracker ID is the new slot number, which getLoadedImage passes to statusID.
            tracker.addImage( image, images.size() / 2 );
            images.addElement( image );
            images.addElement( url );
            prepareImage( image, this );

            // return index into element pairs
            return( ( images.size() / 2 ) - 1 );
        }

    } catch ( Exception ex ) {
        Message( "Failed to load image '" + url + "'" );
    }

    return( -1 );
}

private int drawBlock(
Graphics    comp,
int         index,
int         startX,
int         yy,
boolean     typing,
boolean     fade,
int         fadeStep,
int         scrollState[]
) {

    int             lineWidth;
    Font            f;

    // if line type is an image it would be possible for its height to be -1
    int lineHeight = getLineInt( index, 2 );
    // A line wholly above or below the content area is not drawn, but its height is still returned
    // so the callers' running offsets stay right.
    if ( yy + lineHeight < contentBounds.y || yy > contentBounds.y + contentBounds.height ) {
        return( lineHeight );
    }

    // width of the line
    lineWidth = getLineInt( index, 3 );

    // word count (the number of spaces in the line) and baseline
    int wordCount = getLineInt( index, 5 );
    int baseline  = getLineInt( index, 6 );

    // get row element of this line
    int rowElem   = getLineInt( index, 4 );
    int alignMode = getRowInt( rowElem, 1 );

    // Blend colors
    int userColor;
    int lineRowColor = getRowInt( rowElem, 7 );

    // Highlighting wins over fading; otherwise fade modes blend from bgColor toward the row colour
    // (field 7), fadeStep 0 giving the background and 255 the row colour.
    if ( index >= hoverStart && index <= hoverEnd && highlight ) {
        userColor = highlightColor;
    } else {
        userColor = fade ? blendColor( bgColor.getRGB(), lineRowColor, fadeStep, true ) : lineRowColor;
    }

    switch( getLineInt( index, 0 ) ) {

        case 0: {

            String text = ( String ) ( ( Object[] ) lines.elementAt( index ) )[1];
            comp.setColor( new Color( userColor ) );

            int len = text.length();

            // Typing shows one more character per call; slot 5 names the line in progress and slot
            // 6 its count, reset when another line starts. Slot 7 is set to 0 while characters
            // remain, which holds scrolling or page advance until the line is complete.
            if ( typing ) {
                if ( scrollState[5] != index ) {
                    scrollState[6] = 0;

                    // remember which line is being typed
                    scrollState[5] = index;
                }

                if ( ++scrollState[6] >= len ) {
                    // make sure it doesn't hang
                    scrollState[5] = -1;

                    // just incase we have rounding problems
                    scrollState[6] = len;

                } else {
                    // let script detect still typing?
                    scrollState[7] = 0;
                    Script( "OnType", true );
                }

                len = scrollState[6];
            }

            f = cachedFont( getRowString( rowElem, 4 ), getRowInt( rowElem, 6 ), getRowInt( rowElem, 5 ) );
            drawText( comp, f, yy, text.toCharArray(), lineWidth, lineHeight, baseline, alignMode, wordCount, len );
            break;
        }

        case 1: {

            if ( lineWidth == -1 || lineHeight == -1 ) {
                return( 0 );
            }

            Image image = getLoadedImage( getLineInt( index, 1 ) );

            // Justify (3) is drawn as align 1 for an image; it is placed once within the full
            // content width at the line's y.
            drawImageAligned( comp, contentBounds.x, yy, image, contentBounds.width, lineHeight, 0, 0, 0, alignMode == 3 ? 1 : alignMode, 0, 0 );
            break;
        }

        default: {

            comp.setColor( new Color( userColor ) );
            // Every other line type is a rule across the content width at the line's top.
            comp.drawLine( contentBounds.x, yy, contentBounds.x + contentBounds.width, yy );
            break;
        }
    }

    return( lineHeight );
}

private Object[] getLine( int index ) {

    return( ( Object[] ) lines.elementAt( index ) );
}

private int getLineInt( int index, int elem ) {

    return( ( ( Integer ) ( ( Object[] ) lines.elementAt( index ) )[elem] ).intValue() );
}

/**
 *	Return the last line of the block that contains the given line.
 */
private int blockEnd( int index ) {

    // Stops on the line before the next block start, or on the last line.
    while ( index + 1 < lines.size() && getLineInt( index + 1, 7 ) != 1 ) {
        index++;
    }

    return( index );
}

/**
 *	Draw a line upwards, as it scrolls up.
 */
private int scrollLines( Graphics comp, boolean advance, int scrollState[] ) {

    int offset, delay, lineHeight;
    boolean typing;
    int fadeStep = 0;
    boolean fade = mode >= 6 && mode <= 9;

    offset = 0;
    // delay starts at scrollRate and collects pauses below; slot 7 starts at 1 and drops to 0 if
    // drawBlock is still typing a line.
    delay = scrollRate;
    scrollState[7] = 1;

    for ( int index = 0; index < lines.size(); index++ ) {

        lineHeight = getLineInt( index, 2 );
        // In typing modes (1, 8, 9) a line types only while its bottom sits exactly on the content
        // bottom; advancing frames move the text one pixel, so that happens at one position per
        // line.
        typing = ( mode == 1 || mode == 8 || mode == 9 ) && ( lineHeight + offset + scrollState[4] ) == contentBounds.y + contentBounds.height;

        /* in typing modes only lines that fit in the content area are drawn */
        if ( ( mode != 1 && mode != 8 && mode != 9 ) || lineHeight + offset + scrollState[4] <= contentBounds.y + contentBounds.height ) {

            /* in a fade mode, work out the fade step from the line position */
            if ( fade ) {
                // The step follows the line's top y: ratio = height / max(1, height - y), at least
                // 1, and step = 255 / ratio. With height 100, y 0 gives 255, y 50 gives 127 and y
                // of 99 or more gives 2, so in modes 7 and 9 a rising line gains colour; modes 6
                // and 8 invert it.
                double ratio = contentBounds.height / Math.max( 1.0, contentBounds.height - ( scrollState[4] + offset ) );
                ratio = Math.max( 1.0, ratio );
                ratio = 255 / ratio;
                fadeStep = ( int ) ratio;

                if ( mode == 6 || mode == 8 ) {
                    fadeStep = 255 - fadeStep;
                }
            }

            offset += drawBlock( comp, index, 0, scrollState[4] + offset, typing, fade, fadeStep, scrollState );

        } else {
            // Lines below the bottom in typing modes are not drawn but still add their height so
            // later lines stay in place.
            offset += lineHeight;
        }

        // gap between blocks
        if ( index + 1 < lines.size() && getLineInt( index + 1, 7 ) == 1 ) {
            offset += blockSpacing;

            // Each pause is added only when an edge lands exactly on the content bottom and no
            // line is mid-typing, so a one-pixel step triggers it once per pass.
            if ( scrollState[7] != 0 && offset + scrollState[4] == contentBounds.y + contentBounds.height ) {
                // pause when the end of a block reaches the bottom
                delay += blockPause;
            }
        }

        if ( scrollState[7] != 0 && offset + scrollState[4] == contentBounds.y + contentBounds.height ) {
            delay += linePause;
        }

        offset += lineSpacing;
    }

    // A plain frame costs scrollRate twice, the start value plus this one, e.g. 40 ms per pixel
    // with the default 20; while typing this part is typePause instead.
    delay += scrollState[7] != 0 ? scrollRate : typePause;

    /* pause once the last line reaches the bottom */
    if ( scrollState[7] != 0 && offset + scrollState[4] == contentBounds.y + contentBounds.height ) {
        delay += pagePause;
    }

    /* scroll up a pixel, wrap around once everything has left the top */
    if ( scrollState[7] != 0 && advance && ( -- scrollState[4] ) + offset < contentBounds.y ) {
        scrollState[4] = contentBounds.y + contentBounds.height;
    }

    return( delay );
}

/**
 *  Blend color1 towards color2.  If relative, p (0 to 255) is the fraction
 *  of the way; otherwise the way is divided by p.
 */
private int blendColor( int color1, int color2, int p, boolean relative ) {

    int     r1;
    int     g1;
    int     b1;
    int     r2;
    int     g2;
    int     b2;

    // Each channel moves from color1 toward color2 by a share of their distance: relative takes
    // p/255 of it, e.g. 0 to 255 with p 128 moves 128; otherwise the distance is divided by p,
    // e.g. 240 / 6 = 40. Alpha is always 255.
    r1 = ( color1 & 0xFF0000 ) >> 16;
    g1 = ( color1 & 0xFF00 ) >> 8;
    b1 = color1 & 0xFF;

    r2 = ( color2 & 0xFF0000 ) >> 16;
    g2 = ( color2 & 0xFF00 ) >> 8;
    b2 = color2 & 0xFF;

    int rDiff, gDiff, bDiff;

    if ( relative ) {
        double db = p / 255d;
        rDiff = ( int ) ( Math.abs( r2 - r1 ) * db );
        gDiff = ( int ) ( Math.abs( g2 - g1 ) * db );
        bDiff = ( int ) ( Math.abs( b2 - b1 ) * db );

    } else {
        // p must be nonzero here; drawBorder passes values from size + 1 down to 2.
        rDiff = Math.abs( r2 - r1 ) / p;
        gDiff = Math.abs( g2 - g1 ) / p;
        bDiff = Math.abs( b2 - b1 ) / p;
    }

    int aComp = 255;

    return(
        ( aComp << 24 )
            | ( ( ( r2 < r1 ) ? ( r1 - rDiff ) : ( r1 + rDiff ) ) << 16 )
            | ( ( ( g2 < g1 ) ? ( g1 - gDiff ) : ( g1 + gDiff ) ) << 8 )
            | ( ( b2 < b1 ) ? ( b1 - bDiff ) : ( b1 + bDiff ) ) );
}

/**
 *  Show a page of blocks, fading in the current block.
 */
private int scrollFade( Graphics comp, boolean advance, int scrollState[] ) {

    int         offset, delay;
    long        now;

    offset       = contentBounds.y;
    delay        = 0;

    now = System.currentTimeMillis();
    if ( advance ) {

        // a new fade ends fadeRate millis from now
        if ( scrollState[0] < 0 ) {
            fadeStart = now + fadeRate;
        }

        // clock fade
        long remain = Math.max( 0, fadeStart - now );

        // rude approximation of pixel-correct fade
        double ratio = fadeRate / ( double ) Math.max( 1, fadeRate - remain );
        // In effect fade = 255 times elapsed over fadeRate: with fadeRate 1000 and 250 ms left,
        // ratio 1000/750 gives 191; the start gives 0 and the end 255. The integer 12 / (256 -
        // level) added below is 0 until the previous level reaches 244, then up to 12 ms.
        long fade = ( long ) ( 255.0 / ratio );

        // extra delay near the end of a fade
        delay += 12 / ( 256 - scrollState[0] );

        // remember the fade level
        scrollState[0] = ( int ) fade;
    }

    // currFirstLine becomes the last line of the page's first block and realLastLine the last line
    // of the block that starts at slot 3.
    int currFirstLine;
    for ( currFirstLine = scrollState[ 1 ]; currFirstLine + 1 < lines.size() && getLineInt( currFirstLine + 1, 7 ) != 1; currFirstLine++ ) {
        // skip
    }

    int currLastLine;
    int last = currLastLine = currFirstLine;

    // last line of the block being faded in
    int realLastLine;
    for ( realLastLine = scrollState[ 3 ]; realLastLine + 1 < lines.size() && getLineInt( realLastLine + 1, 7 ) != 1; realLastLine++ ) {
        // skip
    }

    // Except in mode 4, which shows one block per page, last grows a block at a time while
    // blockHeight from the page start fits the content bottom y, ending on the last line of the
    // last fitting block.
    if ( mode != 4 ) {
        // find the last block that still fits on the page

        while ( currLastLine < lines.size() && blockHeight( scrollState[1], currLastLine ) <= contentBounds.y + contentBounds.height ) {

            // change it
            last = currLastLine;

            // and grab the next
            currLastLine++;

            while ( currLastLine + 1 < lines.size() && getLineInt( currLastLine + 1, 7 ) != 1 ) {
                currLastLine++;
            }
        }
    }

    if ( advance ) {
        // Slot 2 limits blockAt's hit test to the blocks drawn so far.
        scrollState[2] = realLastLine;
    }

    /* draw the page up to the current block, the current block fading */
    for ( int ii2 = scrollState[ 1 ]; ii2 <= realLastLine && ii2 < lines.size(); ii2++ ) {

        // Lines before slot 3 are drawn at full colour and the block from slot 3 to realLastLine
        // at fade level slot 0; nothing after it is drawn yet.
        offset += lineSpacing + drawBlock( comp, ii2, 0, offset, false, ( ii2 >= scrollState[ 3 ] && ii2 <= realLastLine ), scrollState[ 0 ], scrollState );

        if ( ii2 + 1 < lines.size() && getLineInt( ii2 + 1, 7 ) == 1 ) {
            offset += blockSpacing;
        }
    }

    // see if we are finished, move on to the next block
    if ( advance && scrollState[0] >= 255 ) {
        scrollState[3] = realLastLine + 1;
        delay += blockPause;

        if ( scrollState[3] > last ) {
            delay += pagePause;
            scrollState[3] = scrollState[1] = last + 1;
        }

        if ( scrollState[1] >= lines.size() ) {
            scrollState[1] = 0;
            scrollState[3] = 0;
        }

        // next block
        scrollState[0] = -1;

        delay += blockPause;
    }

    return( delay );
}

/**
 *	Scroll the headline in a "one block at a time" (read a page) fashion.
 */
private int scrollPage( Graphics comp, boolean advance, int scrollState[] ) {

    int     offset, last, delay;

    delay = 0;
    offset      = contentBounds.y;

    // *update screen?
    if ( advance ) {
        // draw only one line for typing only
        scrollState[7] = 1;
    }

    int currFirstLine;
    for ( currFirstLine = scrollState[ 1 ]; currFirstLine + 1 < lines.size() && getLineInt( currFirstLine + 1, 7 ) != 1; currFirstLine++ ) {
        // skip
    }

    // Here slot 3 is a single line; as in scrollFade, the first block's end and the end of the
    // block holding slot 3 are found by skipping to the line before the next block start.
    int currLastLine = currFirstLine;
    last = currFirstLine;

    // last line of the block being typed
    int blockLastLine;
    for ( blockLastLine = scrollState[ 3 ]; blockLastLine + 1 < lines.size() && getLineInt( blockLastLine + 1, 7 ) != 1; blockLastLine++ ) {
        // skip
    }

    // Mode 5 keeps last at the first block, so each page shows one block; otherwise the page holds
    // every whole block that fits.
    if ( mode != 5 ) {

        while ( currLastLine < lines.size() && blockHeight( scrollState[1], currLastLine ) <= contentBounds.y + contentBounds.height ) {

            // change it
            last = currLastLine;

            // and grab the next
            for ( currLastLine++; currLastLine + 1 < lines.size() && getLineInt( currLastLine + 1, 7 ) != 1; currLastLine++ ) {
                // skip
            }
        }
    }

    scrollState[2] = last;
    // Lines are drawn from the page start through slot 3, and only the line at slot 3 types, so
    // earlier lines stay complete.
    for ( int index = scrollState[1]; index <= scrollState[3] && index < lines.size(); index++ ) {

        offset += lineSpacing + drawBlock( comp, index, 0, offset, index == scrollState[3] && advance, false, 0, scrollState );

        // add blockSpacing after the last line of a block
        if ( index + 1 < lines.size() && getLineInt( index + 1, 7 ) == 1 ) {
            offset += blockSpacing;
        }
    }

    if ( scrollState[7] != 0 && advance ) {
        if ( scrollState[3]++ == blockLastLine ) {
            // pause before moving to next block
            delay += blockPause;
        }

        delay += linePause;

        // change pages
        if ( scrollState[3] > last ) {
            delay += pagePause;
            scrollState[1] = scrollState[3] = last + 1;
        }

        // loop around at end
        if ( scrollState[1] >= lines.size() ) {
            scrollState[1] = scrollState[3] = 0;
        }

    } else {
        // same lines again
        delay += typePause;
    }

    return( delay );
}

private int blockHeight( int startBlock, int endBlock ) {

    int     blockHeight;

    // Sums line heights from startBlock to endBlock, skipping unknown heights of -1, plus
    // lineSpacing per line and blockSpacing after each line that ends a block. E.g. two 14-pixel
    // lines ending a block, with spacings 0 and 20 and another block after, give 48.
    blockHeight = 0;
    for ( int ii = startBlock; ii <= endBlock; ii++ ) {
        if ( getLineInt( ii, 2 ) != -1 ) {
            blockHeight += getLineInt( ii, 2 );
        }

        if ( ii + 1 < lines.size() && getLineInt( ii + 1, 7 ) == 1 ) {
            blockHeight += blockSpacing;
        }

        blockHeight += lineSpacing;
    }

    return( blockHeight );
}

private void paintBackground( Graphics comp ) {

    // The colour fills the whole applet, then the optional backdrop image, then the border, which
    // gets a fresh Rectangle because drawBorder shrinks the one it is given.
    comp.setColor( bgColor );
    comp.fillRect( 0, 0, projectSize.width, projectSize.height );
    if ( bgImage >= 0 ) {
        drawImageAligned( comp, 0, 0, getLoadedImage( bgImage ), projectSize.width, projectSize.height, bgStyle, bgOffsetX, bgOffsetY, bgAlignX, bgAlignY, 0 );
    }

    drawBorder( comp, borderTopColor, borderMidColor, borderBotColor, frameSize, frameColor, borderSize, borderSmooth, borderStyle, new Rectangle( 0, 0, projectSize.width, projectSize.height ) );
}

private void drawBorder( Graphics comp, Color top, Color mid, Color bot, int frameSize, Color frameColor, int size, boolean smooth, int style, Rectangle innerBounds ) {

    int         ii;

    // A frame is a flat ring of frameColor, drawn as a style 2 border in one colour; the rest of
    // the border is drawn inside it.
    if ( frameSize > 0 ) {
        drawBorder( comp, frameColor, frameColor, frameColor, 0, Color.black, frameSize, false, 2, innerBounds );
        innerBounds.grow( -frameSize, -frameSize );
    }

    switch( style ) {
        case 0: {
            break;
        }

        case 1: {
            // Style 1 is flat: a style 2 border with all three colours set to mid.
            drawBorder( comp, mid, mid, mid, 0, Color.black, size, false, 2, innerBounds );
            break;
        }

        case 2: {

            // Style 2 draws size nested rings, top and left edges in top, bottom and right in bot.
            // When smooth, each ring first moves both colours 1/steps of the remaining way to mid,
            // steps falling from size + 1 to 2; e.g. size 5 uses 1/6, 1/5, 1/4, 1/3 and 1/2.
            int steps = size + 1;

            for ( ii = 0; ii < size; ii++ ) {

                // blend towards the middle color, one step per ring
                if ( smooth ) {
                    top = new Color( blendColor( top.getRGB(), mid.getRGB(), steps, false ) );
                    bot = new Color( blendColor( bot.getRGB(), mid.getRGB(), steps, false ) );
                    steps--;
                }

                comp.setColor( top );
                comp.drawLine( innerBounds.x + ii, innerBounds.y + ii, innerBounds.x + innerBounds.width - ii - 1, innerBounds.y + ii );
                comp.drawLine( innerBounds.x + ii, innerBounds.y + ii, innerBounds.x + ii, innerBounds.y + innerBounds.height - ii - 1 );
                comp.setColor( bot );
                comp.drawLine( innerBounds.x + ii, innerBounds.y + innerBounds.height - ii - 1, innerBounds.x + innerBounds.width - ii - 1, innerBounds.y + innerBounds.height - ii - 1 );
                comp.drawLine( innerBounds.x + innerBounds.width - ii - 1, innerBounds.y + ii, innerBounds.x + innerBounds.width - ii - 1, innerBounds.y + innerBounds.height - ii - 1 );
            }

            break;
        }

        // The outer part is size / 2 wide and the inner part the remainder, e.g. 5 splits into 2
        // and 3; innerBounds is shrunk between the calls so they nest.
        case 3: {
            // two bevels, the inner one inverted
            drawBorder(
                    comp,
                    top,
                    mid,
                    bot,
                    0, Color.black,
                    size / 2,
                    smooth,
                    2, innerBounds
            );
            innerBounds.grow( - ( size / 2 ), - ( size / 2 ) );
            drawBorder(
                    comp,
                    bot,
                    mid,
                    top,
                    0, Color.black,
                    size - ( size / 2 ),
                    smooth,
                    2, innerBounds
            );
            break;
        }

        case 4: {
            int     sizeOut, sizeMid;
            // Style 4 is an outer bevel, a flat middle in mid and an inverted inner bevel of the
            // outer's width: outer = size/3 + (size%3)/2 and middle = size/3, plus 1 when size%3
            // is odd, as size is cut to its remainder. E.g. 5 gives 2, 1, 2 and 7 gives 2, 3, 2.
            sizeOut = size / 3;
            sizeMid = sizeOut;
            sizeOut += ( size %= 3 ) / 2;
            if ( size % 2 != 0 ) {
                sizeMid++;
            }

            drawBorder(
                    comp,
                    top,
                    mid,
                    bot,
                    0, Color.black,
                    sizeOut,
                    smooth,
                    2, innerBounds
            );
            innerBounds.grow( -sizeOut, -sizeOut );
            drawBorder(
                    comp,
                    top,
                    mid,
                    bot,
                    0, Color.black,
                    sizeMid,
                    smooth,
                    1, innerBounds
            );
            innerBounds.grow( -sizeMid, -sizeMid );
            drawBorder(
                    comp,
                    bot,
                    mid,
                    top,
                    0,
                    Color.black,
                    sizeOut,
                    smooth,
                    2, innerBounds
            );
            break;
        }
    }
}

private void drawText(
Graphics        comp,
Font            font,
int             y,
char            text[],
int             width,
int             height,
int             baseline,
int             align,
int             wordCount,
int             len
) {

    int         ii, begin = 0, x, slop, offset = 0;
    char        lastChar = 0;

    // x starts at the left content edge and slop is the free width this line leaves, measured
    // against the same width as wrapLine's limit.
    x = hMargin + borderSize + frameSize;

    slop = projectSize.width - x * 2 - 2 - width;

    if ( !comp.getFont().equals( font ) ) {
        comp.setFont( font );
    }

    // ignore trailing whitespace
    for ( y += baseline; len > 0 && Character.isSpace( text[ len - 1 ] ); len-- ) {
        // skip
    }

    // y now holds the baseline, added by the loop above in its initialiser. Align 1 centres, 2
    // right-aligns and 3 justifies; any other value draws at the left edge.
    switch( align ) {
        case 1: {
            x += slop / 2;
            break;
        }

        case 2: {
            x += slop;
            break;
        }

        case 3: {

            FontMetrics fm;
            int inc, incRem, thisWidth;

            fm = comp.getFontMetrics( font );

            // No stretching when the line has no word gaps, which includes a paragraph's last line
            // since wrapLine zeroes its count.
            if ( wordCount == 0 || text[len - 1] == '\n' ) {
                inc = 0;
                incRem = 0;

            } else {
                // spread the slop over the word gaps
                inc = slop / Math.max( wordCount, 1 );
                // The remainder adds one pixel to each of the first gaps; e.g. slop 10 over 3 gaps
                // widens them by 4, 3 and 3.
                incRem = slop % Math.max( wordCount, 1 );
            }

            for ( ii = 0, offset = 0; ii < len; ii++ ) {

                // At each word end the text since begin is drawn and x moves on by its measured
                // width plus the gap share; begin then points at the space, so the next piece
                // starts with it.
                if ( Character.isSpace( text[ii] ) && !Character.isSpace( lastChar ) ) {

                    comp.drawChars( text, begin, ii - begin, x, y );
                    thisWidth = fm.stringWidth( String.copyValueOf( text, begin, ii - begin ) );
                    x += thisWidth + inc;

                    if ( incRem > 0 ) {
                        x++;
                        incRem--;
                    }

                    begin = ii;
                }

                lastChar = text[ii];
            }

            break;
        }
    }

    // draw the remaining text
    comp.drawChars( text, begin, len - begin, x, y );
}

private void drawImageAligned(
Graphics    comp,
int         startX,
int         startY,
Image       image,
int         width,
int         height,
int         style,
int         offsetX,
int         offsetY,
int         alignX,
int         alignY,
int         frameSize
) {

    if ( image == null ) {
        return;
    }

    int     imgWd;
    int     imgHt;

    imgWd = image.getWidth( this );
    imgHt = image.getHeight( this );

    // A width or height of -1 means the image is not loaded far enough, so nothing is drawn;
    // imageUpdate asks for a redraw later.
    if ( imgWd == -1 || imgHt == -1 ) {
        return;
    }

    // Style 0 draws the image once, placed on each axis by the base class's Align; style 1 tiles
    // it from frameSize to the far edges; style 2 stretches it over the area less frameSize on
    // each side and one more pixel.
    switch( style ) {
        case 0: {
            comp.drawImage( image, startX + Align( width, imgWd, offsetX, alignX, frameSize ), startY + Align( height, imgHt, offsetY, alignY, frameSize ), this );
            break;
        }

        case 1: {
            for ( int wd = frameSize; wd < width; wd += imgWd ) {
                for ( int ht = frameSize; ht < height; ht += imgHt ) {
                    comp.drawImage( image, startX + wd, startY + ht, this );
                }
            }
            break;
        }

        case 2: {
            comp.drawImage( image, startX + frameSize, startY + frameSize, width - frameSize * 2 - 1, height - frameSize * 2 - 1, this );
            break;
        }
    }
}

private synchronized long renderFrame( boolean advance, int scrollState[] ) {

    // A null state means a redraw only: the frame works on a copy, so the shared scrollState is
    // left unchanged.
    if ( scrollState == null ) {
        scrollState = new int[ this.scrollState.length ];
        System.arraycopy( this.scrollState, 0, scrollState, 0, this.scrollState.length );
    }

    // Each frame is built in appletImage and then copied to offGraphics, so paint never shows a
    // half-drawn frame.
    Graphics comp = appletImage.getGraphics();

    paintBackground( comp );
    // Everything after background and border is clipped to the content area, the foreground image
    // and arrows included.
    comp.clipRect( contentBounds.x, contentBounds.y, contentBounds.width, contentBounds.height );

    // find out whether to highlight, what to highlight, and in what color
    updateHover();
    long scrollDelay;

    switch( mode ) {
        case 8:
        case 9:
        case 0:
        case 1:
        case 6:
        case 7: {
            // An advancing scroll frame restarts the text at the content bottom whenever slot 4
            // lies below it, as with the initial Integer.MAX_VALUE, or when slot 0 holds that
            // value.
            if ( advance ) {
                if ( scrollState[0] == Integer.MAX_VALUE || scrollState[4] > contentBounds.y + contentBounds.height ) {
                    scrollState[4] = contentBounds.y + contentBounds.height;
                }
            }

            // Slot 2 is set to the last line so blockAt can hit-test every line.
            scrollState[2] = lines.size() - 1;

            // even though its not a page mode, this makes scrolly stuff happy
            scrollDelay = scrollLines( comp, advance, scrollState );
            break;
        }

        case 3:
        case 5: {
            // Page and fade modes always lay out from the content top, so drags and arrow shifts
            // leave no lasting change there.
            scrollState[4] = contentBounds.y;
            scrollDelay = scrollPage( comp, advance, scrollState );
            break;
        }

        // Covers mode 2, mode 4 and any other value not listed above.
        default: {
            scrollState[4] = contentBounds.y;
            scrollDelay = scrollFade( comp, advance, scrollState );
            break;
        }
    }

    paintForeground( comp );
    comp.dispose();

    // While advertising is set, the finished frame stays in appletImage and the screen is not
    // updated.
    if ( !advertising ) {
        synchronized( offGraphics ) {
            offGraphics.drawImage( appletImage, 0, 0, null );
        }

        repaint();
    }

    return( scrollDelay );
}

private void paintForeground( Graphics comp ) {

    // The foreground image and then the arrows are drawn over the text, all inside the clip set by
    // renderFrame.
    if ( fgImage >= 0 ) {
        drawImageAligned( comp, 0, 0, getLoadedImage( fgImage ), projectSize.width, projectSize.height, fgStyle, fgOffsetX, fgOffsetY, fgAlignX, fgAlignY, 0 );
    }

    // draw arrows
    if ( scrollUpArea != null && scrollDownArea != null ) {
        comp.setColor( scrollColor );
        comp.fillPolygon( scrollUpArea );
        comp.fillPolygon( scrollDownArea );
    }
}

private int scrollZoneAt( int x, int y ) {

    // Gives the pixel shift for a point on an arrow: -10 on the up arrow, 10 on the down arrow,
    // and 0 elsewhere or with arrows off; updateHover hit-tests a point only when this returns 0.
    if ( scrollUpArea != null && scrollDownArea != null ) {
        if ( scrollUpArea.inside( x, y ) ) {
            return( -10 );

        } else if ( scrollDownArea.inside( x, y ) ) {
            return( 10 );
        }
    }

    return( 0 );
}

/////////////////////////////////////////
//
//  Parameter Methods
//
/////////////////////////////////////////
/**
 *	Load the parameters into our Vector
 */
protected boolean ReadParams( boolean reset ) {

    StringTokenizer st;

    // A reset loads the built-in defaults and drops all rows and image slots; the Images
    // parameter, a |-separated URL list, is then loaded in order, so new URLs get slots 0, 1, 2
    // and on, which bgImage, fgImage and row field 3 refer to.
    if ( reset ) {
        ReadTokens( defaultTokens );
        rows = new Vector( 5, 5 );
        images = new Vector( 0, 2 );

        // data rows
        rowCount = 0;
    }

    // Images
    st = new StringTokenizer( ParamGet( "Images" ), "|" );
    while ( st.hasMoreTokens() ) {
        loadImage( st.nextToken() );
    }

    return( true );
}

/**
 * Comma-separated name and value pairs read on reset; colours are packed RGB integers as passed to
 * new Color(int), refresh 0 leaves the refresher idle, mode 0 is plain scrolling, and -1 for
 * bgImage or fgImage means no image.
 */
private String defaultTokens =
    "refresh,0,"
    + "lineSpacing,0,blockSpacing,20,scrollRate,20,linePause,250,"
    + "blockPause,1000,pagePause,2000,fadeRate,1000,typePause,100,mode,0,"
    + "highlight,1,highlightColor,16777215,"
    + "random,0,"
    + "hMargin,5,vMargin,0,"
    + "borderTopColor,15792112,"
    + "borderMidColor,8961416,"
    + "borderBotColor,0,frameSize,0,frameColor,0,"
    + "borderSize,5,borderSmooth,1,borderStyle,2,"
    + "scrollButtons,0,scrollDownX,0,scrollDownY,0,scrollUpX,0,scrollUpY,0,scrollColor,65280,scrollSize,10,"
    + "bgColor,8961416,bgImage,-1,bgStyle,0,bgAlignX,1,bgAlignY,1,bgOffsetX,0,bgOffsetY,0,"
    + "fgImage,-1,fgStyle,0,fgAlignX,1,fgAlignY,1,fgOffsetX,0,fgOffsetY,0";

/////////////////////////////////////////
//
//  Action Methods
//
/////////////////////////////////////////
protected boolean ActionExecute( char[] text, int[] offset, String[] returnValue ) {

    int index;
    String[] returnWord = { "" };

    // The base class gets the first chance at each action; only when it declines are IDs 50 (add a
    // row) and 51 (pick random rows) handled here, and any other ID returns false.
    if ( super.ActionExecute( text, offset, returnValue ) ) {
        return( true );
    }

    switch( TokenGetI( text, offset, -1, true, returnWord ) ) {
        // Text Line
        case 50: {

            // A new row starts with addRow's defaults and is then filled from the field and value
            // pairs that follow in the text.
            index = addRow();

            if ( !parseRowTokens( index, text, offset ) ) {
                return( false );
            }
            break;
        }

        // Randomize n panels
        case 51: {
            // Random selection applies only when random lies strictly between 0 and rowCount;
            // otherwise every row is enabled. Fewer picks than rows means the wrap-around search
            // below always finds a disabled row.
            if ( VariableGetI( "random" ) > 0 && VariableGetI( "random" ) < rowCount ) {

                Random rand = new Random( System.currentTimeMillis() );

                // disable all rows
                for ( int row = 0; row < rows.size(); row++ ) {
                    ( ( Object[] ) rows.elementAt( row ) )[ FIELD_COUNT - 1 ] = "0";
                }

                for ( int pick = 0; pick < VariableGetI( "random" ); pick++ ) {

                    // rint of nextDouble times (size - 1) gives 0 to size - 1 with the end values
                    // half as likely; e.g. with 5 rows, 0 needs a product under 0.5 out of 4.
                    double rnd = rand.nextDouble() * ( rows.size() - 1 );

                    index = ( int ) Math.rint( rnd );

                    // if row selected already, try next one
                    if ( getRowInt( index, FIELD_COUNT - 1 ) == 1 ) {
                        for ( int test = index + 1; ; test++ ) {
                            if ( test >= rows.size() ) {
                                // wrap around rows
                                test = 0;
                            }

                            if ( getRowInt( test, FIELD_COUNT - 1 ) != 1 ) {
                                // enable the next unselected row instead
                                ( ( Object[] ) rows.elementAt( test ) )[ FIELD_COUNT - 1 ] = "1";
                                break;
                            }
                        }

                    } else {
                        // enable row
                        ( ( Object[] ) rows.elementAt( index ) )[ FIELD_COUNT - 1 ] = "1";
                    }
                }

            } else {
                for ( index = 0; index < rows.size(); index++ ) {
                    ( ( Object[] ) rows.elementAt( index ) )[ FIELD_COUNT - 1 ] = "1";
                }
            }

            // Lines are rebuilt at once so the new selection shows on the next frame.
            rebuildLines();
            break;
        }

        default: {
            return( false );
        }
    }

    return( true );
}

///////////////////////////////////////
//
//   Action Helper Methods
//
///////////////////////////////////////
private int addRow() {

    // Every field starts as "0", then type becomes empty (read as 0, text, by getRowInt), the font
    // Arial size 11, all seven weekdays set, block start on, both scripts empty, and the row
    // enabled.
    rows.addElement( new Object[ FIELD_COUNT ] );

    // set defaults
    for ( int ii = 0; ii < FIELD_COUNT; ii++ ) {
        if ( ii <= FIELD_COUNT ) {
            ( ( Object[] ) rows.elementAt( rowCount ) )[ii] = "0";
        }
    }
    ( ( Object[] ) rows.elementAt( rowCount ) )[  0 ] = "";
    ( ( Object[] ) rows.elementAt( rowCount ) )[  4 ] = "Arial";
    ( ( Object[] ) rows.elementAt( rowCount ) )[  5 ] = "11";
    ( ( Object[] ) rows.elementAt( rowCount ) )[  8 ] = "127";
    ( ( Object[] ) rows.elementAt( rowCount ) )[ 11 ] = "1";
    ( ( Object[] ) rows.elementAt( rowCount ) )[ 12 ] = "";
    ( ( Object[] ) rows.elementAt( rowCount ) )[ 13 ] = "";

    ( ( Object[] ) rows.elementAt( rowCount ) )[ FIELD_COUNT - 1 ] = "1";

    // rows and rowCount grow together, so the returned index is the new row's position.
    return( rowCount++ );
}

private int getRowInt( int row, int elem ) {
    try {
        // Non-numeric fields, such as the empty default type, read as 0.
        return( Integer.parseInt( ( String ) ( ( Object[] ) rows.elementAt( row ) )[elem] ) );

    } catch ( NumberFormatException ex ) {
        return( 0 );
    }
}

private Object getRowObject( int row, int elem ) {
    return( ( ( Object[] ) rows.elementAt( row ) )[elem] );
}

private String getRowString( int row, int elem ) {
    return( ( String ) ( ( Object[] ) rows.elementAt( row ) )[elem] );
}

private boolean parseRowTokens( int row, char[] text, int[] offset ) {
    int         tokenID;
    String[]    value;
    String      outText;
    boolean     parsing;

    value = new String[] { "" };

    parsing = true;
    while ( parsing ) {

        // Reads a field number, then its value: a negative number ends the row and returns true,
        // while a number of FIELD_COUNT or more stops parsing and returns false, failing the
        // action.
        tokenID = TokenGetI( text, offset, -1, true, value );
        if ( tokenID < 0 ) {
            return( true );
        }

        TokenGetI( text, offset, 0, true, value );

        // value of the field
        outText = value[0];
        if ( tokenID >= FIELD_COUNT ) {
            parsing = false;

        } else {
            ( ( Object[] ) rows.elementAt( row ) )[tokenID] = outText;
        }
    }
    return( false );
}

private void setRowInt( int row, int elem, int value ) {

    // Stores the number as a decimal string, the form getRowInt parses.
    String tmp = Integer.toString( value );

    if ( elem <= FIELD_COUNT ) {
        ( ( Object[] ) rows.elementAt( row ) )[elem] = tmp;
    }
}

private boolean setRowObject( int row, int elem, Object value ) {

    if ( elem > FIELD_COUNT ) {
        return( false );

    }

    ( ( Object[] ) rows.elementAt( row ) )[elem] = value;
    return( true );
}

//////////////////////////////////////////////////////////////////////////////
//
//      Image methods
//
//////////////////////////////////////////////////////////////////////////////

public synchronized boolean imageUpdate( Image img, int infoflags, int x, int y, int w, int h ) {

    int imageWidth, imageHeight;
    boolean relayout = false, repaint = false;
    int imageSlot;

    // find the slot of this image
    imageSlot = -1;
    // The image's slot is found by identity among the even entries; it stays -1 for an image not
    // in the list.
    for ( int ii = 0; ii < images.size(); ii += 2 ) {
        if ( images.elementAt( ii ) == img ) {
            imageSlot = ii / 2;
            break;
        }
    }

    // On a load error the slot's image is set to null, so getLoadedImage returns null and rows
    // using it are left out at the next rebuild.
    if ( ( infoflags & ImageObserver.ERROR ) == ImageObserver.ERROR ) {
        // probably unable to access the image
        if ( imageSlot != -1 ) {
            Message( "Problem loading image '" + images.elementAt( imageSlot * 2 + 1 ) + "'" );

            // forget the broken image
            images.setElementAt( null, imageSlot * 2 );
        }

        return( true );

    } else if ( ( infoflags & ( ImageObserver.FRAMEBITS | ImageObserver.ALLBITS ) ) != 0 && animThread != null ) {

        // New pixels matter only while the scroller runs; a full or animated frame redraws when
        // the image is the backdrop or foreground, or belongs to a line that may be visible.
        imageWidth = img.getWidth( this );
        imageHeight = img.getHeight( this );

        // if img is bg or fg
        if ( imageSlot != -1 ) {
            if ( imageSlot == bgImage || imageSlot == fgImage ) {
                repaint = true;
            }
        }

        // messy, process all lines that request it and rebuild if so...
        int offset = 0;
        for ( int ii = 0; ii < lines.size(); ii++ ) {

            if ( getLineInt( ii, 0 ) == 1 && getLineInt( ii, 1 ) == imageSlot ) {
                // Lines built before the size was known hold -1; they get the real size, and the
                // lines are rebuilt so heights and layout use it.
                if ( getLineInt( ii, 3 ) == -1 || getLineInt( ii, 2 ) == -1 ) {
                    ( ( Object[] ) lines.elementAt( ii ) )[3] = new Integer( imageWidth );
                    ( ( Object[] ) lines.elementAt( ii ) )[2] = new Integer( imageHeight );

                    repaint  = true;
                    relayout = true;
                }

                // determine blocks maybe on screen
                if ( scrollState[4] + offset <= contentBounds.height && scrollState[4] + offset + imageHeight >= contentBounds.y ) {
                    repaint = true;
                }
            }

            // offset approximates each line's top below the text start by adding each line's
            // single-line block height.
            offset += blockHeight( ii, ii );
        }

        if ( relayout ) {
            rebuildLines();
        }

        if ( repaint ) {
            renderFrame( false, null );
        }
    }

    // Returning false after ALLBITS tells AWT no further updates are wanted for this image;
    // otherwise updates continue.
    if ( ( infoflags & ImageObserver.ALLBITS ) != 0 ) {
        return( false );
    }

    return( true );
}
}
