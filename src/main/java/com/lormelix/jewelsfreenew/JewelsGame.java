/*
 * Runs a match-three jewel game on an 8x8 grid of 40-pixel cells: update() advances the clock,
 * tile and sprite animations and a board state machine once per frame, and draw() paints
 * background, HUD, task bar, board and free sprites through the renderer. Touches arrive through
 * fields set from outside and are consumed in updateState, where swaps go through findMatches,
 * which scores runs and finds a hint, and dropTiles, which removes cleared jewels and refills
 * columns. Flying effects come from a fixed pool of 128 sprites, kept on linked active and free
 * lists by obtainSprite and recycleSprite. Settings, statistics, high scores and a saved board
 * live in the prefs table, which loadSaveFile and writeSaveFile store as a small binary file.
 * initSurface must run before update or draw, because it creates the renderer, random source,
 * sprite pool and prefs.
 */
package com.lormelix.jewelsfreenew;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class JewelsGame
{
    /**
     * Screen size passed to initSurface; draw uses it for the full-screen scissor rectangles.
     */
    int screenWidth;
    int screenHeight;

    private int selectedCol; // grid column of the selected jewel
    private int selectedRow; // grid row of the selected jewel
    private GemSprite selectedTile; // selected jewel sprite
    private GemSprite swapTile; // jewel the selection is swapped with

    int boardX; // x position of game board
    int boardY; // y position of game board

    /**
     * Set by trySwap when a swap with a neighbour starts and cleared by resetInput; while set,
     * drag distances cannot start another swap in the player state.
     */
    private boolean swapPending;
    /**
     * Set once when the level clock passes levelDuration; explodeBoard then clears every cell, and
     * the explode state fades the board out and shows the results instead of refilling.
     */
    private boolean timeUp;
    /**
     * Head of the singly linked list, through next, of sprites in use; obtainSprite pushes onto
     * the front and recycleSprite unlinks.
     */
    private GemSprite activeSprites;
    /**
     * Head of the list of recycled sprites; obtainSprite takes from here before it advances
     * poolIndex into tilePool.
     */
    private GemSprite freeSprites;

    private Random random;
    /**
     * Obtained in the constructor; used for 100 ms pulses only when the iVIBRATION preference is
     * 1.
     */
    private Vibrator vibrator;
    /**
     * Incremented at the end of every update call; drives looping frames such as frameCount / 2 %
     * 42 and the jewel shake on every fourth frame.
     */
    int frameCount;
    int gameMode; // 1 = timed mode

    /**
     * Replaced on each draw call so drawing helpers use the current GL context.
     */
    private GL10 gl;

    boolean surfaceReady; // surface creation flag

    /**
     * Keys starting with "i" hold Integer values and keys starting with "s" hold String values;
     * writeSaveFile stores values only for these two prefixes.
     */
    Hashtable prefs;

    int matchThreeCount; // counts 3, 4, 5 matches in one level
    int matchFourCount;
    int matchFiveCount;
    /**
     * Jokers spent in the current level; a level finished with zero earns a 50% larger coin bonus
     * in updateSprites.
     */
    int jokersUsed;
    /**
     * Holds the uptime at which the level began, pushed forward while the game is paused;
     * collectStats turns it into a duration.
     */
    long levelElapsed;
    /**
     * Lifetime statistics, loaded from and saved under the iSTAT_ keys; collectStats adds each
     * finished level's counters to them.
     */
    int statTime;
    int statGo3;
    int statGo4;
    int statGo5;
    int statJokers;
    int statCombos;
    int statScore;
    int statJewels;
    /**
     * Jewels removed by runs and special jewels in the current game; added to statJewels by
     * collectStats and then reset.
     */
    private int jewelsCollected;

    /**
     * Taken from the renderer in initSurface; every sound effect and music track goes through it.
     */
    SoundManager soundManager;
    /**
     * Volumes stored as iMUSIC_VOL and iFX_VOL; resetSaveData sets both to 100.
     */
    int musicVolume;
    int fxVolume;

    // offsets (along the pair, across the pair) of cells that can complete a pair by one swap
    private int swapDirections[][] =
    {
            {-2, 0},
            {3, 0},
            {-1, -1},
            {2, -1},
            {-1, 1},
            {2, 1}
    };

    /**
     * Row n lists n + 1 x,y coordinate pairs, zero-padded to eight values.
     */
    final int [][] slotPositions =
    {
            {67, 222, 0, 0, 0, 0, 0, 0},
            {38, 221, 98, 221, 0, 0, 0, 0},
            {67, 197, 37, 250, 97, 250, 0, 0},
            {36, 196, 96, 196, 36, 249, 96, 249}
    };

    /**
     * Set from outside together with touchX and touchY; updateState or resetInput clears it once
     * the touch is handled.
     */
    boolean touchPending;
    int touchX, touchY;
    /**
     * Current pointer position; the joker state tracks it to highlight a target cell, and in the
     * menu phase it goes to the renderer's handleTouch.
     */
    int pointerX;
    int pointerY;
    /**
     * In the joker state, true once the pointer or a touch has found a board cell; resetInput uses
     * it to leave the joker state when the target leaves the board.
     */
    private boolean dragStarted;

    /**
     * Holds one of the STATE_ constants below; updateState switches on it every game frame.
     */
    int boardState;
    /**
     * PLAYER waits for input, DROP waits for falling jewels, SWAP for the swap animation, EXPLODE
     * for the board to clear, FREEZE aims a joker, and SCREEN_CLEAR waits for jewels flying to a
     * special jewel.
     */
    private final static int STATE_PLAYER  = 0;
    private final static int STATE_DROP    = 1;
    private final static int STATE_SWAP    = 2;
    private final static int STATE_EXPLODE = 3;
    private final static int STATE_FREEZE  = 4;
    private final static int STATE_SCREEN_CLEAR  = 5;

    /**
     * True while the two jewels of a swap that made no match are animating back to their cells.
     */
    private boolean swapReverting;
    private int hintCol; // column for visible hint (STATE_PLAYER)
    private int hintRow; // row for visible hint (STATE_PLAYER)
    /**
     * Set each frame in update only while the hint is due, that is between 10 and 13 seconds after
     * hintStartTime.
     */
    private boolean hintVisible;
    /**
     * Makes the hint sound play once each time the hint appears; draw sets it again whenever the
     * hint is hidden.
     */
    private boolean hintSoundPending;
    private int tileCapacityX = 25;
    private int tileCapacityY = 25;
    /**
     * Filled with 128 sprites in initSurface; obtainSprite hands them out in order when no
     * recycled sprite is free.
     */
    private GemSprite tilePool[] = new GemSprite[128];
    /**
     * Next unused entry of tilePool; clearSprites sets it back to 0.
     */
    private int poolIndex;

    /**
     * 0 runs the game logic, 1 hands input and drawing of menus to the renderer; initSurface
     * starts in 1.
     */
    int phase;

    /**
     * Used for resources, the vibrator, file access and music playback.
     */
    Context context;
    Activity activity;
    /**
     * Receives the Integer codes sent by postMessage.
     */
    private Handler handler;

    /**
     * Uptime of the previous and current frame in milliseconds; their difference pauses the level
     * clock while the board fades in or a menu is shown.
     */
    private long previousFrameTime;
    long currentTime;

    float shakeOffsetX, shakeOffsetY;
    float touchXOffset;
    /**
     * Board cell the joker would clear, or -1 in either coordinate when the pointer is off the
     * board.
     */
    private int dragCol;
    private int dragRow;

    private boolean warningActive; // set while the time warning shakes the jewels

    /**
     * Bonus sprite of kind 12 made by createBonusSprite; the explode state waits until its timer
     * is 96 before finishing a level.
     */
    private GemSprite bonusFish;

    /**
     * Drag distance since the touch went down, set from outside; 25 pixels in any direction swaps
     * the selected jewel with that neighbour.
     */
    int dragDeltaX, dragDeltaY;

    private Resources resources;

    private int taskColors[] = new int[4]; // task jewel colors
    private int taskMatched[] = new int[4]; // task jewels already collected
    private int taskPending[] = new int[4]; // task jewels on their way to the task bar
    /**
     * Pixel step between icons of each task row, from initTaskBar; at most 20.
     */
    private int taskSpacing[] = new int[4];
    /**
     * Alpha of each task icon, row by task and column by icon, so a task can show up to 10 icons;
     * updateTaskGlow moves each value by 0.05 per draw.
     */
    private float taskGlow[][] = new float[4][10];

    /**
     * Row is the level and column the coin slot; the entry is added to comboTimers[slot] >> 2 to
     * pick the slot's HUD frame.
     */
    private int comboFrameOffsets[][] =
    {
            {123, 0, 0, 0},
            {109, 116, 0, 0},
            {102, 95, 88, 0},
            {81, 74, 67, 60}
    };

    private boolean taskCompleted; // tells the game to check, after the glow has faded, if the next task starts
    /**
     * Column of the last jewel sent to the task bar, kept between 1 and 6; a coin earned by
     * finishing a task round starts its search for a landing column here.
     */
    private int spawnTargetCol;
    /**
     * Eases toward 2 in the joker state and back toward 1 otherwise; it scales the active joker
     * icon and dims the others.
     */
    private float pulse;

    /**
     * Fade-in of the board from 0 to 1 in steps of 0.02 per frame; while it is below 1 the level
     * clock is held.
     */
    private float boardAlpha;
    /**
     * Top-row column where a coin in flight will land, or -1 when none is in flight; saveGame
     * places the coin there if the game is saved mid-flight.
     */
    private int spawnColumn;

    /**
     * Progress bar offset as drawn; it follows the real progress by an eighth of the gap per
     * frame, at most one pixel.
     */
    private float progressDisplay;
    /**
     * Last sprite sent flying toward a special jewel; the screen-clear state waits until its index
     * becomes 1 before dropping tiles.
     */
    private GemSprite explodingSprite;
    /**
     * Zero-based level; modes other than timed and score index the task tables and allowedGems
     * with it, and it also sets how many coins finish a level (level + 1).
     */
    int level;
    /**
     * Jokers available; one is earned by finishing the extra task round of a level and one is
     * spent per column-and-row clear.
     */
    private int jokers;
    /**
     * Score at the previous frame; update adds score - lastScore to statScore so the lifetime
     * total grows with every point.
     */
    private int lastScore;
    int score;
    /**
     * Alpha applied to the board and sprites; eases up toward 1 in game frames and down toward 0
     * on some menu screens.
     */
    private float fadeAlpha;
    private float levelFade;
    private int taskGoal; // number of tasks for this level
    private int taskProgress; // number of tasks completed
    /**
     * Coins that have reached the HUD; once it exceeds level the level is won. For example level 1
     * needs 2 coins.
     */
    private int coinsCollected;
    /**
     * Coins flying to the HUD; a touch is ignored while coinsCollected + coinsPending exceeds
     * level.
     */
    private int coinsPending;
    /**
     * Horizontal offsets of the HUD target for the first, second, third and fourth coin in flight.
     */
    private int scoreOffsets[] = { 0, 40, -40, 80 };

    /**
     * The level clock is currentTime - levelStartTime; moving this value forward pauses the clock
     * or gives time back, and timed mode starts it 30 seconds in the past.
     */
    private long levelStartTime;
    /**
     * Length of the level clock: 60 seconds in timed mode, 240 seconds otherwise.
     */
    private long levelDuration;
    float hintStartTime; // time, when hint timing started

    /**
     * Score needed to finish the level in mode 3, from computeTargetScore; taskScoreBase is the
     * score at the empty end of the progress bar.
     */
    private int targetScore;
    private int taskScoreBase;

    /**
     * Runs found by cascades since the last swap began; statCombos keeps the highest count.
     */
    private int comboCount;
    /**
     * Animation counter of each coin slot: 0 while empty, 4 when a coin arrives, then rising by
     * one per frame to a cap of 27.
     */
    private int comboTimers[] = new int[4];
    /**
     * Score factor starting at 1; in timed mode it rises by one each time bonus time overflows the
     * clock, up to 9.
     */
    private int multiplier;
    /**
     * Time bonus factor for each multiplier value; entry multiplier - 1 is used, so later timed
     * levels earn less time per jewel.
     */
    private float multiplierScale[] = {1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f};
    /**
     * Jewels needed per task, indexed [level][task round][task]; a 0 ends the round's task list,
     * and level n has n + 2 rounds to match updateTaskGoal.
     */
    private int taskCountTable[][][] = {
            {{6, 8, 10, 0}, {6, 6, 6, 0}},
            {{6, 6, 8, 0}, {9, 9, 9, 0}, {6, 9, 9, 0}},
            {{6, 6, 6, 0}, {6, 8, 6, 0}, {4, 8, 6, 4}, {6, 6, 9, 0}},
            {{4, 6, 6, 6}, {6, 6, 6, 8}, {4, 8, 8, 6}, {4, 6, 9, 9}, {6, 6, 6, 6}}
    };
    /**
     * Same layout for timed mode, where taskGoal is level + 1 capped at 5, so level n has min(n +
     * 1, 5) rounds.
     */
    private int timerTaskTable[][][] = {
            {{6, 6, 6, 0}},
            {{6, 6, 8, 0}, {6, 8, 8, 0}},
            {{6, 9, 6, 0}, {6, 6, 6, 0}, {6, 8, 6, 0}},
            {{4, 4, 4, 0}, {7, 8, 9, 0}, {9, 9, 9, 0}, {7, 7, 7, 0}},
            {{7, 7, 7, 0}, {6, 8, 6, 0}, {9, 6, 9, 0}, {6, 6, 6, 0}, {9, 9, 9, 0}},
            {{10, 4, 10, 0}, {6, 8, 6, 0}, {9, 6, 9, 0}, {6, 6, 6, 0}, {9, 9, 9, 0}},
            {{9, 9, 9, 0}, {6, 10, 8, 0}, {9, 6, 9, 0}, {10, 4, 4, 0}, {6, 6, 6, 0}},
            {{9, 8, 7, 0}, {8, 8, 8, 0}, {6, 6, 6, 0}, {10, 6, 6, 0}, {10, 6, 4, 0}},
            {{6, 6, 6, 0}, {6, 8, 6, 0}, {9, 8, 9, 0}, {4, 6, 9, 0}, {10, 10, 10, 0}}
    };
    /**
     * Which of the seven jewel kinds randomGem may return, indexed [set][kind]; the set is the
     * level outside timed and score modes and 2 in them.
     */
    private boolean allowedGems[][] = {
            {true, false, true, false, true, true, true},
            {true, true, true, false, true, true, true},
            {true, false, true, true, true, true, true},
            {true, true, true, true, true, true, true}
    };

    FloatBuffer selectionColors; // colors of the selection quad
    /**
     * Phase counter for the pulsing selection colour; setting it to 0 restarts the pulse.
     */
    int wobbleTick;

    /**
     * Created in initSurface; owns sprite sheets, fonts, menus and the sound manager used here.
     */
    MenuRenderer renderer;

    private GemSprite[][] grid = new GemSprite[8][8]; // sprites of grid

    private int taskCount; // number of tasks for this level

    /**
     * Set by updateTiles when any cell is falling (state 1) or exploding (state 9); the drop and
     * explode states wait until it is false.
     */
    private boolean animating;

    /**
     * Constructor.
     */
    public JewelsGame(Activity activity, Context context, Handler handler)
    {
        // Only references are kept here; everything that needs GL, the renderer or the save data
        // waits for initSurface.
        this.activity = activity;
        this.context = context;

        resources = context.getResources();

        vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
        this.handler = handler;
        surfaceReady = false;
    }

    public final void initSurface(GL10 gl, int screenWidth, int screenHeight)
    {
        this.gl = gl;

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        surfaceReady = true;
        random = new Random(System.currentTimeMillis());

        // The renderer must exist before loadSaveFile, because resetSaveData writes
        // renderer.unlockBits.
        renderer = new MenuRenderer(this, gl);
        soundManager = renderer.soundPlayer;

        // Sixteen floats are one RGBA colour for each of four vertices; updateWobble refills them
        // every game frame.
        selectionColors = MenuRenderer.toFloatBuffer(new float[4 * 4]);

        // The game starts in the menu phase; a new or continued game moves it to 0.
        phase = 1;

        resetInput();

        // The pool must be filled before any obtainSprite call, since obtainSprite takes entries
        // from it without creating new ones.
        for (int i = 0; i < 128; i++)
        {
            tilePool[i] = new GemSprite(this);
        }

        frameCount = 0;
        gameMode = 0;
        loadSaveFile();
        boardY = ((screenHeight - 320) / 2);
        // The board is 8 cells of 40 pixels, 320 pixels square, from this origin; rowToY and
        // columnToX give cell centres relative to it.
        boardX = 158;
        boardY = 0;
    }

    final String getPlayerName()
    {
        // A missing or empty name is stored back as an empty string, and "ANONYMOUS" is returned
        // only for display.
        String name = (String) prefs.get("sPNAME");
        if ((name == null) || (name.length() == 0))
        {
            setPlayerName("");
            name = "ANONYMOUS";
        }
        return name;
    }

    public final void postMessage(int code)
    {
        // The code travels as an Integer in Message.obj and is handled on the thread of the
        // handler given to the constructor.
        Message msg = new Message();
        msg.obj = new Integer(code);
        handler.sendMessage(msg);
    }

    private boolean findMatches(boolean addCombos)
    {
        // Scans rows, then columns, for runs of three or more of a kind below 7, scores them,
        // marks them for removal and places power and special jewels; returns whether any run was
        // found. As a side effect it leaves hintCol and hintRow at one cell whose swap makes a
        // run, or hintCol at -1 when it finds none.
        hintCol = -1;
        int highestStreak = 0;
        boolean foundMatch = false;
        int threeKind = -1;
        // horizontal matches
        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                // inMatch is cleared only by this row pass, so a jewel in both a horizontal and a
                // vertical run keeps the mark from the row.
                grid[col][row].inMatch = false;
            }
            int col = 0;
            // col jumps by each run's length, so every run is seen once; for kinds A A A B the
            // first pass finds a run of 3 at col 0 and the next starts at col 3. The loop stops at
            // col 7 because a run needs a neighbour.
            do
            {
                GemSprite currentJewel = grid[col][row];
                GemSprite nextJewel = grid[col + 1][row];

                int streak = 1;
                // Coins (7), special jewels (8) and higher kinds never start a run; otherwise the
                // run grows while the next cell has the same kind.
                if (currentJewel.kind < 7)
                {
                    while (currentJewel.kind == nextJewel.kind)
                    {
                        streak++;
                        // Stops at the board edge: a run from col 5 to col 7 ends with streak 3
                        // because col + 3 reaches 8.
                        if (col + streak >= 8)
                        {
                            break;
                        }
                        nextJewel = grid[col + streak][row];
                    }
                }
                if (streak >= 3)
                {
                    jewelsCollected += streak;
                    if (addCombos)
                    {
                        comboCount++;
                        if (comboCount > statCombos)
                        {
                            statCombos = comboCount;
                        }
                    }

                    if (gameMode == 1)
                    {
                        // In timed mode every run buys clock time in proportion to its length.
                        addTimeBonus(streak);
                    }
                    if (streak > highestStreak)
                    {
                        highestStreak = streak;
                    }

                    if (streak == 3)
                    {
                        score += multiplier * 50;
                        // Remembers the kind of the last horizontal three; the column pass below
                        // turns a swapped jewel in a vertical three of that kind into a power
                        // jewel.
                        threeKind = grid[col][row].kind;
                        matchThreeCount++;
                    }

                    // Makes sure a horizontal four gives the third jewel the power only when no
                    // swapped jewel in the run took it first.
                    boolean placedPower = false;

                    for (int streakOffset = 0; streakOffset < streak; streakOffset++)
                    {
                        GemSprite jewel = grid[col + streakOffset][row];
                        jewel.inMatch = true;

                        if (jewel.powered) // detonate existing power jewels
                        {
                            // A power jewel caught in a run detonates its 3x3 neighbourhood
                            // instead of being replaced.
                            clearCascade(col + streakOffset, row);
                        }
                        else if (streak > 3)
                        {
                            // a swapped jewel, or else the third one, becomes the power jewel
                            if (streak == 4 && (jewel == selectedTile || jewel == swapTile
                                    || (streakOffset == 2 && !placedPower)))
                            {
                                placedPower = true;
                                jewel.powered = true;
                                jewel.anim2 = 0;
                                jewel.anim = 0;
                                score += multiplier * 100;
                                matchFourCount++;
                            }
                            else if (streak == 5 && streakOffset == 2)
                            {
                                // A run of five turns its middle jewel into a special jewel and
                                // destroys the other four.
                                makeSpecialTile(jewel, false);
                            }
                            else
                            {
                                jewel.destroy = true;
                            }
                        }
                        else
                        {
                            jewel.destroy = true;
                        }
                    }
                    foundMatch = true;
                }
                else if (streak == 2 && hintCol == -1)
                {
                    // Looks for the third jewel of a pair: for a pair at cols 3 and 4 of row 5 it
                    // checks (1,5), (6,5), (2,4), (5,4), (2,6) and (5,6). A matching jewel at
                    // (6,5) can move left into col 5 and complete three.
                    for (int dir = 0; dir < 6 && hintCol == -1; dir++)
                    {
                        int checkCol = swapDirections[dir][0] + col;
                        if (checkCol >= 0 && checkCol < 8)
                        {
                            int checkRow = swapDirections[dir][1] + row;
                            if (checkRow >= 0 && checkRow < 8 && grid[checkCol][checkRow].kind == currentJewel.kind)
                            {
                                hintCol = checkCol;
                                hintRow = checkRow;
                            }
                        }
                    }
                }
                // Skips past the whole run or pair.
                col += streak;
            }
            while (col < 7);
        }

        // vertical matches
        boolean placedPower = false;
        // placedPower is shared by every column, so once one vertical four has placed a power
        // jewel, later fours in this pass give the power only to a swapped jewel.
        for (int col = 0; col < 8; col++)
        {
            int row = 0;
            do
            {
                GemSprite currentJewel = grid[col][row];
                GemSprite nextJewel = grid[col][row + 1];

                int streak = 1;
                if (currentJewel.kind < 7)
                {
                    while (currentJewel.kind == nextJewel.kind)
                    {
                        streak++;
                        if (row + streak >= 8)
                        {
                            break;
                        }
                        nextJewel = grid[col][row + streak];
                    }
                }
                if (streak >= 3)
                {
                    jewelsCollected += streak;
                    if (addCombos)
                    {
                        comboCount++;
                        if (comboCount > statCombos)
                        {
                            statCombos = comboCount;
                        }
                    }

                    if (gameMode == 1)
                    {
                        addTimeBonus(streak);
                    }
                    if (streak > highestStreak)
                    {
                        highestStreak = streak;
                    }
                    if (streak == 3)
                    {
                        score += multiplier * 50;
                        matchThreeCount++;
                    }
                    for (int streakOffset = 0; streakOffset < streak; streakOffset++)
                    {
                        GemSprite jewel = grid[col][row + streakOffset];
                        jewel.inMatch = true;

                        if (jewel.powered)
                        {
                            clearCascade(col, row + streakOffset);
                        }
                        else if (streak == 5)
                        {
                            if (streakOffset == 2)
                            {
                                makeSpecialTile(jewel, false);
                            }
                            else
                            {
                                jewel.destroy = true;
                            }
                        }
                        else if (jewel != selectedTile && jewel != swapTile && (streak != 4 || streakOffset != 2 || placedPower))
                        {
                            // Any jewel that is neither swapped nor the free third jewel of a four
                            // is destroyed; only those two kinds of jewel reach the branches
                            // below.
                            jewel.destroy = true;
                        }
                        else if (streak == 3)
                        {
                            // crossing a horizontal three of the same kind makes a power jewel
                            if (threeKind == jewel.kind)
                            {
                                // The crossing jewel stays on the board as a power jewel, and
                                // highestStreak becomes 4 so the four sound plays.
                                jewel.powered = true;
                                jewel.anim2 = 0;
                                jewel.anim = 0;
                                jewel.destroy = false;
                                highestStreak = 4;
                            }
                            else
                            {
                                jewel.destroy = true;
                            }
                        }
                        else if (streak == 4)
                        {
                            // A swapped jewel, or the third jewel if none is placed yet, becomes
                            // the power jewel of a vertical four.
                            placedPower = true;
                            jewel.powered = true;
                            jewel.anim2 = 0;
                            jewel.anim = 0;
                            score += multiplier * 100;
                            matchFourCount++;
                        }
                        else
                        {
                            jewel.destroy = true;
                        }
                    }
                    foundMatch = true;
                }
                else if (streak == 2 && hintCol == -1)
                {
                    for (int dir = 0; dir < 6 && hintCol == -1; dir++)
                    {
                        // The same pair offsets as the row pass with their axes swapped, so they
                        // point along the column.
                        int checkCol = swapDirections[dir][1] + col;
                        if (checkCol >= 0 && checkCol < 8)
                        {
                            int checkRow = swapDirections[dir][0] + row;
                            if (checkRow >= 0 && checkRow < 8 && grid[checkCol][checkRow].kind == currentJewel.kind)
                            {
                                hintCol = checkCol;
                                hintRow = checkRow;
                            }
                        }
                    }
                }
                row += streak;
            }
            while (row < 7);
        }

        // gaps: two equal jewels with one cell between them (horizontal)
        if (hintCol == -1)
        {
            // Finds A _ A in a row where an A sits just above or below the gap; moving it into the
            // gap makes three.
            for (int row = 0; row < 8 && hintCol == -1; row++)
            {
                for (int col = 0; col < 6 && hintCol == -1; col++)
                {
                    GemSprite first = grid[col][row];
                    GemSprite third = grid[col + 2][row];
                    if (first.kind == third.kind && first.kind < 7)
                    {
                        int middle = col + 1;
                        if (row > 0)
                        {
                            if (first.kind == grid[middle][row - 1].kind)
                            {
                                hintCol = middle;
                                hintRow = row - 1;
                            }
                        }
                        if (row < 7)
                        {
                            if (first.kind == grid[middle][row + 1].kind)
                            {
                                hintCol = middle;
                                hintRow = row + 1;
                            }
                        }
                    }
                }
            }
        }

        // gaps: two equal jewels with one cell between them (vertical)
        if (hintCol == -1)
        {
            // Finds A over _ over A in a column where an A sits just left or right of the gap.
            for (int col = 0; col < 8 && hintCol == -1; col++)
            {
                for (int row = 0; row < 6 && hintCol == -1; row++)
                {
                    GemSprite first = grid[col][row];
                    GemSprite third = grid[col][row + 2];
                    if (first.kind == third.kind && first.kind < 7)
                    {
                        int middle = row + 1;
                        if (col > 0)
                        {
                            if (first.kind == grid[col - 1][middle].kind)
                            {
                                hintCol = col - 1;
                                hintRow = middle;
                            }
                        }
                        if (col < 7)
                        {
                            if (first.kind == grid[col + 1][middle].kind)
                            {
                                hintCol = col + 1;
                                hintRow = middle;
                            }
                        }
                    }
                }
            }
        }

        if (highestStreak != 0)
        {
            // Plays one effect for the longest run of this scan: index 6 for three, 7 for four, 8
            // for five.
            soundManager.playEffect(highestStreak + 6 - 3);
        }
        return foundMatch;
    }

    private void refillGrid(boolean all)
    {
        // Rows drop in with delays of 32, 28 and so on down to 4, so lower rows get the shorter
        // delay.
        int delay = 32;
        boardState = STATE_DROP;
        do
        {
            for (int row = 0; row < 8; row++)
            {
                for (int col = 0; col < 8; col++)
                {
                    // Cells are created on the first fill; later fills reuse the same objects.
                    if (grid[col][row] == null)
                    {
                        grid[col][row] = new GemSprite(this);
                    }
                    GemSprite tempGem = grid[col][row];
                    // A partial refill keeps coins, special jewels and higher kinds in place and
                    // redraws only the ordinary jewels.
                    if (all || tempGem.kind < 7)
                    {
                        // pick a kind that does not form a match
                        boolean validSpot;
                        int gem;
                        do
                        {
                            gem = randomGem();
                            validSpot = true;

                            // The kind is redrawn while it would make three with the two cells
                            // above or the two to the left; cells below and right are not filled
                            // yet.
                            if ((row > 1) && (gem == grid[col][row - 1].kind) && (gem == grid[col][row - 2].kind))
                            {
                                validSpot = false;
                            }
                            if (validSpot && (col > 1) && (gem == grid[col - 1][row].kind) && (gem == grid[col - 2][row].kind))
                            {
                                validSpot = false;
                            }
                        }
                        while (!validSpot);
                        int pixelX = (40 * col) + 20 + boardX;
                        int pixelY = (40 * row) + 20 + boardY;
                        // Starts every new jewel 320 pixels above its cell so the whole board
                        // falls in.
                        int startOffsetY = -320 - boardY;
                        tempGem.setKind(gem, delay);
                        tempGem.x = pixelX;
                        tempGem.y = pixelY;
                        tempGem.offsetY = startOffsetY;
                        tempGem.offsetX = 0.0;
                        tempGem.state = 1;
                        tempGem.explodeTimer = -1;
                    }
                }
                delay -= 4;
            }
            // The whole fill repeats until findMatches finds a hint, so a new board always has a
            // move.
            findMatches(false);
        }
        while (hintCol == -1);
    }

    private float updateTaskGlow(int taskNumber, int idx)
    {
        // While the task still needs jewels and rounds remain, the icon's alpha rises by 0.05 per
        // call toward 1; otherwise it falls toward 0, which is what lets update see a finished
        // round fade out.
        if (taskMatched[taskNumber] != getTaskTarget(taskNumber) && taskProgress < taskGoal)
        {
            if (taskGlow[taskNumber][idx] < 1.0f)
            {
                taskGlow[taskNumber][idx] += 0.05f;
                if (taskGlow[taskNumber][idx] > 1.0f)
                {
                    taskGlow[taskNumber][idx] = 1.0f;
                }
            }
        }
        else
        {
            taskGlow[taskNumber][idx] -= 0.05;
            if (taskGlow[taskNumber][idx] < 0.0f)
            {
                taskGlow[taskNumber][idx] = 0.0f;
            }
        }
        return taskGlow[taskNumber][idx];
    }

    private int rowToY(int row)
    {
        // Centre y of a row: with boardY 0, row 3 gives 140.
        return (40 * row) + boardY + 20;
    }

    private int columnToX(int col)
    {
        // Centre x of a column: with boardX 158, column 3 gives 298.
        return (40 * col) + boardX + 20;
    }

    private void loadSaveFile()
    {
        try
        {
            // File layout: a two-byte little-endian entry count, then per entry a one-byte key
            // length and key bytes, followed by a four-byte little-endian int for "i" keys or a
            // three-byte little-endian length and the bytes for "s" keys.
            FileInputStream input = context.openFileInput("savedata.dic");
            if (input == null)
            {
                resetSaveData();
            }
            else
            {
                try (input)
                {
                    // Little-endian count: bytes 0x05 0x01 give 5 | 1 << 8 = 261.
                    int size = input.read() | input.read() << 8;
                    prefs = new Hashtable(size);
                    for (int index = 0; index < size; ++index)
                    {
                        byte keyBytes[] = new byte[input.read()];
                        input.read(keyBytes);
                        // Key and value strings use the platform default charset, the same one
                        // getBytes uses in writeSaveFile.
                        String key = new String(keyBytes);
                        if (key.startsWith("i"))
                        {
                            int value = input.read() | input.read() << 8 | input.read() << 16 | input.read() << 24;
                            prefs.put(key, new Integer(value));
                        }
                        else if (key.startsWith("s"))
                        {
                            byte valueBytes[] = new byte[input.read() | input.read() << 8 | input.read() << 16];
                            input.read(valueBytes);
                            String value = new String(valueBytes);
                            prefs.put(key, value);
                        }
                        else
                        {
                            Log.e("Unrecognized read key", key);
                        }
                    }
                }
                catch (Exception e)
                {
                }
                // A file without iVER 6 is thrown away, since getInt gives 0 for a missing key; a
                // matching version loads volumes and statistics into fields.
                if (6 == getInt("iVER"))
                {
                    musicVolume = getInt("iMUSIC_VOL");
                    fxVolume = getInt("iFX_VOL");
                    statGo3 = getInt("iSTAT_GO3");
                    statGo4 = getInt("iSTAT_GO4");
                    statGo5 = getInt("iSTAT_GO5");
                    statTime = getInt("iSTAT_TIME");
                    statJewels = getInt("iSTAT_JEWELS");
                    statJokers = getInt("iSTAT_JOKERS");
                    statScore = getInt("iSTAT_SCORE");
                    statCombos = getInt("iSTAT_COMBOS");
                }
                else
                {
                    resetSaveData();
                }
            }
        }
        catch (FileNotFoundException fileNotFoundException)
        {
            // A missing file is treated as a first start: defaults are set and written at once.
            resetSaveData();
            saveGame(false);
        }
    }

    private void writeSaveFile()
    {
        // Mode 0 is Context.MODE_PRIVATE, and the file is rewritten completely on each save.
        try (FileOutputStream output = context.openFileOutput("savedata.dic", 0))
        {
            // The count is written as two bytes, matching the reader.
            int size = prefs.size();
            output.write(size & 0xff);
            output.write(size >> 8 & 0xff);
            Enumeration keys = prefs.keys();
            while (keys.hasMoreElements())
            {
                Object keyObject = keys.nextElement();
                String key = keyObject.toString();
                byte[] keyBytes = key.getBytes();
                // The key length is written as one byte, matching the one-byte read in
                // loadSaveFile.
                output.write(keyBytes.length);
                output.write(keyBytes);
                if (key.startsWith("i"))
                {
                    int value = (Integer) prefs.get(keyObject);
                    output.write(value & 0xff);
                    output.write(value >> 8 & 0xff);
                    output.write(value >> 16 & 0xff);
                    output.write(value >> 24 & 0xff);
                    continue;
                }
                if (key.startsWith("s"))
                {
                    // The string length is stored in three bytes, matching the reader.
                    byte[] valueBytes = ((String) prefs.get(keyObject)).getBytes();
                    int length = valueBytes.length;
                    output.write(length & 0xff);
                    output.write(length >> 8 & 0xff);
                    output.write(length >> 16 & 0xff);
                    output.write(valueBytes);
                    continue;
                }
                Log.e("Unrecognized read key", key);
            }
        }
        catch (IOException e)
        {
            // A failed save is only logged; the in-memory prefs keep their values.
            Log.e("Save failed", e.toString());
        }
    }

    private void resetSaveData()
    {
        // Reuses the existing table when there is one, so the defaults replace every entry.
        if (prefs == null)
        {
            prefs = new Hashtable();
        }
        else
        {
            prefs.clear();
        }
        fxVolume = 100;
        musicVolume = 100;
        renderer.unlockBits = 0;
        // gameMode is used as the key suffix, so this writes iGAME_AVAILABLE0 to iGAME_AVAILABLE3;
        // it is set back to 0 below.
        for (int i = 0; i < 4; i++)
        {
            gameMode = i;
            putLevelBool("iGAME_AVAILABLE", false);
        }
        prefs.put("iVIBRATION", new Integer(0));
        prefs.put("iHAD_TUTORIAL", new Integer(0));
        prefs.put("iVER", new Integer(6));
        // High score tables are created for modes 0, 1 and 2, with ten ranks each, score 0 and an
        // empty name.
        for (int i = 0; i < 4; i++)
        {
            if (i != 3)
            {
                for (int j = 0; j < 10; j++)
                {
                    putHighScore(i, j, 0);
                    putHighScoreName(i, j, "");
                }
            }
        }
        statTime = statGo3 = statGo4 = statGo5 = statJokers = statCombos = statScore = statJewels = 0;
        gameMode = 0;
        setPlayerName("");
    }

    final boolean isVibrationOn()
    {
        // Vibration is on only when the stored value is exactly 1.
        return ((Integer) prefs.get("iVIBRATION")).intValue() == 1;
    }

    /**
     * Advances the coin slot animations of the current level; returns true
     * when the counter of the last slot reaches 26.
     */
    private boolean tickComboTimers()
    {
        boolean warn = false;
        // Only started slots, up to the one for the current level, advance: the last slot starts
        // at 4, reaches 26 after 22 frames and reports true on that frame only, then stays at 27.
        for (int i = 0; i <= level; i++)
        {
            if (comboTimers[i] > 0)
            {
                if (++comboTimers[i] > 27)
                {
                    comboTimers[i] = 27;
                }
                else if (comboTimers[i] == 26 && i == level)
                {
                    warn = true;
                }
            }
        }
        return warn;
    }

    /**
     * Spawn the bonus sprite (kind 12) left of the board.
     */
    private void createBonusSprite()
    {
        // The sprite comes from the pool, so it is also updated and drawn through the active list.
        bonusFish = obtainSprite();
        bonusFish.kind = 12;
        bonusFish.x = -27.0;
        bonusFish.y = 142.0;
        bonusFish.state = 0;
    }

    private void updateTaskGoal()
    {
        if (gameMode == 1)
        {
            // Timed mode has one more round per level up to 5, mode 3 has no tasks, and other
            // modes have level + 2 rounds, such as 3 at level 1.
            taskGoal = level + 1;
            if (taskGoal > 5)
            {
                taskGoal = 5;
            }
        }
        else if (gameMode == 3)
        {
            taskGoal = 0;
        }
        else
        {
            taskGoal = level + 2;
        }
    }

    private void computeTargetScore()
    {
        int i = 0;
        targetScore = 0;
        int step = 0;
        // Adds i * 3000 + (i + 1) * 1000 for each level up to this one: level 0 needs 1000, level
        // 1 needs 6000, level 2 needs 15000.
        for (; i <= level; i++)
        {
            step += 1000;
            targetScore += i * 3000 + step;
        }
        // The bar's empty end is the target minus (level + 1) * 1000: 0 at level 0 and 4000 at
        // level 1.
        taskScoreBase = targetScore - step;
    }

    private void addTimeBonus(float streak)
    {
        // Gives back scale * streak seconds: at multiplier 1 a run of three adds 3000 ms, at
        // multiplier 5 it adds 0.6 * 3 * 1000 = 1800 ms.
        levelStartTime += multiplierScale[multiplier - 1] * streak * 1000.0f;
        // If the bonus pushed the clock start past now, the timed level is won: the clock restarts
        // at 30 seconds elapsed, jewels flying to the old task bar switch to state 12, and a new
        // level with new tasks and a higher multiplier starts.
        if (levelStartTime > currentTime && multiplier < 9)
        {
            levelStartTime = currentTime - 30000L;
            for (GemSprite sprite = activeSprites; sprite != null; sprite = sprite.next)
            {
                if (sprite.state == 5)
                {
                    sprite.state = 12;
                }
            }
            level++;
            updateTaskGoal();
            taskProgress = 0;
            chooseTasks();
            multiplier++;
            if (bonusFish == null)
            {
                createBonusSprite();
            }
            soundManager.playEffect(20);
            playMusicForLevel();
        }
    }

    private void swapTiles(int colDelta, int rowDelta, int selectedDir, int swapDir)
    {
        // The four direction codes come in opposite pairs, so the two jewels slide toward each
        // other.
        selectedTile.startSwap(selectedDir);
        swapTile = grid[selectedCol + colDelta][selectedRow + rowDelta];
        swapTile.startSwap(swapDir);
        boardState = STATE_SWAP;
        // Clearing selectedCol stops the drag check in updateState from starting the same swap
        // again.
        selectedCol = -1;
    }

    private void replaceSprite(GemSprite oldSprite, GemSprite newSprite)
    {
        // Sparkles of kind 13 follow their target; dropTiles calls this when a special jewel's
        // content moves to another cell.
        for (GemSprite tempSprite = activeSprites; tempSprite != null; tempSprite = tempSprite.next)
        {
            if (tempSprite.kind == 13 && tempSprite.target == oldSprite)
            {
                tempSprite.target = newSprite;
            }
        }
    }

    private void makeSpecialTile(GemSprite gemTile, boolean levelReset)
    {
        gemTile.kind = 8;
        gemTile.frame = 366;
        gemTile.timer = 732;
        gemTile.destroy = false;
        gemTile.explodeTimer = -1;
        // A board restored from a save passes levelReset, so no score, statistics or state change
        // happens, but sparkles are still added.
        if (!levelReset)
        {
            gemTile.state = 0;
            score += multiplier * 250;
            matchFiveCount++;
        }

        // four sparkles circling the special jewel
        for (int i = 0; i < 4; i++)
        {
            GemSprite sparkleSprite = obtainSprite();
            sparkleSprite.kind = 13;
            sparkleSprite.target = gemTile;
            sparkleSprite.reset();
        }
    }

    private void putLevelInt(String key, int value)
    {
        // The mode number is appended: "iSCORE" in mode 2 is stored as "iSCORE2".
        prefs.put(key + gameMode, new Integer(value));
    }

    private void putLevelBool(String key, boolean value)
    {
        prefs.put(key + gameMode, new Integer(value ? 1 : 0));
    }

    private void spawnCoinEffect(GemSprite sprite)
    {
        // A coin gives back 20 seconds, but the clock start is clamped so elapsed time never drops
        // below zero.
        levelStartTime += 20000L;
        if (levelStartTime > currentTime)
        {
            levelStartTime = currentTime;
        }
        GemSprite trailSprite = obtainSprite();
        trailSprite.kind = 7;
        // The index is the coin's slot, counting coins already collected and those still in
        // flight.
        trailSprite.index = coinsCollected + coinsPending;
        trailSprite.phase = 0;
        trailSprite.x = sprite.x + sprite.offsetX;
        trailSprite.y = sprite.y + sprite.offsetY;
        // The offsets hold the start point of the trail while x and y move toward the target.
        trailSprite.offsetX = trailSprite.x;
        trailSprite.offsetY = trailSprite.y;
        trailSprite.targetX = boardX + 160;
        // The first coin in flight aims 160 pixels right of the board origin, the second 40
        // further right, the third 40 left and the fourth 80 right.
        trailSprite.targetX += scoreOffsets[coinsPending];
        trailSprite.targetY = rowToY(2);
        trailSprite.state = 7;
        trailSprite.counter = 0;
        trailSprite.frame = 0;
        coinsPending++;
        soundManager.playEffect(19);
        // Collecting a coin also stops a running time warning.
        stopTimeWarning();
    }

    private void putInt(String key, int value)
    {
        prefs.put(key, new Integer(value));
    }

    private int getTaskTarget(int taskNum)
    {
        if (gameMode == 1)
        {
            // Tables are indexed by level, task round and task, so callers must keep taskProgress
            // below taskGoal; mode 3 has no tasks and always gets 0.
            return timerTaskTable[level][taskProgress][taskNum];
        }
        else if (gameMode == 3)
        {
            return 0;
        }
        else
        {
            return taskCountTable[level][taskProgress][taskNum];
        }
    }

    private int getLevelInt(String key)
    {
        // Reads the value stored under the key with the mode number appended.
        return (Integer) prefs.get(key + gameMode);
    }

    private void trySwap(int col, int row)
    {
        swapTile = null;
        swapReverting = false;
        // A new swap restarts the cascade count.
        comboCount = 0;

        // Only the four orthogonal neighbours swap: with the selection at (3,4), a touch on (3,3)
        // gives row + 1 == selectedRow and swaps upward.
        if (selectedCol == col)
        {
            if (row + 1 == selectedRow)
            {
                swapTiles(0, -1, 0, 2);
            }
            else if (row - 1 == selectedRow)
            {
                swapTiles(0, 1, 2, 0);
            }
        }
        else if (selectedRow == row)
        {
            if (col + 1 == selectedCol)
            {
                swapTiles(-1, 0, 1, 3);
            }
            else if (col - 1 == selectedCol)
            {
                swapTiles(1, 0, 3, 1);
            }
        }
        if (swapTile == null)
        {
            // A touch on a cell that is not a neighbour clears the selection, so updateState can
            // select the touched cell instead.
            selectedTile = null;
        }
        else
        {
            swapPending = true;
        }
    }

    private int getInt(String key)
    {
        Integer value = (Integer) prefs.get(key);
        // A missing key reads as 0.
        return value == null ? 0 : value.intValue();
    }

    /**
     * Detonates a power jewel: marks the surrounding 3x3 jewels for destruction.
     */
    private void clearCascade(int column, int row)
    {
        // Clearing powered first stops the recursion from detonating this jewel again. Cells whose
        // explodeTimer is 0 or more are already exploding and are skipped, which also ends chains.
        grid[column][row].powered = false;
        // Plays one sound and one vibration per detonation, not one per jewel.
        boolean soundPlayed = false;
        for (int dy = -1; dy < 2; dy++)
        {
            for (int dx = -1; dx < 2; dx++)
            {
                int col = column + dx;
                int row2 = row + dy;
                if (col >= 0 && col < 8 && row2 >= 0 && row2 < 8)
                {
                    GemSprite tile = grid[col][row2];
                    // Coins, special jewels and cells already exploding are left alone; a power
                    // jewel nearby is detonated before it is marked.
                    if (tile.explodeTimer == -1 && tile.kind < 7)
                    {
                        if (tile.powered)
                        {
                            clearCascade(col, row2);
                        }
                        tile.destroy = true;
                        tile.explodeTimer = 0; // timer for destruction animation
                        if (!soundPlayed)
                        {
                            soundManager.playEffect(4);
                            if (isVibrationOn())
                            {
                                vibrator.vibrate(100L);
                            }
                            soundPlayed = true;
                        }
                    }
                }
            }
        }
    }

    private void startGame()
    {
        // Sends code 13 to the handler before the game state is reset.
        postMessage(13);
        fadeAlpha = 1.0f;
        levelFade = 0.0f;
        multiplier = 1;
        jewelsCollected = 0;
        comboCount = 0;
        warningActive = false;
        level = 0;
        jokers = 0;
        score = 0;
        lastScore = 0;
        setupLevel();
        phase = 0;
        levelStartTime = currentTime;
        if (gameMode == 1)
        {
            // Timed mode starts with 30 seconds of a 60-second clock already used, leaving 30
            // seconds to play.
            levelStartTime -= 30000L;
        }
        timeUp = false;
        pulse = 1.0f;
        renderer.levelFinished = false;
        // Starting a new game marks the saved game of this mode as gone and writes the save file;
        // mode 3 keeps no saved game.
        if (gameMode != 3)
        {
            putLevelBool("iGAME_AVAILABLE", false);
            saveGame(false);
        }
        if (gameMode == 1)
        {
            levelDuration = 60000L;
        }
        else
        {
            levelDuration = 240000L;
        }
    }

    private void onLevelComplete()
    {
        // After the fourth level (index 3) a mode other than 3 ends with the final screen, and
        // only mode 2 enters the high score table.
        if (level == 3 && gameMode != 3)
        {
            if (gameMode == 2)
            {
                renderer.insertHighScore(score, 2);
                saveGame(false);
            }
            renderer.showScreen(4);
            soundManager.setMusicVolume(musicVolume);
            soundManager.playMusic(context, 5);
        }
        else
        {
            // Other levels record statistics and show the between-levels screen.
            collectStats();
            renderer.showScreen(5);
            renderer.beginSlideOut();
        }
    }

    private void explodeBoard()
    {
        boardState = STATE_EXPLODE;
        int delay = 0;
        // Explodes from the bottom row up, 4 ticks apart per row, so row 7 starts at once and row
        // 0 after 28 ticks.
        for (int row = 7; row >= 0; row--)
        {
            for (int col = 0; col < 8; col++)
            {
                GemSprite sprite = grid[col][row];
                // Coins, special jewels and higher kinds survive a reshuffle and are removed only
                // when the level is over by time, coins or target score.
                if (sprite.kind < 7 || timeUp || coinsCollected > level || gameMode == 3 && score >= targetScore)
                {
                    sprite.state = 9;
                    sprite.delay = delay;
                }
            }
            delay += 4;
        }
    }

    private void setupLevel()
    {
        // All sprites are dropped before the new board is filled, so no effect from the previous
        // level remains.
        clearSprites();
        refillGrid(true);
        resetInput();
        selectedTile = null;
        taskProgress = 0;
        coinsCollected = 0;
        coinsPending = 0;
        hintStartTime = currentTime;
        frameCount = 0;
        bonusFish = null;
        progressDisplay = 0.0f;
        hintSoundPending = true;
        matchThreeCount = 0;
        matchFourCount = 0;
        matchFiveCount = 0;
        jokersUsed = 0;
        levelElapsed = currentTime;
        spawnColumn = -1;
        for (int i = 0; i < 4; i++)
        {
            comboTimers[i] = 0;
        }
        // Mode 3 plays for a score target; other modes play task rounds.
        if (gameMode == 3)
        {
            computeTargetScore();
        }
        else
        {
            updateTaskGoal();
            chooseTasks();
        }
        soundManager.setMusicVolume(musicVolume);
        playMusicForLevel();
    }

    /**
     * Choose the necessary tasks for this level.
     */
    private void chooseTasks()
    {
        boolean[] taskChosen = new boolean[7];
        for (int i = 0; i < 7; i++)
        {
            taskChosen[i] = false;
        }
        for (int i = 0; i < 4; i++)
        {
            taskMatched[i] = 0;
            taskPending[i] = 0;
        }
        taskCompleted = false;
        taskCount = 0;
        for (;;)
        {
            // Draws random kinds until one not used yet in this round appears.
            int kind = randomGem();
            if (!taskChosen[kind])
            {
                taskChosen[kind] = true;
                taskColors[taskCount] = kind;

                // initTaskBar reads taskCount as the slot being filled, so it must run before the
                // increment.
                initTaskBar();

                taskCount++;
                // Stops after four tasks or at the first zero in the table: level 0, round 0 gives
                // three tasks of 6, 8 and 10 jewels.
                if (taskCount < 4 && getTaskTarget(taskCount) > 0)
                {
                    continue;
                }
                return;
            }
        }
    }

    private void updateTiles()
    {
        animating = false;
        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                GemSprite sprite = grid[col][row];
                sprite.update();
                if (sprite.explodeTimer >= 0)
                {
                    sprite.explodeTimer++;
                    // The explosion animation spans 38 ticks (frames 49 to 67 in drawBoard), then
                    // explodeTimer returns to -1.
                    if (sprite.explodeTimer == 38)
                    {
                        sprite.explodeTimer = -1;
                    }
                }
                // Any falling or exploding cell keeps the drop and explode states waiting.
                if (!animating && (sprite.state == 1 || sprite.state == 9))
                {
                    animating = true;
                }
            }
        }
    }

    private void updateState()
    {
        switch (boardState)
        {
            case STATE_PLAYER:
                // Touches wait while all coins needed for the level are collected or in flight.
                if (touchPending && coinsCollected + coinsPending <= level)
                {
                    int x = touchX - boardX;
                    int y = touchY - boardY;

                    if (x >= 0 && x < 320 && y >= 0 && y < 320)
                    {
                        // Cell from board pixels: x 95 gives column 2.
                        int col = x / 40;
                        int row = y / 40;

                        // The first touch selects; a second touch either swaps with a neighbour
                        // or, when trySwap rejects it, becomes the new selection.
                        if (selectedTile == null)
                        {
                            selectedCol = col;
                            selectedRow = row;
                            selectedTile = grid[col][row];
                            wobbleTick = 0;
                        }
                        else
                        {
                            trySwap(col, row);
                            if (selectedTile == null)
                            {
                                // The pulse restarts only when a different cell is selected.
                                if (selectedCol != col || selectedRow != row)
                                {
                                    wobbleTick = 0;
                                }
                                selectedCol = col;
                                selectedRow = row;
                                selectedTile = grid[col][row];
                            }
                        }
                    }
                    else
                    {
                        selectedTile = null;
                        // A touch outside the board drops the selection; one in the joker area, x
                        // 48 to 153 and y 265 to 319, enters the joker state if a joker is left.
                        int jokerX = touchX - 48;
                        // touch on the joker area starts joker mode
                        if (jokerX >= 0 && jokerX < 106 && jokers > 0)
                        {
                            int jokerY = touchY - 265;
                            if (jokerY >= 0 && jokerY < 55)
                            {
                                boardState = STATE_FREEZE;
                                dragCol = -1;
                                wobbleTick = 0;
                                dragStarted = false;
                                soundManager.playEffect(3);
                                soundManager.playEffect(14);
                            }
                        }
                    }
                    touchPending = false;
                    break;
                }
                // Without a touch, a drag of 25 pixels from the selected jewel swaps it with the
                // neighbour in that direction, if there is one.
                if (!swapPending && selectedCol != -1 && selectedTile != null)
                {
                    if (dragDeltaX >= 25 && selectedCol < 7)
                    {
                        trySwap(selectedCol + 1, selectedRow);
                        break;
                    }
                    if (dragDeltaX <= -25 && selectedCol > 0)
                    {
                        trySwap(selectedCol - 1, selectedRow);
                        break;
                    }
                    if (dragDeltaY >= 25 && selectedRow < 7)
                    {
                        trySwap(selectedCol, selectedRow + 1);
                        break;
                    }
                    if (dragDeltaY <= -25 && selectedRow > 0)
                    {
                        trySwap(selectedCol, selectedRow - 1);
                    }
                }
                break;

            case STATE_DROP:
                if (!animating)
                {
                    // Once everything has fallen, coins resting in the bottom row are taken and
                    // flown to the HUD.
                    boolean foundCoin = false;
                    for (int col = 0; col < 8; col++)
                    {
                        GemSprite tile = grid[col][7];
                        if (tile.kind == 7)
                        {
                            foundCoin = true;
                            tile.destroy = true;
                            spawnCoinEffect(tile);
                        }
                    }
                    // Cascades: new runs are removed again; this is the path where comboCount
                    // grows.
                    if (findMatches(true))
                    {
                        dropTiles();
                    }
                    else
                    {
                        // A removed coin leaves a gap, so the board drops again even without a
                        // run.
                        if (foundCoin)
                        {
                            dropTiles();
                            break;
                        }
                        // No move left: the board explodes and refills in the explode state.
                        if (hintCol == -1)
                        {
                            explodeBoard();
                            break;
                        }
                        boardState = STATE_PLAYER;
                        resetInput();
                    }
                }
                break;

            case STATE_SWAP:
            {
                // Proceeds once either swapped jewel has come to rest (state 0).
                if (selectedTile.state != 0 && swapTile.state != 0)
                {
                    break;
                }

                if (selectedTile.kind != 8 && swapTile.kind != 8)
                {
                    swapTile.copyFrom(selectedTile);
                    // The second arrival of a reverted swap ends it and restores the hint for the
                    // board shown.
                    if (swapReverting)
                    {
                        boardState = STATE_PLAYER;
                        selectedTile = null;
                        swapReverting = false;
                        findMatches(false); // sets the hint for the board shown
                        break;
                    }
                    // The swap's own runs are scanned without counting combos; the drop that
                    // follows counts the cascades.
                    if (findMatches(false))
                    {
                        boardState = STATE_PLAYER;
                        selectedTile = null;
                        dropTiles();
                        break;
                    }
                    // no match: swap back
                    soundManager.playEffect(5);
                    selectedTile.state = 2;
                    swapTile.state = 2;
                    swapReverting = true;
                    break;
                }

                // a special jewel removes all jewels of the other kind
                int selectedKind = selectedTile.kind;
                int kindToRemove = swapTile.kind;
                explodingSprite = null;
                soundManager.playEffect(17);
                boolean hitCoin;
                int scoreJewels;
                // Two special jewels swapped together only return the board to the player state.
                if (selectedKind != kindToRemove)
                {
                    GemSprite master;
                    if (selectedKind == 8)
                    {
                        master = selectedTile;
                        hitCoin = swapTile.kind == 7;
                    }
                    else
                    {
                        master = swapTile;
                        hitCoin = selectedTile.kind == 7;
                        kindToRemove = selectedKind;
                    }
                    // Sparkles of the special jewel that is used up move to state 3.
                    for (GemSprite sparkleSprite = activeSprites; sparkleSprite != null; sparkleSprite = sparkleSprite.next)
                    {
                        if (sparkleSprite.kind == 13 && sparkleSprite.target == master)
                        {
                            sparkleSprite.state = 3;
                        }
                    }
                    master.destroy = true;
                    scoreJewels = 0;
                    for (int row = 0; row < 8; row++)
                    {
                        for (int col = 0; col < 8; col++)
                        {
                            GemSprite scoreJewel = grid[col][row];
                            if (scoreJewel.kind == kindToRemove)
                            {
                                scoreJewel.powered = false;
                                scoreJewel.destroy = true;
                                scoreJewel.inMatch = true;
                                // Each coin of the chosen kind is collected at once and scores
                                // 1000.
                                if (scoreJewel.kind == 7)
                                {
                                    spawnCoinEffect(scoreJewel);
                                    score += 1000;
                                }
                                else
                                {
                                    scoreJewel.matched = true;

                                    explodingSprite = obtainSprite();
                                    explodingSprite.kind = scoreJewel.kind;
                                    explodingSprite.state = 4;
                                    explodingSprite.x = scoreJewel.x + scoreJewel.offsetX;
                                    explodingSprite.y = scoreJewel.y + scoreJewel.offsetY;
                                    explodingSprite.offsetX = explodingSprite.x;
                                    explodingSprite.offsetY = explodingSprite.y;
                                    // Each removed jewel gets a flying copy whose velocity is one
                                    // 25th of the way to the special jewel.
                                    explodingSprite.velocityX = (master.x - explodingSprite.x) / 25.0;
                                    explodingSprite.velocityY = (master.y - explodingSprite.y) / 25.0;
                                    explodingSprite.timer = 0;
                                    explodingSprite.index = 0;
                                    scoreJewels++;
                                }
                            }
                        }
                    }
                }
                else
                {
                    boardState = STATE_PLAYER;
                    hitCoin = false;
                    scoreJewels = 0;
                }

                // A coin hit drops the board at once; otherwise timed mode earns time for the
                // removed jewels.
                jewelsCollected += scoreJewels;
                if (hitCoin)
                {
                    dropTiles();
                }
                else if (gameMode == 1)
                {
                    addTimeBonus(scoreJewels);
                }
                if (explodingSprite != null)
                {
                    // If jewels are flying, the drop waits in the screen-clear state until the
                    // last one is done.
                    boardState = STATE_SCREEN_CLEAR;
                }
                selectedTile = null;
                break;
            }

            case STATE_EXPLODE:
                if (!animating)
                {
                    // After time is up, the board fades out by 0.02 per frame and the results
                    // screen appears when it reaches 0.
                    if (timeUp)
                    {
                        boardAlpha -= 0.02f;
                        if (boardAlpha < 0f)
                        {
                            boardAlpha = 0f;
                            renderer.saveScoreAndShowResults();
                            renderer.beginSlideOut();
                        }
                        break;
                    }
                    if (gameMode == 3 && score >= targetScore)
                    {
                        onLevelComplete();
                        break;
                    }
                    // With all coins collected, the level ends only when the bonus sprite's timer
                    // reaches 96.
                    if (coinsCollected > level)
                    {
                        if (bonusFish != null && bonusFish.timer == 96)
                        {
                            onLevelComplete();
                        }
                        break;
                    }
                    // Otherwise the explosion was a reshuffle, so ordinary jewels are redrawn
                    // while coins and special jewels stay.
                    refillGrid(false);
                }
                break;

            case STATE_FREEZE:
                if (touchPending)
                {
                    touchPending = false;
                    wobbleTick = 0;

                    // Cell under the pointer, or -1 when the pointer is left of or above the
                    // board.
                    int col = pointerX < boardX ? -1 : (pointerX - boardX) / 40;
                    int row = pointerY < boardY ? -1 : (pointerY - boardY) / 40;
                    soundManager.stopSound(14);
                    if (col >= 0 && col < 8 && row >= 0 && row < 8)
                    {
                        // The first touch on the board only sets the target; a second touch on the
                        // same cell fires the joker.
                        if (!dragStarted)
                        {
                            dragStarted = true;
                            dragCol = col;
                            dragRow = row;
                            break;
                        }
                        if (dragCol == col && dragRow == row)
                        {
                            boardState = STATE_PLAYER;
                            soundManager.playEffect(16);
                            // clear column and row
                            for (int idx = 0; idx < 8; idx++)
                            {
                                GemSprite tile = grid[dragCol][idx];
                                if (tile.kind < 7)
                                {
                                    tile.destroy = true;
                                    tile.explodeTimer = 0;
                                    tile.inMatch = false;
                                    if (tile.powered)
                                    {
                                        clearCascade(dragCol, idx);
                                    }
                                }
                            }
                            for (int idx2 = 0; idx2 < 8; idx2++)
                            {
                                GemSprite tile = grid[idx2][dragRow];
                                if (tile.kind < 7)
                                {
                                    tile.destroy = true;
                                    tile.explodeTimer = 0;
                                    tile.inMatch = false;
                                    if (tile.powered)
                                    {
                                        clearCascade(idx2, dragRow);
                                    }
                                }
                            }
                            dropTiles();
                            if (isVibrationOn())
                            {
                                vibrator.vibrate(100L);
                            }
                            jokersUsed++;
                            jokers--;
                            break;
                        }
                        // A touch on another cell cancels joker mode, and so does a touch off the
                        // board below.
                        soundManager.playEffect(3);
                        boardState = STATE_PLAYER;
                        break;
                    }
                    soundManager.playEffect(3);
                    boardState = STATE_PLAYER;
                    break;
                }
                // Without a touch the target follows the pointer, -1 when the pointer is off the
                // board.
                dragCol = pointerX - boardX;
                if (dragCol >= 0 && dragCol < 320)
                {
                    dragCol /= 40;
                }
                else
                {
                    dragCol = -1;
                }
                dragRow = pointerY - boardY;
                if (dragRow >= 0 && dragRow < 320)
                {
                    dragRow /= 40;
                }
                else
                {
                    dragRow = -1;
                }
                if (!dragStarted)
                {
                    dragStarted = dragCol != -1 && dragRow != -1;
                }
                break;

            case STATE_SCREEN_CLEAR:
                // index 1 on the last flying jewel means it has arrived, and the removed jewels
                // can drop.
                if (explodingSprite.index == 1)
                {
                    dropTiles();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Removes destroyed jewels, lets the jewels above fall down and fills
     * the columns from the top.
     */
    private void dropTiles()
    {
        boardState = STATE_DROP;
        for (int col = 0; col < 8; col++)
        {
            // Walks each column bottom-up; removed counts destroyed cells, and the loop ends once
            // row is above the part filled by shifted jewels.
            int removed = 0;
            int row = 7;
            boolean exploded = false;
            while (row >= removed)
            {
                GemSprite tile = grid[col][row];
                if (tile.destroy)
                {
                    // The cell is checked again after the shift because it now holds what was
                    // above, so two destroyed cells at rows 7 and 6 are both handled at row 7.
                    removed++;
                    // An explodeTimer of 0 means the jewel was hit by an explosion. The jewels
                    // above then fall with an upward kick of -5.
                    if (tile.explodeTimer == 0)
                    {
                        exploded = true;
                    }
                    GemSprite falling = null;
                    if (tile.kind < 7)
                    {
                        // The removed jewel leaves a falling copy at its last drawn position.
                        falling = obtainSprite();
                        falling.kind = tile.kind;
                        falling.x = tile.x;
                        falling.y = tile.y + tile.offsetY;
                        falling.state = 3;
                        falling.timer = 0;
                        // matched jewels needed by a task fly to the task bar
                        if (gameMode != 3 && tile.inMatch && taskProgress < taskGoal)
                        {
                            // Task rows are 21 pixels apart from y 42, so task 2 sits at y 84.
                            int taskY = 42;
                            for (int task = 0; task < taskCount; task++)
                            {
                                // A jewel flies to a task only while matched plus in-flight jewels
                                // are below the target.
                                if (falling.kind == taskColors[task] && taskMatched[task] + taskPending[task] < getTaskTarget(task))
                                {
                                    spawnTargetCol = (int) ((falling.x - boardX) / 40.0);
                                    if (spawnTargetCol == 0)
                                    {
                                        spawnTargetCol++;
                                    }
                                    else if (spawnTargetCol == 7)
                                    {
                                        spawnTargetCol--;
                                    }
                                    falling.state = 5;
                                    // Next free icon position: spacing 16 with 2 matched and 1 in
                                    // flight gives 16 + 16 * 3 = 64.
                                    float targetX = 16.0f + taskSpacing[task] * (taskMatched[task] + taskPending[task]);
                                    falling.targetX = targetX;
                                    falling.targetY = taskY;
                                    falling.offsetX = falling.x - targetX;
                                    falling.offsetY = falling.y - taskY;
                                    falling.counter = 0;
                                    falling.index = task;
                                    taskPending[task]++;
                                }
                                taskY += 21;
                            }
                        }
                    }
                    // The copy is discarded for explosions and jewels pulled into a special jewel,
                    // unless it is flying to a task.
                    if (falling != null && falling.state != 5 && (exploded || tile.matched))
                    {
                        recycleSprite(falling);
                    }
                    int shiftRow = row;
                    while (shiftRow > 0)
                    {
                        GemSprite above = grid[col][shiftRow - 1];
                        // Keeps the sparkles attached to a special jewel whose content moves
                        // between cells.
                        if (tile.kind == 8)
                        {
                            replaceSprite(tile, above);
                        }
                        else if (above.kind == 8)
                        {
                            replaceSprite(above, tile);
                        }
                        tile.copyFrom(above);
                        // The shifted content starts one cell higher and falls into place.
                        tile.offsetY -= 40.0;
                        tile.state = 1;
                        if (exploded)
                        {
                            tile.velocityY = -5.0;
                        }
                        shiftRow--;
                        tile = grid[col][shiftRow];
                    }
                    continue;
                }
                row--;
            }
            // New jewels start above the board: with 2 removed, the lower new jewel starts at -80
            // - boardY and the upper at -120 - boardY.
            int startOffsetY = removed * -40 - boardY;
            int delay = 0;
            for (int newRow = removed - 1; newRow >= 0; newRow--)
            {
                int gem;
                boolean rejected;
                do
                {
                    gem = randomGem();
                    // A kind is redrawn if it would make three with the two cells to the left, the
                    // two below, or the two to the right that are not being destroyed.
                    rejected = col > 1 && grid[col - 1][newRow].kind == gem && grid[col - 2][newRow].kind == gem;
                    if (!rejected)
                    {
                        rejected = newRow < 6 && grid[col][newRow + 1].kind == gem && grid[col][newRow + 2].kind == gem;
                        if (!rejected && col < 6)
                        {
                            GemSprite right1 = grid[col + 1][newRow];
                            if (right1.kind == gem && !right1.destroy)
                            {
                                GemSprite right2 = grid[col + 2][newRow];
                                rejected = right2.kind == gem && !right2.destroy;
                            }
                        }
                    }
                }
                while (rejected);
                GemSprite tile = grid[col][newRow];
                tile.setKind(gem, delay);
                tile.state = 1;
                tile.offsetY = startOffsetY;
                if (exploded)
                {
                    tile.velocityY = -5.0;
                }
                delay++;
                startOffsetY -= 40;
            }
        }
    }

    private int randomGem()
    {
        // Modes other than timed and score use the level's kind set; those two modes always use
        // set 2.
        int gemSet = gameMode != 1 && gameMode != 3 ? level : 2;
        int rnd;
        do
        {
            // nextRandom is never negative, so the remainder is always 0 to 6.
            rnd = nextRandom() % 7;
        }
        while (!allowedGems[gemSet][rnd]);
        return rnd;
    }

    /**
     * Stops the time warning: jewels stop shaking and the warning sound ends.
     */
    private void stopTimeWarning()
    {
        for (int col = 0; col < 8; col++)
        {
            for (int row = 0; row < 8; row++)
            {
                GemSprite tile = grid[col][row];
                // A jewel that is swapping keeps its horizontal offset.
                if (tile.state != 2)
                {
                    tile.offsetX = 0.0;
                }
            }
        }
        if (soundManager.isPlaying(0))
        {
            soundManager.stopSound(0);
        }
        warningActive = false;
    }

    private long elapsedTime()
    {
        // Can be pushed back by bonus time and forward by pauses through levelStartTime.
        return currentTime - levelStartTime;
    }

    private void playMusicForLevel()
    {
        int musicTrack;
        if (gameMode == 1)
        {
            // Timed mode changes track every two multiplier steps: multiplier 5 plays track 2;
            // both modes are capped at track 3.
            musicTrack = (multiplier - 1) / 2;
            if (musicTrack > 3)
            {
                musicTrack = 3;
            }
        }
        else
        {
            musicTrack = level;
        }
        if (musicTrack > 3)
        {
            musicTrack = 3;
        }
        soundManager.playMusic(context, musicTrack);
    }

    private void initTaskBar()
    {
        if (gameMode != 3)
        {
            // Staggers the glow: icon i starts at -0.3 * i, so at 0.05 per draw each icon appears
            // 6 draws after the one before.
            int taskLength = getTaskTarget(taskCount);
            float glow = 0.0f;
            for (int i = 0; i < taskLength; i++)
            {
                taskGlow[taskCount][i] = glow;
                glow -= 0.3;
            }

            // Spreads the icons over about 100 pixels, at most 20 apart: 4 icons give 20, 6 give
            // 16 after truncation, 10 give 10.
            float slotSpacing = 100.0f / (getTaskTarget(taskCount) * 20.0f) * 20.0f;
            if (slotSpacing > 20f)
            {
                slotSpacing = 20f;
            }
            taskSpacing[taskCount] = (int) slotSpacing;
        }
    }

    final int getHighScore(int mode, int rank)
    {
        // Key such as "iHS2_0" for the best score of mode 2.
        return (Integer) prefs.get("iHS" + mode + "_" + rank);
    }

    final GemSprite findSpriteById(int id)
    {
        // Linear search of the active list; returns null when no sprite has the id.
        GemSprite sprite = activeSprites;
        while (sprite != null && sprite.id != id)
        {
            sprite = sprite.next;
        }
        return sprite;
    }

    final void update()
    {
        previousFrameTime = currentTime;
        currentTime = SystemClock.uptimeMillis();
        float timeSpan = currentTime - previousFrameTime;
        // A gap of more than a second between frames is added to both clock starts, so time spent
        // away does not count.
        if (timeSpan > 1000f) // more than a second
        {
            levelElapsed += timeSpan;
            levelStartTime += timeSpan;
            previousFrameTime = currentTime;
        }

        if (renderer.reloadPending)
        {
            // While textures are being reloaded, the frame only uploads the next one and game
            // logic waits.
            renderer.uploadNextTexture();
        }
        else
        {
            phaseSwitch:
            switch (phase)
            {
                case 0: // game logic
                    // While the board fades in, the level clock is held by moving its start
                    // forward by the frame time.
                    if (boardAlpha < 1.0f && !timeUp)
                    {
                        levelStartTime += currentTime - previousFrameTime;
                        levelElapsed += currentTime - previousFrameTime;
                        boardAlpha += 0.02;
                        if (boardAlpha >= 1.0f)
                        {
                            boardAlpha = 1.0f;
                        }
                    }
                    else
                    {
                        fadeAlpha += ((1.0f - fadeAlpha) / 8.0f);
                        if (fadeAlpha > 0.95)
                        {
                            fadeAlpha = 1f;
                        }
                        // The clock also stops while all coins for the level are collected or in
                        // flight.
                        if (coinsCollected + coinsPending > level)
                        {
                            levelStartTime += currentTime - previousFrameTime;
                            levelElapsed += currentTime - previousFrameTime;
                        }
                        if (gameMode == 2 || gameMode == 3)
                        {
                            // Modes 2 and 3 have no running clock: elapsed time stays 0.
                            levelStartTime = currentTime;
                        }
                        hintVisible = false;
                        if (hintCol != -1)
                        {
                            // The hint shows from 10 to 13 seconds after hintStartTime, then the
                            // 13-second cycle starts again.
                            float deltaTime = currentTime - hintStartTime;
                            if (deltaTime > 13000.0f)
                            {
                                hintStartTime = currentTime;
                            }
                            else if (deltaTime > 10000.0f)
                            {
                                hintVisible = true;
                            }
                        }

                        // Tiles update before the state machine so it sees this frame's animating
                        // flag.
                        updateTiles();
                        updateSprites();
                        updateState();

                        // In modes 0 and 2, the last coin slot's animation reaching 26 explodes
                        // the board and starts the bonus sprite.
                        if (gameMode != 1 && gameMode != 3 && tickComboTimers())
                        {
                            explodeBoard();
                            soundManager.playEffect(10);
                            if (soundManager.isPlaying(0))
                            {
                                soundManager.stopSound(0);
                            }
                            createBonusSprite();
                        }

                        // warning during the last ten seconds
                        if (!timeUp && elapsedTime() >= levelDuration - 10000L && !soundManager.isPlaying(0))
                        {
                            soundManager.playEffect(0);
                            warningActive = true;
                        }

                        if (taskCompleted)
                        {
                            // next task starts when the glow of the finished one has faded
                            boolean glowFaded = true;
                            // Every task icon of the finished round must have faded to 0 before
                            // the next round begins.
                            for (int i = 0; i < taskCount && glowFaded; i++)
                            {
                                glowFaded = taskGlow[i][0] == 0.0f;
                            }
                            if (glowFaded)
                            {
                                soundManager.playEffect(1);
                                taskProgress++;
                                if (taskProgress < taskGoal)
                                {
                                    chooseTasks();
                                }
                                else
                                {
                                    taskCompleted = false;
                                }
                            }
                        }

                        // The clock ran out: end music, board explosion and no more warnings.
                        if (currentTime - levelStartTime > levelDuration && !timeUp)
                        {
                            timeUp = true;
                            soundManager.setMusicVolume(musicVolume);
                            soundManager.playMusic(context, 4);
                            explodeBoard();
                            if (soundManager.isPlaying(0))
                            {
                                soundManager.stopSound(0);
                            }
                        }
                    }

                    // The selection pulse runs on every game-phase frame, even while the board
                    // fades in.
                    updateWobble();

                    // Bonus time can lift the timed clock out of the last ten seconds, which stops
                    // the warning.
                    if (gameMode == 1 && elapsedTime() < levelDuration - 10000L && warningActive)
                    {
                        stopTimeWarning();
                    }
                    // Reaching the mode-3 target adds (level + 1) * 3000, 6000 at level 1, and
                    // leaves the player state, so this fires once.
                    if (gameMode == 3 && boardState == STATE_PLAYER && score >= targetScore)
                    {
                        score += (level + 1) * 3000;
                        explodeBoard();
                        soundManager.playEffect(10);
                    }
                    statScore += score - lastScore;
                    lastScore = score;
                    break;
                case 1:
                    // Menus hold the level clock.
                    levelStartTime += currentTime - previousFrameTime;

                    // The board fades out only for two renderer states; otherwise it is kept fully
                    // visible.
                    if (renderer.pendingStateCode != 1 && (renderer.pendingStateCode != 7 || !renderer.nameEntryDone))
                    {
                        fadeAlpha = 1.0f;
                    }
                    else
                    {
                        fadeAlpha -= fadeAlpha / 8.0f;
                        if (fadeAlpha < 0.01)
                        {
                            fadeAlpha = 0.0f;
                        }
                    }
                    // Results 1 and 2 leave this switch and fall through to the new-game code
                    // below; 3 resumes, 4 starts the next level, 5 saves and returns to screen 0,
                    // 6 continues a saved game.
                    switch (renderer.handleTouch(gl, touchPending, pointerX, pointerY))
                    {
                        case 1:
                            boardAlpha = 0.0f;
                            break;
                        case 2:
                            break;
                        case 3:
                            phase = 0;
                            if (boardState == STATE_FREEZE)
                            {
                                soundManager.playEffect(14);
                            }
                            break phaseSwitch;
                        case 4:
                            phase = 0;
                            level++;
                            setupLevel();
                            break phaseSwitch;
                        case 5:
                            saveGame(true);
                            renderer.showScreen(0);
                            renderer.beginSlideOut();
                            break phaseSwitch;
                        case 6: // continue a saved game
                            // startGame builds a fresh board first, and the saved cells and
                            // counters below overwrite it.
                            startGame();
                            boardAlpha = 0.0f;
                            for (int row = 0; row < 8; row++)
                            {
                                for (int col = 0; col < 8; col++)
                                {
                                    GemSprite tile = grid[col][row];
                                    int tileData = getInt("iB" + gameMode + col + row);
                                    // Low five bits are the kind and bit 0x20 marks a power jewel:
                                    // 0x23 is a powered kind 3.
                                    tile.kind = tileData & 0x1f;
                                    if ((tileData & 0x20) != 0)
                                    {
                                        tile.powered = true;
                                        tile.anim2 = 0;
                                        tile.anim = 0;
                                    }
                                    else if (tile.kind == 8)
                                    {
                                        makeSpecialTile(tile, true);
                                    }
                                }
                            }
                            matchThreeCount = getLevelInt("iGO3");
                            matchFourCount = getLevelInt("iGO4");
                            matchFiveCount = getLevelInt("iGO5");
                            long timeMillis = getLevelInt("iTIME");
                            // Restores the clock from the saved elapsed time.
                            levelStartTime = currentTime - timeMillis;
                            long levelMillis = getLevelInt("iLEVEL_TIME");
                            levelElapsed = currentTime - levelMillis;
                            jokers = getLevelInt("iJOKERS");
                            jokersUsed = getLevelInt("iJOKERS_USED");
                            taskProgress = getLevelInt("iTASK");
                            level = getLevelInt("iLEVEL");
                            coinsCollected = getLevelInt("iCOINS_COLLECTED");
                            // taskGoal depends on the level restored just above.
                            updateTaskGoal();
                            score = getLevelInt("iSCORE");
                            lastScore = getLevelInt("iLASTSCORE");
                            jewelsCollected = getLevelInt("iJEWELS_COLLECTED");
                            for (int i = 0; i < 4; i++)
                            {
                                taskColors[i] = getInt("iTASK_COLS" + gameMode + i);
                                taskMatched[i] = getInt("iTASK_COUNTS" + gameMode + i);
                            }
                            taskCount = 0;
                            for (int i = 0; i < coinsCollected; i++)
                            {
                                // Slots of collected coins appear as already filled.
                                comboTimers[i] = 24;
                            }
                            // Rebuilds the task bar for the restored round the same way
                            // chooseTasks does, while a round remains.
                            while (taskProgress < taskGoal && taskCount < 4
                                    && (taskCount == 0 || getTaskTarget(taskCount) > 0))
                            {
                                initTaskBar();
                                taskCount++;
                            }
                            if (gameMode == 1)
                            {
                                multiplier = getInt("iMULTIPLIER");
                            }
                            soundManager.setMusicVolume(musicVolume);
                            playMusicForLevel();
                            computeTargetScore();
                            break phaseSwitch;
                        default:
                            break phaseSwitch;
                    }
                    // new game
                    if (getInt("iHAD_TUTORIAL") == 0 && gameMode != 1)
                    {
                        // The tutorial screen comes first once, when it was never seen, except in
                        // timed mode.
                        renderer.showScreen(8);
                        renderer.gameOverFlag = true;
                        break;
                    }
                    startGame();
                    break;
                default:
                    break;
            }
            if (boardState == STATE_FREEZE)
            {
                // Pulse moves a quarter of the way to 2 in joker mode and back to 1 otherwise, at
                // most 0.05 per frame.
                float pulseFlow = (2.0f - pulse) / 4.0f;
                pulse += pulseFlow > 0.05f ? 0.05f : pulseFlow;
            }
            else
            {
                float pulseFlow = (1.0f - pulse) / 4.0f;
                pulse += pulseFlow < -0.05f ? -0.05f : pulseFlow;
            }
        }
        frameCount++;
    }

    final void putHighScore(int mode, int rank, int value)
    {
        prefs.put("iHS" + mode + "_" + rank, new Integer(value));
    }

    final void putHighScoreName(int mode, int rank, String name)
    {
        prefs.put("sHSNAME" + mode + "_" + rank, name);
    }

    final void recycleSprite(GemSprite sprite)
    {
        // Kind 9 marks the sprite as unused while it sits in the free list.
        sprite.kind = 9;
        if (sprite != activeSprites)
        {
            GemSprite iterSprite;
            // The sprite must be in the active list, because this walk searches for its
            // predecessor there.
            for (iterSprite = activeSprites; iterSprite.next != sprite; iterSprite = iterSprite.next)
            {
                ;
            }
            iterSprite.next = sprite.next;
        }
        else
        {
            activeSprites = sprite.next;
        }
        sprite.next = freeSprites;
        freeSprites = sprite;
    }

    final void draw(GL10 gl)
    {
        this.gl = gl;

        SpriteSheet backgroundSheet = renderer.getSpriteSheet(0);

        // Centres the background frame in a 480-pixel width.
        int bgOffsetX = (480 - backgroundSheet.getFrameWidth(1)) / 2;

        // A fully visible board is drawn without blending; during the fade the renderer's
        // background shows through.
        if (boardAlpha >= 1f)
        {
            this.gl.glDisable(GL10.GL_BLEND);
            backgroundSheet.drawFrame(this.gl, 1, bgOffsetX, 0, false);
            this.gl.glEnable(GL10.GL_BLEND);
        }
        else
        {
            renderer.drawBackground();
            this.gl.glColor4f(1f, 1f, 1f, boardAlpha);
            backgroundSheet.drawFrame(this.gl, 1, bgOffsetX, 0, false);
        }
        this.gl.glColor4f(1f, 1f, 1f, boardAlpha);
        // Whole seconds: 12345 ms gives 12.
        float elapsedSeconds = elapsedTime() / 1000L;
        SpriteSheet hudSheet = renderer.getSpriteSheet(3);

        if (gameMode == 1)
        {
            float barHeight = hudSheet.getFrameHeight(1);
            // Timed mode shows a bar cut by a scissor rectangle that moves with elapsed time.
            float barOffset = barHeight / (levelDuration / 1000L) * elapsedSeconds;
            if (barHeight > 0.0f)
            {
                int clipY = (int) (barOffset + hudSheet.getOffsetY(1));
                renderer.setScissorRect(0, clipY, screenWidth, (int) barHeight);
                hudSheet.drawFrame(this.gl, 1, 0, 0);
                this.gl.glDisable(GL10.GL_SCISSOR_TEST);
            }
        }

        renderer.setScissorRect(0, 0, screenWidth, screenHeight);
        // The timer frame slides 120 pixels over the level: 60 seconds into a 240-second level it
        // is shifted by 30.
        float timerWidth = elapsedSeconds * (120.0f / (levelDuration / 1000.0f));
        hudSheet.drawFrame(this.gl, 7, (int) -timerWidth, 0);
        this.gl.glDisable(GL10.GL_SCISSOR_TEST);

        hudSheet.drawFrame(this.gl, 9, 0, 0);

        if (gameMode == 2 || gameMode == 3)
        {
            hudSheet.drawFrame(this.gl, 8, 0, 0);
        }
        hudSheet.drawFrame(this.gl, 2, 0, 0);
        hudSheet.drawFrame(this.gl, 4, 0, 0);

        float progress;
        if (gameMode == 3)
        {
            // Mode 3 shows the score between taskScoreBase and targetScore, capped at 120: at
            // level 1 a score of 5000 gives 120 / 2000 * 1000 = 60.
            progress = 120.0f / (targetScore - taskScoreBase) * (score - taskScoreBase);
            if (progress > 120.0f)
            {
                progress = 120.0f;
            }

            hudSheet.drawFrame(this.gl, 14, 0, 0);

            BitmapFont bf = renderer.textRenderers[1];
            bf.setOffsetX(0);
            bf.setColor(1.0f, 1.0f, 1.0f, boardAlpha);
            bf.drawString("Level " + (level + 1), 70, 63, 1);
            bf.setOffsetX((int) renderer.slideOffset);
        }
        else
        {
            // With 3 rounds and 1 done the bar is at 40.
            progress = 120.0f / taskGoal * taskProgress; // progress bar moves according to the reached task
            hudSheet.drawFrame(this.gl, taskGoal + 9, 0, 0); // number of tasks to solve
        }

        // The bar moves an eighth of the gap per frame, at most one pixel, and snaps once the step
        // falls under 0.1.
        float step = (progress - progressDisplay) / 8f;

        if (step > 1)
        {
            step = 1;
        }
        else if (step < -1)
        {
            step = -1;
        }

        progressDisplay += step;
        if (step < 0.1 && step > -0.1f)
        {
            progressDisplay = progress;
        }

        hudSheet.drawFrame(this.gl, 15, (int) progressDisplay, 0);

        // Digits are drawn right to left from x 118, 9 pixels apart, frame 16 plus the digit: 305
        // draws frames 21, 16 and 19 at 118, 109 and 100.
        int xpos = 118;
        if (score < 1000000)
        {
            hudSheet.drawFrame(this.gl, 0, 0, 0);
        }
        if (score == 0)
        {
            hudSheet.drawFrame(this.gl, 16, 118, 122);
        }
        else
        {
            long remaining = score;
            do
            {
                long digitFrame = 16L + remaining % 10L;
                remaining /= 10L;
                hudSheet.drawFrame(this.gl, (int) digitFrame, xpos, 122);
                xpos -= 9;
            }
            while (remaining > 0L);
        }
        if (gameMode == 1)
        {
            hudSheet.drawFrame(this.gl, 35, 0, 0);
            hudSheet.drawFrame(this.gl, multiplier + 26 - 1, 0, 0);
            if (taskProgress < taskGoal)
            {
                // Shows what finishing the current round adds in timed mode, multiplier * 1000, as
                // updateSprites pays it.
                int bonus = multiplier * 1000;
                renderer.textRenderers[0].setOffsetX(0);
                renderer.textRenderers[0].setColor(1.0f, 1.0f, 1.0f, boardAlpha);
                renderer.textRenderers[0].drawString("+" + bonus, 68, 107, 3);
                renderer.textRenderers[0].setOffsetX((int) renderer.slideOffset);
            }
        }
        else if (gameMode != 3)
        {
            if (boardAlpha >= 1.0f)
            {
                renderer.drawQuadAt(11, 170);
            }
            // Once the bonus sprite is shown, one frame for the level replaces the coin slots.
            if (bonusFish != null && bonusFish.timer >= 8)
            {
                hudSheet.drawFrame(this.gl, level + 130, 3, 164);
            }
            else
            {
                for (int i = 0; i <= level; i++)
                {
                    // Each slot's counter, 0 to 27 shifted right by 2, steps through seven frames
                    // from the level's offset.
                    int slotFrame = (comboTimers[i] >> 2) + comboFrameOffsets[level][i];
                    hudSheet.drawFrame(this.gl, slotFrame, 3, 164);
                }
            }
            // Rounds up to level earn coins; round level + 1 earns a joker and shows an animated
            // joker icon.
            if (taskProgress < level + 1)
            {
                hudSheet.drawFrame(this.gl, 6, 0, 0);
            }
            else if (taskProgress == level + 1)
            {
                renderer.getSpriteSheet(2).drawFrame(this.gl, frameCount / 2 % 42 + 227, 123, 41);
            }
            SpriteSheet jokerSheet = renderer.getSpriteSheet(2);
            int jokerOffsetX = 58;
            // Jokers are 23 pixels apart from x 58; in joker mode the last one pulses and the
            // others dim, to alpha 0.2 when pulse reaches 2.
            for (int frameSlot = 0; frameSlot < jokers; frameSlot++)
            {
                if (frameSlot == jokers - 1 && boardState == STATE_FREEZE)
                {
                    jokerSheet.scale = pulse;
                    jokerSheet.drawFrame(this.gl, frameCount / 2 % 42 + 227, jokerOffsetX - 12, 307);
                    jokerSheet.scale = 1.0f;
                }
                else
                {
                    if (boardState == STATE_FREEZE)
                    {
                        this.gl.glColor4f(1f, 1f, 1f, (2.0f - pulse) * 0.8f + 0.2f);
                    }
                    jokerSheet.drawFrame(this.gl, frameCount / 2 % 42 + 227, jokerOffsetX, 295);
                }
                jokerOffsetX += 23;
            }
            this.gl.glColor4f(1f, 1f, 1f, 1f);
            // highlight the column and row the joker will clear
            if (boardState == STATE_FREEZE && dragCol >= 0 && dragCol <= 8 && dragRow >= 0 && dragRow < 8)
            {
                int x = columnToX(dragCol);
                for (int i2 = 0; i2 < 8; i2++)
                {
                    renderer.drawQuad(x, rowToY(i2), selectionColors, renderer.quadBuffer);
                }

                int y = rowToY(dragRow);
                for (int i2 = 0; i2 < 8; i2++)
                {
                    if (i2 != dragCol)
                    {
                        renderer.drawQuad(columnToX(i2), y, selectionColors, renderer.quadBuffer);
                    }
                }
            }
        }
        else
        {
            this.gl.glColor4f(1f, 1f, 1f, boardAlpha);
            hudSheet.drawFrame(this.gl, level % 4 + 130, 3, 164);
        }
        if (gameMode != 3)
        {
            // Remaining task icons are drawn faint first, then collected ones fully.
            drawTaskGlow();
            drawTaskGlowBelow();
        }
        drawBoard();
        drawSprites();
        if (hintVisible && boardState == STATE_PLAYER && phase == 0)
        {
            if (hintSoundPending)
            {
                hintSoundPending = false;
                soundManager.playEffect(15);
            }
            // The hint arrow bobs up to 20 pixels above the cell: a sine over 64 steps of 2.857
            // degrees, about half a turn, converted to radians.
            int offsetX = columnToX(hintCol) - 13;
            int offsetY = (int) ((float) (rowToY(hintRow) - 28)
                    - (float) (Math.sin((float) ((frameCount & 0x3f) * 2.857143f * 0.017453292519943295)) * 20.0));
            renderer.getSpriteSheet(2).drawFrame(this.gl, 273, offsetX, offsetY, false);
        }
        else
        {
            // Rearms the hint sound whenever the hint is hidden, so it plays once per appearance.
            hintSoundPending = true;
        }
    }

    final void saveGame(boolean saveBoard)
    {
        if (saveBoard)
        {
            // With saveBoard, coins still in flight count as collected; if that finishes the
            // level, the next level is set up and saved instead.
            coinsCollected += coinsPending;
            if (coinsCollected > level)
            {
                level++;
                setupLevel();
            }
            else if (spawnColumn != -1)
            {
                // A coin still flying to the board is written into its landing cell.
                grid[spawnColumn][0].kind = 7;
            }
            for (int row = 0; row < 8; row++)
            {
                for (int col = 0; col < 8; col++)
                {
                    // Key for each cell: mode 0, column 3, row 5 gives "iB035".
                    String tileLabel = "iB" + gameMode + col + row;
                    GemSprite tile = grid[col][row];
                    // Same packing that the continue branch in update reads back: kind, plus 0x20
                    // for a power jewel.
                    putInt(tileLabel, tile.powered ? tile.kind | 0x20 : tile.kind);
                }
            }
            putLevelBool("iGAME_AVAILABLE", true);
            putLevelInt("iGO3", matchThreeCount);
            putLevelInt("iGO4", matchFourCount);
            putLevelInt("iGO5", matchFiveCount);
            putLevelInt("iTIME", (int) elapsedTime());
            putLevelInt("iLEVEL_TIME", (int) (currentTime - levelElapsed));
            putLevelInt("iSCORE", score);
            putLevelInt("iLASTSCORE", lastScore);
            putLevelInt("iJEWELS_COLLECTED", jewelsCollected);
            putLevelInt("iJOKERS", jokers);
            putLevelInt("iJOKERS_USED", jokersUsed);
            putLevelInt("iTASK", taskProgress);
            putLevelInt("iLEVEL", level);
            putLevelInt("iCOINS_COLLECTED", coinsCollected);
            for (int i = 0; i < 4; i++)
            {
                putInt("iTASK_COLS" + gameMode + i, taskColors[i]);
                putInt("iTASK_COUNTS" + gameMode + i, taskMatched[i]);
            }
            if (gameMode == 1)
            {
                putInt("iMULTIPLIER", multiplier);
            }
        }
        // Settings and statistics are stored on every save, with or without the board.
        putInt("iMUSIC_VOL", musicVolume);
        putInt("iFX_VOL", fxVolume);
        putInt("iSTAT_GO3", statGo3);
        putInt("iSTAT_GO4", statGo4);
        putInt("iSTAT_GO5", statGo5);
        putInt("iSTAT_JEWELS", statJewels);
        putInt("iSTAT_JOKERS", statJokers);
        putInt("iSTAT_COMBOS", statCombos);
        putInt("iSTAT_TIME", statTime);
        putInt("iSTAT_SCORE", statScore);
        writeSaveFile();
    }

    final boolean isLevelFlagSet(String key)
    {
        // Only a stored 1 counts as set.
        return ((Integer) prefs.get(key + gameMode)).intValue() == 1;
    }

    final String getHighScoreName(int mode, int rank)
    {
        String key = "sHSNAME" + mode + "_" + rank;
        String name = (String) prefs.get(key);
        if (name == null)
        {
            // A missing name is stored as "ANONYMOUS" so later reads find it.
            putHighScoreName(mode, rank, "ANONYMOUS");
            name = "ANONYMOUS";
        }
        return name;
    }

    final void resetInput()
    {
        touchPending = false;
        dragDeltaX = 0;
        dragDeltaY = 0;
        swapPending = false;
        // leave joker mode when the joker target lies outside the board
        if (phase == 0 && boardState == STATE_FREEZE && dragStarted
                && (dragCol < 0 || dragCol >= 8 || dragRow < 0 || dragRow >= 8))
        {
            soundManager.stopSound(14);
            soundManager.playEffect(3);
            boardState = STATE_PLAYER;
        }
    }

    final void setPlayerName(String name)
    {
        prefs.put("sPNAME", name);
    }

    public final void setPaused(boolean save)
    {
        if (phase == 0)
        {
            // During play the pause screen opens; the board is saved only when asked and no coin
            // is in flight.
            renderer.showScreen(1);
            renderer.beginSlideOut();
            renderer.nameEntryDone = true;
            if (save && coinsPending == 0)
            {
                saveGame(true);
            }
        }
        else
        {
            // In the menus only a touch is flagged to the renderer.
            renderer.markTouchPending();
        }
    }

    final GemSprite obtainSprite()
    {
        GemSprite sprite;
        // Recycled sprites are reused first; only then does the pool index advance.
        if (freeSprites == null)
        {
            sprite = tilePool[poolIndex];
            poolIndex++;
        }
        else
        {
            sprite = freeSprites;
            freeSprites = sprite.next;
        }
        // New sprites go on the front of the active list; the caller sets the kind.
        sprite.next = activeSprites;
        activeSprites = sprite;
        sprite.frame = 0;
        sprite.state = 0;
        sprite.velocityX = 0.0;
        sprite.velocityY = 0.0;
        sprite.offsetX = 0.0;
        sprite.offsetY = 0.0;
        sprite.timer = 0;
        sprite.alpha = 1f;
        sprite.id = -1;
        sprite.target = null;
        sprite.owner = this;
        return sprite;
    }

    final void clearSprites()
    {
        // Both lists are dropped and the pool index rewound, so every pooled sprite is handed out
        // again from entry 0.
        activeSprites = null;
        freeSprites = null;
        poolIndex = 0;
    }

    final boolean updateSprites()
    {
        GemSprite sprite = activeSprites;
        boolean anyFinished = false;
        boolean bonusRemoved = false;
        GemSprite nextSprite;
        for (; sprite != null; sprite = nextSprite)
        {
            // The next link is saved first because recycling the current sprite changes it.
            nextSprite = sprite.next;
            // update returning true means the sprite's animation has finished.
            if (sprite.update())
            {
                anyFinished = true;
                if (sprite == bonusFish)
                {
                    if (gameMode == 1)
                    {
                        recycleSprite(sprite);
                        bonusFish = null;
                        // bonusRemoved keeps the bonus sprite from being recycled a second time
                        // below.
                        bonusRemoved = true;
                    }
                }
                else if (sprite.state == 5) // jewel arrived at the task bar
                {
                    taskPending[sprite.index]--;
                    taskMatched[sprite.index]++;

                    // Completing one task row scores 1000.
                    if (taskMatched[sprite.index] == getTaskTarget(sprite.index))
                    {
                        score += 1000;
                        soundManager.playEffect(2);
                    }

                    boolean allTasksDone = true;
                    for (int i = 0; i < taskCount && allTasksDone; i++)
                    {
                        allTasksDone = taskMatched[i] == getTaskTarget(i);
                    }
                    if (allTasksDone)
                    {
                        taskCompleted = true;
                        // A finished round pays multiplier * 1000 in timed mode; in other modes
                        // the extra round gives a joker and earlier rounds send a coin to the
                        // board.
                        if (gameMode == 1)
                        {
                            score += multiplier * 1000;
                        }
                        else if (taskProgress == level + 1)
                        {
                            jokers++;
                        }
                        else if (taskProgress < level + 1)
                        {
                            // a coin flies to a free column of the top row
                            GemSprite coinSprite = obtainSprite();
                            coinSprite.kind = 7;
                            spawnColumn = spawnTargetCol;
                            GemSprite jewelSprite;
                            // Starts at the column of the last task jewel and skips columns whose
                            // top cell holds a coin, wrapping from 7 back to 1.
                            do
                            {
                                jewelSprite = grid[spawnColumn][0];
                                if (jewelSprite.kind == 7)
                                {
                                    spawnColumn++;
                                    if (spawnColumn == 7)
                                    {
                                        spawnColumn = 1;
                                    }
                                }
                            }
                            while (jewelSprite.kind == 7);

                            coinSprite.index = spawnColumn;
                            coinSprite.phase = 0;
                            coinSprite.frame = 0;
                            coinSprite.targetX = columnToX(spawnColumn);
                            coinSprite.targetY = rowToY(0);
                            // The coin starts at (123, 41) and faces its landing cell.
                            coinSprite.x = 123.0;
                            coinSprite.y = 41.0;
                            coinSprite.angle = Math.atan2(coinSprite.targetX - coinSprite.x,
                                    coinSprite.targetY - coinSprite.y);
                            coinSprite.velocityX = 0.0;
                            coinSprite.velocityY = 0.0;
                            coinSprite.state = 6;
                            coinSprite.frame = 0;
                            soundManager.playEffect(20);
                        }
                    }
                }
                else if (sprite.kind == 7)
                {
                    if (sprite.state == 6)
                    {
                        // the coin lands on the board
                        int destCol = sprite.index;
                        GemSprite jewelSprite;
                        // The landing column skips columns whose top cell holds a coin, wrapping
                        // from 8 to 0.
                        do
                        {
                            jewelSprite = grid[destCol][0];
                            if (jewelSprite.kind == 7 && ++destCol == 8)
                            {
                                destCol = 0;
                            }
                        }
                        while (jewelSprite.kind == 7);
                        jewelSprite.frame = 0;
                        jewelSprite.timer = 0;
                        jewelSprite.state = 0;
                        jewelSprite.kind = 7;
                        jewelSprite.offsetX = 0.0;
                        jewelSprite.offsetY = 0.0;
                        spawnColumn = -1;
                    }
                    else if (phase == 0)
                    {
                        soundManager.playEffect(9);
                        // The slot animation starts at 4, so tickComboTimers sees it as started.
                        comboTimers[coinsCollected] = 4;
                        coinsCollected++;
                        coinsPending--;
                        if (coinsCollected > level) // all coins collected?
                        {
                            // Collecting every coin pays (level + 1) * 3000, half as much again
                            // with no joker used outside mode 3: 6000 plus 3000 at level 1.
                            int bonusScore = (level + 1) * 3000;
                            if (jokersUsed == 0 && gameMode != 3)
                            {
                                bonusScore += bonusScore >> 1;
                            }
                            score += bonusScore;
                        }
                    }
                }
                if (!bonusRemoved)
                {
                    recycleSprite(sprite);
                }
                bonusRemoved = false;
            }
        }
        return anyFinished;
    }

    final void drawSprites()
    {
        SpriteSheet gemSpriteSheet = renderer.getSpriteSheet(2);

        for (GemSprite sprite = activeSprites; sprite != null; sprite = sprite.next)
        {
            int pixelx = (int) sprite.x;
            int pixely = (int) sprite.y;

            // In the menu phase jewels and coins, except coin trails, are drawn with their offsets
            // and with the extra flag set.
            if (phase == 1)
            {
                if (sprite.kind < 7 || (sprite.kind == 7 && sprite.state != 7))
                {
                    pixelx = (int) (pixelx + sprite.offsetX);
                    pixely = (int) (pixely + sprite.offsetY);
                }
            }
            // Sprite alpha is multiplied by the board fade while it is below 1.
            if (fadeAlpha < 1.0f)
            {
                gl.glColor4f(1f, 1f, 1f, fadeAlpha * sprite.alpha);
            }
            else
            {
                gl.glColor4f(1f, 1f, 1f, sprite.alpha);
            }
            switch (sprite.kind)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // Jewel frames are grouped by animation step, 7 kinds each, from frame 14.
                    gemSpriteSheet.drawFrame(gl, sprite.kind + sprite.frame * 7 + 14, pixelx, pixely, phase == 1);
                    break;
                case 7:
                {
                    int coinFrame = sprite.frame;
                    // The coin's frame set depends on its state: landing, trail, another state, or
                    // resting.
                    switch (sprite.state)
                    {
                        case 6:
                            coinFrame += 358;
                            break;
                        case 7:
                            coinFrame += 350;
                            break;
                        case 8:
                            coinFrame += 325;
                            break;
                        default:
                            coinFrame += 274;
                            break;
                    }
                    gemSpriteSheet.drawFrame(gl, coinFrame, pixelx, pixely, phase == 1);
                    break;
                }
                case 10:
                    gemSpriteSheet.drawFrame(gl, sprite.frame + 28, pixelx, pixely, phase == 1);
                    break;
                case 11:
                    renderer.getSpriteSheet(3).drawFrame(gl, sprite.frame, pixelx, pixely, phase == 1);
                    break;
                case 12:
                    // The bonus sprite is drawn only for its first 24 frames.
                    if (sprite.frame < 24)
                    {
                        renderer.getSpriteSheet(3).drawFrame(gl, sprite.frame + 36, pixelx, pixely);
                    }
                    break;
                case 13:
                    // Sparkles with a negative counter are not drawn.
                    if (sprite.counter >= 0)
                    {
                        gemSpriteSheet.drawFrame(gl, sprite.frame, pixelx, pixely);
                    }
                    break;
                default:
                    break;
            }
        }
        gl.glColor4f(1f, 1f, 1f, 1f);
    }

    private void drawBoard()
    {
        SpriteSheet gemSpriteSheet = renderer.getSpriteSheet(2);
        if (fadeAlpha < 1.0f)
        {
            gl.glColor4f(1f, 1f, 1f, fadeAlpha);
        }
        else
        {
            gl.glColor4f(1f, 1f, 1f, 1f);
        }
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                GemSprite sprite = grid[j][i];

                int pixelx = (int) (sprite.x + sprite.offsetX);
                int pixely = (int) (sprite.y + sprite.offsetY);

                if (sprite.explodeTimer >= 0)
                {
                    // Explosion frames 49 to 67 over 38 ticks, drawn at the cell centre under the
                    // jewel.
                    gemSpriteSheet.drawFrame(gl, (sprite.explodeTimer / 2) + 49, columnToX(j), rowToY(i));
                }
                switch (sprite.kind)
                {
                    case 7: // coin
                        // The selection quad appears only under a resting selected jewel.
                        if (selectedTile == sprite && sprite.state == 0)
                        {
                            renderer.drawQuad(pixelx, pixely, selectionColors, renderer.quadBuffer);
                        }
                        gemSpriteSheet.drawFrame(gl, sprite.frame + 274, pixelx, pixely);
                        break;
                    case 8: // special jewel
                        gemSpriteSheet.drawFrame(gl, sprite.frame, pixelx, pixely);
                        break;
                    default:
                        if (selectedTile == sprite && sprite.state == 0)
                        {
                            renderer.drawQuad(pixelx, pixely, selectionColors, renderer.quadBuffer);
                        }

                        // shake the jewels during the time warning
                        if (warningActive && sprite.state == 0 && (frameCount & 3) == 0)
                        {
                            sprite.offsetX = nextRandom() % 5 - 2;
                        }

                        if (sprite.powered)
                        {
                            // Power jewels get a glow behind and an overlay in front; kind 2 uses
                            // its own frame set.
                            if (sprite.kind == 2)
                            {
                                gemSpriteSheet.drawFrame(gl, (sprite.anim / 2) + 40 + 147, pixelx + 1, pixely - 2);
                            }
                            else
                            {
                                gemSpriteSheet.drawFrame(gl, (sprite.anim / 2) + 38 + 68, pixelx + 1, pixely);
                            }
                        }
                        // Jewels pulled into a special jewel are no longer drawn in their cell.
                        if (!sprite.matched)
                        {
                            gemSpriteSheet.drawFrame(gl, sprite.kind + 14, pixelx, pixely);
                        }
                        if (sprite.powered)
                        {
                            if (sprite.kind == 2)
                            {
                                gemSpriteSheet.drawFrame(gl, (sprite.anim2 / 2) + 147, pixelx, pixely);
                                break;
                            }
                            gemSpriteSheet.drawFrame(gl, (sprite.anim2 / 2) + 68, pixelx, pixely);
                        }
                        break;
                }
            }
        }
        gl.glColor4f(1f, 1f, 1f, 1f);
    }

    private void drawTaskGlowBelow()
    {
        SpriteSheet gemSpriteSheet = renderer.getSpriteSheet(2);

        if (taskProgress < taskGoal)
        {
            int taskline = 42;
            for (int i = 0; i < taskCount; i++)
            {
                int taskType = taskColors[i];
                int taskCountValue = taskMatched[i];
                int taskSpacingValue = taskSpacing[i];

                // Collected icons are drawn right to left, so the rightmost uses glow index count
                // - 1.
                int taskcountPos = (taskCountValue - 1) * taskSpacingValue + 16;
                for (int j = 0; j < taskCountValue; j++)
                {
                    // Drawing advances the glow, so icons fade only while the task bar is drawn.
                    float glow = updateTaskGlow(i, taskCountValue - 1 - j);
                    if (glow > 0)
                    {
                        glow *= boardAlpha;
                        gl.glColor4f(1f, 1f, 1f, glow);
                        gemSpriteSheet.drawFrame(gl, taskType + 28, taskcountPos, taskline);
                    }
                    taskcountPos -= taskSpacingValue;
                }
                taskline += 21;
            }
            gl.glColor4f(1f, 1f, 1f, boardAlpha);
        }
    }

    private void drawTaskGlow()
    {
        SpriteSheet gemSpriteSheet = renderer.getSpriteSheet(2);

        if (taskProgress < taskGoal)
        {
            for (int i = 0, taskline = 42; i < taskCount; i++, taskline += 21)
            {
                int taskType = taskColors[i];
                int taskCountValue = taskMatched[i];

                int taskCountMax = getTaskTarget(i);
                if (taskCountValue < taskCountMax)
                {
                    int taskSpacingValue = taskSpacing[i];

                    // Remaining icons start after the collected ones and are drawn at 30% of their
                    // glow.
                    int taskcountPos = taskSpacingValue * taskCountValue + 16;
                    for (int j = taskCountValue; j < taskCountMax; j++)
                    {
                        float glow = updateTaskGlow(i, j);
                        if (glow > 0)
                        {
                            glow *= boardAlpha;
                            gl.glColor4f(1f, 1f, 1f, glow * 0.3f);
                            gemSpriteSheet.drawFrame(gl, taskType + 28, taskcountPos, taskline);
                        }
                        taskcountPos += taskSpacingValue;
                    }
                }
            }
            gl.glColor4f(1f, 1f, 1f, boardAlpha);
        }
    }

    final void updateWobble()
    {
        // f swings between about 0.3 and 0.8 over 64 ticks; red and green get f, blue 0, alpha 1,
        // for each of the four vertices.
        float f = (float) (Math.sin((float) ((wobbleTick & 0x3f) * 2.857143f * 0.017453292519943295)) / 2.0) + 0.3f;
        selectionColors.position(0);
        for (int i = 0; i < 4; i++)
        {
            selectionColors.put(f);
            selectionColors.put(f);
            selectionColors.put(0.0f);
            selectionColors.put(1.0f);
        }
        // Rewinds the buffer so the renderer reads from the first colour.
        selectionColors.position(0);
        wobbleTick++;
    }

    /**
     * Adds the counters of the finished level to the statistics and saves them.
     */
    final void collectStats()
    {
        // levelElapsed held the level start, so this turns it into the level's duration.
        levelElapsed = currentTime - levelElapsed;
        statGo3 += matchThreeCount;
        statGo4 += matchFourCount;
        statGo5 += matchFiveCount;
        statTime += levelElapsed / 1000L;
        statJokers += jokersUsed;
        statJewels += jewelsCollected;
        jewelsCollected = 0;
        saveGame(false);
    }

    public final int nextRandom()
    {
        // Keeps the low 15 bits, 0 to 32767, so callers can take remainders without negative
        // results.
        return random.nextInt() & 0x7fff;
    }
}
