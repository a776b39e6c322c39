/*
 * Runs a whole puzzle game on a 7×7 grid: loading screens, menus, play, scores and help. A 10 ms
 * repeating Timer calls timerExpired, which measures the frame time and dispatches on nextState to
 * one update method per screen. Each update method queues sprites into spriteList, and paint draws
 * them according to screenState. A screen change is requested by writing nextState; the target's
 * update method sees screenState differ, runs its entry step and calls setSoftLabels, which
 * commits screenState. The constructor starts a thread that loads data and, through
 * loadGameAssets, every image before the first screen, while during play the int grid of cell
 * codes is mirrored by 49 Block objects that slide, animate and clear themselves as resolveMatches
 * and linkGroup join same-colored neighbors.
 */
package unnamed;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.KeyListener;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.Panel;
import com.nttdocomo.ui.SoftKeyListener;
import com.nttdocomo.ui.Ticker;
import com.nttdocomo.ui.VisualPresenter;
import com.nttdocomo.util.Timer;
import com.nttdocomo.util.TimerListener;
import com.dalnevia.mooD.BaseMOO;

import java.util.Random;

// --- Zone des utilitaires statiques et de navigation entre les écrans (menus, transitions, etc...) ---

public final class MoobizCanvas extends Canvas implements Runnable, TimerListener, MediaListener, KeyListener, SoftKeyListener
{

  /**
   * startLevel replaces both ids with 223 + 2 × (level & 7) and the id after it, so level 1 uses
   * 225 and 226. drawBoard draws the first as the board background, and the game screens draw the
   * second behind the score.
   */
  public static int boardImageId = 206;
  public static int scoreImageId = 207;
  /**
   * Loaded from ids 232 to 238 in loadGameAssets. introSound plays on state 110 and bonusSound on
   * state 120. moveSound plays on state 130 and when points are credited, winSound and clickSound
   * after matches, and loseSound when a block freezes.
   */
  private MediaSound introSound;
  private MediaSound musicSound;
  private MediaSound winSound;
  private MediaSound clickSound;
  private MediaSound bonusSound;
  private MediaSound loseSound;
  private MediaSound moveSound;
  /**
   * Base position of the stored score record: a flag, then five entries of score and name, with
   * positions stepping by 4 and 8, so the record spans 64 positions from here.
   */
  private static int storageOffset = 0;
  /**
   * screenState is the screen paint draws and whose entry step has already run; nextState is the
   * screen timerExpired updates. pendingState holds the target of a -16 transition and the screen
   * to return to from the quit confirmation (state 20).
   */
  private static int screenState = 0;
  private static int nextState = 0;
  private static int pendingState = 0;
  private static BaseMOO mooApp;
  private static Thread gameThread;
  private static Timer frameTimer;
  private static int smallTextHeight;
  private static int textHeight;
  private static Font font;
  private static int fontHeight;
  private static int fontAscent;
  /**
   * mooApp.loadAll fills this with the done count at index 0 and the total at index 1. drawLoading
   * scales index 0 to a 120-pixel bar, so 4 of 16 gives 30 pixels. The total is preset to 16
   * before loading starts.
   */
  private static int[] loadProgress = new int[2];
  private static int screenWidth;
  private static int screenHeight;
  /**
   * lastFrameMillis is the wall-clock time of the last frame update. pendingMillis adds 10 per
   * tick, skipped ticks included, and timerExpired zeroes it after each update. frameTime is the
   * resulting step in milliseconds, kept within 10 to 100, and every animation and game timer
   * advances by it.
   */
  private static long lastFrameMillis;
  private static int elapsedMillis = 0;
  private static int pendingMillis;
  private static int frameTime;
  /**
   * Raised by timerExpired when it starts a frame and by paint while drawing. It is lowered at the
   * end of paint, in the idle state -1 branch and at the end of loadGameAssets. A tick that finds
   * it set does no update, so the next update waits until the previous frame has been painted.
   */
  private static boolean painting = false;
  private static boolean installing;
  /**
   * Frame divider for the loading state -1: it counts ticks, and the screen repaints only when it
   * reaches 10, so about every 100 ms. Starting at 10 makes the first tick repaint at once.
   */
  private static int idleTicks = 10;
  /**
   * Sprite queue: each row holds x, y, a flag and an index into images. Update methods reset
   * spriteCount and refill the queue each frame. drawSprites draws rows in order, so later rows
   * cover earlier ones; loadGameAssets allocates 256 rows.
   */
  public int[][] spriteList;
  public int spriteCount;
  public Image[] images;
  /**
   * Kept in descending order, with highScoreNames parallel to it. insertHighScore relies on that
   * order, and loadHighScores replaces both arrays from storage whenever the main menu opens.
   */
  private static int[] highScores =
  {
    500, 400, 300, 200, 100
  };

  private static String[] highScoreNames =
  {
    "HISCORE", "N A", "PAS", "ETE", "INITIALISE"
  };

  private static int whiteColor = Graphics.getColorOfRGB(255, 255, 255);

  /**
   * Key bit masks from getKeypadState. pollKeys moves keysDown into keysPrev each frame, so edges
   * come from comparing the two. keysPending gathers presses reported to processEvent between
   * polls, so a key pressed and released within one frame still reads as down once.
   */
  private static int keysDown = 0;
  private static int keysPrev = 0;
  private static int keysPending = 0;
  /**
   * Animation table read by Block.setAnim and Block.tick. The row index is the animation kind, and
   * each row holds pairs of image offset and duration in milliseconds; an even step index picks a
   * pair, and the offset is added to a per-cell base image. Row 0 holds the idle frame for 10
   * seconds, rows 5 and 10 end by emptying the cell, and row 11 ends by freezing it.
   */
  public static short[][] animFrames =
  {
    {
      0, 10000
    },
    {
      0, 1000, 1, 150, 2, 150
    },
    {
      0, 1000, 2, 150, 0, 150, 1, 150
    },
    {
      0, 1000, 1, 150, 0, 150, 1, 150, 2, 150
    },
    {
      0, 1000, 1, 150, 2, 150, 6, 150
    },
    {
      3, 100, 4, 100, 5, 100
    },
    {
      6, 100, 7, 100
    },
    {
      7, 100, 6, 100
    },
    {
      11, 100, 10, 100, 9, 100
    },
    {
      8, 100
    },
    {
      9, 100, 10, 100, 11, 100
    },
    {
      12, 100, 13, 100, 14, 100
    },
    {
      5, 100, 4, 100, 3, 100
    }
  };
  /**
   * One Block per slot, and slot order has no tie to grid position. A slot whose cell is the empty
   * code 33554432 is free, and placeBlock fills the lowest free slot.
   */
  private Block[] blocks;
  // valeurs des cases : 33554432 vide, 50331648 obstacle, 50593792 gelée,
  // 16777216 à détruire, 83886080 groupe complet, 117440512 en disparition
  private int[][] grid;
  /**
   * Per cell: index 0 is the group id. Indices 1 and 2 hold the cell one second-index higher that
   * pulled this one in, and 3 and 4 hold the cell one first-index higher that did so; -1 means
   * unset. resolveMatches resets all five before grouping.
   */
  private int[][][] gridLinks;
  /**
   * Member count per group id. resolveMatches hands out ids in slot order, one per colored block,
   * and linkGroup moves one count per cell whenever a cell changes group.
   */
  private int[] groupSizes;
  /**
   * Flat x, y pairs, one pair per obstacle; updateGame and updateTimedGame queue image 133 at each
   * pair every frame.
   */
  private int[] obstacleCoords;   // coordonnées écran des obstacles
  /**
   * One byte per first grid index; bit 6 − c set means an obstacle at second index c, and
   * startLevel turns these bits into obstacle blocks. The zone editor writes it and the "Zone
   * vide" entry clears it. startLevel overwrites it only in one-player mode, so Multimoobs keeps
   * the chosen zone.
   */
  private byte[] presetBits =
  {
    0, 0, 0, 0, 0, 0, 0
  };
  /**
   * moveCount counts moves without a match. It starts each level at −5 and resets to 0 on a match,
   * and in timed levels a block freezes when it reaches maxMoves (5); updateGame reuses it to
   * count intro drops. targetScore is the number of cleared blocks that totalCleared must exceed
   * to finish the level.
   */
  private int moveCount;
  private int maxMoves;
  private int targetScore;
  /**
   * Shared by two loops. In state 100 it holds points earned by matches, credited to score once
   * the board settles. In updateGame, 100 marks the end of the intro drops in state 110, and in
   * states 120 and 130 the value is the slot being swept.
   */
  private static int pendingBonus;
  /**
   * score is the active player's total, and roundScore collects the base points of one
   * resolveMatches call. comboMultiplier rises by one per cascade within a move and resets to 1 on
   * each new move. levelMultiplier is 1 + level / 2.
   */
  private static int score;
  private static int roundScore;
  private static int comboMultiplier;
  private static int levelMultiplier;
  /**
   * Milliseconds since the last match or credit, used to hold pending points back for about a
   * second; in updateGame it paces the intro drops.
   */
  private static int moveTimer;
  /**
   * Index into playerScores in two-player mode; it swaps after a move that produced no match.
   */
  private static int activePlayer;
  /**
   * clearedCount is the number of blocks cleared by the latest resolveMatches call; totalCleared
   * sums them over the level and is compared with targetScore.
   */
  private static int clearedCount;
  private static int totalCleared;
  /**
   * blinkTimer limits each vibrator burst, since updateTimedGame stops the vibrator once it passes
   * 1024 ms. cursorTimer and cursorBlink flash the centered message images of updateGame every 166
   * ms.
   */
  private static int blinkTimer;
  private static int cursorTimer;
  private static boolean cursorBlink;
  /**
   * Counts from 0. updateGame raises it on entering state 130, and startLevel derives board
   * images, obstacles, bonus chances, colors, target and multiplier from it.
   */
  private static int level;
  private static int[] playerScores = new int[]
  {
    0, 0
  };
  /**
   * Percent thresholds for a 0 to 99 roll that picks the block placed after a scoring move. A roll
   * below Low gives a 0x80000 block, below Mid a special colored block, below High a 0x20000
   * block, and anything else a plain block.
   */
  private static byte bonusChanceLow;
  private static byte bonusChanceHigh;
  private static byte bonusChanceMid;
  /**
   * From level 3, timedMode freezes a random colored block after every maxMoves moves without a
   * match.
   */
  private static boolean timedMode;
  /**
   * cellSize is the pixel width of image 105, one grid cell; cellSpan is seven cells, the clip
   * size of the grid area.
   */
  private static int cellSize;
  private static int cellSpan;
  /**
   * Direction of the current move, where 0 means none and stops every Block.canMove. The value 1
   * moves +1 along the first grid index and 3 moves −1 along it. The value 5 moves −1 along the
   * second index and 7 moves +1. On screen the first index runs along x and the second along y, so
   * 5 is up and 7 is down.
   */
  private static int pendingDirection = 0;
  /**
   * Color of the next plain block, from 0 to colorCount − 1. Its block code is 1 << nextColor (1,
   * 2, 4, 8 or 16), and colorImageId gives its preview image.
   */
  private static int nextColor;
  private static int colorCount;
  /**
   * Offset from image 4 of the clock image, from 0 to 7.
   */
  private static int clockStep;
  /**
   * needsRedraw stays true while any block moves or plays a clear animation, and new moves and
   * match checks wait for it to fall. spawnPending is true from a spawn until the next move, so a
   * settled board is checked only after a move. chaining records that the current move scored,
   * which keeps the same player and lets the spawn loop try a bonus block.
   */
  private static boolean needsRedraw = false;
  private static boolean spawnPending = false;
  private static boolean chaining = false;
  /**
   * Dirty flags for what updateTimedGame repaints: the score panel, the whole screen, the panel
   * pass, the board image, the next-color preview and the clock.
   */
  private static boolean scoreDirty;
  private static boolean fullRedraw;
  private static boolean panelDirty;
  private static boolean boardDirty;
  private static boolean labelDirty;
  private static boolean levelDirty;
  /**
   * Rectangle passed to repaint by timerExpired. It is reset to the full screen each frame and
   * narrowed by updateTimedGame to the grid when no panel changed.
   */
  private static int clipX;
  private static int clipW;
  private static int clipY;
  private static int clipH;
  /**
   * animFrame cycles 0 to 3 to pick menu pointer image 97 + animFrame; animAccum counts
   * milliseconds toward the next step.
   */
  private static int animFrame;
  private static int animAccum;
  /**
   * twoPlayer selects Multimoobs rules: alternating turns, per-player scores and no high-score
   * insertion. newRecordPending is set at level 0 and cleared once the score beats the top stored
   * score, so badge 102 shows only until the top score is first passed.
   */
  private static boolean twoPlayer = false;
  private static boolean newRecordPending = false;
  public Random random;
  /**
   * Running pixel count (width × height) of the images held, kept in step by loadImage and
   * unloadImage.
   */
  private static int loadedBytes = 0;
  /**
   * menuLabels holds up to ten lines for the current screen. menuCursor is the selected line, and
   * the help screen reuses it as the page, 0 to 3; menuSize is how many lines are drawn.
   */
  private String[] menuLabels;
  private byte menuCursor;
  private byte menuSize;
  /**
   * Ten x, y slots whose meaning changes per screen. In menus, [0] is the icon, [1] the animated
   * position with [1][1] as the pointer y, and [2] the line gap and first line. During play, [3]
   * is the board origin, [4] the preview, [5] the score, [6] the grid origin, [7] the clock and
   * [8] the message center.
   */
  private int[][] layout;
  /**
   * Twelve positions for bonus images 134 to 145, filled by startLevel and stepped through by
   * bonusAnimIndex.
   */
  private int[][] bonusPositions;
  /**
   * Frame counter for slide-in animations, reset on each entry; the zone editor reuses it as the
   * obstacle count.
   */
  private int transitionStep;
  private int bonusAnimIndex;
  /**
   * Set when a one-player score enters the table and stored with it. While it is set, the right
   * soft key on the final score screen sends the score before moving on.
   */
  private static boolean scoreSubmitPending = false;
  /**
   * Presenter and image of the picture on the info panel built by checkStartup; keyPressed stops
   * and releases them.
   */
  private VisualPresenter adPresenter;
  private MediaImage adImage;

