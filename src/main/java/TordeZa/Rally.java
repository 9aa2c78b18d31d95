/*
 * Runs a top-down rally game as a MIDlet: startApp loads images, music and saved settings, then
 * play moves through stages such as title, mode choice, track choice, race, finish and crash.
 * Every stage is a TimerTask on the shared timer with a 50 ms period, and each enter or start
 * method cancels frameTask before scheduling the next one, so normally one stage ticks at a time.
 * Tick methods read the key flags, update shared fields such as frameCount, menuPhase and the car
 * state, then call a draw method on gameCanvas. pauseDepth counts open overlays, and several ticks
 * do nothing while it is positive. Settings, progress and best times live in saveData, which is
 * written whole to one RecordStore record.
 */
package TordeZa;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.GameScreen;
import unnamed.SelectionMenu;

/**
 * The MIDlet is also the CommandListener for the canvas, the alerts and the menus. messages holds
 * all UI text, and code picks strings by index: messages[4] titles the instructions alert,
 * messages[8] titles both menus, and messages[15] prefixes the volume entry.
 */
public class Rally extends MIDlet implements CommandListener // v.1.0.1
    { public String[] messages =
     {"asphalt","asphalt + mud","asphalt + ice","asphalt+mud+snow",
	  "Instructions",
      "Learn to drive on every kind of road condition and reach the goal before"+
	  " time is over\nThere are 10 tracks and you can try to finish them one "+
	  "after the other in the \"Championship\" mode or you can try to beat the"+
	  " best time in the \"Beat the best\" mode.\nCONTROLS are simple:\nyou need"+
	  " only to turn LEFT or RIGHT: car accelerate on its own.",
	  "Exit",
	  "OK",
	  "Menu",
	  "Close menu",
	  "Start game",
	  "Deactivate vibration",
	  "Activate vibration",
	  "Turn music off",
	  "Turn music on",
	  "Music volume:",
	  "Continue saved game",
	  "Reset best times",
	  "Leave RISKY RALLY",
	  "Back to game",
	  "Save game",
	  "Quit game",
	  "Attention!",
      "This track is actually blocked. To unblock it you need to finish it in the \"Championship\" mode.",
	  "Information",
	  "Game saved.",
	  "Best times erased.",
	  "Saving is available only in \"Championship\" mode.",
      "wait...",
      "presents",
      "press OK",
      "to play",
	  "BEST TIMES",
	  "Track ",
	  "Choose mode",
	  "Championship",
	  "Beat the best",
      "Choose track",
      "back",
	  "road surface:",
	  "Best time:",
      "Lives left: ",
      "Time:",
	  "Best time:",
      "NEW RECORD!!!",
      "Time",
      "Over",
      "GAME",
      "OVER",
      "CHAMPIONSHIP",
      "COMPLETED",
      "If you want more free games, go to: \nhttp://freegames.example",
	};
  /**
   * Obtained in the constructor, so it exists before startApp shows anything.
   */
  public Display display;
  /**
   * One timer runs every stage; stages replace each other by cancelling frameTask, not by creating
   * a new timer.
   */
  public Timer timer;

  /**
   * The task of the stage now running. It must be cancelled before a new one is scheduled, or two
   * stages would tick on the same timer.
   */
  public TimerTask frameTask;
  public GameScreen gameCanvas;
  public Random random;
  /**
   * Incremented by pauseApp, the instructions command, the menu commands and the blocked-track
   * alert, and decremented when each is closed. Resuming through startApp also takes one off, so a
   * resume does not reload everything.
   */
  public int pauseDepth=0;
  public String versionText="Version 1.0.1";

  /**
   * Stays null when the MIDI player cannot be created or realized, and every music method checks
   * for null first.
   */
  public Player music;
  /**
   * Rates for TempoControl.setRate in milli-percent: startApp sets normal to 100000 (100%) and
   * fast to 130000, and currentTempo records which one is applied.
   */
  public int normalTempo;
  public int fastTempo;
  public int currentTempo;
  public TempoControl tempoControl;
  public VolumeControl volumeControl;
  /**
   * Range 0 to 5. applyVolume maps it to a VolumeControl level of volume*20, and startApp
   * overwrites this default with saveData[2].
   */
  public int volume=5;
  /**
   * Read by the stage ticks. Each stage entry method clears the flags it reads, so a press from
   * one stage does not carry into the next.
   */
  public boolean upPressed,rightPressed,leftPressed,downPressed,okPressed;
  public long[] milliseconds={0,0};
  public long longTime;
  /**
   * digitStarts has thirteen entries, the same count as digitChars, and each start is the
   * previous start plus its width (0+11=11, 11+10=21).
   */
  public int hitTimer,frameCount,menuPhase,
	         digitStarts[]={0,11,21,32,42,53,63,74,84,95,106,110,121},
	         digitWidths[]={11,10,11,10,11,10,11,10,11,11,4,11,7},digitHeight=13;

  /**
   * Each string's length matches the entry count of one glyphStarts row: 26 capitals, 31
   * lower-case letters including five accented ones, and 6 symbols.
   */
  public String upperCaseChars="ABCDEFGHIJKLMNOPQRSTUVWXYZ",
                lowerCaseChars="abcdefghijklmnopqrstuvwxyz\u00e8\u00e9\u00f2\u00e0\u00f9",
                symbolChars="!',;: ",
                digitChars="0123456789.+-";

  /**
   * Row r gives the x start and width of each character of the matching string. In the first row
   * each start is the previous start plus its width plus one, e.g. A at 0 with width 13 puts B at
   * 14.
   */
  public int[][] glyphStarts={
    {0,14,26,37,50,60,70,83,97,106,114,127,137,152,165,178,190,203,215,226,237,250,261,279,291,301},
    {1,11,22,32,43,53,61,72,83,92,100,110,120,137,148,159,170,182,189,198,206,216,226,242,253,262,272,283,292,305,314},
    {1,7,12,18,25,35}},
                 glyphWidths={
    {13,11,10,13,11,10,13,14,9,8,12,10,15,13,13,11,13,11,11,10,13,12,18,12,11,12},
    {10,11,9,11,10,8,10,10,6,7,9,5,16,10,11,11,11,6,8,8,10,11,16,10,10,9,10,9,11,9,11},
    {5,5,7,7,5,5}};

  /**
   * The y offset and height of each of the three glyph rows, in the same order as glyphStarts.
   */
  public int[] glyphRowY={0,21,43},glyphRowHeights={19,19,18};

  /**
   * carFrames, obstacleImages and most roadTiles are cut from images.bin. The others come from
   * separate PNG resources, except markerImage, which is drawn at startup.
   */
  public Image cancerImage,titleLogo,digitsImage,digitsTinted,lettersImage,carFrames[],
               roadTiles[],obstacleImages[],markerImage,iconImages[];
  /**
   * imageSizes lists the byte length of each image packed in images.bin, consumed in order: 4 car
   * frames, 4 obstacles, 9 road tiles, then 23 more tiles (loadLimit 32 minus tilesPerSet 9), 40
   * in all. trackDataLengths is the byte size of each track's block and is skipped to reach a
   * later track. tileSets[0][0] is the first scenery tile id used by loadTrack.
   */
  public int imageSizes[]={2002,1994,1966,2016,716,751,588,1143,1060,891,1436,1030,1004,806,709,879,388,
                           1669,668,757,744,683,784,720,664,678,744,769,1040,1153,1233,1139,1070,1161,1043,1069,
                           1077,1083,1067,1087},
	         trackDataLengths[]={37749,32189,38937,38933,30233,28367,40477,28363,36919,0},
	           trackParams[][]={{800,1,2000,0},{750,0,2000,1},{440,1,920,0,2000,1},{973,0,2000,1},
	                          {20,1,900,0,2000,1},{20,1,494,0,2000,1},{60,1,690,0,2000,1},
			                  {583,1,970,0,2000,1},{2000,1},{2000,1}},
	           tileSets[][]={{102,103,5,7,223},{104,105,5,7,225},
	                         {2,2,31,7,227},
	                         {134,135,5,7,229},{136,137,5,7,224}},

			   curveData[][]={
			   {140, 200, 90},
			   {140, 185, 90},
			   {140, 170, 90},
			   {140, 150, 103},
			   {140, 130, 105},
			   {130, 115, 140},
			   {120, 100, 180},
			   {110, 90, 205},
			   {105, 80, 210},
			   {100, 78, 217},
			   {95, 75, 225},
			   {90, 78, 225},
			   {87, 80, 225},
			   {77, 83, 217},
			   {67, 87, 210},
			   {60, 92,203},
			   {40, 95, 195},
			   {20, 95, 187},
			   {0, 100, 180},
			   {-20, 100, 180},
			   {-60,100,180}
		   },
	           obstacleKinds=4,
	           loadLimit=32,tilesPerSet=9,roadTileCount=50,progressTotal=68,obstacleIndex;

  /**
   * frameSizes receives the width and height of the four car frames at startup. spriteCells has 24
   * entries, the same count as the 15-degree steps of sinTable. In obstacleCells, columns 2 and 3
   * are filled at startup with the size of the obstacle image named in column 0, and obstacleIndex
   * 0 to 5 picks a row.
   */
  public int[][] frameSizes,
                 spriteCells={{0,0,0,1},{1,0,0,1},{2,0,0,1},{3,0,0,1},{2,7,1,0},{1,7,1,0},{0,6,1,0},{1,6,1,0},{2,6,1,0},{3,6,1,0},{2,2,0,1},{1,2,0,1},{0,2,0,1},{1,3,0,1},{2,3,0,1},{3,3,0,1},{2,4,1,0},{1,4,1,0},{0,5,1,0},{1,5,1,0},{2,5,1,0},{3,5,1,0},{2,1,0,1},{1,1,0,1}
		 },obstacleCells={{0,0,0,0},{0,2,0,0},{1,0,0,0},{1,2,0,0},{2,0,0,0},{3,0,0,0}};

  /**
   * carX and carY are in thousandths of a pixel and carCol and carRow in pixels. viewCol and
   * viewRow sit 88 and 145 pixels left of and above the car, and segmentIndex is the track row
   * that contains viewRow.
   */
  public int segmentIndex,carCol,viewCol,carRow,viewRow,carAngle,targetAngle,speed,carX,carY;

  /**
   * One array per 40-pixel track row: [0] is the array length (cells+3), [1] the x of the row's
   * left edge, [2] its y (40 times the row index), and from [3] on one cell each, with the tile in
   * the low byte and an event in the high byte.
   */
  public int[][] trackSegments;

  /**
   * Several commands share a label, so commandAction tells them apart by identity, not by label.
   */
  public Command commandInstructions,commandExit,commandTitleMenu,
	             commandGameMenu,commandExitFromGameSaved,
	             commandExitFromRecordsReset,commandExitFromSaveError,
				 commandInfoOK;
  /**
   * All but infoAlert are built once by initInstructionsAlert and initAlerts. infoAlert is built
   * in enterInfoStage and released in exitInfoStage.
   */
  public Alert instructionsAlert,blockedAlert,savedAlert,recordsResetAlert,saveErrorAlert,infoAlert;

  /**
   * The main menu comes from the title screen and the pause menu from a race. menuCommand tells
   * them apart by menuNumber.
   */
  private SelectionMenu mainMenu;
  private SelectionMenu pauseMenu;

  /**
   * Sine times 1000 at 15-degree steps, negated so that angle 90 (index 6, value -1000) moves
   * toward smaller y, which is up the screen.
   */
  public int[] sinTable={
    0,-259,-500,-707,-866,-966,
    -1000,-966,-866,-707,-500,-259,
    0,259,500,707,866,966,
    1000,966,866,707,500,259};
  /**
   * Cosine times 1000 at the same 15-degree steps, indexed by carAngle/15.
   */
  public int[] cosTable={
    1000,966,866,707,500,259,
    0,-259,-500,-707,-866,-966,
    -1000,-966,-866,-707,-500,-259,
    0,259,500,707,866,966};

  /**
   * Each pair is a left step and a right step. The right step is 360 minus the left step, so
   * adding it modulo 360 turns the other way: adding 354 is the same as subtracting 6.
   */
  public int turnStepLeft,turnStepRight,turnSteps[][]={{6,354},{4,356},{3,357}};

  /**
   * tickCounter counts 20 ticks per second of race time into seconds and minutes. timeLeft counts
   * down from 99 and is reset at each new checkpoint, and bonusMark holds the highest checkpoint
   * event reached. gameMode 0 uses lives and allows saving; 1 returns to the title after each
   * finish.
   */
  public int tickCounter,seconds,minutes,timeLeft,stepCounter,bonusMark,currentTrack,livesLeft,unlockedTracks=1,gameMode;

  /**
   * Marks the start of loading in startApp and in startRace, so both can wait out a minimum time.
   */
  public long startTime;

  public boolean vibrationOn=true;
  /**
   * Record layout, 25 bytes: [0] unlockedTracks, [1] vibration (0 off), [2] volume, [3]
   * currentTrack, [4] livesLeft, then minutes and seconds of the best time for each of the 10
   * tracks from [5]. This array is also the record written on first run.
   */
  public byte[] saveData={1,(byte)1,3,(byte)1,3,9,59,9,59,9,59,9,59,9,59,9,59,9,59,9,59,9,59,9,59};
  /**
   * One surface label per track, chosen from messages[0] to messages[3].
   */
  public String[] surfaceNames={
	  messages[0],messages[1],
	  messages[2],messages[1],messages[1],messages[2],
	  messages[2],messages[2],
	  messages[1],messages[3]};
  /**
   * Default to 9:59 for each track, and a finish only counts as a record when it beats the stored
   * time.
   */
  public int[] bestSeconds,bestMinutes;

  /**
   * Sizes the best-time arrays. advanceTrack also treats track trackCount as the last one.
   */
  public int trackCount=10;

  // per tile: a point (x,y) inside the tile is free when y*[2] >= x*[3]+[4]

  public int[][] collisionRules={
    {8,0,1,0,40},
    {0,0,1,0,-1},
    {0,5,1,0,-1},
    {0,3,1,0,-1},
    {0,6,1,0,-1},
    {1,0,1,0,-1},
    {1,5,1,0,-1},
    {1,3,1,0,-1},
    {1,6,1,0,-1},
    {2,0,1,0,-1},
    {2,5,1,0,-1},
    {3,0,1,0,-1},
    {3,5,1,0,-1},
    {3,3,1,0,-1},
    {3,6,1,0,-1},
    {4,0,1,0,-1},
    {4,5,1,0,-1},
    {4,3,1,0,-1},
    {4,6,1,0,-1},
    {5,0,1,0,-1},
    {5,5,1,0,-1},
    {5,3,1,0,-1},
    {5,6,1,0,-1},
    {6,0,1,-1,40},
    {6,5,1,1,0},
	{6,3,-1,1,-40},
    {6,6,-1,-1,0},
    {7,0,1,0,-1},
    {7,5,1,0,-1},
    {7,3,1,0,-1},
    {7,6,1,0,-1},

    {8,6,1,0,-1},
    {9,0,1,0,-1},
    {9,5,1,0,-1},
    {9,3,1,0,-1},
    {9,6,1,0,-1},

    {10,0,1,0,-1},
    {10,5,1,0,-1},
    {10,3,1,0,-1},
    {10,6,1,0,-1},
    {11,0,1,0,-1},
    {11,5,1,0,-1},
    {12,0,1,0,-1},
    {12,5,1,0,-1},
    {12,3,1,0,-1},
    {12,6,1,0,-1},

    {13,0,1,0,-1},
    {13,5,1,0,-1},
    {13,3,1,0,-1},
    {13,6,1,0,-1},

    {14,0,1,0,-1},
    {14,5,1,0,-1},
    {14,3,1,0,-1},
    {14,6,1,0,-1},
    {15,0,1,-1,40},
    {15,5,1,1,0},
    {15,3,-1,1,-40},
    {15,6,-1,-1,0},
    {16,0,1,0,-1},
    {16,5,1,0,-1},
    {16,3,1,0,-1},
    {16,6,1,0,-1},
    {17,6,1,0,-1},
    {18,0,1,0,-1},
    {18,5,1,0,-1},
    {18,3,1,0,-1},
    {18,6,1,0,-1},
    {19,0,1,0,-1},
    {19,5,1,0,-1},
    {19,3,1,0,-1},
    {19,6,1,0,-1},
    {20,0,1,0,-1},
    {20,5,1,0,-1},
    {21,0,1,0,-1},
    {21,5,1,0,-1},
    {21,3,1,0,-1},
    {21,6,1,0,-1},

    {22,0,1,0,-1},
    {22,5,1,0,-1},
    {22,3,1,0,-1},
    {22,6,1,0,-1},
    {23,0,1,0,-1},
    {23,5,1,0,-1},
    {23,3,1,0,-1},
    {23,6,1,0,-1},
    {24,0,1,-1,40},
    {24,5,1,1,0},
    {24,3,-1,1,-40},
    {24,6,-1,-1,0},
    {25,0,1,0,-1},
    {25,5,1,0,-1},
    {25,3,1,0,-1},
    {25,6,1,0,-1},

    {26,6,1,0,-1},

    {28,0,1,0,-1},
    {28,5,1,0,-1},
    {28,3,1,0,-1},
    {28,6,1,0,-1},
	{29,0,1,0,-1},
	{29,5,1,0,-1},
	{29,3,1,0,-1},
	{29,6,1,0,-1},


    {30,0,1,0,40},
    {31,0,1,0,40},
	{32,0,1,0,40},
	{33,0,1,0,40},
    {32,5,1,0,40},
	{30,5,1,0,40},
	{33,5,1,0,40},
	{31,5,1,0,40},
    {33,3,1,0,40},
	{32,3,1,0,40},
	{31,3,1,0,40},
	{30,3,1,0,40},
    {31,6,1,0,40},
	{33,6,1,0,40},
	{30,6,1,0,40},
	{32,6,1,0,40},

    {31,2,1,0,40},
	{30,2,1,0,40},
	{33,2,1,0,40},
	{32,2,1,0,40},

    {33,7,1,0,40},
	{31,7,1,0,40},
    {32,7,1,0,40},
	{30,7,1,0,40},

    {32,1,1,0,40},
	{33,1,1,0,40},
	{30,1,1,0,40},
    {31,1,1,0,40},

    {30,4,1,0,40},
	{32,4,1,0,40},
	{31,4,1,0,40},
	{33,4,1,0,40},

    {34,0,1,0,40},
    {35,0,1,0,40},
	{36,0,1,0,40},
	{37,0,1,0,40},
    {36,5,1,0,40},
	{34,5,1,0,40},
	{37,5,1,0,40},
	{35,5,1,0,40},
    {37,3,1,0,40},
	{36,3,1,0,40},
	{35,3,1,0,40},
	{34,3,1,0,40},
    {35,6,1,0,40},
	{37,6,1,0,40},
	{34,6,1,0,40},
	{36,6,1,0,40},

    {35,2,1,0,40},
	{34,2,1,0,40},
	{37,2,1,0,40},
	{36,2,1,0,40},

    {37,7,1,0,40},
	{35,7,1,0,40},
    {36,7,1,0,40},
	{34,7,1,0,40},

    {36,1,1,0,40},
	{37,1,1,0,40},
	{34,1,1,0,40},
    {35,1,1,0,40},

    {34,4,1,0,40},
	{36,4,1,0,40},
	{35,4,1,0,40},
	{37,4,1,0,40},


    {38,0,1,0,40},
    {39,0,1,0,40},
	{40,0,1,0,40},
	{41,0,1,0,40},
    {40,5,1,0,40},
	{38,5,1,0,40},
	{41,5,1,0,40},
	{39,5,1,0,40},
    {41,3,1,0,40},
	{40,3,1,0,40},
	{39,3,1,0,40},
	{38,3,1,0,40},
    {39,6,1,0,40},
	{41,6,1,0,40},
	{38,6,1,0,40},
	{40,6,1,0,40},

    {39,2,1,0,40},
	{38,2,1,0,40},
	{41,2,1,0,40},
	{40,2,1,0,40},

    {41,7,1,0,40},
	{39,7,1,0,40},
    {40,7,1,0,40},
	{38,7,1,0,40},

    {40,1,1,0,40},
	{41,1,1,0,40},
	{38,1,1,0,40},
    {39,1,1,0,40},

    {38,4,1,0,40},
	{40,4,1,0,40},
	{39,4,1,0,40},
	{41,4,1,0,40},

    {42,0,1,0,40},
    {42,5,1,0,40},
	{42,3,1,0,40},
	{42,6,1,0,40},

    {42,2,1,0,40},
	{42,7,1,0,40},
    {42,1,1,0,40},
	{42,4,1,0,40},

    {43,0,1,0,40},
	{43,5,1,0,40},
	{43,3,1,0,40},
	{43,6,1,0,40},

    {43,2,1,0,40},
	{43,7,1,0,40},
    {43,1,1,0,40},
	{43,4,1,0,40},

    {44,0,1,0,40},
	{44,5,1,0,40},
	{44,3,1,0,40},
	{44,6,1,0,40},

    {44,2,1,0,40},
	{44,7,1,0,40},
    {44,1,1,0,40},
	{44,4,1,0,40},

    {8,0,1,0,40},
    {45,0,1,0,40},
    {45,2,1,0,40},
    {46,0,1,0,40},
    {46,2,1,0,40},
    {47,0,1,0,40},
    {47,2,1,0,40},
    {48,0,1,0,40},
    {48,2,1,0,40},
    {49,0,1,0,40},
    {49,2,1,0,40}

  };

  /**
   * Display is tied to this MIDlet instance, so it is fetched once here and reused by every stage.
   */
  public Rally()
   { display=Display.getDisplay(this);
   }

  /**
   * Returns a mutable copy of image with a single ARGB color drawn over it. The mutable result can
   * be drawn into later, as startApp does.
   */
  private static Image tintImage(Image image,int color)
   { int width=image.getWidth(),
	 height=image.getHeight();

     int[] values=new int[width*height];
     image.getRGB(values,0,width,0,0,width,height);

     // processAlpha false makes the copy opaque, so the blend below starts from solid pixels.
     Image source=Image.createRGBImage(values,width,height,false);

     // A new mutable image starts white, but the opaque copy covers all of it.
     Image output=Image.createImage(width,height);
     Graphics graphics=output.getGraphics();

     graphics.drawImage(source,0,0,Graphics.TOP|Graphics.LEFT);

     // The pixel buffer is reused as a solid layer. With alpha 0x7F the layer mixes about half and
     // half with the tile beneath.
     for (int i=0;i<width*height;i++) values[i]=color;
     graphics.drawImage(Image.createRGBImage(values,width,height,true),
		                      0,0,Graphics.TOP|Graphics.LEFT);

     return output;
   }

  /**
   * Keeps alpha and sets green to full on every pixel with any red, e.g. 0xFFFF0000 becomes
   * 0xFFFFFF00. Pixels without red are unchanged.
   */
  private void tintDigits()
   { int width=digitsImage.getWidth(),
	     height=digitsImage.getHeight();

     int[] values=new int[width*height];
     digitsImage.getRGB(values,0,width,0,0,width,height);

     for (int i=0;i<width*height;i++)
      if ((values[i]&0x00FF0000)>0) values[i]|=0x0000FF00;

     digitsTinted=Image.createRGBImage(values,width,height,true);
   }

  /**
   * Replaces the logo's alpha channel to give it a border: the top two rows and left two columns
   * get 0xBE, the bottom two rows and right two columns get 0x40, and fully transparent pixels get
   * 0x7F.
   */
  private void outlineTitle()
   { int width=titleLogo.getWidth(),
	     height=titleLogo.getHeight();

     int i;

     int[] values=new int[width*height];
     titleLogo.getRGB(values,0,width,0,0,width,height);

     for (i=0;i<width;i++) values[i+0*width]=(values[i+0*width]&0x00FFFFFF)|0xbE000000;
     for (i=0;i<width-1;i++) values[i+1*width]=(values[i+1*width]&0x00FFFFFF)|0xbE000000;
     for (i=0;i<height;i++) values[0+i*width]=(values[0+i*width]&0x00FFFFFF)|0xbE000000;
     for (i=0;i<height-1;i++) values[1+i*width]=(values[1+i*width]&0x00FFFFFF)|0xbE000000;

     // These loops start at 1 or 2, so the corner pixels already set by the top and left passes
     // keep their value.
     for (i=1;i<width;i++) values[i+(height-1)*width]=(values[i+(height-1)*width]&0x00FFFFFF)|0x40000000;
     for (i=2;i<width;i++) values[i+(height-2)*width]=(values[i+(height-2)*width]&0x00FFFFFF)|0x40000000;
     for (i=1;i<height;i++) values[width-1+i*width]=(values[width-1+i*width]&0x00FFFFFF)|0x40000000;
     for (i=2;i<height;i++) values[width-2+i*width]=(values[width-2+i*width]&0x00FFFFFF)|0x40000000;

     // Runs last, so it only reaches pixels still fully transparent after the border passes.
     for (i=0;i<width*height;i++)
      if ((values[i]&0xFF000000)==0) values[i]=(values[i]&0x00FFFFFF)|0x7f000000;

     titleLogo=Image.createRGBImage(values,width,height,true);
   }

  /**
   * Shows messages[51] until the user picks OK, and commandAction then calls exitInfoStage.
   */
  public void enterInfoStage()
   { infoAlert=new Alert(messages[24]);
	 infoAlert.setString(messages[51]);
	 infoAlert.addCommand(commandInfoOK);
	 infoAlert.setCommandListener(this);
	 infoAlert.setTimeout(Alert.FOREVER);
	 display.setCurrent(infoAlert);
   }

  /**
   * Releases the alert and starts the title animation on the canvas.
   */
  public void exitInfoStage()
   { display.setCurrent(gameCanvas);
	 infoAlert=null;
	 enterTitleAnimationStage();
   }

  /**
   * Called on first start and on each resume. A positive pauseDepth means a resume after pauseApp,
   * so it takes one off and keeps all loaded state.
   */
  public void startApp()
   { if (pauseDepth>0) { pauseDepth--; return; }

     // Uses the default volume byte here. loadSave below replaces it when a record exists.
     volume=saveData[2];

     timer=new Timer();

     gameCanvas=new GameScreen(this,false);
     gameCanvas.setCommandListener(this);
     display.setCurrent(gameCanvas);

     random=new Random();

     byte[] imagesBuffer;
     int i,k,n,sizeIndex;

     // images.bin is a concatenation of image files, cut apart using imageSizes; k is advanced by
     // each size so it always points at the next image.
     DataInputStream imagesStream=new DataInputStream(getClass().getResourceAsStream("/images/images.bin"));

     // k: offset in images.bin, n: loading progress, sizeIndex: next entry of imageSizes
     n=0;
     k=0;
     sizeIndex=0;

     try
      { digitsImage=Image.createImage(getClass().getResourceAsStream("/images/numeri.png"));
	    // Digits and letters load before the splash and the first loading screen are drawn.
	    gameCanvas.fontImage=digitsImage;
	    tintDigits();

	    lettersImage=Image.createImage(getClass().getResourceAsStream("/images/lettere.png"));
	    
	    gameCanvas.drawSplash();
	    
        // Any failure here leaves music null and the game runs silent. A loop count of -1 loops
        // the tune forever.
        try { music=Manager.createPlayer(getClass().getResourceAsStream("/images/title3.mid"),"audio/midi");
			  try { music.realize();
				    music.setLoopCount(-1);
				  }
			  catch (MediaException ex) { music=null; }
	        }
          catch (IOException e) { music=null;}
		  catch (MediaException ex) { music=null; }

	    cancerImage=Image.createImage(getClass().getResourceAsStream("/images/cancer.png"));
	    titleLogo=Image.createImage(getClass().getResourceAsStream("/images/Titolo.png"));
	    outlineTitle();

		// Reads the whole resource into memory using available(), so the per-image offsets in k
		// index this buffer.
		imagesBuffer=new byte[imagesStream.available()];
		for (i=0;i<imagesBuffer.length;i++) imagesBuffer[i]=imagesStream.readByte();

		System.gc();

		// Measured at the busy-wait before enterInfoStage, which keeps loading on screen for at
		// least 250 ms.
		startTime=System.currentTimeMillis();

		carFrames=new Image[4];
		frameSizes=new int[4][2];
		// i takes 0, 15, 30 and 45, so i/15 fills carFrames 0 to 3.
		for (i=0;i<=45;i+=15)
		 { carFrames[i/15]=Image.createImage(imagesBuffer,k,imageSizes[sizeIndex]);
		   k+=imageSizes[sizeIndex];
		   n++;
		   sizeIndex++;
		   gameCanvas.drawLoadingScreen(progressTotal,n);

		   frameSizes[i/15][0]=carFrames[i/15].getWidth();
		   frameSizes[i/15][1]=carFrames[i/15].getHeight();
		 }

		// Icons come from separate PNG files and do not advance k or sizeIndex.
		iconImages=new Image[9];
		for (i=0;i<iconImages.length;i++)
		 { iconImages[i]=Image.createImage(getClass().getResourceAsStream("/images/icon/icon"+Integer.toString(i)+".png"));
		   n++;
		   gameCanvas.drawLoadingScreen(progressTotal,n);
		 }

		obstacleImages=new Image[obstacleKinds];
		for (i=0;i<obstacleKinds;i++)
		 { obstacleImages[i]=Image.createImage(imagesBuffer,k,imageSizes[sizeIndex]);
		   k+=imageSizes[sizeIndex];
		   n++;
		   sizeIndex++;
		   gameCanvas.drawLoadingScreen(progressTotal,n);
		 }

		// obstacleCells width and height come from obstacleImages, so the obstacles must be loaded
		// first.
		for (i=0;i<obstacleCells.length;i++)
		 { obstacleCells[i][2]=obstacleImages[obstacleCells[i][0]].getWidth();
		   obstacleCells[i][3]=obstacleImages[obstacleCells[i][0]].getHeight();
		 }

		// Layout of the 50 tiles: 0 to 8 from the file, 9 to 17 tinted with 0x7FCD9309, 18 to 26
		// tinted white, 27 to 49 from the file.
		roadTiles=new Image[roadTileCount];

		for (i=0;i<tilesPerSet;i++)
		 { roadTiles[i]=Image.createImage(imagesBuffer,k,imageSizes[sizeIndex]);
           k+=imageSizes[sizeIndex];
		   n++;
		   sizeIndex++;
		   gameCanvas.drawLoadingScreen(progressTotal,n);
         }

        // tintImage returns mutable images, which is why two of these tiles can be drawn into
        // below.
        for (i=0;i<tilesPerSet;i++)
		 { roadTiles[i+tilesPerSet]=tintImage(roadTiles[i],0x7FCD9309);
		   n++;
		   gameCanvas.drawLoadingScreen(progressTotal,n);
         }

        // Row i copies the first 35-i pixels of untinted tile 6 into tile 15, e.g. 35 pixels in
        // row 0 and 1 in row 34, which puts back the upper-left triangle of the original tile.
        Graphics graphics=roadTiles[tilesPerSet+6].getGraphics();
		for (i=0;i<35;i++)
		 graphics.drawRegion(roadTiles[6],0,i,35-i,1,
		                     0,0,i,Graphics.TOP|Graphics.LEFT);

		for (i=0;i<tilesPerSet;i++)
		 { roadTiles[i+tilesPerSet+tilesPerSet]=tintImage(roadTiles[i],0x7FFFFFFF);
		   n++;
		   gameCanvas.drawLoadingScreen(progressTotal,n);
         }

        // Applies the same triangle copy to white-tinted tile 24 (18+6).
        graphics=roadTiles[tilesPerSet*2+6].getGraphics();
		for (i=0;i<35;i++)
		 graphics.drawRegion(roadTiles[6],0,i,35-i,1,
		                     0,0,i,Graphics.TOP|Graphics.LEFT);

        // i runs 9 to 31, so the target index i-9+27 fills roadTiles 27 to 49.
        for (i=tilesPerSet;i<loadLimit;i++)
		 { roadTiles[i-tilesPerSet+tilesPerSet*3]=Image.createImage(imagesBuffer,k,imageSizes[sizeIndex]);
		   k+=imageSizes[sizeIndex];
		   n++;
		   sizeIndex++;
		   gameCanvas.drawLoadingScreen(progressTotal,n);
         }

		// Marker image: a solid red 15 by 17 rectangle.
		markerImage=Image.createImage(15,17);
		graphics=markerImage.getGraphics();
		graphics.setColor(255,0,0);
		graphics.fillRect(0,0,15,17);
	  }
     catch (IOException e) { return; }

	 // cancerImage is used only while loading and is released once loading is done.
	 cancerImage=null;
	 System.gc();

	 // The 9:59 defaults must exist before loadSave, which writes into these arrays.
	 bestSeconds=new int[trackCount];
	 bestMinutes=new int[trackCount];
	 for (i=0;i<trackCount;i++)
	  { bestSeconds[i]=59;
		bestMinutes[i]=9;
	  }

     // On first run the default saveData becomes record 1; otherwise the stored record replaces
     // saveData and the fields read from it.
     if (getRecordCount()==0) createSaveRecord(); else loadSave();

	 // Commands must exist before the alert set-up below, which attaches them.
	 commandInfoOK=new Command("OK",Command.EXIT,2);
	 commandInstructions=new Command(messages[4],Command.ITEM,2);
	 commandExit=new Command(messages[6],Command.EXIT,2);
	 commandExitFromGameSaved=new Command(messages[7],Command.EXIT,2);
	 commandExitFromRecordsReset=new Command(messages[7],Command.EXIT,2);
	 commandExitFromSaveError=new Command(messages[7],Command.EXIT,2);
	 commandTitleMenu=new Command(messages[8],Command.EXIT,2);
	 commandGameMenu=new Command(messages[8],Command.EXIT,2);

	 initInstructionsAlert();
     initAlerts();

	 // The append order gives the indices menuCommand switches on. The vibration and volume labels
	 // are shared by both menus and updated there.
	 mainMenu=new SelectionMenu(this,messages[8],List.IMPLICIT,0);

	 mainMenu.append(messages[9],iconImages[0]);
	 mainMenu.append(messages[10],iconImages[5]);
	 String vibrationText;
	 if (vibrationOn) vibrationText=messages[11]; else vibrationText=messages[12];
	 mainMenu.append(vibrationText,iconImages[6]);
	 String volumeText=messages[15]+volume;
	 mainMenu.append(volumeText,iconImages[8]);
	 mainMenu.append(messages[16],iconImages[4]);
	 mainMenu.append(messages[17],iconImages[7]);
	 mainMenu.append(messages[18],iconImages[3]);

	 pauseMenu=new SelectionMenu(this,messages[8],List.IMPLICIT,1);

     pauseMenu.append(messages[19],iconImages[0]);
	 pauseMenu.append(messages[20],iconImages[1]);
	 pauseMenu.append(messages[21],iconImages[2]);
	 pauseMenu.append(vibrationText,iconImages[6]);
	 pauseMenu.append(volumeText,iconImages[8]);
	 pauseMenu.append(messages[18],iconImages[3]);

	 // The tempo values are set even when music is null, because gameTick compares currentTempo
	 // with them.
	 try { if (music!=null) tempoControl=(TempoControl)music.getControl("TempoControl");
		   normalTempo=100000;
		   currentTempo=normalTempo;
		   fastTempo=normalTempo+30000;
	     }
	 catch (IllegalArgumentException e1) { }
	 catch (IllegalStateException e1) { }

	 try { if (music!=null) volumeControl=(VolumeControl)music.getControl("VolumeControl"); }
	 catch (IllegalArgumentException e1) { }
	 catch (IllegalStateException e1) { }

     // Busy-waits until 250 ms have passed since startTime.
     while (System.currentTimeMillis()-startTime<250L) { }

	 // Control now waits for the info alert's OK before any timer stage begins.
	 enterInfoStage();
    }

  /**
   * Balanced by the early return in startApp on resume.
   */
  public void pauseApp() { pauseDepth++; }

  public void destroyApp(boolean unconditional) { }

  /**
   * Ends the MIDlet after running the empty destroyApp hook.
   */
  public void exitGame() { destroyApp(false); notifyDestroyed(); }

  /**
   * Plays 59 frames at 50 ms, about three seconds, then moves to the title stage.
   */
  public void enterTitleAnimationStage()
   { frameCount=0;
	 if (frameTask!=null) frameTask.cancel();
	 frameTask=new TimerTask()
	  { public final void run() { titleAnimationStage(); }
     };
     System.gc();
	 timer.schedule(frameTask,0L,50L);
   }

  /**
   * Runs on the timer thread, and the tick after frame 59 switches stages.
   */
  public void titleAnimationStage()
   { if (pauseDepth>0) return;
	 frameCount++;

	 gameCanvas.drawTitleAnimation();

	 if (frameCount>=59) exitTitleAnimationStage();
   }

  public void exitTitleAnimationStage()
   { enterTitleStage();
   }

  /**
   * The two commands added here give the title screen its instructions and menu actions, and
   * exitTitleStage removes them.
   */
  public void enterTitleStage()
   { okPressed=false;
	 menuPhase=0;
	 frameCount=0;
	 gameCanvas.addCommand(commandInstructions);
	 gameCanvas.addCommand(commandTitleMenu);
     if (frameTask!=null) frameTask.cancel();
     frameTask=new TimerTask() { public final void run() { titleStage(); }};
     System.gc();
	 timer.schedule(frameTask,0L,50L);
   }

  /**
   * Leaves the title for mode choice when OK is pressed or the main menu set menuPhase to 1, and
   * starts a race straight from the loaded save when menuPhase is 2.
   */
  public void titleStage()
   { if (pauseDepth>0) return;
	 // frameCount cycles 0 to 199 as an animation counter for drawTitle.
	 frameCount=(frameCount+1)%200;
	 gameCanvas.drawTitle();
   	 if (okPressed||(menuPhase==1)) { frameCount=-1; exitTitleStage(0); }
     // enterGameModeChoice resets menuPhase to 0, so this test cannot also fire after the first
     // exit on the same tick.
     if (menuPhase==2) { frameCount=0; exitTitleStage(1); }
   }

  public void exitTitleStage(int step)
   { gameCanvas.removeCommand(commandInstructions);
     gameCanvas.removeCommand(commandTitleMenu);
     if (step==0) enterGameModeChoice();
	 else startRace();
   }

  /**
   * frameCount doubles as the highlighted mode, 0 or 1.
   */
  public void enterGameModeChoice()
   { gameCanvas.addCommand(commandInstructions);
     menuPhase=0;
     frameCount=0;
     okPressed=false;
	 upPressed=false;
	 downPressed=false;
	 if (frameTask!=null) frameTask.cancel();
     frameTask=new TimerTask() { public final void run() { gameModeChoice(); }};
     System.gc();
	 timer.schedule(frameTask,0L,50L);
   }

  /**
   * Down selects mode 1 and up mode 0, and OK commits the current choice.
   */
  public void gameModeChoice()
   { if (downPressed) frameCount=1;
	 if (upPressed) frameCount=0;
     if (okPressed) exitGameModeChoice();
     // menuPhase steps by 10 and wraps at 250, giving drawModeChoice an animation phase.
     menuPhase=(menuPhase+10)%250;
	 gameCanvas.drawModeChoice();
   }

  /**
   * Championship always starts at track 1 with 3 lives; the other mode picks a track first.
   */
  public void exitGameModeChoice()
   { gameCanvas.removeCommand(commandInstructions);
     gameMode=frameCount;
     if (frameCount==0) { currentTrack=1; livesLeft=3; startRace(); }
	 else enterTrackChoice();
   }

  /**
   * Starts the highlight on track 1.
   */
  public void enterTrackChoice()
   { frameCount=1;
     menuPhase=0;
     okPressed=false;
	 upPressed=false;
	 downPressed=false;
     if (frameTask!=null) frameTask.cancel();
     frameTask=new TimerTask() { public final void run() { trackChoice(); }};
     System.gc();
	 timer.schedule(frameTask,0L,50L);
   }

  /**
   * frameCount 1 to 10 selects a track and 11 is the back entry. Each flag is cleared once used,
   * so one press moves the highlight by exactly one step.
   */
  public void trackChoice()
   { if (downPressed&&frameCount<11) { frameCount++; downPressed=false; }
     if (upPressed&&frameCount>1) { upPressed=false; frameCount--; }
     if (okPressed)
      { okPressed=false;
        // A track above unlockedTracks raises pauseDepth and shows blockedAlert, whose commandExit
        // lowers it again.
        if (frameCount==11) exitTrackChoice(0);
        else if (frameCount>unlockedTracks)
		 { pauseDepth++;
		   display.setCurrent(blockedAlert);
		 }
		else { currentTrack=frameCount; exitTrackChoice(1); }
	  }
     menuPhase=(menuPhase+10)%250;
     gameCanvas.drawLevelSelect();
   }

  /**
   * Step 0 returns to mode choice and step 1 races on currentTrack.
   */
  public void exitTrackChoice(int step)
   { switch (step)
      { case 0: enterGameModeChoice(); break;
	    case 1: startRace(); break;
      }
   }

  /**
   * Returns the low byte of the cell covering pixel x in row yp, or -1 when x is left of the row
   * or past the start of its last cell. On success it stores that cell's array index (column+3) in
   * modes[k], so the caller can rewrite the cell. Worked: xmin=100 with 5 cells accepts x from 100
   * to 260, and x=180 gives column 2, index 5.
   */
  private int trackCellAt(int yp,int xp,int[] modes,int k)
   { int xmin=trackSegments[yp][1],
		 xmax=trackSegments[yp][0]-3;
     if (xp < xmin) return -1;
     if (xp > xmin+(xmax-1)*40) return -1;
     int col=(xp-xmin)/40;
     // Only the low byte is returned, so an event in the high byte does not change the tile test.
     int tile=trackSegments[yp][3+col]&0x000000FF;
     modes[k]=col+3;
     return tile;
   }

  /**
   * Fills trackSegments for track 1 to 10 and returns the largest row length, or 0 on a read
   * failure. Scenery is added to empty cells while reading.
   */
  private int loadTrack(int track)
   { int cols=0;

     int styleIndex=0;

	 String str;
	 // Tracks 1 to 5 are in tracks1.bin and 6 to 10 in tracks2.bin.
	 if (track<6) str="1"; else str="2";

	 DataInputStream trackStream=
      new DataInputStream(getClass().getResourceAsStream("/images/tracks"+str+".bin"));

	 // Skips the earlier tracks in the same file. Worked: track 5 skips entries 0 to 3, track 6
	 // skips none, and track 10 skips entries 5 to 8.
	 try { for (int i=0+track/6*5;i<track%5+track/5*5-1;i++)
            trackStream.skip(trackDataLengths[i]);

		   // The track block starts with its row count as a short.
		   int segments=trackStream.readShort();
           trackSegments=new int[segments][];

           int yp=0,xp;

           // trackParams pairs a row limit with a scenery style. Rows below the first limit use
           // the first style, and each odd row at or past the limit moves styleIndex to the next
           // pair; that odd row gets no scenery itself. Worked: {440,1,920,0,2000,1} uses style 1
           // up to row 439, style 0 up to row 919, then style 1 again.
           int[] trackParam=trackParams[track-1];

           for (int i=0;i<segments;i++)
			{ int segmentWidth=trackStream.readUnsignedByte()+1;
			  int[] segmentData=new int[segmentWidth];
			  segmentData[0]=segmentWidth;
			  segmentData[1]=trackStream.readShort();
			  segmentData[2]=yp;
			  // Row y is assigned here rather than read, so row i always starts at y=40*i.
			  yp+=40;
			  for (int k=3;k<segmentWidth;k++) segmentData[k]=trackStream.readShort();

			  trackSegments[i]=segmentData;

			  // scatter random scenery tiles over free cells of each pair of rows
			  if (i%2==1)
			   if (i < trackParam[styleIndex])
		        { int[] modes=new int[4];
                  // Style 1 tries a 2 by 2 block when all four cells hold tile 0. trackCellAt
                  // returns -1 past the last cell, so the last column falls through to the
                  // single-cell branch.
                  if (trackParam[styleIndex+1]==1)
				   { xp=trackSegments[i-1][1];
					 for (int xi=3;xi<trackSegments[i-1][0];xi++)
					  { if (trackCellAt(i-1,xp,modes,0)==0
					        && trackCellAt(i-1,xp+40,modes,1)==0
					        && trackCellAt(i,xp,modes,2)==0
					        && trackCellAt(i,xp+40,modes,3)==0)
					     { if (nextInt(2)==0)
					        { int k=nextInt(24);
						      // Masking with 0xFF00 keeps each cell's event and replaces only its
						      // tile. k from 0 to 23 gives block tiles 102+4k to 105+4k, e.g. 102
						      // to 105 for k=0 and 194 to 197 for k=23.
						      trackSegments[i-1][modes[0]]=(trackSegments[i-1][modes[0]]&0x0000FF00)+tileSets[0][0]+k*4;
						      trackSegments[i-1][modes[1]]=(trackSegments[i-1][modes[1]]&0x0000FF00)+tileSets[0][0]+1+k*4;
						      trackSegments[i][modes[2]]=(trackSegments[i][modes[2]]&0x0000FF00)+tileSets[0][0]+2+k*4;
						      trackSegments[i][modes[3]]=(trackSegments[i][modes[3]]&0x0000FF00)+tileSets[0][0]+3+k*4;
						    }
						   else
						    { int k=nextInt(50);
						      // k below 25 gives tiles 198 to 222, and the remaining 25 values all
						      // give 222.
						      if (k<25)
						       { trackSegments[i-1][modes[0]]=(trackSegments[i-1][modes[0]]&0x0000FF00)+198+k;
							   }
					  	      else trackSegments[i-1][modes[0]]=(trackSegments[i-1][modes[0]]&0x0000FF00)+222;
					        }
					     }
					    else if (trackCellAt(i-1,xp,modes,0)==0)
					     { if (trackCellAt(i-1,xp,modes,0)==0)
                            { int k=nextInt(50);
                              // The upper cell of the pair gets a single scenery tile here and the
                              // lower cell at the next check.
                              if (k<25)
       					       { trackSegments[i-1][modes[0]]=(trackSegments[i-1][modes[0]]&0x0000FF00)+198+k;
						       }
					  	      else trackSegments[i-1][modes[0]]=(trackSegments[i-1][modes[0]]&0x0000FF00)+222;
					        }
					       if (trackCellAt(i,xp,modes,2)==0)
                            { int k=nextInt(50);
                              if (k<25)
       					       { trackSegments[i][modes[2]]=(trackSegments[i][modes[2]]&0x0000FF00)+198+k;
						       }
					  	      else trackSegments[i][modes[2]]=(trackSegments[i][modes[2]]&0x0000FF00)+222;
					        }
					     }
					    xp+=40;
					  }
				   }
				  else
				   { xp=trackSegments[i-1][1];
					 for (int xi=3;xi<trackSegments[i-1][0];xi++)
					  { if (trackCellAt(i-1,xp,modes,0)==0)
						 if (nextInt(2)==1)
						  { int k=nextInt(9);
						    // modes[0] is rewritten by every trackCellAt call, so it points at
						    // whichever cell was tested last.
						    trackSegments[i-1][modes[0]]=(trackSegments[i-1][modes[0]]&0x0000FF00)+222+k;
						  }
						 if (trackCellAt(i,xp,modes,0)==0)
						 if (nextInt(2)==1)
						  { int k=nextInt(9);
						    trackSegments[i][modes[0]]=(trackSegments[i][modes[0]]&0x0000FF00)+222+k;
						  }
						 xp+=40;
					  }
				   }
			    }
			  else styleIndex+=2;

              // Tracks the longest row, which is the method's result.
              if (cols < segmentWidth) cols=segmentWidth;

			  // Redraws progress every 20 rows, as a fraction of segments/20.
			  if (i%20==0) gameCanvas.drawTrackLoading(segments/20,i/20);
		    }

		   return cols;
	     }
     catch (IOException e) { return 0; }
     finally { try { trackStream.close(); } catch (IOException e) { } }
   }

  /**
   * Loads currentTrack, places the car and starts gameTick. It is called from the timer thread as
   * well as from the UI, and its busy-wait blocks whichever thread calls it.
   */
  public final void startRace()
   { if (frameTask!=null) frameTask.cancel();

	 downPressed=false;
	 leftPressed=false;
	 rightPressed=false;
	 upPressed=false;

	 // Measured at the busy-wait below, which holds the loading screen for at least 5 seconds in
	 // total.
	 startTime=System.currentTimeMillis();

	 loadTrack(currentTrack);

	 while (System.currentTimeMillis()-startTime<5000L) { }

	 hitTimer=0;

     speed=0;

	 // Every start position is taken from row 1000, so each track needs more than 1000 rows.
	 // Worked: row 1000 has y 40000, so carY is 39944000, viewRow is 39799 and segmentIndex is
	 // 994.
	 carX=(trackSegments[1000][1]+160)*1000;
     carCol=carX/1000;
	 viewCol=carCol-88;
     carY=(trackSegments[1000][2]-56)*1000;
	 viewRow=carY/1000-145;
     // carRow is not set here; gameTick sets it through updateCar before reading it.
     segmentIndex=viewRow/40;

	 // Angle 90 faces up the screen, toward lower rows.
	 targetAngle=carAngle=90;

	 // Each race starts with the first pair of turnSteps until an event 7 to 9 picks another row.
	 turnStepLeft=turnSteps[0][0];
	 turnStepRight=turnSteps[0][1];

     seconds=minutes=tickCounter=0;
     // Because stepCounter starts at 1, the first tick already takes timeLeft down to 98.
     timeLeft=99;
     stepCounter=1;
	 // A checkpoint counts only when its event is above bonusMark, so starting at 10 excludes the
	 // finish value.
	 bonusMark=10;

	 frameTask=new TimerTask() { public final void run() { gameTick(); }};
     System.gc();
     timer.schedule(frameTask,0L,50L);

     // The game menu command exists only during a race, and endRace removes it.
     gameCanvas.addCommand(commandGameMenu);
     startMusic();
   }

  /**
   * Turns the car toward targetAngle, moves it one tick along carAngle, and handles collisions by
   * halving speed and sliding along a free axis.
   */
  private void updateCar()
   { if (speed > 5000)
      { int delta=targetAngle-carAngle;
	    // Above speed 5000 the car turns by at most one step per tick along the shorter way round.
	    // Worked: carAngle 90 and target 98 give delta 8 above 6, so carAngle becomes 96; target
	    // 82 gives delta -8, so it becomes (90+354)%360=84. A delta within one step snaps to the
	    // target.
	    if ((delta>turnStepLeft && delta <= 180) || ((delta<-180) && (delta > -turnStepRight))) carAngle=(carAngle+turnStepLeft)%360;
		else if (((delta > 180) && (delta < turnStepRight)) || ((delta<-turnStepLeft) && (delta > -180))) carAngle=(carAngle+turnStepRight)%360;
		else carAngle=targetAngle;
	  }
	 else carAngle=targetAngle;

     // Speed is in thousandths of a pixel per tick. Worked: speed 10000 at angle 90 uses cos 0 and
     // sin -1000, moving 10 pixels up. carAngle/15 limits motion to 24 directions.
     int xp=carX+speed*cosTable[carAngle/15]/1000;
     int yp=carY+speed*sinTable[carAngle/15]/1000;

     // Vibration fires only on hits above speed 8000 with vibration on. The car then tries to keep
     // only the y move, and failing that only the x move.
     if (isBlocked(xp/1000,yp/1000))
      { if (speed>8000) { if (vibrationOn) display.vibrate(200); }
        speed/=2;
	    if (isBlocked(carX/1000,yp/1000))
		 { yp=carY;
		   if (isBlocked(xp/1000,carY/1000)) xp=carX;
		 }
		else xp=carX;
	  }

	 carX=xp;
	 carY=yp;
	 carCol=carX/1000;
     viewCol=carCol-88;
     carRow=carY/1000;
     viewRow=carRow-145;
     // Speed never exceeds 10000, which is 10 pixels per tick and less than one 40-pixel row, so
     // one step of segmentIndex per tick keeps up.
     if (viewRow < trackSegments[segmentIndex][2]) segmentIndex--;
     else if (viewRow >= trackSegments[segmentIndex][2]+40) segmentIndex++;
   }

  /**
   * One race frame: accelerate, steer, move, handle the cell event under the car, advance the
   * clock and the countdown, then draw.
   */
  public final void gameTick()
   { if (pauseDepth>0) return;
   
     // Adds 200 per tick up to 10000, reached 50 ticks (2.5 s) after a standstill.
     if (speed < 10000) speed+=200;

     // Each held key moves the target 8 degrees per tick; adding 360 keeps the right turn positive
     // before the modulo.
     if (rightPressed) targetAngle=(targetAngle+360-8)%360;
     if (leftPressed) targetAngle=(targetAngle+8)%360;

     updateCar();

	 // hitTimer counts down the 30-tick (1.5 s) hit state set by events 1 to 6.
	 if (hitTimer>0) hitTimer--;

     // Takes the cell under the car itself, not under the view origin that segmentIndex follows.
     int yi=carRow/40,
         xi=(carCol-trackSegments[yi][1])/40,
         event;
	 // The cell's high byte is its event. 1 to 6 start a 30-tick hit state with obstacleIndex 0 to
	 // 5, and 7 to 9 choose a row of turnSteps. 10 is the finish, and higher values are
	 // checkpoints.
	 if ((event=trackSegments[yi][xi+3]>>8)>0)
	  { if (event<7)
	     { hitTimer=30;
		   obstacleIndex=event-1;
		 }
		else if (event<10)
		 { turnStepLeft=turnSteps[event-7][0];
		   turnStepRight=turnSteps[event-7][1];
		 }
		else if (event==10) startDecelerate();
		else
		 if (event>bonusMark)
		  { bonusMark=event;
		    // Worked: with bonusMark 11, event 12 resets the countdown to 99, and crossing event
		    // 12 or lower again changes nothing.
		    timeLeft=99;
		  }
      }

     // 20 ticks of 50 ms make one second of race time.
     tickCounter++;
     if (tickCounter==20)
      { seconds++;
        tickCounter=0;

		if (seconds==60) { minutes++; seconds=0; }
      }

     // timeLeft drops by one every 20 ticks, so it counts roughly seconds.
     stepCounter--;
     if (stepCounter==0)
	  { stepCounter=20;
        timeLeft--;

		// The comparison with currentTempo sets the rate only when it changes, not on every
		// second.
		if (timeLeft<10) { if (currentTempo!=fastTempo) setFastTempo(); }
		else { if (currentTempo!=normalTempo) setSlowTempo(); }

		// The crash stage cancels this task, but the current tick still draws its frame.
		if (timeLeft==0) startCrashTimer();
	  }

     gameCanvas.drawGameFrame();
   }

  /**
   * Switches from gameTick to decelerateTick, so keys no longer change targetAngle.
   */
  private void startDecelerate()
   { if (frameTask!=null) frameTask.cancel();
     frameTask=new TimerTask() { public final void run() { decelerateTick(); }};
     System.gc();
     timer.schedule(frameTask,0L,50L);
   }

  private void decelerateTick()
   { if (pauseDepth>0) return;
     // Worked: from 10000 it takes 19 ticks to reach 500, one more sets 0, and the tick after that
     // starts the finish stage.
     if (speed>500) speed-=500;
     else {if (speed==0) startFinishTimer(); else speed=0; }
     updateCar();

     gameCanvas.drawGameFrame();
   }

  /**
   * Starts finishTick, which counts frameCount from 0.
   */
  private void startFinishTimer()
   { if (pauseDepth>0) return;
     if (frameTask!=null) frameTask.cancel();

     frameTask=new TimerTask() { public final void run() { finishTick(); }};
     System.gc();
     timer.schedule(frameTask,0L,50L);

     frameCount=0;
   }

  /**
   * The last track ends the run whatever the mode. Otherwise Beat the best returns to the title,
   * and Championship moves to the next track, unlocks it if new, and saves the unlock.
   */
  private void advanceTrack()
   { if (currentTrack==trackCount) { endRace(-1); return; }

     if (gameMode==1) { endRace(0); return; }
     else
      { currentTrack++;
		if (unlockedTracks<currentTrack)
		 { unlockedTracks=currentTrack;
		   saveTrackUnlock();
		 }
		endRace(1);
	  }
   }

  /**
   * Shows the results for about 100 ticks, then stores a better time for currentTrack and
   * advances. Each path of advanceTrack replaces frameTask, so the block runs once.
   */
  private void finishTick()
   { frameCount++;
	 // A time counts as a record when its minutes are lower, or its minutes are equal and its
	 // seconds lower.
	 if (frameCount>100)
	  { if ((minutes<bestMinutes[currentTrack-1])||
		     (minutes==bestMinutes[currentTrack-1])&&
			 (seconds<bestSeconds[currentTrack-1]))
		 { bestMinutes[currentTrack-1]=minutes;
           bestSeconds[currentTrack-1]=seconds;
		   saveBestTime(currentTrack);
		 }

        advanceTrack();
	  }
     gameCanvas.drawFinishResults();
   }

  /**
   * Starts crashTick, which runs when timeLeft reaches 0.
   */
  private void startCrashTimer()
   { if (frameTask!=null) frameTask.cancel();

     frameTask=new TimerTask() { public final void run() { crashTick(); }};
     System.gc();
     timer.schedule(frameTask,0L,50L);
     frameCount=0;
   }

  /**
   * Coasts down by 100 per tick while the car can still move. At frame 100, about 5 seconds, the
   * race ends.
   */
  private void crashTick()
   { if (pauseDepth>0) return;
     if (speed>100) speed-=100;
     else speed=0;

     updateCar();

     frameCount++;
     // Championship takes a life and retries the same track while lives remain; otherwise, and in
     // the other mode, it returns to the title.
     if (frameCount==100)
      { if (gameMode==0)
         { livesLeft--;
           if (livesLeft>0) endRace(1); else endRace(0);
		 }
		else endRace(0);
      }

     gameCanvas.drawScrollingTimeOver();
   }

  /**
   * mode -1 shows the closing notice before the title, 0 goes straight to the title, and 1
   * restarts currentTrack. Music stops in every case.
   */
  public final void endRace(int mode)
   { stopMusic();
	 gameCanvas.removeCommand(commandGameMenu);

     if (mode==-1) { startReturnTimer(); return; }
     else if (mode==0) enterTitleStage();
	 else
	  { startRace(); return; }
   }

  /**
   * Starts returnTick, which shows the notice for about 100 ticks.
   */
  public final void startReturnTimer()
   { if (frameTask!=null) frameTask.cancel();

     frameTask=new TimerTask() { public final void run() { returnTick(); }};
     System.gc();
     timer.schedule(frameTask,0L,50L);
     frameCount=0;
   }

  public final void returnTick()
   { frameCount++;
     if (frameCount==100) returnToTitle();
     gameCanvas.drawScrollingNotice();
   }

  /**
   * Ends the closing notice by entering the title stage.
   */
  public final void returnToTitle()
   { enterTitleStage();
   }

  /**
   * Finds the cell holding pixel (xp, yp) and the offset inside it, then tests the tile's
   * collision rule.
   */
  public final boolean isBlocked(int xp,int yp)
   { int yi=yp/40,
         xi=(xp-trackSegments[yi][1])/40,
         k=trackSegments[yi][xi+3]&0x000000FF,
         xi2=(xp-trackSegments[yi][1])%40,
         yi2=yp%40;

     // Worked: a rule ending 1,-1,40 frees (10,35) because 35 >= -10+40 = 30, and blocks (10,20)
     // because 20 < 30. A rule ending 1,0,-1 frees every point of the tile, and one ending 1,0,40
     // frees none, since offsets stop at 39.
     if(yi2*collisionRules[k][2]>=xi2*collisionRules[k][3]+collisionRules[k][4])
        { return false; }
        else { return true; }
   }

  /**
   * Picks random scenery in loadTrack. n must not be 0, or the modulo throws ArithmeticException.
   */
  public int nextInt(int n) { return Math.abs(random.nextInt())%n; }

  /**
   * Its commandExit lowers pauseDepth, balancing the raise done when the instructions command
   * opens it.
   */
  private void initInstructionsAlert()
   { instructionsAlert=new Alert(messages[4]);
	 instructionsAlert.setString(messages[5]);
	 instructionsAlert.addCommand(commandExit);
	 instructionsAlert.setTimeout(Alert.FOREVER);
	 instructionsAlert.setCommandListener(this);
   }

  /**
   * blockedAlert also uses commandExit, balancing the raise in trackChoice. The save alerts return
   * to their menu and leave pauseDepth unchanged.
   */
  private void initAlerts()
   { blockedAlert=new Alert(messages[22]);
	 blockedAlert.setString(messages[23]);
	 blockedAlert.addCommand(commandExit);
	 blockedAlert.setTimeout(Alert.FOREVER);
	 blockedAlert.setCommandListener(this);

	 savedAlert=new Alert(messages[24]);
	 savedAlert.setString(messages[25]);
	 savedAlert.addCommand(commandExitFromGameSaved);
	 savedAlert.setTimeout(Alert.FOREVER);
	 savedAlert.setCommandListener(this);

	 recordsResetAlert=new Alert(messages[24]);
	 recordsResetAlert.setString(messages[26]);
	 recordsResetAlert.addCommand(commandExitFromRecordsReset);
	 recordsResetAlert.setTimeout(Alert.FOREVER);
	 recordsResetAlert.setCommandListener(this);

	 saveErrorAlert=new Alert(messages[22]);
	 saveErrorAlert.setString(messages[27]);
	 saveErrorAlert.addCommand(commandExitFromSaveError);
	 saveErrorAlert.setTimeout(Alert.FOREVER);
	 saveErrorAlert.setCommandListener(this);
   }

  /**
   * Plays only when volume is above 0, restarting the tune from the beginning. Rate and volume are
   * applied after start.
   */
  public final void startMusic()
   { if (music!=null)
	 if (volume>0)
	  { try { music.setMediaTime(0L); } catch (MediaException e) { }
		try { music.start();
              if (tempoControl!=null) tempoControl.setRate(currentTempo);
			  applyVolume();
			}
	    catch (MediaException ex) { }
	}
   }

  /**
   * Rewinds after stopping, so the next startMusic begins at the start.
   */
  public final void stopMusic()
   { if (music!=null)
      { try { music.stop(); } catch (MediaException e) { }
	    try { music.setMediaTime(0L); } catch (MediaException e) { }
	  }
   }

  /**
   * Records the normal rate in currentTempo, which gameTick compares to skip repeat calls.
   */
  public final void setSlowTempo() { currentTempo=normalTempo; if (tempoControl!=null) tempoControl.setRate(currentTempo); }

  /**
   * Records the fast rate used once timeLeft drops below 10.
   */
  public final void setFastTempo() { currentTempo=fastTempo; if (tempoControl!=null) tempoControl.setRate(currentTempo); }

  /**
   * Worked: volume 3 sets level 60, and 5 sets the maximum 100.
   */
  public final void applyVolume() { if (volumeControl!=null) volumeControl.setLevel(volume*20); }

  /**
   * menuNumber 0 handles the main menu and 1 the pause menu. The case numbers follow the append
   * order in startApp, so reordering the appends means renumbering here.
   */
  public void menuCommand(int menuNumber)
   { String vibrationText;
	 switch (menuNumber)
      { case 0:
	     switch (mainMenu.getSelectedIndex())
	      { case 0:
			 display.setCurrent(gameCanvas);
			 // Closing the main menu undoes the raise from commandTitleMenu.
			 pauseDepth--;
			 break;
			case 1:
			 pauseDepth--;
			 display.setCurrent(gameCanvas);
			 // titleStage reads menuPhase 1 and moves to mode choice.
			 menuPhase=1;
			 break;
			case 2:
	         vibrationOn=!vibrationOn;
	         if (vibrationOn) vibrationText=messages[11];
		     else vibrationText=messages[12];
		     mainMenu.set(2,vibrationText,iconImages[6]);
		     pauseMenu.set(3,vibrationText,iconImages[6]);
			 saveVibration();
			 break;
		    case 3:
			 // Volume steps down 5, 4 and so on to 0, then wraps to 5. Music does not play from
			 // the title, so only the labels and the save change.
			 volume--;
			 if (volume<0) volume=5;
			 String volumeText=messages[15]+volume;
			 mainMenu.set(3,volumeText,iconImages[8]);
			 pauseMenu.set(4,volumeText,iconImages[8]);
			 saveVolume();
			 break;
			case 4:
			 pauseDepth--;
			 display.setCurrent(gameCanvas);
			 // Reloads currentTrack and livesLeft from the record, and menuPhase 2 makes
			 // titleStage start that race in Championship mode.
			 loadSave();
			 menuPhase=2;
			 gameMode=0;
			 break;
			case 5:
             // Resets every track to 9:59 in memory and in saveData, then writes the record once.
             for (int i=1;i<=trackCount;i++)
			  { bestMinutes[i-1]=9;
			    bestSeconds[i-1]=59;
			    saveData[5+2*(i-1)]=(byte)bestMinutes[i-1];
		        saveData[6+2*(i-1)]=(byte)bestSeconds[i-1];
			  }
			 saveGame();
			 display.setCurrent(recordsResetAlert);
			 break;
			case 6:
			 exitGame();
			 break;
	      }
	     break;
	   case 1:
	     switch (pauseMenu.getSelectedIndex())
          { case 0:
		     display.setCurrent(gameCanvas);
		     pauseDepth--;
		     break;
		    case 1:
		     // Only Championship progress is saved; the other mode shows saveErrorAlert instead.
		     if (gameMode==0)
		      { saveProgress();
		        display.setCurrent(savedAlert);
		      }
		     else display.setCurrent(saveErrorAlert);
		     break;
		    case 2:
		     display.setCurrent(gameCanvas);
		     pauseDepth--;
		     endRace(0);
		     break;
			case 3:
	         vibrationOn=!vibrationOn;
	         if (vibrationOn) vibrationText=messages[11];
		     else vibrationText=messages[12];
		     mainMenu.set(2,vibrationText,iconImages[6]);
		     pauseMenu.set(3,vibrationText,iconImages[6]);
			 saveVibration();
			 break;
		    case 4:
			 int volumeOld=volume;
			 volume--;
			 if (volume<0) volume=5;
			 String volumeText=messages[15]+volume;
			 // Reaching 0 stops the music. Leaving 0, which only happens by wrapping to 5,
			 // restarts it from the beginning, and other steps just change the level.
			 if (volume==0) stopMusic();
			 else
			  if (volumeOld==0) { startMusic(); }
			  else applyVolume();
			 mainMenu.set(3,volumeText,iconImages[8]);
			 pauseMenu.set(4,volumeText,iconImages[8]);
			 saveVolume();
			 break;
		    case 5:
			 exitGame();
			 break;
	      }
	 }
   }

  /**
   * The store is created if absent, and any store error counts as 0 records.
   */
  private static int getRecordCount()
   { int records=0;
	 try {
	   RecordStore recordStore=RecordStore.openRecordStore("gameTordeZa 1.0",true);
	   try { records=recordStore.getNumRecords();
	       } catch (RecordStoreNotOpenException ex) { }
	   recordStore.closeRecordStore();
	 }
	 catch (RecordStoreException ex) { }
	 return records;
   }

  /**
   * Overwrites record 1 with the whole saveData and returns false on any store error. Record 1 is
   * the first record added to a store, which createSaveRecord makes on first run.
   */
  private boolean saveGame()
  { boolean noErrors=false;
    try {
      RecordStore recordStore=RecordStore.openRecordStore("gameTordeZa 1.0",true);
      try { recordStore.setRecord(1,saveData,0,saveData.length); noErrors=true; }
      catch (RecordStoreException ex) { }
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e) { }
    return noErrors;
  }

  /**
   * Adds saveData as the first record, and store errors are ignored.
   */
  private void createSaveRecord()
  { try {
      RecordStore recordStore=RecordStore.openRecordStore("gameTordeZa 1.0",true);
      try { recordStore.addRecord(saveData,0,saveData.length); }
      catch (RecordStoreFullException ex) { }
      catch (RecordStoreException ex) { }
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e) { }
  }

  /**
   * Only a store with exactly one record is read. The record replaces saveData and then each
   * field, so the best-time arrays must already exist.
   */
  private boolean loadSave()
   { boolean foundSave=false;
     try { RecordStore recordStore=RecordStore.openRecordStore("gameTordeZa 1.0",true);
	       // Any other record count leaves every field as it was and returns false.
	       if (recordStore.getNumRecords()==1)
            { foundSave=true;
	          try { saveData=recordStore.getRecord(1);
				    unlockedTracks=saveData[0];
				    byte vibrationRaw=saveData[1];
				    if (vibrationRaw==0)
				     { vibrationOn=false; }
				    else vibrationOn=true;
				    volume=saveData[2];
				    currentTrack=saveData[3];
				    livesLeft=saveData[4];
				    // Best times are copied from bytes, in minute and second pairs from offset 5.
				    for (int i=0;i<trackCount;i++)
				     { bestMinutes[i]=saveData[5+i*2];
			           bestSeconds[i]=saveData[6+i*2];
			         }
	              }
                catch (InvalidRecordIDException e) { }
	            catch (RecordStoreException e) { }
              }
            recordStore.closeRecordStore();
          }
     catch (RecordStoreException e) { }
     return foundSave;
   }

  /**
   * Each save helper updates its own slice of saveData and then rewrites the whole record.
   */
  private void saveTrackUnlock() { saveData[0]=(byte)unlockedTracks; saveGame(); }

  private void saveVibration()
   { int vibrationRaw;
     if (vibrationOn) vibrationRaw=1; else vibrationRaw=0;
     saveData[1]=(byte)vibrationRaw;
     saveGame();
   }

  private void saveVolume()
   { saveData[2]=(byte)volume;
     saveGame();
   }

  private void saveProgress()
   { saveData[3]=(byte)currentTrack;
     saveData[4]=(byte)livesLeft;
     saveGame();
   }

  private void saveBestTime(int track)
   { saveData[5+2*(track-1)]=(byte)bestMinutes[track-1];
     saveData[6+2*(track-1)]=(byte)bestSeconds[track-1];
     saveGame();
   }

  /**
   * Commands that open an overlay raise pauseDepth and the ones that close it lower it again.
   * Commands on the save alerts only switch back to a menu, so the count stays unchanged.
   */
  public void commandAction(Command command,Displayable displayable)
   { if (command==commandInstructions) { pauseDepth++; display.setCurrent(instructionsAlert); }
     else if (command==commandExit) { pauseDepth--; display.setCurrent(gameCanvas); }
	 else if (command==commandExitFromGameSaved) display.setCurrent(pauseMenu);
	 else if (command==commandExitFromRecordsReset) display.setCurrent(mainMenu);
	 else if (command==commandExitFromSaveError) display.setCurrent(pauseMenu);
	 else if (command==commandTitleMenu) { pauseDepth++; display.setCurrent(mainMenu); }
	 else if (command==commandGameMenu) { pauseDepth++; display.setCurrent(pauseMenu); }
	 else if (command==commandInfoOK) { exitInfoStage(); }
   }

   /**
    * These static entry points let other classes run a single deceleration, crash or finish tick
    * on a given instance.
    */
   public static void runDecelerate(Rally rallyObject) { rallyObject.decelerateTick(); }

   public static void runCrashTick(Rally rallyObject) { rallyObject.crashTick(); }

   public static void runFinishTick(Rally rallyObject) { rallyObject.finishTick(); }

}
