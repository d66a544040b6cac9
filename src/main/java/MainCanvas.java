import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends FullCanvas implements Runnable {
  // Key state
  private int keyState;
  private int releasedKeys;
  // Repeat input control
  private int repeatKeys;
  private int pressedKeys;
  private int newPressed;
  private int newReleased;
  // Font
  public Font font;
  public static int screenWidth;
  public static int screenHeight;
  // Midlet object reference - call midlet's destroyapp function to exit game
  private GameMidlet midlet;
  public int state;
  public int nextState; // State left by the pending transition
  public int transitionMode; // State entered by the pending transition
  public int subState;
  private Image logoImage;
  private Image backImage, groundImage; // Background
  public int menuIndex; // Current menu item index
  public int level; // The current game level starts from 1
  public int maxLevel; // The maximum unlocked level in the game, that is to say, the player
  // can choose the level from 1 to maxLevel
  public byte[][] mapTiles; // Ground tile layer
  public byte[][] waypoints; // Waypoints, three bytes each
  public byte[][][] mapObjects; // Objects of each waypoint, three bytes each
  public int[] unitStats;
  public int[] groundOffsets;
  public int[] itemLimits;
  public int spacing;
  public int bombOffsetX;
  public int enemySpeed;
  public int maxEnergy;
  public int bombCost;
  public int stompEnergy;
  public int[] unitMaxHp;
  public int[] unitAttack;
  public int rainCharges;
  public int mapRows;
  public int mapCols;
  // Hero start position in tiles
  public int startRow;
  public int startCol;
  // First and last visible tile columns
  public int firstTile;
  public int lastTile;
  // Screen scrolling offset
  public int scrollX;
  public int scrollMinX;
  public int scrollMaxX;
  // Current waypoint
  public int waypointIndex;
  // Screen y of the first tile row and of the background image
  public static int tileOriginY;
  public static int mapOffsetY;
  public Image[] sprites;
  // Actor objects; the hero is element 0
  public Vector actors;
  // Effect objects
  public Vector effects;
  public String[] texts; // Game text read from words.bin
  public Vector menuItems; // Wrapped lines of the text list screen
  public Vector openingLines; // Wrapped lines of the opening text
  public Vector endingLines; // Wrapped lines of the text shown at the last level
  public Vector[] storyPages;
  public SoundManager soundManager;
  // Loading screen associated variables
  private int loadProgress;
  // Exit game
  public boolean exitRequested;
  // Game Thread Control
  private long frameStart;
  public int frameDelay;
  // Sound variables
  public boolean soundEnabled;
  // True when the menus were opened from inside the game
  private boolean continueMode;
  public int frameTimer; // Frames drawn in the current state
  public int storyIndex;
  public int textOffset;
  // Scroll counter of the scrolling text
  public int creditScroll;
  // RMS related
  private byte[] saveData;
  // Pause flag
  private volatile boolean paused;
  public int holdFrames; // Frames the current keys have been held
  public Random random;

  public MainCanvas(GameMidlet gamemidlet) {
    font = Font.getDefaultFont();
    unitStats = new int[] {
        25, 35, 42, 42, 42, 42, 58, 34, 58, 48, 60, 36, 50, 75, 20, 10, 35, 35, 30, 40, 18, 42, 20,
        20, 20, 22, 25, 10, 10, 10
    };
    groundOffsets = new int[] {
        10, 0, 20, 0, 0, 0, 28, 20, 0, 0, 0, 0, 0, 0, 65
    };
    itemLimits = new int[] {
        128, 60, 80, 160, 80, 80, 0, 1, 1, 1, 1, 1, 1, 1, 1
    };
    spacing = 40;
    bombOffsetX = 15;
    enemySpeed = 25;
    maxEnergy = 200; // Hero Maximum Energy Value
    bombCost = 100;
    stompEnergy = 40;
    unitMaxHp = new int[] { // Maximum hit points per unit type
        300, 60, 90, 200, 400, 600, 180, 1, 1, 15, 1, 1, 1, 1, 1
    };
    unitAttack = new int[] { // Base attack per unit type
        30, 5, 5, 5, 5, 5, 0, 100, 10, 1, 1, 0, 50, 20, 1
    };
    rainCharges = 0;
    sprites = new Image[10]; // Picture array
    actors = new Vector();
    effects = new Vector();
    soundManager = null;
    // Mark if it's time to exit the game
    exitRequested = false; // Initially set to false
    frameDelay = 50; // Milliseconds per frame
    // Default open
    soundEnabled = true;
    // RMS data storage byte array
    saveData = new byte[100];
    random = new Random();
    level = 1;
    maxLevel = 1;
    mapTiles = null;
    waypoints = null;
    mapObjects = null;
    midlet = gamemidlet;
    // init needs font, sprites and actors already set.
    init();
  }

  public final void init() {
    // The screen size must be set before loadTexts, which wraps to screenWidth - 6.
    MainCanvas.screenWidth = getWidth();
    MainCanvas.screenHeight = getHeight();
    state = 7; // Set the initial status to animation status
    logoImage = loadImage("logo1");
    loadTileData();
    loadTexts();
    soundManager = new SoundManager();
  }

  // Fixed screen size
  public final int getWidth() {
    // Layout always uses 128 x 128, whatever the device canvas size.
    return 128;
  }

  public final int getHeight() {
    return 128;
  }

  // Change the game status
  public final void startTransition(int i, int j) {
    nextState = i; // State to leave
    transitionMode = j; // State to enter
    state = 3; // CHANGING_STATE
  }

  // Load the text from words.bin and wrap the long texts into lines
  public final void loadTexts() {
    DataInputStream datainputstream = null;
    // Exactly 34 UTF strings are read in order. After wrapping, texts 11 to 33 are null, and only
    // texts 0 to 10 may be used directly.
    texts = new String[34];
    try {
      datainputstream = new DataInputStream(getClass().getResourceAsStream("/words.bin"));
      for (int i = 0; i < texts.length; i++) {
        texts[i] = datainputstream.readUTF();
      }
      // Wrap text 33 into lines, cutting after spaces
      menuItems = wrapText(texts[33], font, MainCanvas.screenWidth - 6, " ");
      // After completion, set the string to empty in order to save memory space
      texts[33] = null;
      // Wrap text 11 into lines
      openingLines = wrapText(texts[11], font, MainCanvas.screenWidth - 6, "");
      // After completion, set the string to empty in order to save memory space
      texts[11] = null;
      // Wrap text 32 into lines
      endingLines = wrapText(texts[32], font, MainCanvas.screenWidth - 6, "");
      // After completion, set the string to empty in order to save memory space
      texts[32] = null;
      // Page j comes from texts[12 + j], that is texts 12..31. Five pages per level cover levels 1
      // to 4.
      storyPages = new Vector[20];
      for (int j = 0; j < storyPages.length; j++) {
        storyPages[j] = wrapText(texts[12 + j], font, MainCanvas.screenWidth - 6, "");
        texts[12 + j] = null;
      }
      datainputstream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  // Break s into lines no wider than i; s1 holds the characters after which a line may be cut
  public final Vector wrapText(String s, Font font, int i, String s1) {
    Vector vector = new Vector();
    // l carries the previous line length as the starting guess. The search grows by one character
    // while the prefix fits and shrinks while it does not, and stops at the longest fitting prefix
    // or at the end of the text.
    String s2 = s;
    int k = 0;
    int l = 1;
    try {
      while (!s2.equals("")) {
        // Break at '\n' unless the text before it is too wide
        if ((k = s2.indexOf("\n")) > 0 &&
            font.stringWidth(s2.substring(0, k - 1)) >= i) {
          k = -1;
        }
        if (k == -1) // No usable '\n'
        {
          if (l > s2.length()) {
            k = s2.length(); // Rest of the text
          } else { // Search from the previous line length
            int i1 = l;
            int j1 = font.stringWidth(s2.substring(0, i1)) <= i ? 1 : -1;
            if (i1 < s2.length()) // Length is not more than the total length
            {
              do {
                if (font.stringWidth(s2.substring(0, i1)) <= i) {
                  if (font.stringWidth(s2.substring(0, i1 + 1)) > i) {
                    break; // Longest prefix that fits
                  }
                }
                if ((i1 += j1) == s2.length()) // Length reaches the total length of the string
                {
                  break; // End of the string is reached, get out of loop
                }
              } while (true);
            }
            k = i1; // Final length of this line
          }
          if (!s1.equals("")) {
            if (k < s2.length()) { // Cut after the last separator character that fits
              for (int j2 = k - 1; j2 >= 0; j2--) {
                if (s1.indexOf(s2.substring(j2, j2 + 1)) != -1) {
                  k = j2 + 1;
                  break;
                }
              }
            }
          }
        }
        l = k;
        vector.addElement(s2.substring(0, k));
        if (k == s2.length()) {
          s2 = "";
        } else if ((s2 = s2.substring(k)).substring(0, 1).equals("\n")) {
          s2 = s2.substring(1);
        }
      }
    } catch (Exception exception) {
      System.out.println("getSubsection:" + exception);
    }
    return vector;
  }

  // Load the sprite frame tables from the com.bin file
  public final void loadTileData() {
    InputStream inputstream = null;
    try {
      inputstream = getClass().getResourceAsStream("/com.bin");
      // A count byte is followed by tables; each table has a count byte and then 5 unsigned bytes
      // (0..255) per entry.
      Sprite.sourceRects = new short[inputstream.read()][];
      for (int i = 0; i < Sprite.sourceRects.length; i++) {
        int j = inputstream.read(); // Number of entries in this table
        Sprite.sourceRects[i] = new short[j * 5]; // Five values per entry
        for (int k = 0; k < j; k++) {
          for (int l = 0; l < 5; l++) {
            Sprite.sourceRects[i][k * 5 + l] = (short) inputstream.read();
          }
        }

      }

      inputstream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  public final Image loadImage(String name) {
    try {
      if (name == null) {
        return null;
      } else {
        return Image.createImage("/" + name + ".png");
      }
    } catch (Exception exception) {
    }
    return null;
  }

  // Load the resources of the entered state
  public final void enterState(int i) {
    setLoadProgress(0);
    switch (i) {
      case 0: // Initial loading
        setLoadProgress(50);
        logoImage = loadImage("title");
        setLoadProgress(100);
        break;

      case 1: // Enter the game screen and dynamically load the map and images
        backImage = loadImage("back" + (level > 2 ? 2 : 1));
        groundImage = loadImage("ground" + (level > 2 ? 2 : 1));
        // loadMap must run before the offsets (it sets mapRows), before spawnHero (start tile) and
        // before resetScroll (waypoints). backImage must have loaded, or getHeight throws.
        loadMap();
        int k = backImage.getHeight();
        // This centres the background plus the tile rows vertically. For example, a 48 px
        // background with 4 rows gives (128 - 48 - 64) >> 1 = 8, and tileOriginY = 56.
        mapOffsetY = (screenHeight - k - mapRows * 16) >> 1;
        tileOriginY = mapOffsetY + k;
        spawnHero();
        setLoadProgress(60);
        loadEnemyImages();
        resetScroll();
        setLoadProgress(100);
        break;
    }
  }

  // Load map from file
  public final void loadMap() {
    DataInputStream datainputstream = null;
    try {
      datainputstream = new DataInputStream(getClass().getResourceAsStream("/Map" + level + ".bin"));
      // The file layout is: cols byte, rows byte, four flagged layers, then a track flag. The
      // skipped layers are still read so that the stream stays aligned.
      int cols = datainputstream.read();
      int rows = datainputstream.read();
      mapCols = cols;
      mapRows = rows;
      int size = cols * rows;
      // Skip an unused layer
      readLayer(datainputstream, size, cols, rows);
      // Map data loading
      mapTiles = readLayer(datainputstream, size, cols, rows);
      setLoadProgress(20);
      // Skip two unused layers
      readLayer(datainputstream, size, cols, rows);
      readLayer(datainputstream, size, cols, rows);
      setLoadProgress(40);
      // Without a track, waypoints stay null, and resetScroll reads waypoints[1].
      int hasTrack = datainputstream.read();  // Is there track or not
      if (hasTrack == 1) {
        datainputstream.read(); // Skip one byte
        startRow = datainputstream.read(); // Hero start row
        startCol = datainputstream.read(); // Hero start column
        int count = datainputstream.read();
        // Read the track data and place into waypoint[][]
        waypoints = new byte[count][3]; // [*][3]
        for (int i2 = 0; i2 < count; i2++) {
          for (int j3 = 0; j3 < 3; j3++) {
            // Bytes above 127 become negative here, so waypoint and object values are kept in
            // 0..127.
            waypoints[i2][j3] = (byte) datainputstream.read();
          }

        }
        mapObjects = new byte[count][][];
        for (int j2 = 0; j2 < count; j2++) {
          int objectCount = datainputstream.read(); // Number of objects at the available waypoint
          mapObjects[j2] = new byte[objectCount][3];
          for (int l2 = 0; l2 < objectCount; l2++) {
            for (int k4 = 0; k4 < 3; k4++) {
              mapObjects[j2][l2][k4] = (byte) datainputstream.read();
            }

          }

        }

      }
      datainputstream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  // For Setting the loading progress and refreshing.
  public final void setLoadProgress(int i) {
    loadProgress = i;
    // serviceRepaints forces the progress screen to draw right away, even though loading runs
    // inside an update with no return to the run loop.
    repaint();
    serviceRepaints();
  }

  public final byte[][] readLayer(DataInputStream datainputstream, int size, int cols, int rows) {
    try {
      int flag = datainputstream.read();
      if (flag == 1) {
        // The array is indexed [rows][cols] and filled row-major: with 10 columns, byte 23 lands
        // at row 2, column 3.
        byte[][] layer = new byte[rows][cols];
        for (int i = 0; i < size; i++) {
          int row = i / cols;
          int col = i % cols;
          layer[row][col] = datainputstream.readByte();
        }

        return layer;
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return null;
  }

  public final void spawnHero() {
    if (sprites[0] == null) {
      sprites[0] = loadImage("hero");
    }
    if (sprites[1] == null) {
      sprites[1] = loadImage("prop");
    }
    if (sprites[2] == null) {
      sprites[2] = loadImage("effect");
    }
    if (sprites[8] == null) {
      sprites[8] = loadImage("shadow");
    }
    Actor actor = null;
    // The hero is kept at index 0 between levels (see exitState), so only its stats are reset
    // here.
    if (actors.size() == 0) {
      actor = new Actor(sprites, "/hero.bin", 0, unitStats[0],
          unitStats[1]);
      actors.insertElementAt(actor, 0);
    } else {
      actor = (Actor) actors.elementAt(0);
    }
    // Tile coordinates are converted to pixels at 16 px per tile.
    actor.setPosition(startCol * 16, startRow * 16);
    actor.energy = maxEnergy;
    actor.hp = unitMaxHp[0];
    // For example, at level 3 the attack is 30 + 2 * 5 = 40.
    actor.attack = unitAttack[0] + (level - 1) * 5;
    actor.mirrored = false;
  }

  public final void loadEnemyImages() {
    if (sprites[3] == null) {
      sprites[3] = loadImage("enemy1");
    }
    if (sprites[4] == null) {
      sprites[4] = loadImage("enemy2");
    }
    if (sprites[7] == null) {
      sprites[7] = loadImage("boss");
    }
  }

  public final void resetScroll() {
    scrollX = 0;
    waypointIndex = 1;
    scrollMaxX = waypoints[waypointIndex][2] * 16;
    scrollMinX = 0;
  }

  // Release the resources of the left state
  public final void exitState(int i) {
    switch (i) {
      case 0: // Leave initial state and destroy local parameters in the initial state
        logoImage = null;
        break;

      case 1: // Leave the battle and destroy the local parameters of the game screen
        backImage = null;
        groundImage = null;
        clearMap();
        if (transitionMode == 0) {
          actors.removeAllElements();
          effects.removeAllElements();
        } else {
          // Keep only the hero
          for (int k = actors.size() - 1; k >= 1; k--) {
            actors.removeElementAt(k);
          }
          for (int l = effects.size() - 1; l >= 0; l--) {
            effects.removeElementAt(l);
          }
        }
        break;
    }
    System.gc();
  }

  // Release the map data
  public final void clearMap() {
    mapTiles = null;
    waypoints = null;
    mapObjects = null;
  }

  public final void run() {
    for (; !exitRequested; ) { // true for the continuous running of game.
      // While paused, no update or repaint happens until keyPressed clears the flag.
      if (paused) {
        continue;
      }
      frameStart = System.currentTimeMillis(); // Start time
      updateInput();
      updateState();
      repaint();
      serviceRepaints();
      frameStart = System.currentTimeMillis() - frameStart; // Time taken by this frame
      // The 50 ms target caps the rate at 20 frames per second. No sleep happens when a frame
      // takes 50 ms or more.
      if (frameStart < frameDelay && frameStart >= 0L) {
        try {
          Thread.sleep(frameDelay - frameStart);
        } catch (Exception exception) {
        }
      }
    }
    exitGame();
  }

  // Exiting should be followed by midlet
  public final void exitGame() {
    midlet.destroyApp(true);
    midlet.notifyDestroyed(); // Notify MID device that the MIDlet program has destroyed
  }

  // Game state change
  public final void updateState() {
    switch (state) {
      default:
        break;

      case 7: // ANIMATION
        updateIntro();
        break;

      case 6: // GAMESTART_MENU
        updateLevelSelect();
        break;

      case 5: // OPTION_MENU
        updateOptionsMenu();
        break;

      case 0: // TITLE
        updateTitleMenu();
        break;

      case 1: // GAME
        updateSubState();
        break;

      case 3: // CHANGING_STATE
        updateTransition();
        break;

      case 4: // Text list
        updateHelp();
        break;
    }
  }

  // ANIMATION
  public final void updateIntro() {
    if (frameTimer > 60) {
      if (keyState != 0) {
        state = 0; // TITLE
        playSound(0);
      }
    }
  }

  // GAMESTART_MENU
  public final void updateLevelSelect() {
    // maxLevel must be at least 1 for the modulo. DOWN moves forward, and the chosen row k starts
    // level k + 1.
    if (isKeyPressed(2048)) {
      menuIndex = (menuIndex + 1) % maxLevel;
    } else if (isKeyPressed(1024)) {
      menuIndex = (menuIndex + maxLevel - 1) % maxLevel;
    } else if (isKeyPressed(16384) || isKeyPressed(32768)) {
      level = menuIndex + 1;
      // Leaving state 0 drops logoImage even though the current state is 6. enterState(0) reloads
      // the title image on the way back.
      startTransition(0, 1);
      if (level == 1) {
        subState = 0; // Opening text
      } else {
        subState = 1; // Wipe
      }
      rainCharges = 0;
      frameTimer = 0;
      creditScroll = 0;
      resetSound();
    } else if (isKeyPressed(65536)) {
      state = 0; // TITLE
      menuIndex = 0;
    }
  }

  // OPTION_MENU
  public final void updateOptionsMenu() {
    if (isKeyPressed(8192) || isKeyPressed(4096)) {
      // LEFT and RIGHT toggle between 0 (ON) and 1 (OFF). Track 1 plays when opened from the game,
      // and track 0 from the title.
      menuIndex = 1 - menuIndex;
      if (menuIndex == 0) { // ON
        soundEnabled = true;
        if (continueMode) {
          playSound(1);
        } else {
          playSound(0);
        }
      } else { // OFF
        resetSound();
        soundEnabled = false;
      }
    } else if (isKeyPressed(65536)) {
      if (continueMode) {
        state = 1; //GAME
      } else {
        state = 0; //TITLE
      }
      // 2 puts the cursor back on the options entry, which is index 2 in both the title and the
      // in-game menu.
      menuIndex = 2;
    }
  }

  // Text list
  public final void updateHelp() {
    if (isKeyPressed(1024) || isKeyRepeated(1024)) {
      // Here menuIndex is a scroll offset, not a selection. It ranges from 4 - menuItems.size() up
      // to 0; with 10 lines, for example, it ranges from -6 to 0.
      menuIndex = menuIndex + 1 <= 0 ? (menuIndex + 1) : 0;
    } else if (isKeyPressed(2048) || isKeyRepeated(2048)) {
      menuIndex = menuIndex - 1 > 4 - menuItems.size() ? (menuIndex - 1) : (4 - menuItems.size());
    } else if (isKeyPressed(65536)) {
      if (continueMode) {
        state = 1;
      } else {
        state = 0;
      }
      // 1 puts the cursor back on the text list entry in both menus.
      menuIndex = 1;
    }
  }

  // CHANGING_STATE
  public final void updateTransition() {
    // Resources of the old state are released (and System.gc is called) before the new state
    // loads. The state switches only after loading, so paint keeps showing the progress screen
    // meanwhile.
    exitState(nextState);
    enterState(transitionMode);
    state = transitionMode;
    if (state == 1) {
      playSound(1);
    } else if (state == 0) {
      playSound(0);
    }
  }

  // TITLE
  public final void updateTitleMenu() {
    if (isKeyPressed(4096)) {
      menuIndex = (menuIndex + 4 - 1) % 4;
    } else if (isKeyPressed(8192)) {
      menuIndex = (menuIndex + 1) % 4;
    } else if (isKeyPressed(16384) || isKeyPressed(32768)) {
      switch (menuIndex) {
        case 0:
          // Read the unlocked level count from the record store
          loadGame();
          state = 6; // GAMESTART_MENU
          break;

        case 1:
          state = 4; // Text list
          menuIndex = 0;
          continueMode = false;
          break;

        case 2:
          state = 5; // OPTION_MENU
          if (soundEnabled) {
            menuIndex = 0; // ON
          } else {
            menuIndex = 1; // OFF
          }
          continueMode = false; //STATE
          break;

        case 3:
          exitRequested = true; // END
          break;
      }
    }
  }

  // GAME
  public final void updateSubState() {
    switch (subState) {
      default:
        break;

      case 0: // Opening text
        updateWaitStart();
        break;

      case 1: // Wipe
        return;

      case 2: // Playing
        updateSprites();
        break;

      case 3: // Story pages
        updateStory();
        break;

      case 4: // Message before returning to the title
        updateFadeOut();
        break;

      case 5: // MENU
        updateGameMenu();
        break;
    }
  }

  // MENU
  public final void updateGameMenu() {
    if (isKeyPressed(1024)) {
      menuIndex = (menuIndex + 3) % 4;
    } else if (isKeyPressed(2048)) {
      menuIndex = (menuIndex + 1) % 4;
    } else if (isKeyPressed(16384) || isKeyPressed(32768)) {
      switch (menuIndex) {
        case 0:
          subState = 2; // Playing
          break;

        case 1:
          state = 4; // Text list
          menuIndex = 0;
          continueMode = true;
          break;

        case 2:
          state = 5; // OPTION_MENU
          if (soundEnabled) {
            menuIndex = 0; // ON
          } else {
            menuIndex = 1; // OFF
          }
          continueMode = true; //STATE
          break;

        case 3:
          exitRequested = true; // END
          break;
      }
    } else if (isKeyPressed(65536)) {
      subState = 2; // Playing
    }
  }

  // Message before returning to the title
  public final void updateFadeOut() {
    if (frameTimer > 5 || isKeyPressed(16384)) {
      startTransition(1, 0); // Back to the title
      menuIndex = 0;
      resetSound();
    }
  }

  // Story pages
  public final void updateStory() {
    // Keys are ignored for the same first 50 frames during which drawStoryText shows its short
    // message.
    if (frameTimer < 50) {
      return;
    }
    if (level == 5) {
      if (isKeyPressed(65536)) {
        startTransition(1, 0); // Back to the title
        menuIndex = 0;
        resetSound();
      }
    } else if (isKeyPressed(16384)) {
      // Levels 1 to 4 use pages (level - 1) * 5 .. (level - 1) * 5 + 4. Each key press advances
      // two lines, matching the two lines drawStoryText shows.
      Vector vector = storyPages[(level - 1) * 5 + storyIndex];
      if (textOffset + 2 < vector.size()) {
        textOffset += 2;
      } else if (storyIndex < 4) {
        storyIndex++;
        textOffset = 0;
      } else {
        startTransition(1, 1); // Reload the game for the next level
        // The stored byte is the incremented level, or maxLevel when that is higher, which
        // loadGame later reads back as maxLevel.
        level++;
        saveGame();
        subState = 1; // Wipe
        frameTimer = 0;
        resetSound();
      }
    }
  }

  // Opening text
  public final void updateWaitStart() {
    if (isKeyPressed(65536) || isKeyPressed(16384) || isKeyPressed(32768)) {
      subState = 1; // Wipe
      frameTimer = 0;
    }
  }

  // Playing
  public final void updateSprites() {
    if (isKeyPressed(32768)) {
      subState = 5; // MENU
      menuIndex = 0;
    }
    for (int i = 0; i < actors.size(); i++) {
      ((Actor) actors.elementAt(i)).update();
    }
    for (int j = 0; j < effects.size(); j++) {
      ((Monster) effects.elementAt(j)).update();
    }
  }

  public final void paint(Graphics graphics) {
    // frameTimer counts paints, not updates. The setLoadProgress repaints also advance it, so a
    // counter reset before a transition is already several frames along when the new state first
    // shows. Wrapping at 20000 keeps it from overflowing.
    frameTimer = (frameTimer + 1) % 20000; // Number of frames that have passed in the current status
    switch (state) {
      default:
        break;

      case 7: // ANIMATION
        drawIntro(graphics);
        break;

      case 6: // GAMESTART_MENU
        drawLevelSelect(graphics);
        break;

      case 5: // OPTION_MENU
        drawChoice(graphics);
        break;

      case 0: // TITLE
        drawTitle(graphics);
        break;

      case 1: // GAME
        drawGame(graphics);
        break;

      case 3: // CHANGING_STATE
        drawProgress(graphics);
        break;

      case 4: // Text list
        drawHelp(graphics);
        break;
    }
  }

  // ANIMATION
  public final void drawIntro(Graphics graphics) {
    // logo1 shows for frames 0 to 29 and logo2 from frame 30. From frame 60 the title appears on
    // red, and only then does updateIntro accept keys.
    if (frameTimer == 30) {
      logoImage = loadImage("logo2");
    }
    if (frameTimer == 60) {
      logoImage = loadImage("title");
    }
    if (frameTimer >= 60) {
      clearScreen(graphics, 0xb51018);
    } else {
      clearScreen(graphics, 0xffffff);
    }

    if (logoImage != null) {
      drawImageAnchored(graphics, logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (frameTimer < 60) {
      return;
    } else {
      graphics.setColor(0xff);
      drawCenteredText(graphics, texts[10].substring(0, 6), screenHeight - 35);
      return;
    }
  }

  // GAMESTART_MENU
  public final void drawLevelSelect(Graphics graphics) {
    clearScreen(graphics, 0);
    graphics.setColor(0xffffff);
    drawCenteredText(graphics, texts[8].substring(0, 4), 4);
    for (int k = 0; k < maxLevel; k++) {
      String s = texts[8].substring(4, 5) + texts[8].substring(5 + k, 6 + k) + texts[8].substring(2, 3);
      // Rows are 18 px apart, so up to six levels fit on the 128 px screen.
      int y = 22 + k * 18;
      graphics.setColor(0xffffff);
      drawCenteredText(graphics, s, y);
      int width = textWidth(s);
      if (menuIndex == k) {
        // Colored lines on both sides of the selected entry
        width += 10;
        int[] colors = {
            0xa0a0ff, 0xff0000, 0xffff00
        };
        // Three 1 px lines are centred on the entry's text height.
        int lineY = y + ((lineHeight() - colors.length) >> 1);
        int sideWidth = (screenWidth - width) >> 1;
        for (int m = 0; m < colors.length; m++) {
          graphics.setColor(colors[m]);
          graphics.fillRect(0, lineY + m, sideWidth, 1);
          graphics.fillRect(sideWidth + width, lineY + m, sideWidth + 5, 1);
        }

      }
    }

    drawLeftArrow(graphics, 0xff0000);
    drawRightArrow(graphics, 0xff0000);
  }

  // OPTION_MENU
  public final void drawChoice(Graphics graphics) {
    clearScreen(graphics, 0);
    String s = texts[9].substring(0, 4);
    String as[] = new String[2];
    as[0] = texts[9].substring(4, 6);
    as[1] = texts[9].substring(6, 8);
    graphics.setColor(0xff);
    int l = screenHeight / 3;
    int i = l - 10;
    drawCenteredText(graphics, s, i);
    // The two choices are evenly spaced using the width of the first label for both. For example,
    // a width of 24 gives a gap of 26, with choices at x = 26 and 76.
    int j = ((screenWidth - (textWidth(as[0]) << 1)) / 3);
    i += l;
    for (int k = 0; k < 2; k++) {
      int i1 = j + (k * (j + textWidth(as[0])));
      graphics.setColor(0xff);
      drawText(graphics, as[k], i1, i);
      if (menuIndex == k) { // With cursor
        drawArrow(graphics, (i1 - 10) + (frameTimer >> 2) % 4, i + (lineHeight() >> 1), 3);
      }
    }

    drawLeftArrow(graphics, 255);
  }

  // Text list
  public final void drawHelp(Graphics graphics) {
    clearScreen(graphics, 0);
    graphics.setColor(0xffffff);
    int j1 = 0;
    drawCenteredText(graphics, texts[1], 5 + 20 * menuIndex);
    for (int i1 = 0; i1 < menuItems.size(); i1++) {
      drawText(graphics, (String) menuItems.elementAt(i1), 3, 5 + 20 * (menuIndex + i1 + 1));
    }

    graphics.setColor(0);
    // The bottom 15 + (128 - 20) % 20 = 23 px are blanked, so rows at y = 5, 25, 45, 65 and 85
    // remain visible.
    int k1 = 15 + (screenHeight - 5 - 15) % 20;
    graphics.fillRect(0, screenHeight - k1, screenWidth, k1);
    int i2 = (j1 += 5);
    // An arrow is drawn paler when the list cannot scroll further in its direction.
    i2 = menuIndex == 4 - menuItems.size() ? 0xffa0a0 : 0xff0000;
    drawTriangle(graphics, screenWidth >> 1, screenHeight - j1, 1, i2);
    i2 = (j1 += 6);
    i2 = menuIndex == 0 ? 0xffa0a0 : 0xff0000;
    drawTriangle(graphics, screenWidth >> 1, screenHeight - j1, 0, i2);
    drawLeftArrow(graphics, 255);
  }

  public final void drawLeftArrow(Graphics graphics, int i) {
    drawTriangle(graphics, screenWidth - 5 - (frameTimer >> 2) % 4, screenHeight - 8, 3, i);
  }

  public final void drawRightArrow(Graphics graphics, int i) {
    drawTriangle(graphics, 5 + (frameTimer >> 2) % 4, screenHeight - 8, 2, i);
  }

  // CHANGING_STATE
  public final void drawProgress(Graphics graphics) {
    clearScreen(graphics, 0);
    graphics.setColor(0xffffff);
    // Rows go at 24, 48 and 72. The 60 px bar starts at x = 34; at 60 %, 36 px are filled.
    int j = (screenHeight - 30) >> 2;
    drawCenteredText(graphics, texts[10].substring(6, 9), j);
    drawCenteredText(graphics, loadProgress + "%", j << 1);
    j *= 3;
    int i = (screenWidth - 60) >> 1;
    graphics.setColor(0xff0000);
    graphics.fillRect(i, j, 60 * loadProgress / 100, 5);
    graphics.setColor(0xffffff);
    graphics.drawRect(i, j, 60, 5);
  }

  // TITLE
  public final void drawTitle(Graphics graphics) {
    clearScreen(graphics, 0xb51018);
    drawImageAnchored(graphics, logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    int j = screenHeight - 35;
    // texts[0] to texts[3] are the four title menu labels.
    String s = texts[0 + menuIndex];
    graphics.setColor(0xff);
    drawCenteredText(graphics, s, j);
    int i = (frameTimer >> 2) % 4;
    drawTriangle(graphics, ((screenWidth - textWidth(s)) >> 1) - 15 - i, j + (lineHeight() >> 1), 2, 255);
    drawTriangle(graphics, ((screenWidth - textWidth(s)) >> 1) + textWidth(s) + 10 + i, j + (lineHeight() >> 1), 3,
        255);
  }

  // GAME
  public final void drawGame(Graphics graphics) {
    drawWorld(graphics);
    switch (subState) {
      case 0: // Opening text
        drawOpeningText(graphics);
        break;

      default:
        break;

      case 2: // Playing
        break;

      case 5: // MENU
        drawGameMenu(graphics);
        break;

      case 4: // Message before returning to the title
        drawEndText(graphics);
        break;

      case 3: // Story pages
        drawStoryText(graphics);
        break;

      case 1: // Wipe
        drawWipe(graphics);
        break;
    }
  }

  // MENU
  public final void drawGameMenu(Graphics graphics) {
    int l = (lineHeight() << 2) + 25;
    // The box width is taken from texts[4] alone, so the other three entries must not be wider.
    int k = textWidth(texts[4]) + 10;
    int j1 = (screenHeight - l) >> 1;
    int l1 = (screenWidth - k) >> 1;
    int i1 = 0;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0xffff00);
    graphics.fillRect(l1 - 2, j1 - 2, k + 4, l + 4);
    graphics.setColor(0);
    graphics.fillRect(l1, j1, k, l);
    for (i1 = 0, l = 4; i1 < 4; l++, i1++) {
      if (i1 == menuIndex) {
        graphics.setColor(0xff0000);
      } else {
        graphics.setColor(0xffffff);
      }
      drawCenteredText(graphics, texts[l], j1 + 5 + i1 * (lineHeight() + 5));
    }

  }

  // Message before returning to the title
  public final void drawEndText(Graphics graphics) {
    int i = screenHeight >> 1;
    graphics.setColor(0);
    drawCenteredText(graphics, texts[10].substring(9, 13), i);
  }

  // Story pages
  public final void drawStoryText(Graphics graphics) {
    if (frameTimer < 50) {
      int l = screenHeight >> 1;
      graphics.setColor(0);
      drawCenteredText(graphics, texts[10].substring(13, 15), l);
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (level == 5) {
      drawScrollingText(graphics, endingLines);
      drawLeftArrow(graphics, 16711680);
      return;
    }
    Vector vector = storyPages[(level - 1) * 5 + storyIndex];
    int j1 = 2;
    String s = (String) vector.elementAt(0);
    // Pages without a full-width colon at index 2 are drawn at the bottom of the screen
    if (!s.substring(2, 3).equals("\uff1a")) {
      j1 += screenHeight - (lineHeight() + 4) * 2;
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, (lineHeight() << 1) + 10);
    graphics.fillRect(0, screenHeight - ((lineHeight() << 1) + 10), screenWidth, 50);
    graphics.setColor(0xffffff);
    for (int k1 = textOffset, i2 = 0; i2 < 2 && k1 < vector.size(); k1++, i2++) {
      drawText(graphics, (String) vector.elementAt(k1), 3, j1 + i2 * (lineHeight() + 2));
    }

  }

  // Wipe
  public final void drawWipe(Graphics graphics) {
    int k = screenHeight / 20 + 1;
    graphics.setColor(0);
    int i = 0;
    for (i = 0; i < k; i++) {
      // With 7 bands of 20 px covering 140 px, each band shrinks by 1 px per frame. Once the
      // height is 0 or less, nothing is drawn, and after 20 frames play begins.
      graphics.fillRect(0, i * 20, screenWidth, 20 - frameTimer);
    }

    if (frameTimer >= 20) {
      subState = 2; // Playing
    }
  }

  // Opening text
  public final void drawOpeningText(Graphics graphics) {
    drawScrollingText(graphics, openingLines);
    drawLeftArrow(graphics, 16711680);
  }

  public final void drawScrollingText(Graphics graphics, Vector vector) {
    // creditScroll advances in paint, by 2 px per frame. With k = 32 and l lines, the first line
    // starts at y = 96 and the scroll restarts once 96 + 20l - 2 * creditScroll < 32. The top and
    // bottom 32 px are masked black afterwards.
    creditScroll++;
    clearScreen(graphics, 0);
    int k = screenHeight >> 2;
    graphics.setColor(0xffffff);
    int l = vector.size();
    for (int j = 0; j < l; j++) {
      int i = (screenHeight - k) + j * 20;
      i -= creditScroll << 1;
      if (i + l * 20 < k) {
        creditScroll = 0;
      }
      drawText(graphics, (String) vector.elementAt(j), 3, i);
    }

    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, k);
    graphics.fillRect(0, screenHeight - k, screenWidth, k);
  }

  // Playing field
  public final void drawWorld(Graphics graphics) {
    drawBackground(graphics);
    drawEffects(graphics);
    drawActors(graphics);
  }

  public final void drawBackground(Graphics graphics) {
    clearScreen(graphics, 0);
    int i1 = 0;
    for (i1 = 0; i1 < 2; i1++) {
      // The background is drawn twice side by side so that the scrolled-out part is refilled.
      drawImage(graphics, backImage, -(scrollX % screenWidth - 1) + i1 * backImage.getWidth(), mapOffsetY);
    }

    // Nine or ten columns are visible. For example, scrollX = 40 gives firstTile 2, lastTile 10,
    // and the first column drawn at x = -8. lastTile must stay below mapCols, so scrollX must stay
    // below mapCols * 16 - 128.
    firstTile = scrollX / 16;
    lastTile = (scrollX + screenWidth) / 16;
    for (int j1 = 0; j1 < mapRows; j1++) {
      for (int i = firstTile; i <= lastTile; i++) {
        if (mapTiles[j1][i] != 0) {
          // Tile value v (0 means empty) picks cell (v - 1) of a 4-column sheet of 16 px tiles;
          // for example, v = 6 takes the source (16, 16).
          int k1 = (mapTiles[j1][i] - 1) % 4 * 16;
          int l1 = (mapTiles[j1][i] - 1) / 4 * 16;
          int l = (i - firstTile) * 16 - (scrollX % 16);
          int i2 = j1 * 16 + tileOriginY;
          drawImageFrame(graphics, groundImage, l, i2, k1, l1, 16, 16, Graphics.TOP | Graphics.LEFT);
        }
      }

    }

  }

  public final void drawEffects(Graphics graphics) {
    for (int i = 0; i < effects.size(); i++) {
      ((Monster) effects.elementAt(i)).paint(graphics);
    }

  }

  public final void drawActors(Graphics graphics) {
    int depths[] = new int[actors.size()];
    int order[] = new int[depths.length];
    int kinds[] = new int[depths.length];
    int factoryIndex = 0;
    int i1 = 0;
    Actor obj;
    for (; i1 < depths.length; i1++) {
      obj = (Actor) actors.elementAt(i1);
      depths[i1] = obj.groundLine;
      order[i1] = i1;
      kinds[i1] = obj.kind;
    }

    // Sort the draw order by the sort key
    for (i1 = 0; i1 < depths.length - 1; i1++) {
      for (int i = i1 + 1; i < depths.length; i++) {
        if (depths[i] < depths[i1]) {
          swapEntries(i1, i, depths);
          swapEntries(i1, i, order);
          swapEntries(i1, i, kinds);
        }
      }

    }
    for (i1 = 0; i1 < depths.length; i1++) {
      if (kinds[i1] == 6) {
        factoryIndex = i1;
      }
    }

    // A kind-6 actor splits the range: entries are moved to the back only within their own side
    // of it.
    if (factoryIndex == 0) {
      moveToBack(order, kinds, 0, depths.length);
    } else {
      moveToBack(order, kinds, 0, factoryIndex);
      moveToBack(order, kinds, factoryIndex + 1, depths.length);
    }
    for (i1 = 0; i1 < depths.length; i1++) {
      obj = (Actor) actors.elementAt(order[i1]);
      obj.draw(graphics);
      drawActorHud(graphics, obj);
    }

  }

  public final void drawActorHud(Graphics graphics, Actor actor) {
    int enemyBar = -1;
    int hp = actor.hp;
    // kind is used as an index into unitMaxHp, so it must lie in 0..14.
    int maxHp = unitMaxHp[actor.kind];
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int barX = 0;
    graphics.setColor(0xffff00);
    switch (actor.kind) {
      case 0:
        // Hero: hit point and energy bars
        barX = 0;
        fillRectOffset(graphics, 4, 4, 42, 6);
        fillRectOffset(graphics, 4, 12, 42, 6);
        graphics.setColor(0xff0000);
        // The bar is 40 px at full hit points and never shorter than 1 px. For example, 45 of 300
        // gives 6 px; 5 of 300 gives 0, which is drawn as 1.
        fillRectOffset(graphics, 5, 5, 40 * hp / maxHp == 0 ? 1 : 40 * hp / maxHp, 4);
        graphics.setColor(0xff);
        fillRectOffset(graphics, 5, 13, 40 * actor.energy / maxEnergy == 0 ? 1 : 40 * actor.energy /
            maxEnergy, 4);
        enemyBar = -1;
        break;

      case 1:
      case 2:
        enemyBar = actor.animation != 3 ? -1 : 0;
        break;

      case 5:
        enemyBar = actor.animation != 4 ? -1 : 0;
        break;
    }

    if (enemyBar != -1) {
      // The enemy bar sits at the top right: 128 - 42 - 4 = 82.
      barX = (screenWidth - 42) - 4;
      fillRectOffset(graphics, barX, 6, 42, 6);
      graphics.setColor(0xff0000);
      fillRectOffset(graphics, barX + 1, 7, 40 * hp / maxHp == 0 ? 1 : 40 * hp / maxHp, 4);
    }
  }

  // Move the entries of type 3 or 5 towards the end of the range
  public final void moveToBack(int order[], int kinds[], int start, int end) {
    int count = end;
    for (int i = start; i < count; i++) {
      if (kinds[i] != 3 && kinds[i] != 5) {
        continue;
      }
      int index = order[i];
      int kind = kinds[i];
      for (int j = i + 1; j < end; j++) {
        order[j - 1] = order[j];
        kinds[j - 1] = kinds[j];
      }

      order[end - 1] = index;
      kinds[end - 1] = kind;
      count--;
      i--; // the next entry has moved into i
    }

  }

  public final void swapEntries(int i, int j, int ai[]) {
    int k = ai[i];
    ai[i] = ai[j];
    ai[j] = k;
  }

  public final void packSaveData() {
    saveData[0] = (byte) (Math.max(level, maxLevel) & 0xff);
  }

  // Write the save data to the record store
  public final void saveGame() {
    packSaveData();
    RecordStore recordstore = null;
    try {
      recordstore = RecordStore.openRecordStore("RMSDATA", true);
      if (recordstore.getNumRecords() == 0) {
        recordstore.addRecord(saveData, 0, saveData.length);
      } else {
        // The single save lives in record 1. In a new store, the first addRecord gets id 1.
        recordstore.setRecord(1, saveData, 0, saveData.length);
      }
      recordstore.closeRecordStore();
    } catch (RecordStoreException recordstoreexception) {
      recordstoreexception.printStackTrace();
    }
  }

  public final void unpackSaveData() {
    // Only byte 0 of the 100-byte buffer is used, read as 0..255.
    maxLevel = saveData[0] & 0xff;
  }

  // Read the save data from the record store
  public final void loadGame() {
    RecordStore recordstore = null;
    try {
      recordstore = RecordStore.openRecordStore("RMSDATA", true);
      if (recordstore.getNumRecords() != 0) {
        byte[] record = recordstore.getRecord(1);
        for (int i = 0; i < record.length; i++) {
          saveData[i] = record[i];
        }
        unpackSaveData();
      }
      recordstore.closeRecordStore();
    } catch (RecordStoreException recordstoreexception) {
      recordstoreexception.printStackTrace();
    }
  }

  public final void playSound(int i) {
    if (soundManager != null && soundEnabled) {
      soundManager.play(i);
    }
  }

  public final void resetSound() {
    if (soundManager != null) {
      soundManager.stop();
    }
  }

  public final void hideNotify() {
    pause();
  }

  // Pause the game; while playing, the in-game menu is opened
  public final void pause() {
    paused = true;
    // Pausing during play switches to the in-game menu, so the game resumes there instead of
    // straight into action.
    if (state == 1 && subState == 2) {
      subState = 5;
      menuIndex = 0;
    }
    resetSound();
  }

  public final void showNotify() {
  }

  public final void clearScreen(Graphics graphics, int color) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(color);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  public final int textWidth(String s) {
    return font.stringWidth(s);
  }

  // Width of a full-width character, used as the line height
  public final int lineHeight() {
    return textWidth("\u53e3");
  }

  public final void drawText(Graphics graphics, String text, int x, int y) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Draw the text horizontally centered
  public final void drawCenteredText(Graphics graphics, String text, int y) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawString(text, (screenWidth - font.stringWidth(text)) >> 1, y, Graphics.TOP | Graphics.LEFT);
  }

  public final void fillRectOffset(Graphics graphics, int x, int y, int width, int height) {
    graphics.fillRect(x, y + mapOffsetY, width, height);
  }

  public final void drawImage(Graphics graphics, Image image, int x, int y) {
    drawImageAnchored(graphics, image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public final void drawImageAnchored(Graphics graphics, Image image, int x, int y, int anchor) {
    if (image == null) {
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(image, x, y, anchor);
  }

  // Draw the width x height region at (srcX, srcY) of the image, placed by the anchor
  public final void drawImageFrame(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width,
      int height, int anchor) {
    if (image == null) {
      return;
    }
    switch (anchor) {
      case Graphics.HCENTER | Graphics.VCENTER:
        graphics.setClip(x - (width >> 1), y - (height >> 1), width, height);
        graphics.drawImage(image, x - (width >> 1) - srcX, y - (height >> 1) - srcY, Graphics.TOP | Graphics.LEFT);
        break;

      case Graphics.TOP | Graphics.LEFT:
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        break;

      case 36:
        graphics.setClip(x, y - (height >> 1), width, height);
        graphics.drawImage(image, x - srcX, y - srcY - (height >> 1), Graphics.TOP | Graphics.LEFT);
        break;

      default:
        break;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void drawArrow(Graphics graphics, int i, int j, int k) {
    drawTriangle(graphics, i, j, k, 16711680);
  }

  // Direction k: 0 up, 1 down, 2 left, 3 right
  public final void drawTriangle(Graphics graphics, int i, int j, int k, int color) {
    graphics.setColor(color);
    for (int l = 0; l < 5; l++) {
      switch (k) {
        case 0:
          // Bar length is (5 - l) << 1 because minus binds tighter than shift: rows of 10, 8, 6, 4
          // and 2 px.
          graphics.fillRect(i - 5 + l, j + 2 - l, 5 - l << 1, 1);
          break;

        case 1:
          graphics.fillRect(i - 5 + l, j - 2 + l, 5 - l << 1, 1);
          break;

        case 2:
          graphics.fillRect(i + 2 - l, j - 5 + l, 1, 5 - l << 1);
          break;

        case 3:
          graphics.fillRect(i - 2 + l, j - 5 + l, 1, 5 - l << 1);
          break;

        default:
          break;
      }
    }
  }

  // Latch the key events of this frame and update key repeat
  public final void updateInput() {
    // Each press stays visible to isKeyPressed for exactly one update. keyPressed sets keyState
    // and newPressed to the same bits, so the first pass here keeps keyState and clears
    // newPressed. The next pass ANDs keyState with 0.
    keyState &= newPressed;
    newPressed = 0;
    releasedKeys &= newReleased;
    newReleased = 0;
    // Repeat starts on the fourth update a key is held (holdFrames > 3). From then on repeatKeys
    // follows pressedKeys every frame until all keys are released.
    if (pressedKeys > 0) {
      holdFrames++;
      if (holdFrames > 3) {
        repeatKeys = pressedKeys;
        return;
      }
    } else {
      holdFrames = 0;
      repeatKeys = 0;
    }
  }

  public final boolean isKeyPressed(int i) {
    if ((keyState & i) > 0) {
      return true;
    }
    return false;
  }

  public final boolean isKeyRepeated(int i) {
    if ((repeatKeys & i) > 0) {
      return true;
    }
    return false;
  }

  public final void keyPressed(int i) {
    // The new key replaces keyState and pressedKeys rather than being ORed in, so only the most
    // recent key is tracked.
    keyState = mapKey(i);
    pressedKeys = keyState;
    newPressed = keyState;
    // The key that resumes from pause is swallowed: all three key words are cleared, so it
    // triggers nothing in the game.
    if (paused) {
      // Resume the music, except in the intro and during a transition
      if (state != 7 && state != 3) {
        playSound(soundManager.currentTrack);
      }
      keyState = 0;
      pressedKeys = 0;
      newPressed = 0;
      paused = false;
    }
  }

  public final void keyReleased(int i) {
    releasedKeys = mapKey(i);
    pressedKeys &= ~releasedKeys;
    newReleased = releasedKeys;
  }

  // Map a key code to the game's key bits
  public final int mapKey(int i) {
    int j = 0;
    switch (i) {
      // -6 and -7 are the FullCanvas soft key codes. 0x8000 (32768) confirms and opens the in-game
      // menu; 0x10000 (65536) goes back.
      case -7:
        j = 0x10000;
        break;

      case -6:
        j = 0x8000;
        break;

      case KEY_POUND:
        j = 0x20000;
        break;

      case KEY_STAR:
        j = 0x40000;
        break;

      case KEY_NUM0:
        j = 1;
        break;

      case KEY_NUM1:
        j = 2;
        break;

      // Digit keys map to two bits, so they also act as directions. For example 1028 = 1024 | 4,
      // so '2' acts as UP; 4112 = 4096 | 16 (LEFT), 16416 = 16384 | 32 (FIRE), 8256 = 8192 | 64
      // (RIGHT), 2304 = 2048 | 256 (DOWN).
      case KEY_NUM2:
        j = 1028;
        break;

      case KEY_NUM3:
        j = 8;
        break;

      case KEY_NUM4:
        j = 4112;
        break;

      case KEY_NUM5:
        j = 16416;
        break;

      case KEY_NUM6:
        j = 8256;
        break;

      case KEY_NUM7:
        j = 128;
        break;

      case KEY_NUM8:
        j = 2304;
        break;

      case KEY_NUM9:
        j = 512;
        break;

      default:
        switch (getGameAction(i)) {
          case UP:
            j = 1024;
            break;

          case LEFT:
            j = 4096;
            break;

          case RIGHT:
            j = 8192;
            break;

          case DOWN:
            j = 2048;
            break;

          case FIRE:
            j = 16384;
            break;

          default:
            break;
        }
        break;
    }
    return j;
  }

  public final int randomInt(int i) {
    // >>> 1 clears the sign bit, so the result is in 0..i - 1; i must be positive.
    return (random.nextInt() >>> 1) % i;
  }
}