  /**
   * Left-pads with '0' to at least width characters: zeroPad(42, 5) gives 00042, and longer
   * numbers come back unchanged.
   */
  private static final String zeroPad(int value, int width)
  {
    String s;
    for (s = Integer.toString(value); s.length() < width; s = "0" + s)
      ;
    return s;
  }

  /**
   * Routes the game through state -16 first, where updateTransition unloads images 223 to 299
   * before moving on to state.
   */
  private static final void setPendingState(int state)
  {
    nextState = -16;
    pendingState = state;
  }

  /**
   * Preview image per color index; the values equal the idle bases Block.setAnim uses for cells 1,
   * 2, 4, 8 and 16.
   */
  private static final int colorImageId(int color)
  {
    return (new int[]
    {
      117, 153, 175, 191, 207
    })[color];
  }

  public final int randomBelow(int max)
  {
    // The bound is inclusive (modulus max + 1): randomBelow(6) spans grid indices 0..6, and
    // randomBelow(99) gives a 0..99 roll.
    return Math.abs(random.nextInt()) % (max + 1);
  }

  /**
   * Appends one row and advances spriteCount; flag is stored, but drawSprites reads only the
   * position and the image.
   */
  public final void addSprite(int x, int y, int flag, int imageId)
  {
    spriteList[spriteCount][0] = x;
    spriteList[spriteCount][1] = y;
    spriteList[spriteCount][2] = flag;
    spriteList[spriteCount++][3] = imageId;
  }

  /**
   * Loads an image only when its slot is empty, so callers can request whole ranges again at
   * little cost. A failed load leaves the slot null and is swallowed.
   */
  public final void loadImage(int id)
  {
    try
    {
      if (images[id] == null)
      {
        images[id] = BaseMOO.loadImage(id);
        loadedBytes += images[id].getHeight() * images[id].getWidth();
        if (Runtime.getRuntime().freeMemory() < 0L)
          IApplication.getCurrentApp().terminate();
      }
    }
    catch (Exception e)
    {
    }
  }

  public static final boolean isKeyHeld(int keycode)
  {
    // True while any bit of keycode was down at the last poll.
    if ((keysDown & keycode) != 0) return true;
    return false;
  }

  public static final int getKeyEvent(int keycode)
  {
    // Compares the current and previous polls, so the answer is fresh only after pollKeys has run
    // this frame. Menus act on the release edge and movement acts on the press edge.
    if ((keysDown & keycode) == 0)
    {
      if ((keysPrev & keycode) != 0)
      {
        return 110;   // touche relâchée
      }
      return -1;
    }
    if ((keysPrev & keycode) != 0)
    {
      return 111;   // touche maintenue
    }
    return 101;  // touche pressée
  }

  public final void pollKeys()
  {
    // Called once per frame by the update methods; a second call in the same frame would make
    // every pressed key read as held.
    keysPrev = keysDown;
    keysDown = getKeypadState() | keysPending;
    keysPending = 0;
  }

  public MoobizCanvas(BaseMOO baseMOO, int offset)
  {
    // Sets both states to -1 so the timer shows the loading screen, then starts the 10 ms
    // repeating frame timer and runs the slow loading in run on a new thread.
    try
    {
      System.gc();
      try
      {
        Thread.sleep(1000L);
      }
      catch (Exception exception)
      {
      }
      mooApp = baseMOO;
      storageOffset = offset;
      screenState = -1;
      nextState = -1;
      setSoftLabel(1, "");
      setSoftLabel(1, "Quitter");
      loadProgress[0] = 0;
      loadProgress[1] = 16;
      font = Font.getFont(1896874496);
      fontHeight = font.getHeight();
      fontAscent = font.getAscent();
      screenWidth = getWidth();
      screenHeight = getHeight();
      frameTimer = new Timer();
      frameTimer.setListener(this);
      frameTimer.setTime(10);
      frameTimer.setRepeat(true);
      frameTimer.start();
      // Only selects the wording drawn by drawLoading.
      installing = !BaseMOO.isFirstRun();
      gameThread = new Thread(this);
      gameThread.start();
    }
    catch (Exception exception)
    {
    }
  }

  public final void paint(Graphics graphics)
  {
    // Draws according to screenState, which setSoftLabels commits once an entry step is done;
    // states without a case add nothing. painting is lowered afterwards so the timer can start the
    // next update.
    painting = true;
    graphics.lock();
    try
    {
      switch (screenState)
      {
        case -1:
          drawLoading(graphics);
          break;

        case 0:
        case 1:
        case 3:
        case 5:
        case 6:
          drawMenuBackground(graphics);
          break;

        case 10:
        case 16:
        case 20:
        case 36:
        case 40:
          graphics.drawImage(images[2], 0, 0); // sprite de fond
          drawSprites(graphics);
          break;

        case 51:
          drawPlacementScreen(graphics);
          break;

        case 100:
        case 110:
        case 120:
        case 130:
          drawBoard(graphics);
          break;

        default:
          break;
      }
    }
    catch (Exception exception)
    {
    }
    graphics.unlock(false);
    painting = false;
  }

  private void drawSprites(Graphics graphics)
  {
    // Draws queued rows in order; an exception, such as a null image, ends drawing of the
    // remaining sprites for this frame.
    try
    {
      for (int i = 0; i < spriteCount; i++)
      {
        int[] sprite = spriteList[i];
        graphics.drawImage(images[sprite[3]], sprite[0], sprite[1]);
      }
    }
    catch (Exception exception)
    {
    }
  }

  public final void run()
  {
    // Runs on the loading thread: loadAll and any server message come first, then a 2-second
    // pause. With iHASINFO the info panel stays up, and keyPressed or softKeyReleased start
    // loadGameAssets later.
    try
    {
      checkStartup();
      pauseFor(2000);
      if (!BaseMOO.iHASINFO)
      {
        loadGameAssets();
      }
    }
    catch (Exception exception)
    {
    }
  }

  public final synchronized void timerExpired(Timer timer)
  {
    // Runs every 10 ms on the frame timer. The clip is reset to the full screen before the update,
    // the update may narrow it, and repaint then asks paint to draw that area.
    try
    {
      if (timer == frameTimer)
      {
        elapsedMillis += 10;
        pendingMillis += 10;
        if (painting)
        {
          return;
        }
        painting = true;
        long now = System.currentTimeMillis();
        // durée de la frame, bornée entre 10 et 100 ms
        frameTime = (int) Math.max(10L, Math.min(now - lastFrameMillis, 100L));
        // pendingMillis covers ticks skipped while painting, so a slow paint still advances
        // animations: 30 ms measured with pendingMillis 40 gives 40, and 250 ms is capped to 100.
        frameTime = Math.min(Math.max(frameTime, pendingMillis), 100);
        lastFrameMillis = now;
        clipW = screenWidth;
        clipX = 0;
        clipY = 0;
        clipH = screenHeight;

        // Dispatch follows nextState, so a requested screen's update runs its entry step on the
        // next tick.
        switch (nextState)
        {
          case -16:
            updateTransition();
            break;

          case -1:
            idleTicks++;
            if (idleTicks < 10)
            {
              painting = false;
              return;
            }
            idleTicks = 0;
            break;

          case 0:  // menu principal
          case 1:  // options
          case 3:  // choix de la zone en multimoobs
          case 5:  // fin de partie
          case 6:  // pause
          case 16: // score final
          case 20: // "Quitter le jeu"
            updateMenu();
            break;

          case 10: // arrivée du logo
            updateIntro();
            break;

          case 36: // meilleurs scores
            updateScores();
            break;

          case 40: // aide
            updateHelp();
            break;

          case 51: // placement des obstacles par le joueur
            updatePlacement();
            break;

          case 100: // partie en cours
            updateTimedGame();
            break;

          case 110:
          case 120:
          case 130:
            updateGame();
            break;

          default:
            break;
        }
        repaint(clipX, clipY, clipW, clipH);
        pendingMillis = 0;
      }
    }
    catch (Exception exception)
    {
    }
  }

  public static final void resetHighScores()
  {
    // Writes five placeholder entries, scored 1000, 800, 600, 400 and 200 (200 × (5 − j)), and
    // stores them.
    BaseMOO.writeInt2(storageOffset, 0);
    for (int j = 0; j < 5; j++)
    {
      highScoreNames[j] = "NOMADE";
      highScores[j] = 200 * (5 - j);
    }
    saveHighScores();
  }

  private void drawLoading(Graphics graphics)
  {
    // Elements are centered with expressions such as screenWidth − w >> 1; subtraction binds
    // before the shift, so this is (screenWidth − w) / 2. The bar and its frame sit in the bottom
    // 15 pixels, with one or two text lines above.
    int deltaY = screenHeight - 15;
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (BaseMOO.PATRESCREATOR != null)
    {
      graphics.drawImage(BaseMOO.PATRESCREATOR, screenWidth - BaseMOO.PATRESCREATOR.getWidth() >> 1, 0);
    }
    graphics.setColor(whiteColor);
    graphics.setFont(font);
    String s;
    if (installing)
    {
      String s1 = "Veuillez patienter";
      graphics.drawString(s1, screenWidth - font.stringWidth(s1) >> 1, deltaY - (fontHeight << 1) + fontAscent - 2);
      s = "Installation en cours";
    }
    else
    {
      s = "Chargement en cours";
    }
    graphics.drawString(s, screenWidth - font.stringWidth(s) >> 1, deltaY - fontHeight + fontAscent - 2);
    deltaY += 5;
    graphics.fillRect(screenWidth - 120 >> 1, deltaY, loadProgress[0] * 120 / loadProgress[1], 4);
    graphics.drawRect((screenWidth - 120 >> 1) - 2, deltaY - 2, 123, 7);
  }

  private void checkStartup()
  {
    // loadAll fills loadProgress and returns an error code; a nonzero code shows the matching
    // dialog and terminates. A pending server message (sLASTRES0) goes either to a Panel with a
    // scrolling ticker and a picture, which reports keys to this canvas, or to a plain dialog, and
    // it is cleared afterwards. Key state is reset so presses made during loading are dropped.
    try
    {
      int result;
      if ((result = mooApp.loadAll(loadProgress)) != 0)
      {
        showError(result, "Erreur", "");
        mooApp.terminate();
      }
      if (BaseMOO.sLASTRES0 != null)
      {
        if (BaseMOO.iHASINFO)
        {
          Panel panel;
          (panel = new Panel()).setLayoutManager(null);
          panel.setTitle("Infos");
          panel.setSoftLabel(0, "Quitter");
          panel.setSoftLabel(1, "Jouer");
          panel.setBackground(Graphics.getColorOfRGB(0, 0, 0));
          panel.setKeyListener(this);
          panel.setSoftKeyListener(this);
          Ticker ticker = new Ticker("              " + BaseMOO.sLASTRES0);
          panel.add(ticker);
          ticker.setLocation(0, panel.getHeight() - ticker.getHeight());
          try
          {
            // If getting or using the image throws, adImage stays null and the panel shows only
            // the ticker.
            adImage = MediaManager.getImage(BaseMOO.sURL + "pub.php?uid=UIDREQUEST&cj=" + "moo" + "&l=" + "fr" + "&n=0");
            adImage.use();
          }
          catch (Exception exception)
          {
            adImage = null;
          }
          if (adImage != null)
          {
            adImage.use();
            adPresenter = new VisualPresenter();
            adPresenter.setImage(adImage);
            panel.add(adPresenter);
            adPresenter.setLocation(panel.getWidth() - adPresenter.getWidth() >> 1, panel.getHeight() - ticker.getHeight() - adPresenter.getHeight() >> 1);
            adPresenter.setMediaListener(this);
            adPresenter.setVisible(true);
          }
          Display.setCurrent(panel);
          if (adPresenter != null)
          {
            adPresenter.play();
          }
        }
        else
        {
          showError(0, "Infos", BaseMOO.sLASTRES0);
        }
        BaseMOO.sLASTRES0 = null;
      }
      keysPrev = 0;
      keysDown = 0;
      keysPending = 0;
    }
    catch (Exception exception)
    {
    }
  }

  private void setSoftLabels(String left, String right, int music)
  {
    try
    {
      // Commits the pending state. Each update method runs its entry step while screenState
      // differs from nextState, and this call ends that. It also clears key state so buffered
      // presses do not carry into the new screen; music > 0 starts the music.
      screenState = nextState;
      keysPrev = 0;
      keysDown = 0;
      keysPending = 0;
      setSoftLabel(0, left);
      setSoftLabel(1, right);
      if (music > 0)
      {
        BaseMOO.playSound(musicSound);
      }
    }
    catch (Exception exception)
    {
    }
  }

  private static void loadHighScores()
  {
    // Reads the layout saveHighScores writes: the submit flag, then five pairs of score and name.
    // Both methods must keep the same order and the same steps of 4 and 8.
    int pos;
    scoreSubmitPending = BaseMOO.readInt2(pos = storageOffset) != 0;
    pos += 4;
    for (int j = 0; j < 5; j++)
    {
      highScores[j] = BaseMOO.readInt2(pos);
      pos += 4;
      highScoreNames[j] = BaseMOO.readString(pos);
      pos += 8;
    }
  }

  private static void saveHighScores()
  {
    int pos;
    BaseMOO.writeInt2(pos = storageOffset, scoreSubmitPending ? 1 : 0);
    pos += 4;
    for (int j = 0; j < 5; j++)
    {
      BaseMOO.writeInt2(pos, highScores[j]);
      pos += 4;
      BaseMOO.writeString(pos, highScoreNames[j]);
      pos += 8;
    }
  }

  private static void insertHighScore() // insère le score du joueur dans la liste des meilleurs scores
  {
    // Finds the first rank with a strictly lower score, shifts the rest down by one and drops the
    // last. With 500, 400, 300, 200, 100, a score of 350 lands at index 2 and 100 falls out; a
    // score equal to an entry goes below it. Only a placed score sets scoreSubmitPending and
    // saves.
    String name = BaseMOO.getInfoText();
    for (int i = 0; i < 5; i++)
    {
      if (score > highScores[i])
      {
        for (int j = 4; j > i; j--)
        {
          highScores[j] = highScores[j - 1];
          highScoreNames[j] = highScoreNames[j - 1];
        }
        highScores[i] = score;
        highScoreNames[i] = name;
        scoreSubmitPending = true;
        saveHighScores();
        return;
      }
    }
  }

