/*
 * Drives one shared Rally instance from outside. tick runs frames, press and release deliver key
 * codes, commandAction and select stand in for soft keys and menu choices, and shown waits for the
 * display before reading the current screen. Private members are reached by reflection through
 * menu and call. The single record in the in-memory store is read and rewritten directly, so saved
 * bytes can be both checked and seeded. State carries from test to test, so most tests first set
 * the stage, track, mode or fields they rely on, and resume clears any pause left behind.
 */
package TordeZa;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.SelectionMenu;

/**
 * Runs the MIDlet in MicroEmulator, in this JVM, the way a player plays it. The game's timer is
 * swapped for one that never runs a task, and each test runs the current frame task itself, so
 * no result rests on the wall clock. Methods run by name: Start runs first, and Leave, last, ends
 * the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RallyTest {

    /**
     * Set once in startGame and shared by every test, so fields a test changes stay changed for
     * the tests that follow.
     */
    static Rally rally;

    @BeforeClass
    public static void startGame() {
        // The memory record store starts empty on each run, which is why the first test can expect
        // the default save. Loading through the system class loader lets the cast below and the
        // direct field access use the same Rally class the test is compiled against.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TordeZa.Rally"});
        rally = (Rally) MIDletBridge.getCurrentMIDlet();
        // Swapped only after startup has run.
        holdTimer();
    }

    @Before
    public void resume() {
        // A test that ends inside an alert or menu leaves pauseDepth above zero, and ticks would
        // then do nothing in the next test.
        rally.pauseDepth = 0;
    }

    static void holdTimer() {
        rally.timer = new Timer() {
            // Only the periodic schedule(task, delay, period) overload is overridden, so a frame
            // task handed to it is dropped and runs only through tick.
            public void schedule(TimerTask task, long delay, long period) { }
        };
    }

    static void tick(int times) {
        // frameTask is read again on every pass, so when a tick moves to another stage, the
        // following passes run that stage's task.
        for (int i = 0; i < times; i++) rally.frameTask.run();
    }

    static void press(int action) {
        // Turns a game action such as Canvas.FIRE into this canvas's key code and calls the
        // handler directly on the test thread.
        rally.gameCanvas.keyPressed(rally.gameCanvas.getKeyCode(action));
    }

    static void release(int action) {
        rally.gameCanvas.keyReleased(rally.gameCanvas.getKeyCode(action));
    }

    /** What the phone shows once every screen change asked for so far has been carried out. */
    static Displayable shown() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        rally.display.callSerially(done::countDown);
        // callSerially runs the latch's countDown on the display's event thread. If that takes
        // over ten seconds, the assertion fails instead of the test hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return rally.display.getCurrent();
    }

    static SelectionMenu menu(String name) throws Exception {
        Field field = Rally.class.getDeclaredField(name);
        // The field may be private. The cast throws ClassCastException if the named field is not a
        // SelectionMenu.
        field.setAccessible(true);
        return (SelectionMenu) field.get(rally);
    }

    static void select(SelectionMenu menu, int index) {
        menu.setSelectedIndex(index, true);
        // Fires SELECT_COMMAND with the menu itself as the displayable, the same call a phone
        // makes when the user picks the highlighted entry.
        menu.commandAction(SelectionMenu.SELECT_COMMAND, menu);
    }

    static Object call(String name, Object... args) throws Exception {
        // Matches on name alone, taking the first match getDeclaredMethods returns. Its order is
        // unspecified, so an overloaded name could pick either method. Primitive arguments arrive
        // boxed and come back boxed, as Integer for an int result.
        for (Method method : Rally.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(rally, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static byte[] record() throws Exception {
        // false means the store is not created, so this throws if the game has not yet saved. Byte
        // layout: 0 unlocked tracks, 1 vibration, 2 volume, 3 saved track, 4 saved lives, then a
        // minutes and seconds pair per track from byte 5.
        RecordStore store = RecordStore.openRecordStore("gameTordeZa 1.0", false);
        try {
            // The game keeps all its data in record 1, and a second record would mean a save took
            // the wrong path.
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void writeRecord(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("gameTordeZa 1.0", false);
        // Replaces record 1 in place, so Rally's next read sees the seeded bytes.
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    static void toTitle() {
        rally.enterTitleStage();
    }

    static SelectionMenu openMainMenu() throws Exception {
        // The title menu command from the canvas pauses one level and shows the main menu.
        rally.commandAction(rally.commandTitleMenu, rally.gameCanvas);
        assertEquals(1, rally.pauseDepth);
        assertSame(menu("mainMenu"), shown());
        return menu("mainMenu");
    }

    /** FIRE on the title opens the mode choice, whose tick animates menuPhase by 10. */
    static void assertOnTitle() {
        press(Canvas.FIRE);
        tick(2);
        assertEquals(10, rally.menuPhase);
        assertEquals(0, rally.frameCount);
    }

    static void race(int track, int mode, int lives) {
        rally.currentTrack = track;
        rally.gameMode = mode;
        rally.livesLeft = lives;
        rally.startRace();
    }

    /** The finish timer's last tick, with this race time, in this mode. */
    static void finishIn(int mode, int minutes, int seconds) {
        rally.gameMode = mode;
        rally.minutes = minutes;
        rally.seconds = seconds;
        // 100 makes runFinishTick take its last-tick branch straight away, without running the
        // earlier finish ticks.
        rally.frameCount = 100;
        Rally.runFinishTick(rally);
    }

    /** Puts the car heading up at full speed low in row, at x, and runs one race tick. */
    static void drive(int x, int row) {
        // Positions are in thousandths of a pixel and rows are 40 px tall. For row 800: y =
        // 800*40+35 = 32035, carY 32,035,000, viewRow 31890, segmentIndex 797.
        rally.carX = x * 1000;
        rally.carY = (row * 40 + 35) * 1000;
        rally.viewRow = row * 40 + 35 - 145;
        rally.segmentIndex = rally.viewRow / 40;
        rally.carAngle = rally.targetAngle = 90;
        rally.speed = 10000;
        tick(1);
    }

    @Test
    public void aStartLoadsEverythingAndShowsTheTitle() throws Exception {
        assertEquals(4, rally.carFrames.length);
        for (int i = 0; i < rally.roadTiles.length; i++) assertNotNull("tile " + i, rally.roadTiles[i]);
        assertNotNull(rally.obstacleImages[3]);
        assertNotNull(rally.iconImages[8]);
        assertNotNull(rally.digitsTinted);
        // Default save on an empty store: track 1 unlocked, vibration on, volume 3, saved track 1
        // with 3 lives, and 9:59 for each of the 10 tracks, 25 bytes in all.
        assertArrayEquals(new byte[] {1, 1, 3, 1, 3, 9, 59, 9, 59, 9, 59, 9, 59, 9, 59, 9, 59, 9, 59, 9, 59, 9, 59, 9, 59}, record());
        assertSame(rally.infoAlert, shown());
        assertEquals(rally.messages[24], rally.infoAlert.getTitle());

        rally.commandAction(rally.commandInfoOK, rally.infoAlert);
        assertSame(rally.gameCanvas, shown());
        // The intro counts 58 ticks, and the 59th moves to the title, restarting frameCount at 0.
        tick(58);
        assertEquals(58, rally.frameCount);
        tick(1);
        assertEquals(0, rally.frameCount);
        assertOnTitle();
    }

    @Test
    public void instructionsPauseUntilExit() throws Exception {
        toTitle();
        tick(1);
        rally.commandAction(rally.commandInstructions, rally.gameCanvas);
        assertSame(rally.instructionsAlert, shown());
        // While the alert pauses the game, a tick leaves frameCount at 1.
        tick(1);
        assertEquals(1, rally.frameCount);

        rally.commandAction(rally.commandExit, rally.instructionsAlert);
        assertSame(rally.gameCanvas, shown());
        assertEquals(0, rally.pauseDepth);
        tick(1);
        assertEquals(2, rally.frameCount);
    }

    @Test
    public void mainMenuRunsEachEntry() throws Exception {
        toTitle();
        SelectionMenu main = openMainMenu();
        select(main, 0);
        assertSame(rally.gameCanvas, shown());
        assertEquals(0, rally.pauseDepth);

        openMainMenu();
        select(main, 1);
        // Entry 1 goes to the mode choice, as FIRE on the title does.
        tick(2);
        assertEquals(10, rally.menuPhase);

        toTitle();
        openMainMenu();
        select(main, 2);
        // Vibration starts on from the default save. Entry 2 toggles it, relabels the entry in
        // both menus and saves byte 1 at once.
        assertFalse(rally.vibrationOn);
        assertEquals(rally.messages[12], main.getString(2));
        assertEquals(rally.messages[12], menu("pauseMenu").getString(3));
        assertEquals(0, record()[1]);
        select(main, 2);
        assertTrue(rally.vibrationOn);
        assertEquals(rally.messages[11], main.getString(2));
        assertEquals(1, record()[1]);

        // Each press of entry 3 lowers the volume by one and saves it. Below 0 it wraps to 5.
        for (int volume = rally.volume - 1; volume >= 0; volume--) {
            select(main, 3);
            assertEquals(volume, rally.volume);
            assertEquals(volume, record()[2]);
        }
        select(main, 3);
        assertEquals(5, rally.volume);
        assertEquals(5, record()[2]);
        assertEquals(rally.messages[15] + "5", main.getString(3));
        assertEquals(rally.messages[15] + "5", menu("pauseMenu").getString(4));

        rally.bestMinutes[0] = 2;
        // Entry 5 sets every track's best to 9:59 in memory and in the record.
        select(main, 5);
        assertSame(rally.recordsResetAlert, shown());
        byte[] saved = record();
        for (int track = 0; track < rally.trackCount; track++) {
            assertEquals(9, rally.bestMinutes[track]);
            assertEquals(59, rally.bestSeconds[track]);
            assertEquals(9, saved[5 + 2 * track]);
            assertEquals(59, saved[6 + 2 * track]);
        }
        rally.commandAction(rally.commandExitFromRecordsReset, rally.recordsResetAlert);
        assertSame(main, shown());

        // Seeds a saved game at track 4 with 2 lives. Entry 4 loads it after one tick and forces
        // championship mode.
        saved[3] = 4;
        saved[4] = 2;
        writeRecord(saved);
        rally.gameMode = 1;
        select(main, 4);
        assertEquals(0, rally.pauseDepth);
        tick(1);
        assertEquals(4, rally.currentTrack);
        assertEquals(2, rally.livesLeft);
        assertEquals(0, rally.gameMode);
        tick(1);
        // 200 is the speed after a race's first tick.
        assertEquals(200, rally.speed);
    }

    @Test
    public void modeChoiceStartsChampionshipOrOpensTheTracks() {
        rally.enterGameModeChoice();
        // The first entry starts a championship at track 1 with 3 lives.
        press(Canvas.FIRE);
        tick(1);
        assertEquals(0, rally.gameMode);
        assertEquals(1, rally.currentTrack);
        assertEquals(3, rally.livesLeft);
        tick(1);
        assertEquals(200, rally.speed);

        rally.enterGameModeChoice();
        press(Canvas.DOWN);
        tick(1);
        // DOWN is released before FIRE so the held key does not also move the selection on the
        // next tick.
        release(Canvas.DOWN);
        press(Canvas.FIRE);
        tick(1);
        assertEquals(1, rally.gameMode);
        press(Canvas.DOWN);
        tick(1);
        // Mode 1 starts no race: the next tick only counts frames.
        assertEquals(2, rally.frameCount);
    }

    @Test
    public void trackChoiceBlocksLockedTracks() throws Exception {
        rally.unlockedTracks = 2;
        rally.enterTrackChoice();
        press(Canvas.DOWN);
        tick(1);
        press(Canvas.DOWN);
        tick(1);
        // Two DOWN presses select track 3, but only 2 are unlocked, so FIRE shows blockedAlert and
        // pauses.
        press(Canvas.FIRE);
        tick(1);
        assertEquals(3, rally.frameCount);
        assertSame(rally.blockedAlert, shown());
        assertEquals(1, rally.pauseDepth);
        rally.commandAction(rally.commandExit, rally.blockedAlert);
        assertSame(rally.gameCanvas, shown());
        assertEquals(0, rally.pauseDepth);

        for (int i = 0; i < 9; i++) {
            press(Canvas.DOWN);
            tick(1);
        }
        assertEquals(11, rally.frameCount);
        // After nine more DOWN presses, FIRE leaves the track list: the frame count restarts and
        // menuPhase reads 20, not the title's 10.
        press(Canvas.FIRE);
        tick(2);
        assertEquals(0, rally.frameCount);
        assertEquals(20, rally.menuPhase);

        rally.enterTrackChoice();
        press(Canvas.DOWN);
        tick(1);
        press(Canvas.FIRE);
        tick(1);
        // One DOWN from a fresh list picks track 2, which is unlocked.
        assertEquals(2, rally.currentTrack);
        tick(1);
        assertEquals(200, rally.speed);
    }

    @Test
    public void raceRulesFromStartToFinish() throws Exception {
        race(2, 1, 3);
        tick(50);
        // Speed climbs to 10000 within 50 ticks and stays there.
        assertEquals(10000, rally.speed);
        tick(1);
        assertEquals(10000, rally.speed);

        press(Canvas.RIGHT);
        tick(4);
        release(Canvas.RIGHT);
        // RIGHT turns the target 8 degrees a tick: 90 - 4*8 = 58. The 8 LEFT ticks after give 58 +
        // 64 = 122.
        assertEquals(58, rally.targetAngle);
        int x = rally.carX;
        tick(1);
        assertTrue("RIGHT heads right", rally.carX > x);
        press(Canvas.LEFT);
        tick(8);
        release(Canvas.LEFT);
        assertEquals(122, rally.targetAngle);
        x = rally.carX;
        tick(1);
        assertTrue("LEFT heads left", rally.carX < x);

        // The road's left edge is x 120: heading up and left, the car meets the wall, keeps its x
        // and slides up at half speed.
        rally.carX = 125000;
        rally.carY = 20035000;
        // y 20035 sits 35 px into row 500, and (20035-145)/40 = 497 keeps the segment index in
        // step with the car.
        rally.segmentIndex = (20035 - 145) / 40;
        rally.carAngle = rally.targetAngle = 135;
        rally.speed = 10000;
        tick(1);
        assertEquals(5000, rally.speed);
        assertEquals(125000, rally.carX);
        assertTrue(rally.carY < 20035000);

        rally.timeLeft = 50;
        rally.stepCounter = 10;
        // Rows 800 and 600 each refill the time to 99. Row 800 again, after row 600, adds nothing.
        drive(200, 800);
        assertEquals(99, rally.timeLeft);
        rally.timeLeft = 50;
        drive(200, 600);
        assertEquals(99, rally.timeLeft);
        rally.timeLeft = 50;
        drive(200, 800);
        assertEquals(50, rally.timeLeft);

        // Row 720 switches to the turnSteps[1] pair, and row 519 switches back to turnSteps[0].
        drive(200, 720);
        assertEquals(rally.turnSteps[1][0], rally.turnStepLeft);
        assertEquals(rally.turnSteps[1][1], rally.turnStepRight);
        drive(200, 519);
        assertEquals(rally.turnSteps[0][0], rally.turnStepLeft);

        rally.hitTimer = 0;
        // x 170 and row 690 hit a cell whose obstacle index is 0, which starts a 30-tick hit
        // timer.
        drive(170, 690);
        assertEquals(30, rally.hitTimer);
        assertEquals(0, rally.obstacleIndex);

        // Beat the best: an equal time is not saved, and the title follows.
        byte[] before = record();
        rally.bestMinutes[1] = 1;
        rally.bestSeconds[1] = 0;
        // Row 10 is the finish. The race time is set to match the 1:00 best for track 2, held at
        // index 1.
        drive(200, 10);
        rally.minutes = 1;
        rally.seconds = 0;
        // Twenty ticks bring the car to a stop, and about 100 more end the finish stage at the
        // title.
        tick(20);
        assertEquals(0, rally.speed);
        tick(1);
        tick(101);
        assertEquals(1, rally.bestMinutes[1]);
        assertEquals(0, rally.bestSeconds[1]);
        assertArrayEquals(before, record());
        assertOnTitle();

        // Championship: a better time is saved, and the next track is unlocked and starts.
        rally.unlockedTracks = 2;
        finishIn(0, 0, 30);
        byte[] saved = record();
        // Track 2's best, bytes 7 and 8, becomes 0:30, byte 0 unlocks track 3, and track 3 starts
        // with a full 99 of time.
        assertEquals(0, saved[7]);
        assertEquals(30, saved[8]);
        assertEquals(3, saved[0]);
        assertEquals(3, rally.currentTrack);
        assertEquals(99, rally.timeLeft);

        // The last track shows the completion notice for 100 ticks, then the title.
        rally.currentTrack = 10;
        finishIn(0, 0, 30);
        tick(99);
        assertEquals(99, rally.frameCount);
        tick(1);
        assertOnTitle();
    }

    @Test
    public void timeOverCostsALife() {
        race(1, 0, 2);
        rally.speed = 10000;
        // With stepCounter at 1, the next tick takes the last unit of time.
        rally.timeLeft = 1;
        rally.stepCounter = 1;
        tick(1);
        assertEquals(0, rally.timeLeft);
        tick(50);
        // Out of time, the car slows to half speed over 50 ticks. After 50 more, a life is gone
        // and the race restarts stopped with a full timer.
        assertEquals(5000, rally.speed);
        tick(50);
        assertEquals(1, rally.livesLeft);
        assertEquals(99, rally.timeLeft);
        assertEquals(0, rally.speed);

        rally.timeLeft = 1;
        rally.stepCounter = 1;
        tick(1);
        // Run directly, the crash tick on the last life leads, after 99 more ticks, to the title.
        Rally.runCrashTick(rally);
        tick(99);
        assertEquals(0, rally.livesLeft);
        assertOnTitle();
    }

    @Test
    public void pauseMenu() throws Exception {
        race(1, 0, 2);
        rally.commandAction(rally.commandGameMenu, rally.gameCanvas);
        SelectionMenu pause = menu("pauseMenu");
        assertSame(pause, shown());
        tick(1);
        // The race had not yet ticked, so speed is still 0 and the paused tick leaves it there.
        assertEquals(0, rally.speed);
        select(pause, 0);
        assertSame(rally.gameCanvas, shown());
        tick(1);
        assertEquals(200, rally.speed);

        rally.commandAction(rally.commandGameMenu, rally.gameCanvas);
        select(pause, 1);
        assertSame(rally.savedAlert, shown());
        // Saving records track 1 and 2 lives in bytes 3 and 4. Mode 1 refuses to save and shows
        // saveErrorAlert.
        assertEquals(1, record()[3]);
        assertEquals(2, record()[4]);
        rally.commandAction(rally.commandExitFromGameSaved, rally.savedAlert);
        assertSame(pause, shown());
        rally.gameMode = 1;
        select(pause, 1);
        assertSame(rally.saveErrorAlert, shown());
        rally.commandAction(rally.commandExitFromSaveError, rally.saveErrorAlert);
        assertSame(pause, shown());

        final List<String> calls = new ArrayList<String>();
        rally.music = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
            (proxy, method, args) -> {
                calls.add(method.getName());
                // A proxy cannot return null for a primitive long, so long methods return 0 and
                // all others return null.
                return method.getReturnType() == long.class ? 0L : null;
            });
        rally.volume = 1;
        // Dropping the volume to 0 stops the music without restarting it. The wrap to 5 starts it
        // again.
        select(pause, 4);
        assertEquals(0, rally.volume);
        assertTrue(calls.contains("stop"));
        assertFalse(calls.contains("start"));
        select(pause, 4);
        assertEquals(5, rally.volume);
        assertTrue(calls.contains("start"));

        // Entry 2 quits to the title and clears the pause.
        select(pause, 2);
        assertSame(rally.gameCanvas, shown());
        assertEquals(0, rally.pauseDepth);
        assertOnTitle();
    }

    @Test
    public void savesAreReadBackOnTheNextStart() throws Exception {
        toTitle();
        SelectionMenu main = openMainMenu();
        select(main, 2);
        select(main, 3);
        select(main, 0);
        rally.gameMode = 0;
        rally.currentTrack = 6;
        rally.livesLeft = 1;
        rally.commandAction(rally.commandGameMenu, rally.gameCanvas);
        select(menu("pauseMenu"), 1);
        rally.currentTrack = 3;
        // A mode 1 finish still records track 3's best, 2:07, at index 2.
        finishIn(1, 2, 7);
        byte[] saved = record();

        // A new run holds nothing of this one but the record store.
        rally.saveData = new byte[saved.length];
        rally.unlockedTracks = 0;
        rally.vibrationOn = !rally.vibrationOn;
        rally.volume = 9;
        rally.bestMinutes[2] = 9;
        rally.pauseDepth = 0;
        rally.startApp();
        // Swapped again after startApp, as after the first start.
        holdTimer();
        assertSame(rally.infoAlert, shown());
        assertEquals(saved[0], rally.unlockedTracks);
        assertEquals(saved[1] == 1, rally.vibrationOn);
        assertEquals(saved[2], rally.volume);
        assertEquals(6, rally.currentTrack);
        assertEquals(1, rally.livesLeft);
        assertEquals(2, rally.bestMinutes[2]);
        assertEquals(7, rally.bestSeconds[2]);
        // Closes the info alert so later tests find the canvas shown.
        rally.commandAction(rally.commandInfoOK, rally.infoAlert);
    }

    @Test
    public void ruleIsBlockedByTileShape() {
        // Cells: free asphalt, blocked ground, and a diagonal tile free where y >= 40 - x.
        rally.trackSegments = new int[][] {{6, 0, 0, 1, 0, 23}};
        // Cells are 40 px wide. At x 90 the diagonal cell's local x is 10 and y 20 lies below
        // 40-10 = 30, so it is blocked. At x 105 the local x is 25, and 20 >= 15, so it is free.
        assertFalse(rally.isBlocked(5, 39));
        assertTrue(rally.isBlocked(45, 20));
        assertTrue(rally.isBlocked(90, 20));
        assertFalse(rally.isBlocked(105, 20));
    }

    @Test
    public void ruleTrackCellAtEdgesOfARow() throws Exception {
        // Element 0 is the row's length and element 1 its left x, so cells begin at x 100.
        rally.trackSegments = new int[][] {{8, 100, 0, 0, 0, 2, 0, 0x0A04}};
        int[] modes = new int[4];
        assertEquals(-1, call("trackCellAt", 0, 99, modes, 0));
        assertEquals(0, call("trackCellAt", 0, 100, modes, 1));
        assertEquals(3, modes[1]);
        // x 180 gives (180-100)/40 = 2, and modes receives the array index 2+3 = 5.
        assertEquals(2, call("trackCellAt", 0, 180, modes, 2));
        assertEquals(5, modes[2]);
        assertEquals(4, call("trackCellAt", 0, 260, modes, 3));
        assertEquals(7, modes[3]);
        // x 261 is past the last position this row answers, 260, so it gives -1 like x 99.
        assertEquals(-1, call("trackCellAt", 0, 261, modes, 0));
    }

    @Test
    public void ruleLoadTrackFindsEachTrack() throws Exception {
        for (int track = 1; track <= 10; track++) {
            rally.currentTrack = track;
            assertTrue((Integer) call("loadTrack", track) > 0);
            // Row 1000 is the start row, and a point 160 px right and 20 px down from its origin
            // must be drivable.
            int[] start = rally.trackSegments[1000];
            assertFalse(rally.isBlocked(start[1] + 160, start[2] + 20));
            boolean finish = false, mud = false, snow = false;
            for (int[] row : rally.trackSegments) {
                for (int i = 3; i < row.length; i++) {
                    finish |= row[i] >> 8 == 10;
                    // Low bytes 32 to 62 are mud and 63 to 93 ice or snow, and each must appear
                    // only when the track's surface name says so.
                    mud |= (row[i] & 0xFF) >= 32 && (row[i] & 0xFF) <= 62;
                    snow |= (row[i] & 0xFF) >= 63 && (row[i] & 0xFF) <= 93;
                }
            }
            String surface = rally.surfaceNames[track - 1];
            assertTrue("finish on track " + track, finish);
            assertEquals("mud on track " + track, surface.contains("mud"), mud);
            assertEquals("ice or snow on track " + track, surface.contains("ice") || surface.contains("snow"), snow);
        }
    }

    @Test
    public void ruleLoadTrackSceneryFillsBothCellsOfAPair() throws Exception {
        // Every draw is 30: a 2x2 block takes group 6, a single free cell takes tile 222.
        rally.random = new java.util.Random() {
            // Only the no-argument nextInt is fixed. Other draws follow the normal random
            // sequence.
            public int nextInt() { return 30; }
        };
        call("loadTrack", 1);
        // Cell 2 of rows 100 and 101 is free ground beside the road, too narrow for a block.
        assertEquals(222, rally.trackSegments[100][5] & 0xFF);
        assertEquals(222, rally.trackSegments[101][5] & 0xFF);
    }

    @Test
    public void ruleUpdateCarTurnsByTheLimitTheShortWayRound() throws Exception {
        call("loadTrack", 1);
        int[][] turns = {{350, 10, 6000, 0, 356}, {10, 350, 6000, 0, 4}, {90, 94, 6000, 0, 94},
            {90, 120, 6000, 2, 93}, {90, 180, 5000, 0, 180}};
        for (int[] turn : turns) {
            rally.carX = 220000;
            rally.carY = 20000000;
            // (20000-145)/40 = 496 keeps the segment index matching y 20000.
            rally.segmentIndex = (20000 - 145) / 40;
            rally.carAngle = turn[0];
            rally.targetAngle = turn[1];
            rally.speed = turn[2];
            rally.turnStepLeft = rally.turnSteps[turn[3]][0];
            rally.turnStepRight = rally.turnSteps[turn[3]][1];
            call("updateCar");
            assertEquals(turn[4], rally.carAngle);
        }
    }

    @Test
    public void zLeaveEndsTheGame() throws Exception {
        toTitle();
        // Runs last by name. Entry 6 ends the MIDlet, so MicroEmulator no longer reports it as
        // current.
        select(openMainMenu(), 6);
        assertNotSame(rally, MIDletBridge.getCurrentMIDlet());
    }
}
