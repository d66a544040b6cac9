/*
 * Runs a fixed 176 by 220 game screen as a frame loop. run reads the key bits gathered by
 * keyPressed and keyReleased, advances the current state through updateState, repaints
 * synchronously and sleeps out the rest of the frame. Screens are picked by state, and during play
 * by subState. changeState only records a target and switches to the loading state; the next
 * update frees the old resources with leaveStage, loads new ones with enterStage and then enters
 * the target. Text, maps and sprite frame tables come from binary resources, and the unlocked map
 * count is kept in a record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    // key bits produced by mapKeyCode
    private static final int UP = 0x400;
    private static final int DOWN = 0x800;
    private static final int LEFT = 0x1000;
    private static final int RIGHT = 0x2000;
    private static final int FIRE = 0x4000;
    private static final int SOFT_LEFT = 0x8000;
    /**
     * Together with 0x20000 and 0x40000 for pound and star, these bits never overlap the digit
     * bits 1 to 0x200, so isHeld can test one action with a single mask even when a digit key also
     * sets its own bit.
     */
    private static final int SOFT_RIGHT = 0x10000;

    // sub-states while in game
    public static final byte GAME_WAIT = 0;         //intro text
    /**
     * drawFade uncovers the stage over 20 frames and then switches to GAME_PLAY itself;
     * updateStageState does nothing in this substate.
     */
    public static final byte GAME_FADE = 1;
    public static final byte GAME_PLAY  = 2;         //play
    public static final byte GAME_STORY = 3;
    /**
     * updateGameOver returns to the title once frameCounter exceeds 5 or fire is pressed.
     */
    public static final byte GAME_OVER = 4;
    public static final byte GAME_PAUSE = 5;         //pause

    /**
     * Shared selection index for every menu screen; each path into a screen sets it to a value
     * valid there, since the ranges differ (0 or 1 in options, 0 to 3 in the title and pause
     * menus, a zero or negative scroll offset in help).
     */
    public int cursor;
    /**
     * 1-based map number. Maps share art in pairs through (mapNumber + 1) >> 1, and map 5 shows
     * the closing scroll text instead of story pages.
     */
    public int mapNumber = 1;
    /**
     * Number of maps level select offers; loaded from byte 0 of the saved record, and 1 until a
     * record is read.
     */
    public int unlockedCount = 1;
    /**
     * Indexed [row][column]; 0 is an empty cell, and any other value v selects tile v - 1 from the
     * ground image.
     */
    public byte[][] mapTiles = null;
    /**
     * Three bytes per event. resetMapPosition takes entry 1's third byte times 24 as eventY, and
     * updatePlay stops random spawns once eventIndex reaches the last entry.
     */
    public byte[][] mapEvents = null;
    /**
     * For each event, a list of 3-byte entries whose count is read from the map file.
     */
    public byte[][][] mapExtra = null;
    /**
     * Passed in pairs to new Actor instances: 0 and 1 for the hero, 6 and 7 for the randomly
     * spawned kind 3, whose first position value also comes from entry 6.
     */
    public int[] unitStats = { 25, 45, 50, 50, 60, 45, 58, 34, 58, 48, 66, 39, 50, 75, 20, 10, 35, 35, 30, 40, 18, 42, 20, 20, 20, 22, 25, 10, 10, 10 };

    public int[] groundOffsets = { 16, 0, 24, 0, 0, 0, 28, 28, 0, 0, 0, 0, 0, 0, 65 };

    public int[] itemPrices = { 176, 60, 80, 160, 80, 80, 0, 1, 1, 1, 1, 1, 1, 1, 1 };

    /**
     * Subtracted from the random row position of each spawned actor.
     */
    public int spawnOffset = 50;
    public int bombOffsetX = 15;
    public int moveSpeed = 25;
    /**
     * The hero starts each stage with this energy, and the energy bar width is divided by it.
     */
    public int maxEnergy = 200;
    public int bombCost = 100;
    public int stompEnergy = 40;

    /**
     * Indexed by actor kind: the starting hp of the hero (kind 0) and of spawns (entry 3), and the
     * divisor for every health bar drawn by drawSprite.
     */
    public int[] unitMaxHp = { 300, 60, 90, 200, 400, 600, 180, 1, 1, 15, 1, 1, 1, 1, 1 };

    /**
     * initHero adds 5 to entry 0 for each map after the first, so the hero's attack is 30 on map 1
     * and 50 on map 5.
     */
    public int[] unitAttack = { 30, 5, 5, 5, 5, 5, 0, 100, 10, 1, 1, 0, 50, 20, 1 };

    /**
     * bossPhase is reset on each level selection. mapRows and mapColumns come from the map header,
     * and startColumn and startRow place the hero in 24-pixel cells.
     */
    public int bossPhase = 0, mapRows, mapColumns, startColumn, startRow;
    /**
     * First and last visible tile columns, recomputed from scrollX by drawBackground each frame.
     */
    public int firstColumn;
    public int lastColumn;
    /**
     * Horizontal world scroll in pixels; resetMapPosition sets it to 0 on stage entry.
     */
    public int scrollX;
    public int eventStep;
    public int eventY;
    public int eventIndex;
    /**
     * Top of the tile grid. enterStage places it directly under the back image, whose top is
     * backY.
     */
    public static int groundY;
    public static int backY;
    /**
     * Target frame length in milliseconds; run sleeps out whatever a faster frame leaves.
     */
    public int frameDelay = 65;
    /**
     * Incremented once per paint and wrapped at 20000; screens reset it to 0 to time their intros.
     */
    public int frameCounter;
    /**
     * Story position: pageIndex is the page, 0 to 4, within the current map's five pages, and
     * lineOffset is the first of the two lines shown.
     */
    public int pageIndex;
    public int lineOffset;
    /**
     * Advanced by drawScrollText on each paint, which moves the text 2 pixels per step.
     */
    public int scrollPosition;
    /**
     * Number of updates a key has stayed down; once this passes 3, the held keys also count as
     * repeated.
     */
    public int holdFrames;
    /**
     * Image table shared with every Actor. Slots are filled once and kept between stages, since
     * leaveStage clears only the back and ground images.
     */
    public Image[] stageImages = new Image[10];
    /**
     * Actors, with the hero at index 0. initHero creates it when the vector is empty, and
     * spawnEnemy appends after it.
     */
    public Vector sprites = new Vector();
    /**
     * Holds Monster objects, which are updated after the actors and drawn before them.
     */
    public Vector effects = new Vector();
    /**
     * 34 strings read from words.bin. Entries that are wrapped into line vectors are set to null
     * afterwards, so only the remaining entries can be used directly.
     */
    public String[] texts;
    public Vector menuItems;
    public Vector openingLines;
    public Vector storyText;
    public Vector[] storyPages;
    /**
     * Rectangles in the hp image, in groups of four (x, y, width, height). drawSprite and the
     * story and game-over screens pick a group by its start index, such as 36 for game over.
     */
    public int[] spriteRegions = { 0, 0, 66, 24, 66, 0, 66, 24, 83, 24, 42, 4, 83, 28, 41, 4, 0, 24, 83, 27, 0, 51, 66, 24, 66, 51, 66, 24, 0, 109, 66, 24, 83, 32, 33, 6, 0, 75, 120, 34, 66, 109, 74, 39 };

    public SoundManager sound = null;
    /**
     * Percent shown by drawProgress; set through setProgress.
     */
    private int progress;
    public boolean quitRequested = false;
    private GameMidlet midlet = null;
    private long frameStart;
    /**
     * Record image for the store; only byte 0, the unlocked map count, is written or read.
     */
    private byte[] saveBuffer = new byte[100];
    /**
     * Set by hideNotify. The next key press clears it, and that press is discarded.
     */
    private boolean paused;
    public Random random = new Random();
    public boolean musicOn = true;
    /**
     * True when help or options was opened from the pause menu. Leaving then returns to the stage
     * instead of the title, and options restarts track 1 instead of 0.
     */
    private boolean fromMenu;
    /**
     * keyState holds a press for one update only, because updateInput masks it with pressedKeys
     * and then clears pressedKeys. heldKeys lasts until release, and repeatKeys copies heldKeys
     * after more than 3 updates.
     */
    private int keyState;
    private int releasedKeys;
    private int repeatKeys;
    private int heldKeys;
    private int pressedKeys;
    private int releasePending;
    /**
     * Static, but written by init from getWidth and getHeight, which return 176 and 220.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static final byte STATE_SPLASH = 7;          //logo
    public static final byte STATE_LEVELSELECT = 6;     //level select
    public static final byte STATE_OPTIONMENU= 5;       //option
    public static final byte STATE_HELP = 4;            //help
    /**
     * The loading state lasts one update, which swaps resources and then enters nextSubState.
     */
    public static final byte STATE_LOADING = 3;         //loading
    public static final byte STATE_INGAME = 1;          //play
    public static final byte STATE_MENU = 0;            //main menu
    /**
     * nextState names the state whose resources leaveStage frees, and nextSubState the state
     * entered afterwards. In leaveStage, a nextSubState of 0 also drops every actor, including the
     * hero.
     */
    public int nextState, nextSubState, state, subState = 0;
    private Image logoImage, backImage, groundImage, hpImage;
    public Font font = Font.getDefaultFont();
    
    /**
     * Full-screen mode is requested before init reads the size.
     */
    public GameCanvas(GameMidlet midlet) {
    	super.setFullScreenMode(true);
        this.midlet = midlet;
        this.init();
    }

    /**
     * Loads what the splash and menus need: the first logo, the sprite frame tables, the wrapped
     * texts and the sound manager.
     */
    public final void init() {
    	this.screenWidth = getWidth();
    	this.screenHeight = getHeight();
        this.state = STATE_SPLASH;
        logoImage = loadImage("logo1");
        loadScript();
        loadWords();
        sound = new SoundManager();
    }

    /**
     * Fixed size, used instead of the real canvas size, so all layout assumes 176 by 220.
     */
    public final int getWidth() {
        return 176;
    }

    public final int getHeight() {
        return 220;
    }

    /**
     * Does no loading itself; the next updateState call reaches updateTransition. For example,
     * changeState(STATE_INGAME, STATE_MENU) frees the stage data and then loads the title image.
     */
    public final void changeState(int state, int substate) {
    	nextState = state;
        nextSubState = substate;
        this.state = STATE_LOADING;
    }

    public final void loadWords() {
        DataInputStream dis = null;
        // The file holds 34 UTF strings in order, one per slot.
        texts = new String[34];
        try {
        	dis = new DataInputStream(getClass().getResourceAsStream("/words.bin"));
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
            }
            // Entry 33 is the help body, wrapped at spaces. Entry 11 is the opening scroll, 32 the
            // closing scroll, and 12 to 31 the twenty story pages, five per map for maps 1 to 4.
            // All are wrapped to the screen width minus 6.
            menuItems = wrapText(texts[33], font, screenWidth - 6, " ");
            texts[33] = null;
            openingLines = wrapText(texts[11], font, screenWidth - 6, "");
            texts[11] = null;
            storyText = wrapText(texts[32], font, screenWidth - 6, "");
            texts[32] = null;
            storyPages = new Vector[20];
            for (int i = 0; i < storyPages.length; i++) {
                storyPages[i] = wrapText(texts[(12 + i)], font, screenWidth - 6, "");
                texts[(12 + i)] = null;
            }
        	dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }

    /**
     * Breaks text into lines no wider than MAX_WIDTH pixels and returns them in order; an empty
     * text gives an empty vector. Each pass cuts one line from the front of str1, so the loop ends
     * when str1 is empty.
     */
    public final Vector wrapText(String text, Font font, int MAX_WIDTH, String separator) {
        String str1 = text;
        Vector line = new Vector();
        int strContentStartAt = 1;
        int delimiterIndex = 0;
        int i = 0;
        try {
            String str2;
            while (!str1.equals("")) {
                // A line break found after the first character ends the line there, unless the
                // text before it is already too wide, in which case the width search below is
                // used.
                if ((delimiterIndex = str1.indexOf("\n")) > 0) {
                    if (font.stringWidth(str1.substring(0, delimiterIndex - 1)) >= MAX_WIDTH) {
                        delimiterIndex = -1;
                    }
                }
                if (delimiterIndex == -1) {
                    // strContentStartAt holds the previous line's length and seeds the search; if
                    // the rest is no longer than that, all of it becomes the last line.
                    if (strContentStartAt > str1.length()) {
                        delimiterIndex = str1.length();
                    } else {
                        // The cut point moves one character at a time, backward when the seed is
                        // too wide and forward otherwise, until the text up to it fits and one
                        // more character would not. For example, with a 170-pixel limit and
                        // 12-pixel characters, a seed of 10 (120 pixels) moves forward to 14,
                        // since 14 characters take 168 pixels and 15 take 180.
                        i = 1;
                        if (font.stringWidth(str1.substring(0, strContentStartAt)) > MAX_WIDTH) {
                            i = -1;
                        }
                        delimiterIndex = strContentStartAt;
                        if (strContentStartAt < str1.length()) {
                            while ((font.stringWidth(str1.substring(0, delimiterIndex)) > MAX_WIDTH) || (font.stringWidth(str1.substring(0, delimiterIndex + 1)) <= MAX_WIDTH)) {
                                delimiterIndex += i;
                                // Reaching the end of the text stops the search, so the remainder
                                // becomes one line.
                                if (delimiterIndex == str1.length()) {
                                    break;
                                }
                            }
                        }
                    }
                    // With a separator, a non-final line is cut just after the last separator
                    // character in it.
                    if (!separator.equals("")) {
                        if (delimiterIndex < str1.length()) {
                            for (i = delimiterIndex - 1; i >= 0; i--) {
                                if (separator.indexOf(str1.substring(i, i + 1)) != -1) {
                                    delimiterIndex = i + 1;
                                    break;
                                }
                            }
                        }
                    }
                }
                // This line's length seeds the width search for the next line.
                strContentStartAt = delimiterIndex;
                str2 = str1.substring(0, delimiterIndex);
                if (strContentStartAt < str1.length()) {
                    str1 = str1.substring(strContentStartAt);
                    // a line break that ended the line is not carried over
                    if (str1.substring(0, 1).equals("\n")) {
                        str1 = str1.substring(1);
                    }
                }
                else {
                    str1 = "";
                }
                line.addElement(str2);
            }
        }
        catch (Exception e) {
            // Any exception ends wrapping and returns the lines built so far.
            System.out.println("getSubsection:" + e);
        }
        return line;
    }

    /**
     * Reads com.bin as a count byte for the table, then for each entry a frame count and five byte
     * values per frame. The values are stored flat in Sprite.sourceRects, so frame f starts at
     * index f * 5; an entry with 3 frames gets a 15-element array.
     */
    public final void loadScript() {
        InputStream inputStream1 = null;
        try {
             inputStream1 = getClass().getResourceAsStream("/com.bin");
            Sprite.sourceRects = new short[inputStream1.read()][];
            for (int i = 0; i < Sprite.sourceRects.length; i++) {
                int num_spritedata_frames = inputStream1.read();
                Sprite.sourceRects[i] = new short[num_spritedata_frames * 5];
                for (int ii = 0; ii < num_spritedata_frames; ii++) {
                    for (int j = 0; j < 5; j++) {
                        Sprite.sourceRects[i][ii * 5 + j] = (short) inputStream1.read();
                    }
                }
            }
            inputStream1.close();
            inputStream1 = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a base name to a PNG at the resource root, for example "hp" to /hp.png. An image that
     * fails to load gives null, which drawImageAnchored and drawImageRegion skip.
     */
    public final Image loadImage(String img) {
    	if(img==null)
    		return null;
    	String fullName = "/" + img + ".png";
    	Image tempImg = null;
    	try
        {
        	tempImg = Image.createImage(fullName);
        } catch(Exception ex)
        {
        }
        return tempImg;
    }

    /**
     * Loads the resources for the target state and reports percent along the way. Each setProgress
     * repaints at once, so the loading screen advances while this runs on the game thread.
     */
    public final void enterStage(int substate) {
    	this.setProgress(0);
        switch (substate) {
            case STATE_MENU:
                this.setProgress(50);
                logoImage = loadImage("title");
                this.setProgress(100);
                break;
            case STATE_INGAME:
                // Maps share art in pairs: map 3 gives (3 + 1) >> 1 = 2, so back2 and ground2 are
                // loaded.
                backImage = loadImage("back" + (mapNumber + 1 >> 1));
                groundImage = loadImage("ground" + (mapNumber + 1 >> 1));
                hpImage = loadImage("hp");
                loadMap();
                int h = backImage.getHeight();
                // Centres the back image and the tile rows together vertically. With a 100-pixel
                // back image and 3 rows, (220 - 100 - 72) >> 1 = 24, so backY is 24 and the grid
                // starts at groundY 124.
                backY = screenHeight - h - 24 * mapRows >> 1;
                groundY = backY + h;
                // initHero reads startRow and startColumn, which loadMap sets, so the map must
                // load first.
                initHero();
                this.setProgress(60);
                loadEnemyImages();
                // Reads mapEvents, which loadMap must have filled.
                resetMapPosition();
                this.setProgress(100);
                break;
        }
    }

    /**
     * Reads Map<n>.bin. The header gives column and row counts, followed by four optional grids of
     * which only the second becomes mapTiles. If a flag byte is 1, a skipped byte, the start
     * column and row, and the event lists follow.
     */
    public final void loadMap() {
        try
        {
            DataInputStream dis;
            dis = new DataInputStream(getClass().getResourceAsStream("/Map" + mapNumber + ".bin"));
            int col = dis.read();
            int row = dis.read();
            mapRows = row;
            mapColumns = col;
            int mapsize = col * row;
            // The first grid is read only to move the stream past it.
            readGrid(dis, mapsize, col, row);
            mapTiles = readGrid(dis, mapsize, col, row);

            this.setProgress(20);
            for(int m = 0; m < 2; m++)
                readGrid(dis, mapsize, col, row);

            this.setProgress(40);
            // Flag byte 1 marks the start position and event data.
            if(dis.read() == 1)
            {
                dis.read();
                startColumn = dis.read();
                startRow = dis.read();
                int gl = dis.read();
                // gl events of three bytes each are read first; then, for each event, a count and
                // that many three-byte entries.
                mapEvents = new byte[gl][3];
                for(int m = 0; m < gl; m++)
                {
                    for(int n = 0; n < 3; n++)
                        mapEvents[m][n] = (byte)dis.read();

                }

                mapExtra = new byte[gl][][];
                for(int m = 0; m < gl; m++)
                {
                    int gd = dis.read();
                    mapExtra[m] = new byte[gd][3];
                    for(int n = 0; n < gd; n++)
                    {
                        for(int o = 0; o < 3; o++)
                            mapExtra[m][n][o] = (byte)dis.read();

                    }

                }

            }
            dis.close();
            dis = null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Repaints and waits for the paint to finish, so each step is shown before the caller
     * continues loading.
     */
    public final void setProgress(int n) {
    	this.progress = n;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * A leading byte of 1 means gridSize bytes follow row by row; any other value means the grid
     * is absent, null is returned and nothing more is read. Byte i goes to row i / width and
     * column i % width, so with width 10, byte 23 lands at row 2, column 3.
     */
    public final byte[][] readGrid(DataInputStream dis, int gridSize, int width, int height) {
        byte[][] gridMap = null;
        try
        {
            if(dis.read() == 1)
            {
                gridMap = new byte[height][width];
                for(int i = 0; i < gridSize; i++)
                    gridMap[i / width][i % width] = dis.readByte();

            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            gridMap = null;
        }
        return gridMap;
    }  
    /**
     * Loads the hero's images once and creates the hero only when no actors exist; otherwise the
     * kept actor at index 0 is reused. Either way the hero is placed at the map start with full
     * energy and hp.
     */
    public final void initHero()
    {
        if(stageImages[0] == null)
            stageImages[0] = loadImage("hero");
        if(stageImages[4] == null)
            stageImages[4] = loadImage("shadow");
        if(stageImages[5] == null)
            stageImages[5] = loadImage("xiaoguo");
        if(stageImages[6] == null)
            stageImages[6] = loadImage("daoju1");
        Actor hero = null;
        if(sprites.size() == 0)
        {
            hero = new Actor(stageImages, "/hero.bin", 0, unitStats[0], unitStats[1]);
            sprites.insertElementAt(hero, 0);
        } else
        {
            hero = (Actor)sprites.elementAt(0);
        }
        // The start cell is converted to pixels at 24 per cell.
        hero.setPosition(startRow * 24, startColumn * 24);
        hero.energy = maxEnergy;
        hero.hp = unitMaxHp[0];
        hero.attack = unitAttack[0] + (mapNumber - 1) * 5;
        hero.mirrored = false;
    }

    /**
     * Fills only the empty image slots, so returning to a stage loads nothing new.
     */
    public final void loadEnemyImages()
    {
        if(stageImages[1] == null)
            stageImages[1] = loadImage("guai1");
        if(stageImages[2] == null)
            stageImages[2] = loadImage("guai2");
        if(stageImages[3] == null)
            stageImages[3] = loadImage("guai3");
        if(stageImages[7] == null)
            stageImages[7] = loadImage("daoju2");
        if(stageImages[8] == null)
            stageImages[8] = loadImage("boss1");
        if(stageImages[9] == null)
            stageImages[9] = loadImage("boss2");
    }

    /**
     * Restarts event progress at entry 1, so mapEvents needs at least two entries; eventY is that
     * entry's third byte in 24-pixel cells.
     */
    public final void resetMapPosition()
    {
        eventStep = 0;
        eventIndex = 1;
        eventY = mapEvents[eventIndex][2] * 24;
        scrollX = 0;
    }

    /**
     * Frees what the outgoing state loaded, then requests a garbage collection before enterStage
     * loads new images.
     */
    public final void leaveStage(int state) {
        switch (state) {
            case STATE_MENU:
                this.logoImage = null;
                break;
            case STATE_INGAME:
            	backImage = null;
                groundImage = null;
                this.clearMap();
                // A target of 0 (STATE_MENU) drops the hero too, and initHero will create a new
                // one; any other target keeps the hero for the next map.
                if (nextSubState == 0) {
                    sprites.removeAllElements();
                    effects.removeAllElements();
                } else {
                    // keep only the hero at index 0
                    for (int i = sprites.size() - 1; i >= 1; i--) {
                        sprites.removeElementAt(i);
                    }
                    for (int i = effects.size() - 1; i >= 0; i--) {
                    	effects.removeElementAt(i);
                    }
                }
                break;
        }
        System.gc();
    }

    public final void clearMap()
    {
        mapTiles = null;
        mapEvents = null;
        mapExtra = null;
    }

    /**
     * Each pass reads input, updates, repaints synchronously and sleeps for whatever is left of
     * frameDelay. A frame that takes 20 ms sleeps 45 ms, and one that takes 65 ms or more runs the
     * next at once. The loop ends only when quitRequested is set, and then the midlet is closed.
     */
    public final void run() {
        while (!quitRequested) 
        {
            // While paused, no input, update or repaint happens until a key press clears paused.
            if(paused)
                continue;
        	frameStart = System.currentTimeMillis();
            updateInput();
            updateState();
            repaint();
            serviceRepaints();
            frameStart = System.currentTimeMillis() - frameStart;

            // frameStart now holds the elapsed time of this frame.
            if (frameStart < frameDelay && frameStart > 0) 
            {
                try {
                    Thread.sleep(frameDelay - frameStart);
                } catch (Exception e) {
                	
                }
            }
        }
        quitGame();
    }
    
    public final void quitGame()
    {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Calls the update handler for the current state; in-game substates are dispatched by
     * updateStageState.
     */
    public final void updateState() {
        switch (state) {
        case STATE_MENU:
            updateTitleMenu();
            break;
        case STATE_INGAME:
        	updateStageState();
            break;
        case STATE_LOADING:
        	updateTransition();
        	break;
        case STATE_HELP:
        	updateHelp();
            break;
        case STATE_OPTIONMENU:
        	updateOptionsMenu();
            break;
        	case STATE_LEVELSELECT:
        		updateLevelSelect();
            break;
        case STATE_SPLASH:
            updateSplash();
            break;
        }

    }
    
    /**
     * After 60 painted frames, any key press moves to the title and starts track 0; drawSplash
     * switches to the title image at the same frame.
     */
    public final void updateSplash()
    {
        if(frameCounter > 60 && keyState != 0x0 )
        {
            state= STATE_MENU;
            playMusic(0);
        }
    }
    
    /**
     * The cursor wraps within the unlocked maps: with 3 unlocked, up from 0 gives (0 + 3 - 1) % 3
     * = 2. A move returns before the select check, so one update does only one thing.
     */
    public final void updateLevelSelect()
    {
    	if (isHeld(DOWN))
        {
    		cursor = (cursor + 1) % unlockedCount;
            return ;
        } else if (isHeld(UP))
        {
        	cursor = (cursor + unlockedCount - 1) % unlockedCount;
            return ;
        } 
        if(isHeld(FIRE) || isHeld(SOFT_LEFT))
        {
        	// Selecting sets mapNumber and queues a move from the title into the stage. Map 1
        	// starts with the intro text, and later maps go straight to the fade.
        	mapNumber = cursor + 1;
        	changeState(STATE_MENU, STATE_INGAME);
        	if(mapNumber == 1)
        		subState = GAME_WAIT;
        	else
        		subState = GAME_FADE;
        		
        	bossPhase = 0;
        	frameCounter = 0;
            scrollPosition = 0;
            stopMusic();
        }
        else if(isHeld(SOFT_RIGHT))
        {
        	state = STATE_MENU;
        	cursor = 0;
        }
    }
    
    public final void updateOptionsMenu()
    {
    	// Left or right toggles between the two choices. Cursor 0 turns music on and plays the
    	// track of the screen being returned to; cursor 1 stops it.
    	if(isHeld(RIGHT) || isHeld(LEFT))
        {
    		cursor = 1 - cursor;
    		if(cursor == 0)
            {
    			musicOn = true;
            	if(fromMenu)
            		playMusic(1);
            	else
            		playMusic(0);
            } else
            {
            	stopMusic();
                musicOn = false;
            }
        } 
        else if(isHeld(SOFT_RIGHT))
        {
        	// Returns to where options was opened and sets cursor 2, the options entry in both the
        	// title and pause menus.
        	if(fromMenu)
        		state = STATE_INGAME;
        	else
        		state = STATE_MENU;
        	cursor = 2;
        }
    }
    
    /**
     * Here cursor is a scroll offset from 0 down to 4 - menuItems.size(), for example -6 with 10
     * lines. drawHelp shifts every line by 20 pixels per step.
     */
    public final void updateHelp()
    {
    	if(isHeld(UP) || isRepeated(UP))
        {
    		// Up scrolls toward the top and clamps at 0; down clamps at 4 - size. After a key has
    		// been held for more than 3 updates, the move repeats on each update.
    		cursor = cursor + 1 > 0 ? 0 : cursor + 1;
        } else
        if(isHeld(DOWN) || isRepeated(DOWN))
        {
        	int min = 4 - menuItems.size();
            cursor = cursor - 1 > min ? cursor - 1 : min;
        } else
        if(isHeld(SOFT_RIGHT))
        {
        	if(fromMenu)
        		state = STATE_INGAME;
        	else
            	state = STATE_MENU;
        	// Cursor 1 is the help entry in both the title and pause menus.
        	cursor = 1;
        }
    }
    
    /**
     * Runs in a single update: frees the outgoing state, loads the new one, enters it, and starts
     * the track for the title or the stage.
     */
    public final void updateTransition()
    {
    	leaveStage(nextState);
        enterStage(nextSubState);
        state = nextSubState;
        if(state == STATE_INGAME)
            playMusic(1);
        else
        if(state == STATE_MENU)
            playMusic(0);
    }
    
    /**
     * Four entries cycle with left and right, and drawTitle shows only texts[cursor]. Fire or soft
     * left picks one: load the save and open level select, help, options, or quit.
     */
    public final void updateTitleMenu()
    {
    	if(isHeld(LEFT))
        {
    		cursor = (cursor + 4 - 1) % 4;
            return ;
        } else
        if(isHeld(RIGHT))
        {
        	cursor = (cursor + 1) % 4;
            return ;
        }
        if(isHeld(FIRE) || isHeld(SOFT_LEFT))
        {
        	switch(cursor)
            {
            case 0:
            	loadRecord();
            	state = STATE_LEVELSELECT;
                break;

            case 1:
                state = STATE_HELP;
                cursor = 0;
                fromMenu = false;
                break;

            case 2:
                state = STATE_OPTIONMENU;
                if(musicOn)
                    cursor = 0;
                else
                    cursor = 1;
                fromMenu = false;
                break;

            case 3:
                quitRequested = true;
                break;
            }
        }
    }
    
    /**
     * GAME_FADE has no update step, because drawFade ends it.
     */
    public final void updateStageState()
    {
    	switch (subState) 
    	{
        case GAME_WAIT:
            updateWait();
            break;
        case GAME_FADE:
            break;
        case GAME_PLAY:
            updatePlay();
            break;
        case GAME_STORY:
            updateStory();
            break;
        case GAME_OVER:
            updateGameOver();
            break;
        case GAME_PAUSE:
            	updateStageMenu();
            break;
        }
    }
    
    /**
     * Four pause entries cycle with up and down: resume, help, options and quit. Soft right also
     * resumes.
     */
    public final void updateStageMenu()
    {
    	if(isHeld(UP))
        {
    		// (cursor + 3) % 4 steps back one and stays within 0 to 3 without going negative.
    		cursor = (cursor + 3) % 4;
            return ;
        } else
        if(isHeld(DOWN))
        {
        	cursor = (cursor + 1) % 4;
            return ;
        }
        if(isHeld(FIRE) || isHeld(SOFT_LEFT))
        {
        	switch(cursor)
            {
            case 0:
            	subState = GAME_PLAY;
                break;

            case 1:
                state = STATE_HELP;
                cursor = 0;
                fromMenu = true;
                break;

            case 2:
                state = STATE_OPTIONMENU;
                if(musicOn)
                    cursor = 0;
                else
                    cursor = 1;
                fromMenu = true;
                break;

            case 3:
                quitRequested = true;
                break;
            }
        }else if(isHeld(SOFT_RIGHT))
        	subState = GAME_PLAY;
    }
    
    /**
     * Leaving with target STATE_MENU clears every actor, so the next game creates a new hero.
     */
    public final void updateGameOver()
    {
    	if(frameCounter > 5 || isHeld(FIRE))
        {
    		changeState(STATE_INGAME, STATE_MENU);
            this.cursor = 0;
            stopMusic();
        }
    }
    
    /**
     * Ignores input for the first 50 frames while drawStory shows its banner. On map 5, soft right
     * returns to the title; on other maps, each fire press shows the next two lines, then the next
     * page, and after the fifth page the next map.
     */
    public final void updateStory()
    {
    	if(frameCounter < 50)
            return;
        
        if(mapNumber == 5)
        {
        	if(isHeld(SOFT_RIGHT))
            {
                changeState(STATE_INGAME, STATE_MENU);
                this.cursor = 0;
                stopMusic();
            }
        } else
        if(isHeld(FIRE))
        {
        	// Pages for map m start at (m - 1) * 5, so map 2, page 3 uses storyPages[8].
        	int k = (mapNumber - 1) * 5 + pageIndex;
            Vector l = storyPages[k];
            int h = 2;
            // On a 5-line page the offsets go 0, 2, 4, and the next press turns the page.
            if(lineOffset + h < l.size())
            {
                lineOffset += h;
                return;
            }
            if(pageIndex < 4)
            {
                pageIndex++;
                lineOffset = 0;
                return;
            } else
            {
            	// A target of STATE_INGAME keeps the hero, drops the other actors and reloads the
            	// stage for the incremented mapNumber.
            	changeState(STATE_INGAME, STATE_INGAME);
            	// Incremented before saveRecord, so the stored value is the map just reached, or
            	// unlockedCount when that is higher. For example, finishing map 2 saves 3, making
            	// three maps selectable.
            	mapNumber++;
                saveRecord();
                subState = GAME_FADE;
                frameCounter = 0;
                stopMusic();
                return;
            }
        }
    }
    
    /**
     * Soft right, fire or soft left ends the intro text and starts the fade.
     */
    public final void updateWait()
    {
    	if(isHeld(SOFT_RIGHT) || isHeld(FIRE) || isHeld(SOFT_LEFT))
        {
            subState = GAME_FADE;
            // drawFade times itself from frameCounter, so the counter is reset here.
            frameCounter = 0;
        }
    }
    
    /**
     * Soft left opens the pause menu, but the actors and effects still update once during this
     * same update.
     */
    public final void updatePlay()
    {
    	if(isHeld(SOFT_LEFT))
        {
    		subState = GAME_PAUSE;
    		cursor = 0;
        }
    	for (int i = 0; i < sprites.size(); i++)
            ((Actor)sprites.elementAt(i)).update();

        for (int i = 0; i < effects.size(); i++)
            ((Monster)effects.elementAt(i)).update();

        // Random spawns continue until eventIndex reaches the last event entry.
        if(eventIndex != mapEvents.length - 1)
            spawnEnemy();
    }
    
    /**
     * About one update in 400 adds a kind 3 actor, since randomInt(400) must equal exactly 100.
     * Its first position value is 1 - unitStats[6], which is -57 with the shown table. Its second
     * is a random row times 24 minus spawnOffset, so with 4 rows it is one of -50, -26, -2 or 22.
     */
    public final void spawnEnemy()
    {
    	if(randomInt(400) != 100)
            return;
        Actor sprite = new Actor(stageImages, "/guai3.bin", 3, unitStats[6], unitStats[7]);
        int colNum = randomInt(mapRows) * 24;
        sprite.setPosition(1 - unitStats[6], colNum - spawnOffset);
        sprite.hp = unitMaxHp[3];
        sprite.animation = 1;
        sprites.addElement(sprite);
    }

    /**
     * Advances frameCounter once per paint, wrapping at 20000, then draws the current state. The
     * forced repaints from setProgress advance it too.
     */
    public final void paint(Graphics g)
    {
        frameCounter = (frameCounter + 1) % 20000;
        switch(state)
        {
        case STATE_MENU:
        	drawTitle(g);
            break;
        case STATE_INGAME:
        	drawStage(g);
            break;
        case STATE_LOADING:
        	drawProgress(g);
            break;
        case STATE_HELP:
        	drawHelp(g);
            break;
        case STATE_OPTIONMENU:
        	drawOptionsMenu(g);
            break;
        	case STATE_LEVELSELECT:
        		drawLevelSelect(g);
            break;
        case STATE_SPLASH:
        	drawSplash(g);
        	break;
        }
    }
    
    /**
     * Shows logo1 on white, switches to logo2 at frame 30, and at frame 60 switches to the title
     * image on red with the prompt from the first six characters of texts[10]. Each image swap
     * happens on one exact frame value.
     */
    public final void drawSplash(Graphics g)
    {
    	if(frameCounter == 30)
            logoImage = loadImage("logo2");
        if(frameCounter == 60)
            logoImage = loadImage("title");
        if(frameCounter >= 60) 
        	{
        	clearScreen(g, 0xB51018);
        	}else
            clearScreen(g, 0xFFFFFF);
        if(logoImage != null)
            drawImageAnchored(g, logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        if(frameCounter >= 60) 
        {
        	g.setColor(0xff);
        	drawCenteredText(g, texts[10].substring(0, 6), screenHeight - 35);
        }
    }
    
    /**
     * Lists one entry per unlocked map, 20 pixels apart starting at y 35. Each entry is assembled
     * from single characters of texts[8], and the character for map i comes from position 5 + i.
     */
    public final void drawLevelSelect(Graphics g)
    {
    	clearScreen(g, 0x0);
        g.setColor(0xFFFFFF);
        drawCenteredText(g, texts[8].substring(0, 4), 8);
        int n =20;
        for(int i = 0; i < unlockedCount; i++)
        {
        	String s = texts[8].substring(4, 5) + texts[8].substring(5 + i, 6 + i) + texts[8].substring(2, 3);
            int y = 35 + i * n;
            g.setColor(0xFFFFFF);
            drawCenteredText(g, s, y);
            int written = textWidth(s);
            if(cursor == i)
            {
            	written += 10;
                // The selected entry gets three 1-pixel stripes on each side, with a gap 10 pixels
                // wider than the text.
                int table[] = {
                    0xa0a0ff, 0xff0000, 0xffff00
                };
                int xOffset = 0;
                // Operator precedence makes this (fontHeight() - 3) >> 1, which centres the three
                // stripe rows on the text line.
                y += fontHeight() - 1 * table.length >> 1;
                xOffset = screenWidth - written >> 1;
                for(int m = 0; m < table.length; m++)
                {
                	g.setColor(table[m]);
                    g.fillRect(0, y + m * 1, xOffset, 1);
                    g.fillRect(xOffset + written, y + m * 1, xOffset + 5, 1);
                }

            }
        }
        drawCursorLeft(g, 0xff0000);
        drawCursorRight(g, 0xff0000);
    }

    /**
     * Draws the title from the first four characters of texts[9], then both choices on one line
     * below it. An arrow beside the chosen one bobs 0 to 3 pixels with frameCounter.
     */
    public final void drawOptionsMenu(Graphics g)
    {
    	clearScreen(g, 0x0);
        String s = texts[9].substring(0, 4);
        String s2[] = {
            texts[9].substring(4, 6), texts[9].substring(6, 8)
        };
        g.setColor(0xff);
        int sx = screenHeight / 3;
        int sy = sx - 10;
        drawCenteredText(g, s, sy);
        // Splits the space left after two choice widths into three equal gaps. With a 24-pixel
        // choice, each gap is (176 - 48) / 3 = 42, so the choices start at 42 and 108.
        int xInterval = (screenWidth - (textWidth(s2[0]) << 1)) / 3;
        sy += sx;
        for(int i = 0; i < 2; i++)
        {
        	int sxCorrected = xInterval + i * (xInterval + textWidth(s2[0]));
            g.setColor(0xff);
            drawText(g, s2[i], sxCorrected, sy);
            if(cursor == i)
                drawArrow(g, (sxCorrected - 10) + (frameCounter >> 2) % 4, sy + (fontHeight() >> 1), 3);
        }

        drawCursorLeft(g, 0xff);
    }

    /**
     * The title and the help lines shift by 20 pixels per cursor step, so negative cursor values
     * scroll them up.
     */
    public final void drawHelp(Graphics g)
    {
    	clearScreen(g, 0x0);
        g.setColor(0xFFFFFF);
        drawCenteredText(g, texts[1], 5 + 20 * cursor);
        for(int i = 0; i < menuItems.size(); i++)
        {
            drawText(g, (String)menuItems.elementAt(i), 3, 5 + 20 * (cursor + i + 1));
        }

        g.setColor(0);
        // Covers the bottom band behind the scroll arrows; its height is 15 plus the remainder of
        // the line spacing, which is 15 + 200 % 20 = 15 for a 220-pixel screen.
        int h = 15 + (screenHeight - 5 - 15) % 20;
        g.fillRect(0, screenHeight - h, screenWidth, h);
        // An arrow is drawn pale when that direction is at its limit: down at the last scroll
        // offset, up at 0.
        int color = 0xff0000;
        if(cursor == 4 - menuItems.size())
            color = 0xffa0a0;
        drawArrowColor(g, screenWidth >> 1, screenHeight - 5, 1, color);
        color = 0xff0000;
        if(cursor == 0)
            color = 0xffa0a0;
        drawArrowColor(g, screenWidth >> 1, screenHeight - 11, 0, color);
        drawCursorLeft(g, 0xff);
    }
    
    /**
     * Draws a right-pointing arrow near the bottom-right corner whose x bobs 0 to 3 pixels,
     * changing every four frames.
     */
    public final void drawCursorLeft(Graphics g, int backcolor)
    {
    	drawArrowColor(g, screenWidth - 5 - (frameCounter >> 2) % 4, screenHeight - 8, 3, backcolor);
    }
    
    /**
     * Mirror of drawCursorLeft: a left-pointing arrow near the bottom-left corner.
     */
    public final void drawCursorRight(Graphics g, int backcolor)
    {
    	drawArrowColor(g, 5 + (frameCounter >> 2) % 4, screenHeight - 8, 2, backcolor);
    }
    
    /**
     * Places the label, the percent and a 60-pixel bar at quarter steps of (screenHeight - 30).
     * The fill is 60 * progress / 100 pixels, which is 36 at 60%.
     */
    public final void drawProgress(Graphics g)
    {
    	 clearScreen(g, 0x0);
         g.setColor(0xFFFFFF);
         int margin = (screenHeight - 30) >> 2;
         drawCenteredText(g, texts[10].substring(6, 9), margin);
         drawCenteredText(g, this.progress + "%", margin << 1);
         margin *= 3;
         int x = (screenWidth - 60) >> 1;
         g.setColor(0xff0000);
         g.fillRect(x, margin, 60 * this.progress / 100, 5);
         g.setColor(0xFFFFFF);
         g.drawRect(x, margin, 60, 5);
    }

	/**
	 * Shows only the selected entry, texts[cursor], below the title image, with bobbing arrows on
	 * both sides of it.
	 */
	public final void drawTitle(Graphics g)
    {
        clearScreen(g, 0xB51018);
        drawImageAnchored(g, logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        int y = screenHeight - 35;
        String titleStr = texts[0 + cursor];
        g.setColor(0xFF);
        drawCenteredText(g, titleStr, y);
        int w = (frameCounter >> 2) % 4;
        drawArrowColor(g, (((screenWidth - textWidth(titleStr)) >> 1) - 15) - w, y + (fontHeight() >> 1), 2, 255);
        drawArrowColor(g, (((screenWidth - textWidth(titleStr)) >> 1) + textWidth(titleStr)) + 10 + w, y + (fontHeight() >> 1), 3, 255);
    }
    
    /**
     * The world is drawn under every substate's overlay.
     */
    public final void drawStage(Graphics g)
    {
    	drawWorld(g);
    	switch (subState) {
        case GAME_WAIT:
        	drawIntroText(g);
        	break;
        case GAME_FADE:
        	drawFade(g);
        	break;
        case GAME_PLAY:
        	break;
        case GAME_STORY:
        	drawStory(g);
        	break;
        case GAME_OVER:
        	drawGameOver(g);
        	break;
        case GAME_PAUSE:
        	drawPauseMenu(g);
        	break;
        }
    }
    
    /**
     * The box is four lines plus 25 pixels tall and as wide as texts[4] plus 10, with a 2-pixel
     * yellow border. texts[4] to texts[7] are the entries, and the selected one is drawn red.
     */
    public final void drawPauseMenu(Graphics g)
    {
        int strId = 0;
        int h = (fontHeight() << 2) + 25;
        
        int w = textWidth(texts[4]) + 10;
        int y = screenHeight - h >> 1;
        int x = screenWidth - w >> 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffff00);
        g.fillRect(x - 2, y - 2, w + 4, h + 4);
        g.setColor(0);
        g.fillRect(x, y, w, h);
        strId = 4;
        for(int i = 0; i < 4; i++)
        {
        	if(i == cursor)
                g.setColor(0xff0000);
            else
                g.setColor(0xffffff);
            drawCenteredText(g, texts[strId], y + 5 + i * (fontHeight() + 5));
            strId++;
        }
    }
    
    /**
     * Draws the rectangle at spriteRegions 36 to 39 of the hp image, centred on the screen.
     */
    public final void drawGameOver(Graphics g)
    {
    	int x = screenWidth >> 1;
        int y = screenHeight >> 1;
        drawImageRegion(g, hpImage, x, y, spriteRegions[36], spriteRegions[37], spriteRegions[38], spriteRegions[39], Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * For the first 50 frames, shows the region starting at index 40, centred. After that, map 5
     * scrolls the closing text, and the other maps show two lines of the current page over black
     * bands.
     */
    public final void drawStory(Graphics g)
    {
        if(frameCounter < 50)
        {
            int x = screenWidth >> 1;
            int y = screenHeight >> 1;
            drawImageRegion(g, hpImage, x, y, spriteRegions[40], spriteRegions[41], spriteRegions[42], spriteRegions[43], Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if(mapNumber == 5)
        {
            drawScrollText(g, storyText);
            drawCursorLeft(g, 0xff0000);
            return;
        }
        Vector page = storyPages[(mapNumber - 1) * 5 + pageIndex];
        int sy = 2;
        // pages without a speaker prefix are drawn in the bottom band
        if(!((String)page.elementAt(0)).substring(2, 3).equals("\uff1a"))
            sy = 2 + (screenHeight - (fontHeight() + 4 << 1));
        g.setColor(0);
        // Clears a top and a bottom band, each two lines plus 10 pixels tall.
        g.fillRect(0, 0, screenWidth, (fontHeight() << 1) + 10);
        g.fillRect(0, screenHeight - ((fontHeight() << 1) + 10), screenWidth, 50);
        g.setColor(0xFFFFFF);
        int line = lineOffset;
        for(int i = 0; i < 2 && line < page.size(); i++, line++)
            drawText(g, (String)page.elementAt(line), 3, sy + i * (fontHeight() + 2));
    }
    
    /**
     * Covers the screen with black 20-pixel strips that shrink by one pixel per frame, so the
     * stage is fully visible after 20 frames, when play begins. A 220-pixel screen takes 12
     * strips.
     */
    public final void drawFade(Graphics g)
    {
    	int n = 20;
        int i = screenHeight / n + 1;
        g.setColor(0);
        for(int j = 0; j < i; j++)
        	g.fillRect(0, j * 20, screenWidth, 20 - frameCounter);
        if(frameCounter >= 20)
            subState = GAME_PLAY;
    }
    
    public final void drawIntroText(Graphics g)
    {
    	drawScrollText(g, openingLines);
        drawCursorLeft(g, 0xff0000);
    }
    
    /**
     * Scrolls the lines upward 2 pixels per paint, then blacks out the top and bottom quarters so
     * only the middle shows. Line i is drawn at 165 + 20 * i - 2 * scrollPosition. When the first
     * line plus the whole text's height rises above y 55, scrollPosition resets to 0 and the text
     * starts again from below.
     */
    public final void drawScrollText(Graphics g, Vector text)
    {
    	int i = 0;
        int sy = 0;
        int y = screenHeight >> 2;
        scrollPosition++;
        clearScreen(g, 0x0);
        g.setColor(0xFFFFFF);
        i = 0;
        for(int j = text.size(); i < j; i++)
        {
        	if((sy = ((screenHeight - y) + i * 20) - (scrollPosition << 1)) + text.size() * 20 < y)
                scrollPosition = 0;
        	drawText(g, (String)text.elementAt(i), 3, sy);
        }

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, y);
        g.fillRect(0, screenHeight - y, screenWidth, y);
    }
    
    /**
     * The drawing order sets the layering: tiles first, then effects, then actors.
     */
    public final void drawWorld(Graphics g)
    {
        drawBackground(g);
        drawSprites(g);
        drawSortedSprites(g);
    }
    
    /**
     * The back image is drawn twice side by side, offset by scrollX modulo the screen width, so it
     * repeats as the stage scrolls. Only columns scrollX / 24 to (scrollX + 176) / 24 are drawn;
     * with scrollX 50 that is columns 2 to 9, shifted left by 50 % 24 = 2 pixels.
     */
    public final void drawBackground(Graphics g)
    {
    	clearScreen(g, 0x0);
        for(int i = 0; i < 2; i++)
            drawImage(g, backImage, 1 - scrollX % screenWidth + i * backImage.getWidth(), backY);

        firstColumn = scrollX / 24;
        lastColumn = (scrollX + screenWidth) / 24;
        for(int row = 0; row < mapRows; row++)
        {
        	for(int col = firstColumn; col <= lastColumn; col++)
            {
                if(mapTiles[row][col] == 0)
                    continue;
                // The ground image holds 24 by 24 tiles, 8 per row, so tile value 10 takes the
                // source cell at (24, 24).
                int xc = (mapTiles[row][col] - 1) % 8 * 24;
                int yc = (mapTiles[row][col] - 1) / 8 * 24;
                int xx = (col - firstColumn) * 24 - scrollX % 24;
                int yy = row * 24 + groundY;
                drawImageRegion(g, groundImage, xx, yy, xc, yc, 24, 24, Graphics.TOP | Graphics.LEFT);

            }
        }
    }
    
    public final void drawSprites(Graphics g)
    {
    	for(int i = 0; i < effects.size(); i++)
            ((Monster)effects.elementAt(i)).paint(g);
    }

    /**
     * Draws the actors in ascending groundLine order, so an actor with a larger groundLine is
     * drawn over those with smaller values. The sort works on parallel arrays of depth, vector
     * index and kind, leaving the vector's own order unchanged. partitionSprites then moves kinds
     * 3 and 5 to the end of their span so they draw last, and a kind 6 actor past position 0
     * splits the spans and keeps its own slot.
     */
    public final void drawSortedSprites(Graphics g)
    {
     
    	int spriteSize = sprites.size();
        int depthArray[] = new int[spriteSize];
        int depthIndex[] = new int[spriteSize];
        int spriteType[] = new int[spriteSize];
        int bossIndex = 0;
        for(int i = 0; i < spriteSize; i++)
        {
        	Actor s = (Actor)sprites.elementAt(i);
            depthArray[i] = s.groundLine;
            depthIndex[i] = i;
            spriteType[i] = s.kind;
        }

        // Exchange sort: after pass i, slot i holds the smallest remaining depth. Depths 50, 20,
        // 30 become 20, 30, 50, with depthIndex 1, 2, 0.
        for(int i = 0; i < spriteSize - 1; i++)
        {
        	for(int j = i + 1; j < spriteSize; j++)
                if(depthArray[j] < depthArray[i])
                {
                	swapInts(i, j, depthArray);
                    swapInts(i, j, depthIndex);
                    swapInts(i, j, spriteType);
                }

        }
        // The last sorted position holding kind 6 is kept; a result of 0 is treated as no split.
        for(int i = 0; i < spriteSize; i++)
            if(spriteType[i] == 6)
                bossIndex = i;

        if(bossIndex == 0)
        {
        	partitionSprites(depthIndex, spriteType, 0, spriteSize);
        } else
        {
        	partitionSprites(depthIndex, spriteType, 0, bossIndex);
            partitionSprites(depthIndex, spriteType, bossIndex + 1, spriteSize);
        }
        for(int i = 0; i < spriteSize; i++)
        {
        	Actor spr = (Actor)sprites.elementAt(depthIndex[i]);
            // Each actor draws itself first, and its status graphics are drawn on top.
            spr.draw(g);
            drawSprite(g, spr);
        }

    }
    
    /**
     * Draws status graphics by kind. The hero (kind 0) gets its portrait, health and energy bars
     * at the top left. Kinds 1 to 6 get a portrait and a health bar at the top right, but only
     * while their animation matches the value checked for that kind.
     */
    public final void drawSprite(Graphics g, Actor s)
    {
    	 int sx;
         int sy = sx = 0;
         int type = s.kind;
         int offsetIndex = -1;
         int hp = s.hp;
         int maxhp = unitMaxHp[type];
         switch(type)
         {
         case 4:
         	offsetIndex = 0;
             if(s.animation == 4)
                 break;
             offsetIndex = -1;
             break;

         case 5:
         	offsetIndex = 4;
             if(s.animation != 4)
                 offsetIndex = -1;
             break;

         case 3:
         	offsetIndex = 20;
             if(s.animation != 3)
                 offsetIndex = -1;
             break;

         case 2:
         	offsetIndex = 24;
             if(s.animation != 3)
                 offsetIndex = -1;
             break;

         case 1:
         	offsetIndex = 28;
             if(s.animation != 3)
                 offsetIndex = -1;
             break;

         case 6:
         	offsetIndex = 28;
             g.setColor(0xff0000);
             if(s.animation != 1)
                 offsetIndex = -1;
             break;

         case 0:
         	drawImageRegion(g, hpImage, 4, 4, spriteRegions[16], spriteRegions[17], spriteRegions[18], spriteRegions[19], Graphics.TOP | Graphics.LEFT);
             // Bar widths scale with the value, for example 42 * 150 / 300 = 21 pixels. maxhp is
             // unitMaxHp[type].
             drawImageRegion(g, hpImage, 39, 18, spriteRegions[8], spriteRegions[9], spriteRegions[10] * hp / maxhp, spriteRegions[11], Graphics.TOP | Graphics.LEFT);
             // Energy bar: 41 * energy / 200 pixels, so 100 energy draws 20 pixels.
             drawImageRegion(g, hpImage, 34, 23, spriteRegions[12], spriteRegions[13], spriteRegions[14] * s.energy / maxEnergy, spriteRegions[15], Graphics.TOP | Graphics.LEFT);
             offsetIndex = -1;
             break;
         }
         if(offsetIndex != -1)
         {
         	// Aligned 5 pixels from the right edge, so a 66-wide portrait starts at x 105; the bar
         	// below it is inset 2 pixels and drawn 15 pixels lower.
         	sx = screenWidth - spriteRegions[offsetIndex + 2] - 5;
             sy = 5;
             drawImageRegion(g, hpImage, sx, sy, spriteRegions[offsetIndex + 0], spriteRegions[offsetIndex + 1], spriteRegions[offsetIndex + 2], spriteRegions[offsetIndex + 3], Graphics.TOP | Graphics.LEFT);
             sx += 2;
             sy += 15;
             // Health bar of up to 33 pixels, scaled by hp / maxhp.
             drawImageRegion(g, hpImage, sx, sy, spriteRegions[32], spriteRegions[33], spriteRegions[34] * hp / maxhp, spriteRegions[35], Graphics.TOP | Graphics.LEFT);
         }
    }

    /**
     * Moves every kind 3 or kind 5 entry in [arrayStart, arrayEnd) to the end of that span,
     * shifting the rest left, so each group keeps its relative order. count drops by one per move
     * so moved entries are not checked again. For example, kinds 3, 1, 5, 2 become 1, 2, 3, 5.
     */
    public final void partitionSprites(int[] depthIndex, int[] spriteType, int arrayStart, int arrayEnd)
    {
        int count = arrayEnd;
        for(int i = arrayStart; i < count; i++)
        {
            if(spriteType[i] != 3 && spriteType[i] != 5)
                continue;
            int tempIndex = depthIndex[i];
            int tempType = spriteType[i];
            for(int j = i + 1; j < arrayEnd; j++)
            {
                depthIndex[j - 1] = depthIndex[j];
                spriteType[j - 1] = spriteType[j];
            }

            depthIndex[arrayEnd - 1] = tempIndex;
            spriteType[arrayEnd - 1] = tempType;
            count--;
            i--; // the next entry has moved into i
        }
    }

    public final void swapInts(int left, int right, int[] array)
    {
        int temp = array[left];
        array[left] = array[right];
        array[right] = temp;
    }

    public final void saveSettings()
    { 
        // The count is masked to 8 bits, and loadSettings reads it back as unsigned.
        saveBuffer[0] = (byte)(Math.max(mapNumber, unlockedCount) & 0xff);
    }
    
    /**
     * Writes the whole 100-byte buffer as the store's only record: added when the store is empty,
     * otherwise overwriting record 1, the id the store gives its first added record.
     */
    public final void saveRecord()
    {
    	 saveSettings();
         RecordStore rs = null;
         String name = "RMSDATA";
         try
         {
             rs = RecordStore.openRecordStore(name, true);
             if(rs.getNumRecords() == 0)
                 rs.addRecord(saveBuffer, 0, saveBuffer.length);
             else
                 rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
             rs.closeRecordStore();
         }
         catch(RecordStoreException ex)
         {
             ex.printStackTrace();
         }
    }

    /**
     * Opens the store, creating it if needed. If a record exists, it is copied into saveBuffer and
     * byte 0 becomes unlockedCount. An empty store leaves unlockedCount unchanged, which is 1 on a
     * first run.
     */
    public final void loadRecord()
    {
    	RecordStore rs = null;
        String name = "RMSDATA";
        try
        {
            rs = RecordStore.openRecordStore(name, true);
            if(rs.getNumRecords() != 0)
            {
                byte b[] = rs.getRecord(1);
                for(int i = 0; i < b.length; i++)
                    saveBuffer[i] = b[i];

                loadSettings();
            }
            rs.closeRecordStore();
        }
        catch(RecordStoreException ex)
        {
            ex.printStackTrace();
        }
    }

    public final void loadSettings()
    {
        unlockedCount = saveBuffer[0] & 0xff;
    }
    
    /**
     * Does nothing while music is off, so turning music back on needs an explicit call, as
     * updateOptionsMenu makes.
     */
    public final void playMusic(int song)
    {
        if(sound != null && musicOn)
            sound.play(song);
    }

    public final void stopMusic()
    {
        if(sound != null)
            sound.stop();
    }
    
    /**
     * Called when the canvas is hidden. It halts the loop's work and moves active play into the
     * pause menu.
     */
    public final void hideNotify()
    {
    	pauseGame();
    }
    
    public final void pauseGame()
    {
        paused = true;
        if(state == STATE_INGAME && subState == GAME_PLAY)
        {
            subState = GAME_PAUSE;
            cursor = 0;
        }
        stopMusic();
    }

    /**
     * Resuming waits for a key press instead, which keyPressed handles.
     */
    public final void showNotify()
    {
    }
    
    public final void clearScreen(Graphics g, int color)
    {
    	g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final int textWidth(String text)
    {
        return font.stringWidth(text);
    }

    /**
     * Uses the width of a single glyph as the line height for all text layout.
     */
    public final int fontHeight()
    {
        return textWidth("\u53E3");
    }

    public final void drawText(Graphics g, String text, int x, int y)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres by halving the spare width: a 60-pixel string starts at (176 - 60) >> 1 = 58.
     */
    public final void drawCenteredText(Graphics g, String text, int y)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(text, screenWidth - font.stringWidth(text) >> 1, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImage(Graphics g, Image img, int x, int y)
    {
        drawImageAnchored(g, img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImageAnchored(Graphics g, Image img, int x, int y, int anchor)
    {
        if (img == null)
            return;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Clips to a w by h window and shifts the whole image so (srcX, srcY) falls at the anchor
     * point. Anchor 36 puts the left edge at x and the vertical centre at y. The clip is reset
     * afterwards.
     */
    public final void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor)
    {
    	if(img == null)
            return;
        switch(anchor)
        {
        case Graphics.TOP | Graphics.LEFT:
        	g.setClip(x, y, w, h);
            g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            break;
        case Graphics.HCENTER | Graphics.VCENTER:
        	g.setClip(x - (w >> 1), y - (h >> 1), w, h);
        	g.drawImage(img, (x - (w >> 1)) - srcX, (y - (h >> 1)) - srcY, Graphics.TOP | Graphics.LEFT);
            break;

        case 36:
        	g.setClip(x, y - (h >> 1), w, h);
            g.drawImage(img, x - srcX, (y - srcY) - (h >> 1), Graphics.TOP | Graphics.LEFT);
            break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    public final void drawArrow(Graphics g, int x, int y, int direction)
    {
    	drawArrowColor(g, x, y, direction, 0xff0000);
    }

    /**
     * Draws a five-step triangle of 1-pixel rectangles centred on (sx, sy). Direction 0 points up,
     * 1 down, 2 left and 3 right, and other values draw nothing. Each step is 2 pixels shorter
     * than the one before, from 10 down to 2.
     */
    public final void drawArrowColor(Graphics g, int sx, int sy, int direction, int color)
    {
    	 g.setColor(color);
         for(int j = 0; j < 5; j++)
         {
             switch(direction)
             {
             default:
            	 break;
             case 0:                      
                g.fillRect(sx - 5 + j, sy + 2 - j, 5 - j << 1, 1);
                break;
             case 1: 
                 g.fillRect(sx - 5 + j, sy - 2 + j, 5 - j << 1, 1);
                 break;
             case 2: 
                 g.fillRect(sx + 2 - j, sy - 5 + j, 1, 5 - j << 1);
                 break;
             case 3: 
                 g.fillRect(sx - 2 + j, sy - 5 + j, 1, 5 - j << 1);
                 break;
            }
         }
    }
    
    /**
     * Called once at the start of each update. keyState keeps only the press recorded since the
     * previous call, so isHeld sees a press for a single update even while the key stays down.
     * Once heldKeys has been nonzero for more than 3 updates, repeatKeys copies it on every update
     * for isRepeated.
     */
    public final void updateInput()
    {
    	keyState &= pressedKeys;
        pressedKeys = 0;
        // releasedKeys likewise lasts for one update.
        releasedKeys &= releasePending;
        releasePending = 0;
        if(heldKeys > 0 )
        {
            holdFrames++;
            if(holdFrames > 3)
                repeatKeys = heldKeys;
        } else
        {
            holdFrames = 0;
            repeatKeys = 0;
        }
    }
    
    /**
     * Tests the one-update press mask, not whether the key is still down; all the mask bits are
     * positive, so > 0 is a sufficient test.
     */
    public final boolean isHeld(int key)
    {
    	if((keyState & key) > 0)
            return true;
        else
            return false;
    }
    
    public final boolean isRepeated(int key)
    {
    	if((repeatKeys & key) > 0)
            return true;
        else
            return false;
    }
    
    /**
     * Each press replaces the masks rather than adding to them, so only the latest key counts. A
     * press while paused resumes the loop and, outside the splash and loading screens, restarts
     * the current track; the press itself is then discarded.
     */
    public final void keyPressed(int keyCode)
    {
    	int mappedKey = mapKeyCode(keyCode);
        keyState = mappedKey;
        heldKeys = mappedKey;
        pressedKeys = mappedKey;
        if(paused)
        {
        	if(state != STATE_SPLASH && state != STATE_LOADING)
                playMusic(sound.currentTrack);
            keyState = 0;
            heldKeys = 0;
            pressedKeys = 0;
            paused = false;
        }
    }

    /**
     * Removes the released key's bits from heldKeys so that repeating stops.
     */
    public final void keyReleased(int keyCode)
    {
    	int mappedKey = mapKeyCode(keyCode);
        releasedKeys = mappedKey;
        heldKeys &= ~releasedKeys;
        releasePending = releasedKeys;
    }

    /**
     * Digit keys set their own bit, 1 for 0 up to 0x200 for 9, and 2, 4, 5, 6 and 8 also set UP,
     * LEFT, FIRE, RIGHT and DOWN. Codes -6 and -7 count as the left and right soft keys. Any other
     * code falls back to its game action, and a key with no match maps to 0.
     */
    public final int mapKeyCode(int keyCode)
    {
        int i = 0;
        switch(keyCode)
        {
        case -7:
        	i |= SOFT_RIGHT;
            break;

        case -6:
        	i |= SOFT_LEFT;
            break;

        case KEY_POUND:
        	i |= 0x20000;
            break;

        case KEY_STAR:
        	i |= 0x40000;
            break;

        case KEY_NUM0:
        	i |= 1;
            break;

        case KEY_NUM1:
        	i |= 2;
            break;

        case KEY_NUM2:
        	i |= 4;
            i |= UP;
            break;

        case KEY_NUM3:
        	i |= 8;
            break;

        case KEY_NUM4:
        	i |= 0x10;
            i |= LEFT;
            break;

        case KEY_NUM5:
        	i |= 0x20;
            i |= FIRE;
            break;

        case KEY_NUM6:
        	i |= 0x40;
            i |= RIGHT;
            break;

        case KEY_NUM7:
        	i |= 0x80;
            break;

        case KEY_NUM8:
        	i |= 0x100;
            i |= DOWN;
            break;

        case KEY_NUM9:
        	i |= 0x200;
            break;

        default:
        	// Other keys go through Canvas game actions.
            switch(getGameAction(keyCode))
            {
            case Canvas.UP:
            	i |= UP;
                break;

            case Canvas.DOWN:
            	i |= DOWN;
                break;

            case Canvas.RIGHT:
            	i |= RIGHT;
                break;

            case Canvas.LEFT:
            	i |= LEFT;
                break;

            case Canvas.FIRE:
            	i |= FIRE;
                break;
            }
            break;
        }
        
        return i;
    }
    
    /**
     * The unsigned shift clears the sign bit, so the remainder is never negative and the result
     * lies from 0 to number - 1; number must be positive.
     */
    public final int randomInt(int number)
    {
    	return (random.nextInt() >>> 1) % number;
    }
}