  private void loadGameAssets()
  {
    // Runs on the loading thread or from a key handler. State -16 keeps paint from drawing and
    // lets the left soft key offer to quit. It draws the background and icon straight through
    // getGraphics, loads sounds and images 4 to 222 with a progress image per step, builds the
    // empty grid and blocks, and then requests the intro (state 10).
    try
    {
      screenState = -16;
      BaseMOO.PATRESCREATOR.dispose();
      BaseMOO.PATRESCREATOR = null;
      pauseFor(1000);
      Graphics graphics = getGraphics();
      BaseMOO.PATRESCREATOR = BaseMOO.loadImage(2); // fond
      spriteCount = 0;
      graphics.lock();
      graphics.drawImage(BaseMOO.PATRESCREATOR, 0, 0);
      BaseMOO.PATRESCREATOR = BaseMOO.loadImage(3); // icone
      graphics.drawImage(BaseMOO.PATRESCREATOR, screenWidth - BaseMOO.PATRESCREATOR.getWidth() >> 1, screenHeight - BaseMOO.PATRESCREATOR.getHeight() >> 1);
      graphics.unlock(true);
      BaseMOO.PATRESCREATOR.dispose();
      BaseMOO.PATRESCREATOR = null;
      pauseFor(2000);
      setSoftLabel(1, "Quitter");
      introSound = BaseMOO.loadSound(232);
      winSound = BaseMOO.loadSound(233);
      clickSound = BaseMOO.loadSound(234);
      bonusSound = BaseMOO.loadSound(236);
      loseSound = BaseMOO.loadSound(235);
      musicSound = BaseMOO.loadSound(237);
      moveSound = BaseMOO.loadSound(238);
      BaseMOO.myPresenter.setMediaListener(this);
      BaseMOO.myPresenter.setSound(musicSound);
      BaseMOO.playSound(musicSound);
      // Raised so that timerExpired skips every tick until loading ends.
      painting = true;
      menuLabels = new String[10];
      spriteList = new int[256][4];
      spriteCount = 0;
      images = new Image[300];
      layout = new int[10][2];
      int k;
      loadImage(3); // icone
      loadImage(2); // fond
      Display.setCurrent(this);
      graphics.lock();
      graphics.drawImage(images[2], 0, 0); // fond
      graphics.drawImage(images[3], screenWidth - images[3].getWidth() >> 1, screenHeight - images[3].getHeight() >> 1); // icone
      graphics.unlock(true);
      for (k = 4; k <= 222; k++)
      {
        loadImage(k);
        graphics.lock();
        graphics.drawImage(images[2], 0, 0); // fond
        graphics.drawImage(images[3], screenWidth - images[3].getWidth() >> 1, screenHeight - images[3].getHeight() >> 1);
        // progressImage = 4 + 8 × (k − 5) / 218 runs from 4 to 11; e.g. k = 113 gives 4 + 864 /
        // 218 = 7. progressImage never exceeds k, so that image was loaded earlier in this loop.
        int progressImage = 4 + (k - 4 - 1 << 3) / 218; // image de progression
        graphics.drawImage(images[progressImage], screenWidth - images[progressImage].getWidth() >> 1, (screenHeight >> 2) + (screenHeight >> 1));
        graphics.unlock(true);
      }
      textHeight = images[12].getHeight();
      smallTextHeight = images[54].getHeight();
      blocks = new Block[49];
      grid = new int[7][7];
      gridLinks = new int[7][7][5];
      groupSizes = new int[49];
      // Every cell starts empty and every slot starts free, which placeBlock and resolveMatches
      // rely on.
      for (k = 0; k < 7; k++)
      {
        for (int col = 0; col < 7; col++)
        {
          grid[k][col] = 33554432;
          blocks[k * 7 + col] = new Block(33554432, -1, -1);
        }
      }
      random = new Random(System.currentTimeMillis());
      nextState = 10;
      painting = false;
    }
    catch (Exception exception)
    {
    }
  }

  private void drawPlacementScreen(Graphics graphics)
  {
    graphics.drawImage(images[223], layout[3][0], layout[3][1]);
    for (int i = 0; i < obstacleCoords.length; i += 2) // obstacles
    {
      graphics.drawImage(images[133], obstacleCoords[i], obstacleCoords[i + 1]);
    }
    drawSprites(graphics);
  }

  private void drawMenuBackground(Graphics graphics)
  {
    // The pointer image sits a third of the way across minus twice its width, at layout[1][1];
    // that y is 666 while the entries slide in.
    graphics.drawImage(images[2], 0, 0);
    graphics.drawImage(images[97 + animFrame], screenWidth / 3 - (images[97].getWidth() << 1), layout[1][1]);
    drawSprites(graphics);
  }

  private void updateMenu()
  {
    // easing is a 17-step curve in units of 1/1024 that overshoots to 1503 before settling. The
    // entry step runs once and sets labels and layout; after that, every frame reads keys, acts on
    // a release of select and redraws the entries.
    int easing[] =
    {
      0, 231, 593, 974, 1282, 1463, 1503, 1424, 1270, 1094, 941, 841, 805, 827, 890, 970, 1044
    };
    try
    {
      if (screenState != nextState)
      {
        int fromState = screenState; // écran quitté, avant que setSoftLabels ne le remplace
        setSoftLabels("Quitter", "Retour", 1);
        BaseMOO.stopVibrator();
        switch (nextState)
        {
          case 0: // menu principal
            loadHighScores();
            setSoftLabel(1, null);
            menuCursor = 0;
            level = 0;
            menuSize = 6;
            menuLabels[0] = "Moobsolo";
            menuLabels[1] = "Multimoobs";
            menuLabels[2] = "Scores";
            menuLabels[3] = "Options";
            menuLabels[4] = "Aide";
            menuLabels[5] = "Quitter";
            break;

          case 1: // options
            menuCursor = 0;
            level = 0;
            menuSize = 3;
            menuLabels[0] = BaseMOO.isSoundEnabled() ? "Son on" : "Son off";
            menuLabels[1] = BaseMOO.isVibrationEnabled() ? "Vibreur on" : "Vibreur off";
            menuLabels[2] = "Retour";
            break;

          case 3: // choix entre une zone vide et une zone éditée par le joueur
            menuCursor = 0;
            level = 0;
            menuSize = 2;
            menuLabels[0] = "Zone vide";
            menuLabels[1] = "Editer la zone";
            break;

          case 5: // fin de partie
            setSoftLabel(1, null);
            menuCursor = 0;
            level = 0;
            menuSize = 2;
            menuLabels[0] = "Rejouer";
            menuLabels[1] = "Menu";
            break;

          case 6: // pause en cours de partie
            menuCursor = 0;
            menuSize = 5;
            menuLabels[0] = "Reprendre";
            menuLabels[1] = "Abandonner";
            menuLabels[2] = BaseMOO.isSoundEnabled() ? "Son on" : "Son off";
            menuLabels[3] = BaseMOO.isVibrationEnabled() ? "Vibreur on" : "Vibreur off";
            menuLabels[4] = "Quitter";
            break;

          case 16: // score final
            menuCursor = 0;
            level = 0;
            if (!twoPlayer)
            {
              menuSize = 2;
              menuLabels[0] = "Score";
              menuLabels[1] = "" + score;
              if (fromState != 20) // au retour de "non", le score est déjà inséré
              {
                scoreSubmitPending = false;
                insertHighScore();
              }
              if (scoreSubmitPending)
              {
                setSoftLabel(1, "Envoi");
                break;
              }
              setSoftLabel(1, "Continuer");
              break;
            }
            scoreSubmitPending = false;
            menuSize = 4;
            if (playerScores[0] > playerScores[1])
            {
              menuLabels[0] = "Joueur1 gagne";
              menuLabels[1] = "" + playerScores[0];
              menuLabels[2] = "Joueur2";
              menuLabels[3] = "" + playerScores[1];
              break;
            }
            if (playerScores[0] < playerScores[1])
            {
              menuLabels[0] = "Joueur2 gagne";
              menuLabels[1] = "" + playerScores[1];
              menuLabels[2] = "Joueur1";
              menuLabels[3] = "" + playerScores[0];
              break;
            }
            menuLabels[0] = "Match nul";
            menuLabels[1] = "";
            menuLabels[2] = "Score";
            menuLabels[3] = "" + playerScores[0];
            break;

          case 20: // confirmation pour quitter le jeu
            setSoftLabel(1, "oui");
            setSoftLabel(0, "non");
            menuCursor = 0;
            menuSize = 1;
            menuLabels[0] = "Quitter le jeu";
            break;

          default:
            break;
        }

        transitionStep = 0;
        layout[0][0] = screenWidth - images[3].getWidth() >> 1; // icone centrée
        layout[0][1] = 0;
        layout[1][0] = screenHeight;
        layout[1][1] = 0;
        // Splits the height left under the icon into menuSize + 1 equal gaps. For a height of 240,
        // an icon of 60, text of 20 and six entries, this gives (240 − 60 − 120) / 7 = 8, so the
        // first line's center is at 60 + 8 + 10 = 78 and the lines are 28 apart.
        layout[2][0] = (screenHeight - images[3].getHeight() - textHeight * menuSize) / (menuSize + 1);
        layout[2][1] = images[3].getHeight() + layout[2][0] + (textHeight >> 1);
        animAccum = 0;
      }

      pollKeys();

      if (getKeyEvent(0x80000) == 101) // flèche bas
      {
        // Wraps around in both directions. The up key adds menuSize − 1 instead of subtracting, so
        // the byte never goes negative; 0 goes to 5 in a six-entry menu.
        menuCursor = (byte) ((menuCursor + 1) % menuSize);
      }

      if (getKeyEvent(0x20000) == 101) // flèche haut
      {
        menuCursor = (byte) ((menuCursor + menuSize - 1) % menuSize);
      }

      if (getKeyEvent(0x100000) == 110) // validation relâchée
      {
        switch (screenState)
        {
          case 0:
            switch (menuCursor)
            {
              case 0: // Moobsolo
                twoPlayer = false;
                startLevel();
                nextState = 110;
                break;

              case 1: // Multimoobs
                nextState = 3;
                twoPlayer = true;
                break;

              case 2: // meilleurs scores
                nextState = 36;
                break;

              case 3: // options
                nextState = 1;
                return;

              case 4: // aide
                nextState = 40;
                return;

              case 5: // quitter
                BaseMOO.stopSound();
                BaseMOO.stopVibrator();
                IApplication.getCurrentApp().terminate();
                break;

              default:
                break;
            }
            break;

          case 1: // options
            switch (menuCursor)
            {
              case 0: // son
                if (BaseMOO.isSoundEnabled())
                {
                  BaseMOO.disableSound();
                  break;
                }
                BaseMOO.enableSound();
                BaseMOO.playSound(musicSound);
                break;

              case 1: // vibreur
                if (BaseMOO.isVibrationEnabled())
                {
                  BaseMOO.disableVibration();
                  break;
                }
                BaseMOO.enableVibration();
                break;

              case 2: // retour
                nextState = 0;
                break;

              default:
                break;
            }
            break;

          case 3: // choix de la zone
            switch (menuCursor)
            {
              case 0: // zone vide
                presetBits[0] = 0;
                presetBits[1] = 0;
                presetBits[2] = 0;
                presetBits[3] = 0;
                presetBits[4] = 0;
                presetBits[5] = 0;
                presetBits[6] = 0;
                break;

              case 1: // éditer la zone
                nextState = 51;
                return;

              default:
                break;
            }
            startLevel();
            nextState = 110;
            break;

          case 5: // fin de partie
            switch (menuCursor)
            {
              case 0: // rejouer
                startLevel();
                nextState = 110;
                break;

              case 1: // retour au menu
                setPendingState(0);
                break;

              default:
                break;
            }
            break;

          case 6: // pause
            switch (menuCursor)
            {
              case 0: // reprendre
                // Setting both states to 100 skips updateTimedGame's entry step, so the board, the
                // turn and the pending points survive the pause; fullRedraw repaints the whole
                // screen.
                nextState = 100;
                screenState = 100;
                spriteCount = 0;
                fullRedraw = true;
                clockStep = 0;
                BaseMOO.stopSound();
                setSoftLabel(1, "Pause");
                updateTimedGame();
                return;

              case 1: // abandonner
                nextState = 16;
                return;

              case 2: // son
                if (BaseMOO.isSoundEnabled())
                {
                  BaseMOO.disableSound();
                  break;
                }
                BaseMOO.enableSound();
                BaseMOO.playSound(musicSound);
                break;

              case 3: // vibreur
                if (BaseMOO.isVibrationEnabled())
                {
                  BaseMOO.disableVibration();
                  break;
                }
                BaseMOO.enableVibration();
                break;

              case 4: // retour au menu
                setPendingState(0);
                break;

              default:
                break;
            }
            break;

          case 16: // score final
            nextState = 5;
            break;

          default:
            break;
        }
      }

      // Refreshed every frame so that toggles made here, or by keys 10 and 11 in processEvent,
      // show at once.
      if (screenState == 1)
      {
        menuLabels[0] = BaseMOO.isSoundEnabled() ? "Son on" : "Son off";
        menuLabels[1] = BaseMOO.isVibrationEnabled() ? "Vibreur on" : "Vibreur off";
      }
      else if (screenState == 6)
      {
        menuLabels[2] = BaseMOO.isSoundEnabled() ? "Son on" : "Son off";
        menuLabels[3] = BaseMOO.isVibrationEnabled() ? "Vibreur on" : "Vibreur off";
      }

      // apparition des entrées du menu
      spriteCount = 0;
      addSprite(layout[0][0], layout[0][1], 1, 3);

      // Alignment 2 plus 12 gives anchor 14, left edge at a third of the width and vertically
      // centered. The final score and quit screens use 15 instead, centered on the middle.
      int align = 2;
      int deltaX1 = screenWidth / 3;
      if (screenState == 16 || screenState == 20)
      {
        align = 3;
        deltaX1 = screenWidth >> 1;
      }
      int gapY = layout[2][0] + textHeight;
      // Entry i eases with transitionStep − i, so the lines start one frame apart. The slide lasts
      // menuSize + 16 frames, which is 22 for the main menu.
      if (transitionStep - menuSize < 16)
      {
        for (int i = 0; i < menuSize; i++)
        {
          // The y moves from the screen bottom toward the first line's rest y as h − (h − restY) ×
          // easing >> 10; easing 1024 puts it exactly at restY, and larger values place it above.
          // The other lines keep their gap from it.
          layout[1][0] = screenHeight - ((screenHeight - layout[2][1]) * easing[Math.min(Math.max(transitionStep - i, 0), 16)] >> 10);
          drawText(menuLabels[i], 12, deltaX1, layout[1][0] + i * gapY, align + 12);
        }
        layout[1][1] = 666;
        transitionStep++;
      }
      else
      {
        animAccum += frameTime;
        if (animAccum > 100)
        {
          animFrame = animFrame + 1 & 3;
          animAccum = 0;
        }
        for (int i = 0; i < menuSize; i++)
        {
          drawText(menuLabels[i], 12, deltaX1, layout[2][1] + i * gapY, align + 12);
        }
        // Centers the pointer on the cursor's line, using half of the pointer's width as the
        // offset.
        layout[1][1] = layout[2][1] + menuCursor * gapY - (images[97].getWidth() >> 1);
      }
    }
    catch (Exception exception)
    {
    }
  }

