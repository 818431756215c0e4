/*
 * Runs the game on a full-screen canvas. A thread calls tick about every 50 ms and then asks for a
 * repaint, while loadLevel turns a text resource into the tile map, type flags, info names, shared
 * sheet ids and units. All scene state is static. tick, draw and cleanup are synchronized on the
 * class, so drawing never sees a half-done update. tick sorts the live slots by y, updates each
 * unit, drops units flagged 16 and recenters the camera on the player, so a Hero must have been
 * added first. spawn builds a unit from a level line's words; add wires its arrays, loads its
 * animation sets and puts it in the first free slot.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{

    /**
     * Set by add whenever a Hero is added; tick and draw read its stats and params without a null
     * check.
     */
    public static GameUnit player;

    /** the hero's side: enemies strike these */
    public static GameUnit[] party;

    /** scene slots, null when free */
    public static GameUnit[] units = new GameUnit[64];

    /** live slots sorted by y: the update and drawing order */
    public static int[] unitOrder = new int[64];
    /**
     * Number of valid entries in unitOrder, recounted by sortUnits at the start of each tick.
     */
    public static int unitCount;

    /** by type id; bit 1: the hero's strike reaches that type */
    public static int[] typeFlags = new int[0];

    public static CursorTarget activeTarget;
    /**
     * When not null, draw writes it at the bottom left of the screen.
     */
    public static String activeTargetInfo;
    public static int targetCursor;

    /** the one key held, as Fonts.toKeyMask gives it */
    public static int pressedKeys;

    /**
     * Top-left corner of the view in map pixels, recomputed by follow at the end of each tick.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * Filled from the words of an "info" line; targetInfo indexes into it.
     */
    private static String[] infoNames = new String[0];
    /**
     * Set by hideNotify and cleared by showNotify; while set, tick returns at once but run still
     * repaints.
     */
    private static boolean paused;
    /**
     * Set by start before the thread begins and cleared by cleanup; it ends run's loop, and draw
     * then only clears the screen.
     */
    private static boolean running;
    /**
     * Set by vibrate and counted down once per tick; while it is above zero, draw shifts the scene
     * 2 pixels right on odd counts and 2 left on even ones.
     */
    static int shakeTicks;

    /**
     * Registers this canvas as CMIDlet.screen and loads /level.txt; a checked failure is rethrown
     * as a RuntimeException that keeps only the message text.
     */
    public GameScreen(CMIDlet midlet)
    {
        midlet.initialize();
        CMIDlet.screen = this;
        setFullScreenMode(true);
        try
        {
            loadLevel("/level.txt");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Unlike the other constructor, this one neither registers with CMIDlet nor loads a level.
     */
    public GameScreen()
    {
        setFullScreenMode(true);
    }

    public final void start()
    {
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        // running is set before the thread starts so that run's loop does not see false and exit
        // at once.
        running = true;
        new Thread(this).start();
    }

    public final void run()
    {
        while (running)
        {
            tick();
            if (CMIDlet.screen != null)
            {
                CMIDlet.screen.repaint();
            }
            try
            {
                // The fixed sleep comes on top of the tick's own time, so the rate is at most 20
                // ticks a second; an interrupt only cuts one sleep short.
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /** one step of the game: the live units in order, the gone ones dropped, the camera moved */
    public static synchronized final void tick()
    {
        if (paused || !running)
        {
            return;
        }
        // The sort comes first so that updates run in y order and the count reflects the slots
        // filled since the last tick.
        sortUnits();
        for (int i = 0; i < unitCount; i++)
        {
            units[unitOrder[i]].update();
        }
        // Removal waits until every unit has updated; a unit added during the pass fills a free
        // slot but is only sorted and updated from the next tick on.
        for (int i = 0; i < units.length; i++)
        {
            if (units[i] != null && units[i].hasFlag(16))
            {
                units[i] = null;
            }
        }
        if (shakeTicks > 0)
        {
            shakeTicks--;
        }
        cameraX = follow(player.stats[8], CMIDlet.screen.getWidth(), TileMap.mapWidth());
        // The view height leaves out the status line of fontHeight + 3 pixels.
        cameraY = follow(player.stats[9], CMIDlet.screen.getHeight() - Fonts.fontHeight - 3, TileMap.mapHeight());
    }

    /**
     * Centers the view on position, clamped to 0..size - view; with view 240 and size 640,
     * position 100 gives max(0, min(-20, 400)) = 0, and position 500 gives 380; a map smaller than
     * the view stays at 0.
     */
    private static int follow(int position, int view, int size)
    {
        return Math.max(0, Math.min(position - view / 2, size - view));
    }

    /**
     * Insertion sort of the non-null slots by stats[9]; the strict > keeps units with equal y in
     * slot order, and lower units come later, so they are drawn on top.
     */
    private static void sortUnits()
    {
        unitCount = 0;
        for (int i = 0; i < units.length; i++)
        {
            if (units[i] == null)
            {
                continue;
            }
            int j = unitCount++;
            while (j > 0 && units[unitOrder[j - 1]].stats[9] > units[i].stats[9])
            {
                unitOrder[j] = unitOrder[j - 1];
                j--;
            }
            unitOrder[j] = i;
        }
    }

    protected final void paint(Graphics g)
    {
        draw(g, getWidth(), getHeight());
    }

    /** draws the scene, never while a tick or the cleanup runs */
    private static synchronized void draw(Graphics g, int width, int height)
    {
        // The screen is cleared first, so a stopped game shows plain black.
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (!running)
        {
            return;
        }
        // the map starts below the status line
        g.translate(shakeTicks > 0 ? (shakeTicks & 1) * 4 - 2 : 0, Fonts.fontHeight + 3);
        // The tile loops start at the tile edge at or before the camera, so partly visible tiles
        // at the left and top are drawn; each tile is filled one pixel short to leave a grid line.
        int tileWidth = TileMap.tileWidth();
        int tileHeight = TileMap.tileHeight();
        for (int y = cameraY / tileHeight * tileHeight; y < cameraY + height; y += tileHeight)
        {
            for (int x = cameraX / tileWidth * tileWidth; x < cameraX + width; x += tileWidth)
            {
                // getTile reports 1 off the map, so the area past the edges takes the wall color.
                g.setColor(TileMap.getTile(x, y) == 0 ? 0x4A6A3A : 0x6E5E4E);
                g.fillRect(x - cameraX, y - cameraY, tileWidth - 1, tileHeight - 1);
            }
        }
        for (int i = 0; i < unitCount; i++)
        {
            GameUnit unit = units[unitOrder[i]];
            // Slots nulled after the last sort are still listed in unitOrder until the next tick,
            // hence the null check.
            if (unit != null)
            {
                unit.paint(g, cameraX, cameraY);
            }
        }
        // Undoes the shake and status-line offsets together, so the status bar is drawn in screen
        // coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        short[] params = player.params;
        g.setFont(Fonts.smallFont);
        g.setColor(0x202020);
        g.fillRect(0, 0, width, Fonts.fontHeight + 3);
        g.setColor(0xFFFFFF);
        // The labels show params 0 as level, 4/5 as HP, 6/7 as MP and 10/24 as experience.
        g.drawString("Lv" + params[0] + " HP" + params[4] + "/" + params[5] + " MP" + params[6] + "/" + params[7] + " EXP" + params[10] + "/" + params[24], 2, 1, Graphics.TOP | Graphics.LEFT);
        if (activeTargetInfo != null)
        {
            g.drawString(activeTargetInfo, 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // the device's keys -1..-7 are the codes 1..7 of Fonts.toKeyMask
        pressedKeys = Fonts.toKeyMask(keyCode < 0 ? -keyCode : keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        // Any release clears the mask, even while another key is still down.
        pressedKeys = 0;
    }

    protected final void showNotify()
    {
        paused = false;
    }

    protected final void hideNotify()
    {
        paused = true;
    }

    public static final boolean isPaused()
    {
        return paused;
    }

    public static final void vibrate(int ticks, int millis)
    {
        // A new shake replaces the remaining count rather than adding to it.
        shakeTicks = ticks;
        Display.getDisplay(CMIDlet.instance).vibrate(millis);
    }

    public static final String targetInfo(int id)
    {
        // An id past the words of the info line throws ArrayIndexOutOfBoundsException.
        return infoNames[id];
    }

    public static final void drawRegion(Graphics g, Image image, int sourceX, int sourceY, int width, int height, int x, int y, int transform, int anchor)
    {
        // Graphics.drawRegion takes the transform before the position; this wrapper takes the
        // position first.
        g.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, anchor);
    }

    /** stops the loop and releases the sprite sheets */
    public static synchronized final void cleanup()
    {
        // Because the method holds the class lock, no tick or draw is running while the sheets are
        // released; nulled slots make a later add load them again.
        running = false;
        for (int i = 0; i < GameUnit.sheets.length; i++)
        {
            if (GameUnit.sheets[i] != null)
            {
                GameUnit.sheets[i].sheet.release();
                GameUnit.sheets[i] = null;
            }
        }
    }

    public static final byte[] readResource(String name) throws Exception
    {
        InputStream in = GameScreen.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // InputStream.read returns -1 at the end, and with a non-empty buffer it never returns 0
        // otherwise, so the > 0 test ends the copy only at the end.
        while ((count = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Lines: "tile w h", "map 0110..." (one per row), "types f0 f1 ...", "info name0 name1 ...",
     * "shared id ...", and "unit Class argument index=value ..." (the hero first).
     */
    private static void loadLevel(String name) throws Exception
    {
        // Lines are split on '\n', and trim drops a trailing '\r'; lines with an unknown first
        // word are ignored, and map rows are installed only after the whole text is read.
        String text = new String(readResource(name), "UTF-8");
        Vector rows = new Vector();
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String[] words = words(text.substring(start, end).trim());
            // start moves past the newline before the blank-line check, so an empty line cannot
            // loop forever.
            start = end + 1;
            if (words.length == 0)
            {
                continue;
            }
            if (words[0].equals("tile"))
            {
                TileMap.tileWidth = Integer.parseInt(words[1]);
                TileMap.tileHeight = Integer.parseInt(words[2]);
            }
            else if (words[0].equals("map"))
            {
                byte[] row = new byte[words[1].length()];
                for (int i = 0; i < row.length; i++)
                {
                    // Each digit becomes its value, so "0110" gives the tiles 0, 1, 1, 0.
                    row[i] = (byte) (words[1].charAt(i) - '0');
                }
                rows.addElement(row);
            }
            else if (words[0].equals("types"))
            {
                typeFlags = new int[words.length - 1];
                for (int i = 0; i < typeFlags.length; i++)
                {
                    typeFlags[i] = Integer.parseInt(words[i + 1]);
                }
            }
            else if (words[0].equals("info"))
            {
                infoNames = new String[words.length - 1];
                System.arraycopy(words, 1, infoNames, 0, infoNames.length);
            }
            else if (words[0].equals("shared"))
            {
                GameUnit.sheetData = new byte[words.length - 1];
                for (int i = 0; i < GameUnit.sheetData.length; i++)
                {
                    GameUnit.sheetData[i] = Byte.parseByte(words[i + 1]);
                }
            }
            else if (words[0].equals("unit"))
            {
                spawn(words);
            }
        }
        // mapWidth takes its width from row 0.
        TileMap.tiles = new byte[rows.size()][];
        rows.copyInto(TileMap.tiles);
    }

    private static String[] words(String line)
    {
        Vector words = new Vector();
        int start = 0;
        // A line starting with '#' yields no words; a '#' later in the line is kept as an ordinary
        // character.
        while (start < line.length() && line.charAt(0) != '#')
        {
            int end = line.indexOf(' ', start);
            if (end < 0)
            {
                end = line.length();
            }
            // Runs of spaces give empty pieces, which are skipped; tabs are not separators.
            if (end > start)
            {
                words.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /** places a unit of a level line's words: "unit", class, constructor argument, index=value ... */
    public static final GameUnit spawn(String[] words)
    {
        String type = words[1];
        // The argument is parsed for every class, so it must be an integer even where the
        // constructor takes none.
        int argument = Integer.parseInt(words[2]);
        GameUnit unit;
        if (type.equals("Hero"))
        {
            unit = new Hero();
        }
        else if (type.equals("Fighter"))
        {
            unit = new Fighter(argument);
        }
        else if (type.equals("Monster"))
        {
            unit = new Monster();
        }
        else if (type.equals("TowerUnit"))
        {
            unit = new TowerUnit();
        }
        else if (type.equals("CombatAction"))
        {
            unit = new CombatAction(argument);
        }
        else if (type.equals("Trigger"))
        {
            unit = new Trigger(argument);
        }
        else if (type.equals("CursorTarget"))
        {
            unit = new CursorTarget(argument);
        }
        else
        {
            // Any other name, including a misspelled one, becomes a PassiveFighter.
            unit = new PassiveFighter();
        }
        // Indexes that are not given stay 0; "8=200" sets row[8] to 200, a later pair for the same
        // index wins, and an index of 48 or more throws.
        short[] row = new short[48];
        for (int i = 3; i < words.length; i++)
        {
            int equals = words[i].indexOf('=');
            row[Integer.parseInt(words[i].substring(0, equals))] = Short.parseShort(words[i].substring(equals + 1));
        }
        return add(unit, row);
    }

    /** gives a unit its row, its numbers and its animation sets, and puts it in a free slot */
    public static final GameUnit add(GameUnit unit, short[] row)
    {
        // The three names share one array, as do the three frame arrays, so a write through one is
        // seen through the others; initStats runs once they are all set.
        unit.stats = row;
        unit.attrs = row;
        unit.info = row;
        unit.frame = new short[2];
        unit.counters = unit.frame;
        unit.motion = unit.frame;
        unit.initStats();
        byte[][] data = unit.getSpriteData();
        try
        {
            // row[6] is the unit's own animation set; data[0] lists further sets, and data may be
            // null.
            load(row[6]);
            for (int i = 0; data != null && i < data[0].length; i++)
            {
                load(data[0][i]);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        // A later Hero replaces both the player and the one-member party.
        if (unit instanceof Hero)
        {
            player = unit;
            party = new GameUnit[] {unit};
        }
        // When all 64 slots are taken, the unit is returned without being placed.
        for (int i = 0; i < units.length; i++)
        {
            if (units[i] == null)
            {
                units[i] = unit;
                break;
            }
        }
        return unit;
    }

    private static void load(int id) throws Exception
    {
        // Sets are cached by id in a 16-entry array, so ids above 15 throw.
        if (GameUnit.sheets[id] == null)
        {
            GameUnit.sheets[id] = Animation.load(id);
        }
    }
}