  private boolean placeBlock(int cell, int row, int col)
  {
    // Fails when the cell is not empty or no slot is free; callers keep trying other random cells
    // until it succeeds. A new 0x80000 block starts with animation 12 and any other block with
    // animation 8.
    if (grid[row][col] != 33554432)
    {
      return false;
    }
    for (int slot = 0; slot < 49; slot++)
    {
      if (blocks[slot].cell == 33554432)
      {
        blocks[slot] = new Block(cell, row, col);
        grid[row][col] = cell;
        blocks[slot].setAnim(cell == 0x80000 ? (byte) 12 : (byte) 8, 0);
        return true;
      }
    }
    return false;
  }

  private void updateGame()
  {
    // Handles states 110, 120 and 130. The entry step plays one sound per state, raises level for
    // 130 and resets the turn. In 110 it drops 8 random blocks about 400 ms apart and then waits
    // for select to start play in state 100. In 120 and 130 it sweeps one slot per frame: 120
    // freezes plain colors and clears the rest, while 130 clears each slot and starts the next
    // level after 50 frames. Once level reaches 3, only image 231 is shown and select leads to the
    // final score.
    try
    {
      spriteCount = 0;
      if (screenState != nextState)
      {
        if (nextState == 110)
        {
          setSoftLabels("Quitter", "", -1);
          BaseMOO.playSound(introSound);
        }
        else if (nextState == 120)
        {
          setSoftLabels("Quitter", "Continuer", -1);
          BaseMOO.playSoundNow(bonusSound);
        }
        else
        {
          setSoftLabels("Quitter", "Continuer", -1);
          level++;
          BaseMOO.playSoundNow(moveSound);
        }
        moveCount = 0;
        // Starting above 400 lets the first intro block drop on the first frame.
        moveTimer = 500;
        pendingBonus = 0;
        clockStep = 0;
        nextColor = randomBelow(colorCount - 1);
        spawnPending = true;
        needsRedraw = false;
        chaining = false;
        cursorTimer = 0;
        cursorBlink = true;
        pauseFor(1000);
        // The board sprite is queued only on the entry frame; later frames get the board image
        // from drawBoard, because fullRedraw is set below.
        addSprite(layout[3][0], layout[3][1], 1, boardImageId);
        if (level >= 3)
        {
          loadImage(231);
        }
      }
      fullRedraw = true;
      boardDirty = true;
      BaseMOO.stopVibrator();
      cursorTimer += frameTime;
      if (cursorTimer > 166)
      {
        cursorBlink = !cursorBlink;
        cursorTimer -= 166;
      }
      pollKeys();
      if (isKeyHeld(0x100000))
      {
        if (level >= 3)
        {
          nextState = 16;
        }
        if (pendingBonus == 100)
        {
          nextState = pendingBonus;
          pendingBonus = 0;
          BaseMOO.stopSound();
          cursorBlink = true;
        }
        else if (screenState == 120)
        {
          nextState = 16;
          cursorBlink = true;
        }
      }
      if (level >= 3)
      {
        spriteCount = 0;
        addSprite(screenWidth - images[231].getWidth() >> 1, screenHeight - images[231].getHeight() >> 1, 1, 231);
        return;
      }
      if (screenState == 110)
      {
        if (moveTimer > 400)
        {
          // After eight drops, the value 100 marks the intro as done; image 104 blinks, and select
          // moves on to state 100.
          if (moveCount == 8)
          {
            pendingBonus = 100;
          }
          else
          {
            moveCount++;
            moveTimer = 0;
            needsRedraw = false;
            while (!needsRedraw)
            {
              int row = randomBelow(6);
              int col = randomBelow(6);
              needsRedraw = placeBlock(1 << nextColor, row, col);
            }
            nextColor = randomBelow(colorCount - 1);
          }
        }
        else
        {
          moveTimer += frameTime;
        }
      }
      for (int i = 0; i < obstacleCoords.length; i += 2)
      {
        addSprite(obstacleCoords[i], obstacleCoords[i + 1], 1, 133);
      }

      addSprite(layout[4][0], layout[4][1], 1, colorImageId(nextColor));
      needsRedraw = false;
      // Walks slots 48 down to 0, and only the slot whose index equals pendingBonus is changed, so
      // the sweep advances one slot per frame.
      int i = 49;
      while (--i >= 0)
      {
        if (blocks[i].cell != 33554432 && blocks[i].cell != 50331648)
        {
          if (screenState == 120 && pendingBonus == i)
          {
            if (blocks[i].cell <= 16)
            {
              blocks[i].setAnim((byte) 11, 0);
            }
            else
            {
              grid[blocks[i].row][blocks[i].col] = 0x1000000;
            }
          }
          else if (screenState == 130 && pendingBonus == i)
          {
            grid[blocks[i].row][blocks[i].col] = 0x1000000;
          }
          needsRedraw |= blocks[i].draw(layout[6][0], layout[6][1]);
        }
      }
      if (pendingBonus == 100)
      {
        if (cursorBlink)
        {
          addSprite(layout[8][0] - (images[104].getWidth() >> 1), screenHeight >> 1, 1, 104);
        }
      }
      else if (screenState == 120)
      {
        addSprite(layout[8][0] - (images[101].getWidth() >> 1), screenHeight >> 1, 1, 101);
        // Capping at 99 keeps the counter from reaching 100, which the select test above reads as
        // the end of the intro.
        pendingBonus = Math.min(99, pendingBonus + 1);
      }
      else if (screenState == 130)
      {
        if (cursorBlink)
        {
          addSprite(layout[8][0] - (images[103].getWidth() >> 1), screenHeight >> 1, 1, 103);
        }
        // After 50 frames every slot has been swept, so the board images are released and
        // startLevel sets up the next level in state 110.
        if (++pendingBonus >= 50)
        {
          unloadImage(boardImageId);
          unloadImage(scoreImageId);
          pauseFor(1000);
          startLevel();
          nextState = 110;
          cursorBlink = true;
        }
      }
      if (!twoPlayer)
      {
        drawText("" + score, 12, layout[5][0], layout[5][1], 15);
      }
      else if (activePlayer == 0)
      {
        drawText("[ : " + score, 12, layout[5][0], layout[5][1], 15);
      }
      else
      {
        drawText("] : " + score, 12, layout[5][0], layout[5][1], 15);
      }
    }
    catch (Exception exception)
    {
    }
  }

  private void updateTimedGame()
  {
    // Main loop for state 100. It reads a direction while the board is still, moves and animates
    // the blocks, checks matches after each move, credits points, swaps players, spawns blocks and
    // chooses what to repaint. The entry step runs only when arriving from another state; resuming
    // from pause sets screenState first and skips it.
    int moved = 0;
    try
    {
      spriteCount = 0;
      if (screenState != 100)
      {
        setSoftLabels("Quitter", "Pause", -1);
        transitionStep = 0;
        moveTimer = 0;
        pendingBonus = 0;
        moveCount = -5;
        clockStep = -1;
        nextColor = randomBelow(colorCount - 1);
        spawnPending = true;
        needsRedraw = false;
        chaining = false;
        scoreDirty = false;
        labelDirty = false;
        levelDirty = false;
        panelDirty = true;
        boardDirty = true;
        pauseFor(1000);
        if (twoPlayer)
        {
          if (level == 0)
          {
            playerScores[1] = playerScores[0] = 0;
          }
          score = playerScores[0]; // chaque niveau commence par le joueur 1
        }
        activePlayer = 0;
        addSprite(layout[4][0], layout[4][1], 1, colorImageId(nextColor));
      }

      for (int i = 0; i < obstacleCoords.length; i += 2)
      {
        addSprite(obstacleCoords[i], obstacleCoords[i + 1], 1, 133);
      }

      pollKeys();

      // Input is read only while no block moves or animates, so every move starts from a settled
      // board.
      if (!needsRedraw)
      {
        if (getKeyEvent(0x20000) == 101) // flèche haut
        {
          pendingDirection = 5;
          moved = 1;
        }

        if (getKeyEvent(0x80000) == 101) // flèche bas
        {
          pendingDirection = 7;
          moved = 1;
        }

        if (getKeyEvent(0x40000) == 101) // flèche droite
        {
          pendingDirection = 1;
          moved = 1;
        }

        if (getKeyEvent(0x10000) == 101) // flèche gauche
        {
          pendingDirection = 3;
          moved = 1;
        }

        // moveTimer 2000 is already past the 1024 ms delay, so points pending from an earlier move
        // are credited once this move settles without a new match.
        if (moved != 0) // une direction a été pressée
        {
          needsRedraw = true;
          spawnPending = false;
          moveCount++;
          comboMultiplier = 1;
          moveTimer = 2000;
        }
      }

      // Points wait until 1024 ms after the last match, with the board still, and then move into
      // score in one step; the same step checks whether the level is finished.
      if (pendingBonus != 0)
      {
        if (moveTimer > 1024 && !needsRedraw)
        {
          score += pendingBonus;
          BaseMOO.playSoundNow(moveSound);
          scoreDirty = true;
          pendingBonus = 0;
          moveTimer = 0;
          playerScores[activePlayer] = score;
          if (totalCleared > targetScore)
          {
            nextState = 130;
          }
          if (newRecordPending && score > highScores[0])
          {
            newRecordPending = false;
          }
        }
        else
        {
          moveTimer += frameTime;
        }
      }

      // marque les cases balayées par les blocs spéciaux dans la direction choisie
      int pushed[][] = new int[7][7];
      // Each block with the 65536 bit set marks its own cell with 2, and every cell behind it
      // along the move, up to the first cell whose code has both 0x3000000 bits, such as an
      // obstacle or a frozen block. Block.canMove XORs this value into the direction, so the
      // marked cells move the opposite way; a move right (1) becomes 3, left.
      if (pendingDirection != 0)
      {
        for (int slot = 49; --slot >= 0;)
        {
          if ((blocks[slot].cell & 0x10000) != 65536)
          {
            continue;
          }
          if ((pendingDirection & 4) != 4)
          {
            int col = blocks[slot].col;
            if ((pendingDirection & 2) != 2)
            {
              for (int r = blocks[slot].row; r >= 0; r--)
              {
                if ((grid[r][col] & 0x3000000) == 0x3000000)
                {
                  break;
                }
                pushed[r][col] = 2;
              }
            }
            else
            {
              for (int r = blocks[slot].row; r < 7; r++)
              {
                if ((grid[r][col] & 0x3000000) == 0x3000000)
                {
                  break;
                }
                pushed[r][col] = 2;
              }
            }
          }
          else
          {
            int row = blocks[slot].row;
            if ((pendingDirection & 2) != 2)
            {
              for (int c = blocks[slot].col; c < 7; c++)
              {
                if ((grid[row][c] & 0x3000000) == 0x3000000)
                {
                  break;
                }
                pushed[row][c] = 2;
              }
            }
            else
            {
              for (int c = blocks[slot].col; c >= 0; c--)
              {
                if ((grid[row][c] & 0x3000000) == 0x3000000)
                {
                  break;
                }
                pushed[row][c] = 2;
              }
            }
          }
        }
      }

      needsRedraw = false;
      int occupied = 0;
      // draw advances each animation and returns true while a clear animation plays, and advance
      // returns false while the block moved, so needsRedraw ends true if anything is still in
      // motion. occupied counts the taken slots for the full-board test.
      for (int slot = 49; --slot >= 0;)
      {
        if (blocks[slot].cell == 33554432)
        {
          continue;
        }
        occupied++;
        needsRedraw |= blocks[slot].draw(layout[6][0], layout[6][1]);
        needsRedraw |= !blocks[slot].advance(pushed);
      }

      // Matches are checked only on a still board after a move; while spawnPending is set, the
      // board is waiting for input.
      if (!needsRedraw && !spawnPending)
      {
        roundScore = 0;
        int matched;
        if ((matched = resolveMatches()) != 0)
        {
          if ((matched & 0xff) != 0)
          {
            needsRedraw = true;
            chaining = true;
            moveCount = 0;
            moveTimer = 0;
            // Points are roundScore × comboMultiplier × levelMultiplier, doubled once per group.
            // One group of five at level 0 on the first cascade gives 150 × 1 × 1 << 1 = 300, and
            // a following cascade of four gives 100 × 2 × 1 << 1 = 400.
            int gain = roundScore * comboMultiplier++ * levelMultiplier << (matched & 0xff);
            pendingBonus += gain;
            bonusAnimIndex = 0;
          }
        }
        else
        {
          // A move with no match hands over the turn. chaining is still set after a scoring move,
          // so the same player moves again.
          if (twoPlayer && !chaining)
          {
            playerScores[activePlayer] = score;
            activePlayer = activePlayer == 0 ? 1 : 0;
            score = playerScores[activePlayer];
            scoreDirty = true;
          }
          spawnPending = true;
          pendingDirection = 0;
          // occupied counts the taken slots, obstacles included. At 49 no cell is free, so the
          // random placement loop below never runs on a full board.
          if (occupied == 49) // la grille est pleine
          {
            nextState = 120;
            return;
          }

          needsRedraw = false;
          // With chaining clear, a plain block is placed; with it set, the roll picks a bonus, and
          // a roll past every threshold clears chaining so the next pass places a plain block. At
          // level 2 (Mid 50, High 100), rolls 0 to 49 place a special colored block and 50 to 99 a
          // 0x20000 block; at level 0 every threshold is 0, so a plain block follows.
          while (!needsRedraw)
          {
            int row = randomBelow(6);
            int col = randomBelow(6);
            if (!chaining)
            {
              needsRedraw = placeBlock(1 << nextColor, row, col);
              // In timed levels, once moveCount reaches maxMoves, a random plain colored block
              // (code below 0x10000) takes the frozen code and plays animation 11. chaining serves
              // as the retry flag here and ends false, and moveCount restarts at 0.
              if (timedMode && moveCount >= maxMoves)
              {
                // gèle un bloc de couleur au hasard
                chaining = true;
                while (chaining)
                {
                  int index = randomBelow(48);
                  if (blocks[index].cell < 0x10000)
                  {
                    grid[blocks[index].row][blocks[index].col] = 50593792;
                    blocks[index].setAnim((byte) 11, 0);
                    BaseMOO.playSoundNow(loseSound);
                    needsRedraw = true;
                    chaining = false;
                  }
                }
                moveCount = 0;
              }
              continue;
            }
            int roll;
            if ((roll = randomBelow(99)) < bonusChanceMid)
            {
              if (roll < bonusChanceLow)
              {
                needsRedraw = placeBlock(0x80000, row, col);
              }
              else
              {
                needsRedraw = placeBlock(65536 + (1 << nextColor), row, col);
              }
              // A failed placement keeps chaining set, so the loop rolls again at a new random
              // cell.
              chaining = !needsRedraw;
              continue;
            }
            if (roll < bonusChanceHigh)
            {
              needsRedraw = placeBlock(0x20000, row, col);
              chaining = !needsRedraw;
              continue;
            }
            chaining = false;
            needsRedraw = false;
          }
          nextColor = randomBelow(colorCount - 1);
          labelDirty = true;
          needsRedraw = true;
        }
      }

      // Shows the waiting points at the message center. Badge 102 marks points that would lift the
      // score past the top stored score, while newRecordPending is still set.
      if (pendingBonus != 0 && moveTimer != 0)
      {
        drawText("" + pendingBonus, 12, layout[8][0], layout[8][1], 15);
        if (score + pendingBonus > highScores[0] && newRecordPending)
        {
          addSprite(layout[8][0] - (images[102].getWidth() >> 1), layout[8][1] + textHeight, 1, 102);
        }
      }

      // Shows one bonus image per frame until all twelve have appeared; each match restarts the
      // sequence from 0.
      if (bonusAnimIndex < 12)
      {
        addSprite(bonusPositions[bonusAnimIndex][0], bonusPositions[bonusAnimIndex][1], 1, 134 + bonusAnimIndex);
        bonusAnimIndex++;
      }

      int step;
      // The clock image is 4 + clockStep, where clockStep = clamp(2 × moveCount, 0, 7). A
      // level starts at moveCount −5, so the first 5 moves show 0. After that, each move without a
      // match adds 2. At moveCount 4 the value 8 clamps to 7, which starts the vibrator one move
      // before the freeze at maxMoves 5.
      if ((step = Math.max(0, Math.min(7, moveCount << 1))) != clockStep || fullRedraw)
      {
        clockStep = step;
        levelDirty = true;
      }

      // By default only the grid area is repainted.
      clipW = clipH = cellSpan;
      clipX = layout[6][0];
      clipY = layout[6][1];

      // A full-screen pass happens on a frame where panelDirty and some panel flag are both set;
      // panelDirty then drops for one frame and is raised again on the next. Outside fullRedraw,
      // the pass clears the sprites queued so far and leaves boardDirty false, so paint draws only
      // the panel sprites queued below.
      boolean repaintAll = panelDirty && (scoreDirty || levelDirty || labelDirty);
      if (!repaintAll)
      {
        panelDirty = true;
        boardDirty = true;
      }
      if (repaintAll || fullRedraw) // redessine tout l'écran
      {
        clipY = 0;
        clipX = 0;
        clipH = screenHeight;
        clipW = screenWidth;
        if (fullRedraw)
        {
          boardDirty = true;
          scoreDirty = true;
          labelDirty = true;
        }
        else
        {
          spriteCount = 0;
          boardDirty = false;
        }

        panelDirty = false;
        if (scoreDirty)
        {
          addSprite(layout[5][0] - (images[scoreImageId].getWidth() >> 1), layout[5][1] - (images[scoreImageId].getHeight() >> 1), 1, scoreImageId);
          if (!twoPlayer)
          {
            drawText("" + score, 12, layout[5][0], layout[5][1], 15);
          }
          else if (activePlayer == 0)
          {
            drawText("[ : " + score, 12, layout[5][0], layout[5][1], 15);
          }
          else
          {
            drawText("] : " + score, 12, layout[5][0], layout[5][1], 15);
          }
          scoreDirty = false;
        }
        if (labelDirty)
        {
          addSprite(layout[4][0], layout[4][1], 1, colorImageId(nextColor));
          labelDirty = false;
        }
        if (levelDirty)
        {
          // The clock and its vibrator run only from level 3, the timed levels; step 7 is the last
          // step before a freeze.
          if (level > 2)
          {
            addSprite(layout[7][0], layout[7][1], 1, 4 + clockStep);
            if (clockStep > 6)
            {
              BaseMOO.startVibrator();
              blinkTimer = 0;
            }
            else
            {
              BaseMOO.stopVibrator();
            }
          }
          levelDirty = false;
        }
      }

      // Stops the vibrator after just over a second; the next clock redraw starts it again while
      // clockStep is still 7.
      blinkTimer += frameTime;
      if (blinkTimer > 1024)
      {
        BaseMOO.stopVibrator();
        blinkTimer = 0;
      }

      if (nextState == 130)
      {
        addSprite(layout[8][0] - (images[103].getWidth() >> 1), screenHeight >> 1, 1, 103);
      }
    }
    catch (Exception exception)
    {
    }
  }

  private void updateIntro()
  {
    // The entry step runs once, the icon then rises for 16 frames along the easing curve, and the
    // main menu follows.
    int easing[] =
    {
      0, 231, 593, 974, 1282, 1463, 1503, 1424, 1270, 1094, 941, 841, 805, 827, 890, 970, 1044
    };
    try
    {
      if (screenState != 10)
      {
        setSoftLabels("", "", 1);
        pauseFor(1000);
        transitionStep = 0;
        layout[0][0] = screenWidth - images[3].getWidth() >> 1; // icone
        layout[0][1] = 0;
        layout[1][0] = screenHeight;
        layout[1][1] = 0;
        layout[2][0] = (screenHeight - images[3].getHeight() - textHeight * menuSize) / (menuSize + 1);
        layout[2][1] = images[3].getHeight() + layout[2][0] + (textHeight >> 1);
      }
      spriteCount = 0;
      if (transitionStep < 16)
      {
        // The icon starts vertically centered, startY from the top, and rises to y 0. Easing above
        // 1024 overshoots: 1503 puts it about 0.47 × startY above the top for one frame before it
        // rests at 0.
        int startY = screenHeight - images[3].getHeight() >> 1;
        layout[1][0] = startY * easing[transitionStep] >> 10;
        addSprite(layout[0][0], startY - layout[1][0], 1, 3); // l'icone monte vers le haut de l'écran
        layout[1][1] = 666;
        transitionStep++;
      }
      else
      {
        addSprite(layout[0][0], 0, 1, 3);
        nextState = 0; // passe au menu principal
      }
    }
    catch (Exception exception)
    {
    }
  }

  private final void setMenuLabels(String title, String line1, String line2, String line3, String line4, String line5, String line6, String line7, String line8)
  {
    // Fills the title and the eight lines read by updateHelp; entry 9 is left as it was.
    menuLabels[0] = title;
    menuLabels[1] = line1;
    menuLabels[2] = line2;
    menuLabels[3] = line3;
    menuLabels[4] = line4;
    menuLabels[5] = line5;
    menuLabels[6] = line6;
    menuLabels[7] = line7;
    menuLabels[8] = line8;
  }

  private void updateHelp()
  {
    // The entry step lays out a title and eight lines, and the left and right keys turn the page
    // and restart the slide-in. Labels are rebuilt only on frames where pageStep is nonzero;
    // otherwise menuLabels keeps the current page.
    int pageStep = 0;
    int easing[] =
    {
      0, 231, 593, 974, 1282, 1463, 1503, 1424, 1270, 1094, 941, 841, 805, 827, 890, 970, 1044
    };
    try
    {
      if (screenState != 40)
      {
        setSoftLabels("Quitter", "Retour", 1);
        menuCursor = -1;
        pageStep = 1;
        transitionStep = 0;
        layout[2][0] = screenWidth >> 1; // texte centré horizontalement
        layout[9][0] = images[3].getHeight();
        // gap splits the free height into 10 equal gaps around the title and the 8 lines.
        int gap = (screenHeight - layout[9][0] - textHeight - 8 * smallTextHeight) / 10;
        layout[9][0] = layout[9][0] + gap;
        layout[2][1] = layout[9][0] + textHeight + gap;
        layout[3][1] = layout[2][1] + smallTextHeight + gap;
        layout[4][1] = layout[3][1] + smallTextHeight + gap;
        layout[5][1] = layout[4][1] + smallTextHeight + gap;
        layout[6][1] = layout[5][1] + smallTextHeight + gap;
        layout[7][1] = layout[6][1] + smallTextHeight + gap;
        layout[8][1] = layout[7][1] + smallTextHeight + gap;
        layout[9][1] = layout[8][1] + smallTextHeight + gap;
      }

      pollKeys();
      if (getKeyEvent(0x10000) == 101) // page précédente
      {
        pageStep = -1;
        transitionStep = 0;
      }
      if (getKeyEvent(0x40000) == 101) // page suivante
      {
        pageStep = 1;
        transitionStep = 0;
      }
      if (pageStep != 0)
      {
        // menuCursor starts at −1 with pageStep = 1, so entry shows page 0. The +4 keeps the
        // modulus positive, so left from page 0 goes to page 3.
        menuCursor = (byte) ((menuCursor + 4 + pageStep) % 4);
        switch (menuCursor)
        {
          case 0:
            setMenuLabels("Page 1",
                  "Les moobiz debarquent",
                  "Pour vous debarrasser",
                  "d'eux deplacez les avec ",
                  "les touches haut bas",
                  "gauche et droite",
                  "Un groupe de 4 couleurs",
                  "minimum disparait",
                  "et laissent un bonus");
            break;

          case 1:
            setMenuLabels("Page 2",
                  "Eliminez les moobiz et",
                  "passez les niveaux",
                  "pour gagner plus de points",
                  "mais surveillez le clocky",
                  "il vous aidera a",
                  "savoir quand un moobiz ",
                  "risque de geler",
                  "");
            break;

          case 2:
            setMenuLabels("Page 3",
                  "Utilisez les bonus",
                  "a bon escient",
                  "et vous pourrez trouver",
                  "des combinaisons",
                  "tres efficaces",
                  "pour gagner plus de points",
                  "et eliminer plus vite",
                  "les moobiz");
            break;

          case 3:
            setMenuLabels("Page 4",
                  "Le mode multimoobs",
                  "permet a deux joueurs",
                  "de s'affronter",
                  "en jouant chacun son tour",
                  "Chaque coup gagnant",
                  "donne le droit au joueur ",
                  "de rejouer",
                  "");
            break;

          default:
            break;
        }
      }

      spriteCount = 0;

      addSprite(layout[0][0], layout[0][1], 1, 3);
      // The title eases with transitionStep and line k with transitionStep − k, so the slide lasts
      // 25 frames; the arrows appear only after it.
      if (transitionStep - 9 < 16)
      {
        layout[1][0] = screenHeight - ((screenHeight - layout[9][0]) * easing[Math.min(Math.max(transitionStep, 0), 16)] >> 10);
        drawText(menuLabels[0], 12, layout[2][0], layout[1][0], 11);
        for (int k = 1; k < 9; k++)
        {
          layout[1][0] = screenHeight - ((screenHeight - layout[1 + k][1]) * easing[Math.min(Math.max(transitionStep - k, 0), 16)] >> 10);
          drawText(menuLabels[k], 54, layout[2][0], layout[1][0], 11);
        }
        layout[1][1] = 666;
        transitionStep++;
      }
      else
      {
        drawText(menuLabels[0], 12, layout[2][0], layout[9][0], 11);
        for (int k = 1; k < 9; k++)
        {
          drawText(menuLabels[k], 54, layout[2][0], layout[1 + k][1], 11);
        }
        int arrowY = screenHeight - textHeight;
        // Anchors 10 and 9 put the arrows' tops at arrowY, one left-aligned at x 0 and the other
        // right-aligned at the screen edge.
        drawText("<", 12, 0, arrowY, 10);
        drawText(">", 12, screenWidth, arrowY, 9);
      }
    }
    catch (Exception exception)
    {
    }
  }

  private void updateScores()
  {
    // Loads images 105 to 191 on entry, lays out five rows of rank image, name and 9-digit score,
    // slides them in, and then holds them still. Keys are polled, but only the soft keys in
    // processEvent leave this screen.
    int rankImages[] =
    {
      105, 191, 169, 188, 146
    };
    int easing[] =
    {
      0, 231, 593, 974, 1282, 1463, 1503, 1424, 1270, 1094, 941, 841, 805, 827, 890, 970, 1044
    };
    try
    {
      if (screenState != 36)
      {
        setSoftLabels("Quitter", "Retour", 1);
        for (int id = 105; id <= 191; id++)
        {
          loadImage(id);
        }
        pauseFor(1000);
        transitionStep = 0;
        menuSize = 5;
        layout[4][1] = (screenHeight - images[3].getHeight() - textHeight * 5) / 6;
        layout[3][1] = images[3].getHeight() + layout[4][1] + (textHeight >> 1);
        layout[5][1] = layout[3][1] - (images[191].getHeight() >> 1);
        // Splits the width left after two rank images plus 4 pixels and 15 glyph widths into three
        // margins; the name column starts one pixel past the rank image.
        layout[4][0] = (screenWidth - ((images[191].getWidth() + 2) << 1) - images[12].getWidth() * 15) / 3;
        layout[5][0] = layout[4][0];
        layout[3][0] = layout[5][0] + images[191].getWidth() + 1;
      }
      pollKeys();
      spriteCount = 0;
      addSprite(layout[0][0], layout[0][1], 1, 3);
      int lineStep = layout[4][1] + textHeight;
      int scoreX = images[12].getWidth() * 6 + images[191].getWidth() + 1 + layout[4][0];
      if (transitionStep - menuSize < 16)
      {
        for (int k = 0; k < menuSize; k++)
        {
          int dy = k * lineStep;
          layout[1][0] = screenHeight - ((screenHeight - layout[5][1]) * easing[Math.min(Math.max(transitionStep - k, 0), 16)] >> 10);
          addSprite(layout[5][0], layout[1][0] + dy, 1, rankImages[k]);
          layout[1][0] = screenHeight - ((screenHeight - layout[3][1]) * easing[Math.min(Math.max(transitionStep - k, 0), 16)] >> 10);
          drawText(highScoreNames[k], 12, layout[3][0], layout[1][0] + dy, 14);
          // Scores use the small font at 54 and are padded by zeroPad, so 800 is drawn as
          // 000000800.
          drawText(zeroPad(highScores[k], 9), 54, layout[3][0] + scoreX, layout[1][0] + dy, 14);
        }
        layout[1][1] = 666;
        transitionStep++;
      }
      else
      {
        for (int k = 0; k < 5; k++)
        {
          int dy = k * lineStep;
          addSprite(layout[5][0], layout[5][1] + dy, 1, rankImages[k]);
          drawText(highScoreNames[k], 12, layout[3][0], layout[3][1] + dy, 14);
          drawText(zeroPad(highScores[k], 9), 54, layout[3][0] + scoreX, layout[3][1] + dy, 14);
        }
      }
    }
    catch (Exception exception)
    {
    }
  }

  private void updatePlacement()
  {
    // Zone editor for Multimoobs: a cursor held in layout[4] moves over the 7×7 grid, select
    // toggles an obstacle, and key mask 1 packs the grid into presetBits and starts play.
    // obstacleCoords is rebuilt from the grid every frame, so the board always shows the current
    // obstacles.
    try
    {
      if (screenState != 51)
      {
        setSoftLabels("Quitter", "Retour", 1);
        for (int id = 105; id <= 222; id++)
        {
          loadImage(id);
        }
        loadImage(223);
        loadImage(224);
        pauseFor(1000);
        layout[3][0] = screenWidth - images[223].getWidth() >> 1;
        layout[3][1] = screenHeight - images[223].getHeight() >> 1;
        int offsets[];
        // readOffsets fills eight offsets from the board origin, used in pairs for the grid
        // origin, score text, preview and clock; here layout[4] holds the cursor in place of the
        // preview pair.
        BaseMOO.readOffsets(offsets = new int[] {0, 0, 0, 0, 0, 0, 0, 0});
        layout[6][0] = layout[3][0] + offsets[0];
        layout[6][1] = layout[3][1] + offsets[1];
        layout[5][0] = layout[3][0] + offsets[2];
        layout[5][1] = layout[3][1] + offsets[3];
        layout[7][0] = layout[3][0] + offsets[6];
        layout[7][1] = layout[3][1] + offsets[7];
        cellSize = images[105].getWidth();
        layout[4][0] = 0;
        layout[4][1] = 0;
        for (int r = 0; r < 7; r++)
        {
          for (int c = 0; c < 7; c++)
          {
            grid[r][c] = 33554432;
          }
        }
        transitionStep = 0;
      }
      pollKeys();
      // Up and down change the second grid index, and left and right change the first, each
      // clamped to 0 through 6 to match the screen axes the grid is drawn on.
      if (getKeyEvent(0x20000) == 101 && layout[4][1] > 0)
      {
        layout[4][1]--;
      }
      if (getKeyEvent(0x80000) == 101 && layout[4][1] < 6)
      {
        layout[4][1]++;
      }
      if (getKeyEvent(0x40000) == 101 && layout[4][0] < 6)
      {
        layout[4][0]++;
      }
      if (getKeyEvent(0x10000) == 101 && layout[4][0] > 0)
      {
        layout[4][0]--;
      }
      if (getKeyEvent(1) == 101) // touche 0 : valider la zone
      {
        for (int r = 0; r < 7; r++)
        {
          presetBits[r] = 0;
          for (int c = 0; c < 7; c++)
          {
            if (grid[r][c] == 0x3000000)
            {
              // Obstacles at second indices 0 and 6 of one first index give 64 + 1 = 65.
              presetBits[r] += 1 << 6 - c;
            }
          }
        }
        startLevel();
        nextState = 110;
      }
      if (getKeyEvent(0x100000) == 101) // ajoute ou retire un obstacle (40 au plus)
      {
        int row = layout[4][0];
        int col = layout[4][1];
        if (grid[row][col] == 33554432)
        {
          // transitionStep counts placed obstacles and removing one lowers it, so the coordinate
          // array below always matches the count.
          if (transitionStep < 40)
          {
            grid[row][col] = 0x3000000;
            transitionStep++;
          }
        }
        else
        {
          grid[row][col] = 33554432;
          transitionStep--;
        }
      }
      // Sized at two entries per obstacle and filled in the same grid scan order that startLevel
      // uses.
      int coords[] = new int[transitionStep << 1];
      int n = 0;
      for (int r = 0; r < 7; r++)
      {
        for (int c = 0; c < 7; c++)
        {
          if (grid[r][c] == 0x3000000)
          {
            coords[n] = layout[6][0] + r * cellSize;
            coords[n + 1] = layout[6][1] + c * cellSize;
            n += 2;
          }
        }
      }

      obstacleCoords = coords;
      spriteCount = 0;
      addSprite(layout[6][0] + layout[4][0] * cellSize, layout[6][1] + layout[4][1] * cellSize, 1, 96);
      drawText("0:VALIDER", 12, layout[5][0], layout[5][1], 15);
    }
    catch (Exception exception)
    {
    }
  }

  private void updateTransition()
  {
    // Takes two ticks: the first commits state -16 and unloads images 223 to 299, and the second
    // moves on to pendingState.
    try
    {
      if (screenState != -16)
      {
        setSoftLabels(null, null, 1);
        int i = 300;
        while (--i > 222)
        {
          unloadImage(i);
        }
        return;
      }
      nextState = pendingState;
    }
    catch (Exception exception)
    {
    }
  }

  private synchronized void drawBoard(Graphics graphics)
  {
    // Draws the board image when either flag is set and then the queued sprites; fullRedraw is
    // consumed here.
    try
    {
      if (fullRedraw)
      {
        graphics.drawImage(images[boardImageId], layout[3][0], layout[3][1]);
        fullRedraw = false;
      }
      if (boardDirty)
      {
        graphics.drawImage(images[boardImageId], layout[3][0], layout[3][1]);
      }
      drawSprites(graphics);
    }
    catch (Exception exception)
    {
    }
  }

  public final void processEvent(int type, int keyCode)
  {
    try
    {
      // For type 0, the current keypad bits go into keysPending so that pollKeys still sees short
      // presses; every other type is handled by key code below.
      if (type == 0)
      {
        keysPending |= getKeypadState();
        return;
      }
      // keyCode 10 toggles sound and 11 toggles vibration. KEY_SOFT1 acts for soft label 0 and
      // KEY_SOFT2 for soft label 1, matching the labels each state sets.
      switch (keyCode)
      {
        case 10:
          if (BaseMOO.isSoundEnabled())
          {
            BaseMOO.disableSound();
            BaseMOO.stopSound();
            return;
          }
          BaseMOO.enableSound();
          if (screenState != 100)
          {
            BaseMOO.playSound(musicSound);
          }
          return;

        case 11:
          if (BaseMOO.isVibrationEnabled())
          {
            BaseMOO.disableVibration();
            return;
          }
          BaseMOO.enableVibration();
          if (screenState == 100 && clockStep > 6)
          {
            BaseMOO.startVibrator();
            blinkTimer = 0;
          }
          return;

        case Display.KEY_SOFT1:
          if (screenState == 20) // "non" : retour à l'écran précédent
          {
            // On the quit confirmation this key means "non". From play (pendingState 100) it opens
            // the pause menu. From 110, 120 or 130 both states are set back, so play resumes
            // without an entry step. Any other screen is entered again, and state 16 then skips a
            // second score insertion.
            screenState = nextState = pendingState > 100 ? pendingState : screenState;
            nextState = pendingState == 100 ? 6 : pendingState;
            spriteCount = 0;
            fullRedraw = true;
            clockStep = 0;
            BaseMOO.stopSound();
            return;
          }

          // During loading (state -16) it asks whether to quit; if the dialog returns 4 the app
          // ends, otherwise loading restarts from the beginning.
          if (screenState == -16)
          {
            Dialog dialog;
            (dialog = new Dialog(3, "Infos")).setText("Quitter le jeu");
            if (dialog.show() == 4)
            {
              BaseMOO.disableSound();
              BaseMOO.disableVibration();
              IApplication.getCurrentApp().terminate();
            }
            loadGameAssets();
            break;
          }

          // In any other state it remembers the current screen and opens the confirmation.
          pendingState = screenState;
          nextState = 20;
          return;

        case Display.KEY_SOFT2:
          switch (screenState)
          {
            case 1:
            case 3:
            case 36:
            case 40:
              nextState = 0;
              return;

            case 6: // reprendre la partie
              nextState = 100;
              screenState = 100;
              spriteCount = 0;
              fullRedraw = true;
              clockStep = 0;
              BaseMOO.stopSound();
              setSoftLabel(1, "Pause");
              updateTimedGame();
              return;

            case 16: // envoi du score
              // The first press sends the score. An error shows a dialog, and a server reply shows
              // as info and stores the cleared flag. Either way the flag drops and the label
              // becomes Continuer, so the next press goes to state 5.
              if (scoreSubmitPending)
              {
                int result;
                if ((result = BaseMOO.submitScore(score, 0, level, 0)) != 0)
                {
                  showError(result, "Erreur", "");
                }
                else if (BaseMOO.sLASTRES0 != null)
                {
                  showError(0, "Infos", BaseMOO.sLASTRES0);
                  BaseMOO.sLASTRES0 = null;
                  scoreSubmitPending = false;
                  saveHighScores();
                }
                scoreSubmitPending = false;
                setSoftLabel(1, "Continuer");
                return;
              }
              nextState = 5;
              return;

            case 20: // "oui" : quitter le jeu
              BaseMOO.stopSound();
              BaseMOO.stopVibrator();
              IApplication.getCurrentApp().terminate();
              return;

            case 51:
              nextState = 3;
              return;

            case 100: // pause
              nextState = 6;
              return;

            case 120:
              nextState = 16;
              return;

            case 130:
              // After a cleared level, this skips the rest of the sweep and starts the next
              // level's intro.
              if (level >= 3)
              {
                nextState = 16;
                return;
              }
              startLevel();
              nextState = 110;
              return;

            default:
              return;
          }

        default:
          return;
      }
    }
    catch (Exception exception)
    {
    }
  }

  private void startLevel()
  {
    // Picks the board image pair, places the board and reads its offsets, computes the bonus
    // positions, builds obstacles from presetBits, and sets colors, bonus chances, the freeze
    // rule, the target and the multiplier from level. The grid and all 49 slots are reset here, so
    // any earlier board is discarded.
    try
    {
      // pair is 2 × (level & 7), so levels 0 to 7 use pairs 223/224 through 237/238, and level 8
      // wraps back to the first.
      int pair = (level & 7) << 1;
      for (int i = 0; i < 2; i++)
      {
        loadImage(223 + pair + i);
      }
      boardImageId = 223 + pair;
      scoreImageId = 224 + pair;
      layout[3][0] = screenWidth - images[boardImageId].getWidth() >> 1;
      layout[3][1] = screenHeight - images[boardImageId].getHeight() >> 1;
      cellSize = images[105].getWidth();
      cellSpan = cellSize * 7;
      int offsets[];
      BaseMOO.readOffsets(offsets = new int[] {0, 0, 0, 0, 0, 0, 0, 0});
      layout[6][0] = layout[3][0] + offsets[0];
      layout[6][1] = layout[3][1] + offsets[1];
      layout[5][0] = layout[3][0] + offsets[2];
      layout[5][1] = layout[3][1] + offsets[3];
      layout[4][0] = layout[3][0] + offsets[4];
      layout[4][1] = layout[3][1] + offsets[5];
      layout[7][0] = layout[3][0] + offsets[6];
      layout[7][1] = layout[3][1] + offsets[7];
      layout[8][0] = layout[5][0];
      layout[8][1] = screenHeight >> 1;
      clipW = clipH = cellSpan;
      clipX = layout[6][0];
      clipY = layout[6][1];
      // Each position is one text height from the previous one, tracing a path around the message
      // center; the loop below shifts each by half its image so the images are centered on that
      // path.
      bonusPositions = new int[12][2];
      bonusPositions[0][0] = layout[8][0];
      bonusPositions[0][1] = layout[8][1];
      bonusPositions[1][0] = bonusPositions[0][0] + textHeight;
      bonusPositions[1][1] = bonusPositions[0][1] + textHeight;
      bonusPositions[2][0] = bonusPositions[1][0] + textHeight;
      bonusPositions[2][1] = bonusPositions[1][1];
      bonusPositions[3][0] = bonusPositions[2][0] + textHeight;
      bonusPositions[3][1] = bonusPositions[2][1] - textHeight;
      bonusPositions[4][0] = bonusPositions[3][0] - textHeight;
      bonusPositions[4][1] = bonusPositions[3][1] - textHeight;
      bonusPositions[5][0] = bonusPositions[4][0] - textHeight;
      bonusPositions[5][1] = bonusPositions[4][1];
      bonusPositions[6][0] = bonusPositions[5][0] - textHeight;
      bonusPositions[6][1] = bonusPositions[5][1];
      bonusPositions[7][0] = bonusPositions[6][0] - textHeight;
      bonusPositions[7][1] = bonusPositions[6][1];
      bonusPositions[8][0] = bonusPositions[7][0] - textHeight;
      bonusPositions[8][1] = bonusPositions[7][1];
      bonusPositions[9][0] = bonusPositions[3][0] - textHeight;
      bonusPositions[9][1] = bonusPositions[3][1] + textHeight;
      bonusPositions[10][0] = bonusPositions[9][0] + textHeight;
      bonusPositions[10][1] = bonusPositions[9][1] + textHeight;
      bonusPositions[11][0] = bonusPositions[10][0] + textHeight;
      bonusPositions[11][1] = bonusPositions[10][1];
      for (int i = 0; i < 12; i++)
      {
        bonusPositions[i][0] -= images[134 + i].getWidth() >> 1;
        bonusPositions[i][1] -= images[134 + i].getHeight() >> 1;
      }
      // obstacles prédéfinis selon le niveau (une ligne de 7 bits par rangée)
      if (!twoPlayer)
      {
        if (level < 4)
        {
          presetBits[0] = 0;
          presetBits[1] = 0;
          presetBits[2] = 0;
          presetBits[3] = 0;
          presetBits[4] = 0;
          presetBits[5] = 0;
          presetBits[6] = 0;
        }
        else
        {
          switch (level % 4)
          {
            case 0:
              presetBits[0] = 0;
              presetBits[1] = 0;
              presetBits[2] = 0;
              presetBits[3] = 8;
              presetBits[4] = 0;
              presetBits[5] = 0;
              presetBits[6] = 0;
              break;

            case 1:
              presetBits[0] = 65;
              presetBits[1] = 0;
              presetBits[2] = 0;
              presetBits[3] = 0;
              presetBits[4] = 0;
              presetBits[5] = 0;
              presetBits[6] = 65;
              break;

            case 2:
              presetBits[0] = 8;
              presetBits[1] = 0;
              presetBits[2] = 0;
              presetBits[3] = 65;
              presetBits[4] = 0;
              presetBits[5] = 0;
              presetBits[6] = 8;
              break;

            case 3:
              presetBits[0] = 0;
              presetBits[1] = 0;
              presetBits[2] = 20;
              presetBits[3] = 0;
              presetBits[4] = 20;
              presetBits[5] = 0;
              presetBits[6] = 0;
              break;

            default:
              break;
          }
        }
      }
      int coords[] = new int[98];
      // colorCount sert ici de compteur avant de recevoir le nombre de couleurs
      colorCount = 0;
      for (int r = 0; r < 7; r++)
      {
        for (int c = 0; c < 7; c++)
        {
          grid[r][c] = 33554432;
          blocks[r * 7 + c] = new Block(33554432, -1, -1);
          // presetBits[r] holds grid[r][0..6], with bit 6 for index 0. So 65 marks indices 0 and
          // 6, 8 marks 3, and 20 marks 2 and 4. placeBlock takes the first free slot, which is
          // never past the slot just reset here, so later resets in this loop cannot overwrite a
          // placed obstacle.
          if ((presetBits[r] & 1 << 6 - c) != 0)
          {
            placeBlock(50331648, r, c);
            // colorCount counts array entries, two per obstacle, so it ends at twice the obstacle
            // count and sizes the trimmed copy.
            coords[colorCount] = layout[6][0] + r * cellSize;
            coords[colorCount + 1] = layout[6][1] + c * cellSize;
            colorCount += 2;
          }
        }
      }
      int trimmed[] = new int[colorCount];
      System.arraycopy(coords, 0, trimmed, 0, colorCount);
      obstacleCoords = trimmed;
      // Four colors before level 8 and five from then on.
      colorCount = level < 8 ? 4 : 5;
      switch (level)
      {
        case 0:
          bonusChanceLow = 0;
          bonusChanceMid = 0;
          bonusChanceHigh = 0;
          score = 0;
          newRecordPending = true;
          break;

        case 1:
          bonusChanceLow = 0;
          bonusChanceMid = 0;
          bonusChanceHigh = 100;
          break;

        case 2:
          bonusChanceLow = 0;
          bonusChanceMid = 50;
          bonusChanceHigh = 100;
          break;

        default:
          bonusChanceLow = 40;
          bonusChanceMid = 70;
          bonusChanceHigh = 100;
          break;
      }
      if (level < 3)
      {
        timedMode = false;
        maxMoves = Integer.MAX_VALUE;
      }
      else
      {
        timedMode = true;
        maxMoves = 5;
      }
      // Level 0 needs more than 40 cleared blocks with multiplier 1; level 2 needs more than 48
      // with multiplier 2.
      targetScore = 40 + 4 * level;
      levelMultiplier = 1 + (level >> 1);
      moveCount = -5;
      totalCleared = 0;
      clearedCount = 0;
      clockStep = 0;
      blinkTimer = 0;
      comboMultiplier = 1;
      needsRedraw = false;
      pauseFor(1000);
    }
    catch (Exception exception)
    {
    }
  }

  // rattache au groupe "group" les voisins (haut et gauche) de même couleur, puis propage
  private void linkGroup(int row, int col, int group, int mask, boolean propagate)
  {
    // Joins the up neighbor (first index − 1) and the left neighbor (second index − 1) into group
    // when their code shares a bit with mask, moving one count per cell from the old group to
    // group. Masks keep only the low 16 bits, so empty, obstacle, frozen, 0x20000 and 0x80000
    // cells never join. It recurses from each joined neighbor with that neighbor's own mask and
    // records a back-link. With propagate set, it also follows this cell's back-links, so cells
    // joined earlier through this one move into group too.
    int upRow = row - 1;
    int upCol = col;
    if (upRow != -1 && (grid[upRow][upCol] & mask) != 0 && gridLinks[upRow][upCol][0] != group)
    {
      groupSizes[gridLinks[upRow][upCol][0]]--;
      groupSizes[group]++;
      gridLinks[upRow][upCol][0] = group;
      linkGroup(upRow, upCol, group, grid[upRow][upCol] & 0xffff, true);
      gridLinks[upRow][upCol][3] = row;
      gridLinks[upRow][upCol][4] = col;
    }
    int leftRow = row;
    int leftCol;
    if ((leftCol = col - 1) != -1 && (grid[leftRow][leftCol] & mask) != 0 && gridLinks[leftRow][leftCol][0] != group)
    {
      groupSizes[gridLinks[leftRow][leftCol][0]]--;
      groupSizes[group]++;
      gridLinks[leftRow][leftCol][0] = group;
      linkGroup(leftRow, leftCol, group, grid[leftRow][leftCol] & 0xffff, true);
      gridLinks[leftRow][leftCol][1] = row;
      gridLinks[leftRow][leftCol][2] = col;
    }
    if (propagate)
    {
      int linkRow;
      if ((linkRow = gridLinks[row][col][3]) != -1)
      {
        int linkCol = gridLinks[row][col][4];
        if (gridLinks[linkRow][linkCol][0] != group)
        {
          groupSizes[gridLinks[linkRow][linkCol][0]]--;
          groupSizes[group]++;
          gridLinks[linkRow][linkCol][0] = group;
          linkGroup(linkRow, linkCol, group, grid[linkRow][linkCol] & 0xffff, true);
        }
      }
      int otherRow;
      if ((otherRow = gridLinks[row][col][1]) != -1)
      {
        int otherCol = gridLinks[row][col][2];
        if (gridLinks[otherRow][otherCol][0] != group)
        {
          groupSizes[gridLinks[otherRow][otherCol][0]]--;
          groupSizes[group]++;
          gridLinks[otherRow][otherCol][0] = group;
          linkGroup(otherRow, otherCol, group, grid[otherRow][otherCol] & 0xffff, true);
        }
      }
    }
  }

  // cherche les groupes d'au moins 4 blocs et les explosions de bombes ; 256 signale une explosion
  private int resolveMatches()
  {
    // Works in passes over one snapshot. First, every block with a code below 0x20000 gets its own
    // group of size 1, and each 0x80000 block marks itself and every neighbor with nonzero low 24
    // bits with the destroy code, setting result to 256; that covers colored, special, 0x20000,
    // 0x80000 and frozen neighbors but not empty or obstacle cells. Next, linkGroup joins
    // neighbors for every grouped cell. Then each 0x20000 block adds one to each neighbor group
    // and merges neighbor groups of the same kind, and it becomes an 0x80000 block when it touches
    // another 0x20000 or 0x80000 block. Last, groups of four or more are marked complete, counted
    // in the low byte of result and scored.
    int result = 0;
    clearedCount = 0;
    int lastGroup = -1;
    try
    {
      int slot = -1;
      int r = 7;
      while (--r >= 0)
      {
        int c = 7;
        while (--c >= 0)
        {
          gridLinks[r][c][1] = -1;
          gridLinks[r][c][2] = -1;
          gridLinks[r][c][3] = -1;
          gridLinks[r][c][4] = -1;
          gridLinks[r][c][0] = -1;
          groupSizes[++slot] = 0;
        }
      }
      int n = 49;
      while (--n >= 0)
      {
        Block block;
        if ((block = blocks[n]).cell == 33554432)
        {
          continue;
        }
        int row = block.row;
        int col = block.col;
        if (block.cell < 131072)
        {
          groupSizes[++lastGroup] = 1;
          gridLinks[row][col][0] = lastGroup;
          continue;
        }
        if (block.cell == 524288)
        {
          if (row > 0 && (grid[row - 1][col] & 0xffffff) != 0)
          {
            grid[row - 1][col] = 16777216;
            grid[row][col] = 16777216;
            result = 256;
          }
          if (row < 6 && (grid[row + 1][col] & 0xffffff) != 0)
          {
            grid[row + 1][col] = 16777216;
            grid[row][col] = 16777216;
            result = 256;
          }
          if (col > 0 && (grid[row][col - 1] & 0xffffff) != 0)
          {
            grid[row][col - 1] = 16777216;
            grid[row][col] = 16777216;
            result = 256;
          }
          if (col < 6 && (grid[row][col + 1] & 0xffffff) != 0)
          {
            grid[row][col + 1] = 16777216;
            grid[row][col] = 16777216;
            result = 256;
          }
        }
      }
      r = 7;
      while (--r >= 0)
      {
        int c = 7;
        while (--c >= 0)
        {
          int group;
          if ((group = gridLinks[r][c][0]) == -1)
          {
            continue;
          }
          linkGroup(r, c, group, grid[r][c] & 0xffff, false);
        }
      }
      n = 49;
      while (--n >= 0)
      {
        Block block;
        if ((block = blocks[n]).cell != 131072)
        {
          continue;
        }
        int row = block.row;
        int col = block.col;
        int groups[] = {-1, -1, -1, -1};
        int kinds[] = {-1, -1, -1, -1};
        int rows[] = {-1, -1, -1, -1};
        int cols[] = {-1, -1, -1, -1};
        if (row > 0)
        {
          rows[0] = row - 1;
          cols[0] = col;
          groups[0] = gridLinks[rows[0]][cols[0]][0];
          // kinds keep the color bits plus 0x20000 and 0x80000 but drop 0x10000, so a special
          // block and a plain block of the same color count as the same kind.
          kinds[0] = grid[rows[0]][cols[0]] & 0xaffff;
        }
        if (row < 6)
        {
          rows[1] = row + 1;
          cols[1] = col;
          groups[1] = gridLinks[rows[1]][cols[1]][0];
          kinds[1] = grid[rows[1]][cols[1]] & 0xaffff;
        }
        if (col > 0)
        {
          rows[2] = row;
          cols[2] = col - 1;
          groups[2] = gridLinks[rows[2]][cols[2]][0];
          kinds[2] = grid[rows[2]][cols[2]] & 0xaffff;
        }
        if (col < 6)
        {
          rows[3] = row;
          cols[3] = col + 1;
          groups[3] = gridLinks[rows[3]][cols[3]][0];
          kinds[3] = grid[rows[3]][cols[3]] & 0xaffff;
        }
        for (int a = 0; a < 4; a++)
        {
          if (groups[a] != -1 && ++groupSizes[groups[a]] >= 4)
          {
            grid[block.row][block.col] = 83886080;
          }
          if (kinds[a] == 524288 || kinds[a] == 131072)
          {
            block.cell = 524288;
            grid[block.row][block.col] = 524288;
            result = 256;
          }
        }
        for (int a = 0; a < 4; a++)
        {
          for (int b = 0; b < a; b++)
          {
            if (groups[a] != -1 && groups[b] != -1 && kinds[a] == kinds[b])
            {
              gridLinks[rows[b]][cols[b]][0] = groups[a];
              groupSizes[groups[a]]++;
              groupSizes[groups[b]]--;
              linkGroup(rows[b], cols[b], groups[a], kinds[a], true);
              if (groupSizes[groups[a]] >= 4)
              {
                grid[block.row][block.col] = 83886080;
              }
            }
          }
        }
      }
      int index = -1;
      r = 7;
      while (--r >= 0)
      {
        int c = 7;
        while (--c >= 0)
        {
          int group;
          if ((group = gridLinks[r][c][0]) != -1 && groupSizes[group] >= 4)
          {
            grid[r][c] = 83886080;
            if (r > 0 && grid[r - 1][c] == 131072)
            {
              grid[r - 1][c] = 83886080;
            }
            if (r < 6 && grid[r + 1][c] == 131072)
            {
              grid[r + 1][c] = 83886080;
            }
            if (c > 0 && grid[r][c - 1] == 131072)
            {
              grid[r][c - 1] = 83886080;
            }
            if (c < 6 && grid[r][c + 1] == 131072)
            {
              grid[r][c + 1] = 83886080;
            }
          }
          // index visits all 49 group ids, one per cell, so each group of four or more is counted
          // once. A group scores 100 plus 50 per extra member, so a group of six gives 200.
          if (groupSizes[++index] >= 4)
          {
            result++;
            roundScore += 100 + (groupSizes[index] - 4) * 50;
            clearedCount += groupSizes[index];
            totalCleared += groupSizes[index];
          }
        }
      }
      // A result of exactly 256, an explosion with no group, plays clickSound; any result that
      // includes a group plays winSound.
      if (result > 0)
      {
        if (result == 256)
        {
          BaseMOO.playSoundNow(clickSound);
        }
        else
        {
          BaseMOO.playSoundNow(winSound);
        }
      }
    }
    catch (Exception exception)
    {
    }
    return result;
  }

  private void sleepMs(int ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (Exception exception)
    {
    }
  }

  private void pauseFor(int durationMs)
  {
    // When called from inside timerExpired, no other frame update can start until the sleep ends.
    System.gc();
    sleepMs(durationMs);
  }

  public static final void resumeTimer()
  {
    // Restarts the frame timer, forces a full board redraw and replays the sound through BaseMOO.
    try
    {
      frameTimer.start();
      fullRedraw = true;
      BaseMOO.replaySound();
    }
    catch (Exception exception)
    {
    }
  }

  private void unloadImage(int index)
  {
    // Keeps loadedBytes in step with loadImage; empty slots are skipped.
    if (images[index] != null)
    {
      loadedBytes -= images[index].getHeight() * images[index].getWidth();
      images[index].dispose();
      images[index] = null;
    }
  }

  public final void mediaAction(MediaPresenter presenter, int type, int param)
  {
  }

  public final void showError(int errorCode, String title, String text)
  {
    // Codes 1 to 9, except 5, replace the text with a fixed message; any other code shows the text
    // as given. The dialog waits in show until it is dismissed.
    switch (errorCode)
    {
      case 1:
        text = (new StringBuffer()).append("Afin d'utiliser MoObiz DEMO, vous devez être abonné au service  ").append(BaseMOO.sINFO).append(" .").toString();
        break;

      case 2:
        text = "Relancez le jeu en zone de couverture afin qu'il fonctionne.";
        break;

      case 3:
        text = "Vous devez autoriser l'usage du réseau pour que le jeu fonctionne.";
        break;

      case 4:
        text = "Erreur d'écriture";
        break;

      case 6:
        text = "Erreur serveur";
        break;

      case 7:
        text = "Erreur développement";
        break;

      case 8:
        text = "Connexion perdue. Relancez le jeu.";
        break;

      case 9:
        text = "Paquet de données introuvable, relancez le jeu";
        break;

      default:
        break;
    }
    Dialog dialog;
    (dialog = new Dialog(2, title)).setText(text);
    dialog.show();
  }

  // affiche un texte avec la police bitmap dont la lettre 'a' est l'image fontBase
  public final void drawText(String label, int fontBase, int x, int y, int anchor)
  {
    try
    {
      // Each font is 42 consecutive images starting at fontBase: a–z at 0–25, digits at 26–35,
      // then '/', ':', '>', '<', '[' or '.', and ']' or '\'' at 36–41. The small font therefore
      // starts at 54 = 12 + 42. In anchor, 0x10 trims the text. 0xc picks the vertical anchor: 4
      // puts the bottom at y, 12 centers on y, anything else puts the top at y. 0x3 picks the
      // horizontal anchor: 1 right, 3 centered, anything else left. So 15 centers both ways and 14
      // is left-aligned and vertically centered.
      int width = 0;
      int first = spriteCount;
      // Lowercasing lets labels such as "Moobsolo" use the a–z glyphs; braces become spaces.
      String text = label.toLowerCase().replace('{', ' ').replace('}', ' ');
      if ((anchor & 0x10) == 16)
      {
        text = text.trim();
      }
      switch (anchor & 0xc)
      {
        case 4:
          y -= images[fontBase].getHeight();
          break;

        case 12:
          y -= images[fontBase].getHeight() >> 1;
          break;

        default:
          break;
      }
      for (int n = 0; n < text.length(); n++)
      {
        int dy = 0;
        char c;
        int glyph;
        if ((c = text.charAt(n)) <= '9' && c >= '0')
        {
          glyph = fontBase + 26 + c - 48;
        }
        else if (c == ':')
        {
          glyph = fontBase + 37;
        }
        else if (c == '/')
        {
          glyph = fontBase + 36;
        }
        else if (c == '>')
        {
          glyph = fontBase + 38;
        }
        else if (c == '<')
        {
          glyph = fontBase + 39;
        }
        else if (c == '[' || c == '.')
        {
          glyph = fontBase + 40;
          // These glyphs are shorter; dy centers them against the height of 'a'.
          dy = images[fontBase].getHeight() - images[glyph].getHeight() >> 1;
        }
        else if (c == ']' || c == '\'')
        {
          glyph = fontBase + 41;
          dy = images[fontBase].getHeight() - images[glyph].getHeight() >> 1;
        }
        else
        {
          if (c == '{' || c == '}' || c == '_')
          {
            continue;
          }
          if (c == ' ')
          {
            // A space advances by the width of 'a' without queuing a sprite.
            width += images[fontBase].getWidth();
            continue;
          }
          // Letters map to fontBase + (c − 'a'), so 'm' is glyph 12 of the set.
          glyph = fontBase + (byte) c - 97;
        }
        addSprite(x + width, y + dy, 1, glyph);
        if (screenWidth > 200)
        {
          width += images[glyph].getWidth();
        }
        else if (screenWidth > 150)
        {
          width += images[glyph].getWidth();
        }
        else
        {
          width += images[glyph].getWidth();
        }
      }

      // Alignment is applied afterwards by shifting the sprites queued from index first left by the
      // full or half measured width.
      int shift;
      switch (anchor & 3)
      {
        case 1: // aligné à droite
          shift = width;
          break;

        case 3: // centré
          shift = width >> 1;
          break;

        default:
          return;
      }
      for (int n = 0; n < text.length(); n++)
      {
        spriteList[first + n][0] -= shift;
      }
    }
    catch (Exception exception)
    {
    }
  }

  public final void keyPressed(Panel panel, int keyCode)
  {
    try
    {
      // Any key on the info panel stops and releases the picture, then loads the game on the
      // calling thread.
      if (adImage != null)
      {
        adPresenter.stop();
        adPresenter = null;
        adImage.unuse();
        adImage.dispose();
        adImage = null;
      }
      loadGameAssets();
    }
    catch (Exception exception)
    {
    }
  }

  public final void keyReleased(Panel panel, int keyCode)
  {
  }

  public final void softKeyReleased(int softCode)
  {
    try
    {
      // Soft key 0 asks the app to terminate; the call then continues into keyPressed, as for any
      // other soft key, which starts loading.
      if (softCode == 0)
      {
        mooApp.terminate();
      }
      keyPressed(null, 0);
    }
    catch (Exception exception)
    {
    }
  }

  public final void softKeyPressed(int softCode)
  {
  }

  // ------ accesseurs ------

  public static final int getFrameTime()
  {
    // Block reads frame time, cell size, the grid and the move direction through these static
    // accessors.
    return frameTime;
  }

  public static final int getCellSize()
  {
    return cellSize;
  }

  public static final int[][] getGrid(MoobizCanvas canvas)
  {
    return canvas.grid;
  }

  public static final int getPendingDirection()
  {
    return pendingDirection;
  }

  // un bloc de la grille de jeu
  private final class Block
  {
    /**
     * cell is the grid code this slot holds, or the empty code for a free slot. row and col are
     * grid indices, row along screen x and col along screen y. pending is the speed in 1/1024
     * pixel per millisecond, slide is the distance moved toward the next cell in 1/1024 pixel, and
     * dir is the direction last set by canMove.
     */
    public int cell;
    public int row;
    public int col;
    public int pending;
    public int dir;
    public int slide;
    /**
     * timer is the milliseconds left on the current frame, frame the image index drawn, kind the
     * animFrames row, and step the even index of the current pair.
     */
    public short timer;
    public short frame;
    public byte kind;
    public byte step;
    private final MoobizCanvas outer;

    public Block(int cell, int row, int col)
    {
      outer = MoobizCanvas.this;
      this.cell = cell;
      pending = 0;
      slide = 0;
      dir = 0;
      this.row = row;
      this.col = col;
      timer = 0;
      frame = 0;
      kind = 0;
      step = 0;
    }

    public final boolean advance(int pushed[][])
    {
      // slide grows by pending × frameTime each frame, capped at two cells. While canMove holds,
      // speed rises by 2 × cellSize and the block shows the slide frame; each time slide passes a
      // whole cell, the block moves one cell in the grid and keeps the remainder. With cellSize 16
      // and 50 ms frames, slide goes 0, 1600, 4800, 9600, 16000, then 24000 on the sixth frame,
      // which passes 16384 and steps one cell, leaving 7616. Returns false while moving, and true
      // once blocked, after a bump animation if it had been moving.
      int distance = pending * getFrameTime();
      slide = Math.min(getCellSize() << 11, slide + distance);
      if (canMove(pushed[row][col]))
      {
        pending += getCellSize() << 1;
        setAnim((byte) 9, 0);
        if (slide >> 10 >= getCellSize())
        {
          int rowStep = 0;
          int colStep = 0;
          slide -= getCellSize() << 10;
          if ((dir & 4) == 4)
          {
            if ((dir & 2) == 2)
            {
              colStep = 1;
            }
            else
            {
              colStep = -1;
            }
          }
          else if ((dir & 2) == 2)
          {
            rowStep = -1;
          }
          else
          {
            rowStep = 1;
          }
          // The grid changes only on whole-cell steps, so other blocks' canMove tests see this
          // block in the cell it currently occupies.
          getGrid(outer)[row][col] = 33554432;
          row += rowStep;
          col += colStep;
          getGrid(outer)[row][col] = cell;
        }
        return false;
      }
      if (pending > 0 && cell != 0x80000)
      {
        setAnim((dir & 4) == 4 ? (byte) 7 : (byte) 6, 0);
      }
      pending = 0;
      slide = 0;
      return true;
    }

    public final boolean canMove(int flip)
    {
      // flip 2 from the pushed map reverses the direction along the same axis. The block's own
      // code must be below 0x3000000, so obstacles, frozen blocks and cells marked complete or
      // disappearing stay put. The target cell must hold exactly the empty code and lie within 0
      // to 6.
      if (getPendingDirection() != 0 && getGrid(outer)[row][col] < 0x3000000)
      {
        dir = getPendingDirection() ^ flip;
        if ((dir & 4) == 4)
        {
          if ((dir & 2) == 2)
          {
            int next;
            if ((next = col + 1) != 7 && getGrid(outer)[row][next] == 33554432)
            {
              return true;
            }
          }
          else
          {
            int next;
            if ((next = col - 1) != -1 && getGrid(outer)[row][next] == 33554432)
            {
              return true;
            }
          }
        }
        else if ((dir & 2) == 2)
        {
          int next;
          if ((next = row - 1) != -1 && getGrid(outer)[next][col] == 33554432)
          {
            return true;
          }
        }
        else
        {
          int next;
          if ((next = row + 1) != 7 && getGrid(outer)[next][col] == 33554432)
          {
            return true;
          }
        }
        return false;
      }
      return false;
    }

    public final void setAnim(byte newKind, int newStep)
    {
      // Sets kind and step, then picks a base image from the cell code; kind 9 falls back to 0 for
      // anything but a plain color. Kinds up to 4 use the idle bases, and special, 0x20000,
      // 0x80000 and frozen cells force their own kind from 1 to 4; higher kinds use the second
      // table, and unknown codes give base −1. For cell 2 with kind 8 at step 0, the frame is 151
      // + 11 = 162, shown for 100 ms.
      kind = newKind;
      step = (byte) newStep;
      int base;
      if (kind == 9 && cell > 16)
      {
        kind = 0;
      }
      if (kind <= 4)
      {
        switch (cell)
        {
          case 1:
            base = 117;
            break;

          case 2:
            base = 153;
            break;

          case 4:
            base = 175;
            break;

          case 8:
            base = 191;
            break;

          case 16:
            base = 207;
            break;

          case 65537:
            kind = 1;
            base = 130;
            break;

          case 65538:
            kind = 1;
            base = 166;
            break;

          case 65540:
            kind = 1;
            base = 188;
            break;

          case 65544:
            kind = 1;
            base = 204;
            break;

          case 65552:
            kind = 1;
            base = 220;
            break;

          case 131072:
            kind = 2;
            base = 105;
            break;

          case 524288:
            kind = 3;
            base = 169;
            break;

          case 50593792:
            kind = 4;
            base = 146;
            break;

          default:
            base = -1;
            break;
        }
      }
      else
      {
        switch (cell)
        {
          case 1:
          case 65537:
            base = 115;
            break;

          case 2:
          case 65538:
            base = 151;
            break;

          case 4:
          case 65540:
            base = 173;
            break;

          case 8:
          case 65544:
            base = 189;
            break;

          case 16:
          case 65552:
            base = 205;
            break;

          case 131072:
            base = 105;
            break;

          case 524288:
            base = 169;
            break;

          case 50593792:
            base = 146;
            break;

          default:
            base = -1;
            break;
        }
      }
      timer = animFrames[kind][step + 1];
      frame = (short) (animFrames[kind][step] + base);
    }

    public final boolean tick()
    {
      // Counts down the current frame; when it expires, it moves to the next pair or, at the end
      // of the row, finishes. Kinds 5 and 10 free the slot and its grid cell, kind 11 takes the
      // frozen code, and the others return to the idle animation. Returns true whenever the row
      // ends.
      try
      {
        timer -= getFrameTime();
        if (timer >= 0)
        {
          return false;
        }
        if (step + 2 < animFrames[kind].length)
        {
          setAnim(kind, step + 2);
          return false;
        }
        if (kind == 5 || kind == 10)
        {
          cell = 33554432;
          getGrid(outer)[row][col] = 33554432;
          return true;
        }
        if (kind == 11)
        {
          cell = 50593792;
          getGrid(outer)[row][col] = 50593792;
        }
        setAnim((byte) 0, 0);
        return true;
      }
      catch (Exception exception)
      {
        return false;
      }
    }

    public final boolean draw(int originX, int originY)
    {
      // A grid mark of 0x1000000 or 0x5000000 starts clear animation 5 or 10 and changes the cell
      // to 0x7000000, so the mark is taken up only once. Otherwise it advances the animation and
      // queues the frame at the cell's pixel position, shifted by slide along dir; obstacles are
      // not drawn here. Returns true while a clear animation runs.
      int mark;
      if ((mark = getGrid(outer)[row][col]) != 0x1000000 && mark != 0x5000000)
      {
        if (cell != 0x3000000 && cell != 33554432)
        {
          // The first grid index runs along x and the second along y.
          int x = row * getCellSize() + originX;
          int y = col * getCellSize() + originY;
          tick();
          short sprite = frame;
          if (slide > 0)
          {
            if ((dir & 4) == 4)
            {
              if ((dir & 2) == 2)
              {
                y += slide >> 10;
              }
              else
              {
                y -= slide >> 10;
              }
            }
            else if ((dir & 2) == 2)
            {
              x -= slide >> 10;
            }
            else
            {
              x += slide >> 10;
            }
          }
          outer.addSprite(x, y, 1, sprite);
          if (kind != 10 && kind != 5)
          {
            return false;
          }
          return true;
        }
        return false;
      }
      getGrid(outer)[row][col] = 0x7000000;
      setAnim(mark == 0x5000000 ? (byte) 10 : (byte) 5, 0);
      return true;
    }
  }
}
