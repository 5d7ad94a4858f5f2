/*
 * Drives a real AbilityTimer window with java.awt.Robot and checks the sketch's state together
 * with the strings its last frame drew. start writes an optional Items.csv into a temporary sketch
 * folder and runs a RecordingTimer. It then waits for the window to settle and puts the pointer
 * inside it, so that move and click can place the pointer relative to the window. Each test reads
 * fields of the sketch (missions, texts, plays, timerMode, width), and stop disposes the sketch
 * after each test. One test also runs the program as a separate process and finds its window by
 * scanning the screen's pixels.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.sound.SoundFile;

/**
 * Drives the sketch in a real window (Xvfb with openbox) through java.awt.Robot, and reads what it
 * draws from the text(...) calls of its last frame.
 */
public class AbilityTimerTest {

  // The sketch as runSketch starts it, recording each frame's text and counting chimes.
  static class RecordingTimer extends AbilityTimer {
    /**
     * The test thread reads this, and draw swaps in a whole new list at the end of each frame, so
     * a reader never sees a list that is still being filled.
     */
    volatile List<String> texts;
    List<String> frameTexts = new ArrayList<String>();
    /**
     * Incremented on the sketch's thread and polled by waitFor on the test thread; volatile makes
     * each new count visible to the test.
     */
    volatile int plays = 0;

    public void setup() {
      super.setup();
      // Replaces the chime after super.setup, so each play only increments plays instead of
      // sounding.
      chime = new SoundFile(this, "chime.mp3") {
        public void play() {plays++;}
      };
    }
    public void draw() {
      // A fresh list per frame keeps texts limited to the strings of the last finished frame.
      frameTexts = new ArrayList<String>();
      super.draw();
      texts = frameTexts;
    }
    public void text(String str, float x, float y) {
      frameTexts.add(str);
      super.text(str, x, y);
    }
  }

  /**
   * A header, a service row named Other with an empty value, and three missions with values 1, 3
   * and 5, which the tests see as 1, 3 and 5 boxes.
   */
  static final String items = "kind,name,value\nservice,Other,\n"
    + "mission,One,1\nmission,Three,3\nmission,Five,5\n";

  @TempDir Path dir;
  Robot robot;
  RecordingTimer sketch;

  /**
   * With null, no Items.csv is written into the sketch folder.
   */
  void start(String itemsCsv) throws Exception {
    if (itemsCsv != null) {
      Files.createDirectories(dir.resolve("data"));
      Files.writeString(dir.resolve("data/Items.csv"), itemsCsv);
    }
    robot = new Robot();
    robot.mouseMove(0, 0);
    sketch = new RecordingTimer();
    // The sketch path is the temporary folder, so data/Items.csv and save.csv are read and written
    // there.
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "AbilityTimer"}, sketch);
    waitFor(() -> sketch.frameCount > 10 && sketch.jframe.isShowing());
    // The window manager may still move the window once it is shown.
    for (Point at = null; !sketch.jframe.getLocation().equals(at); Thread.sleep(300)) {
      at = sketch.jframe.getLocation();
    }
    // Puts the pointer 120, 160 inside the window so the sketch gets a nonzero mouseX, which
    // origin() depends on.
    robot.mouseMove(sketch.jframe.getX() + 120, sketch.jframe.getY() + 160);
    waitFor(() -> sketch.mouseX != 0);
  }

  @AfterEach
  void stop() throws Exception {
    if (sketch != null) {
      // Stops the sketch first, then disposes its frame on the Swing event thread.
      sketch.dispose();
      SwingUtilities.invokeAndWait(() -> sketch.jframe.dispose());
      // Clearing the field makes a second call, from @AfterEach after a test's own stop(), do
      // nothing.
      sketch = null;
    }
  }

  /**
   * Polls every 20 ms and fails with "timed out" after 10 seconds.
   */
  static void waitFor(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(20);
    }
  }

  // Where the window is on screen, from where the sketch last saw the pointer: the frame may not
  // know where the window manager put it.
  Point origin() {
    Point pointer = MouseInfo.getPointerInfo().getLocation();
    // For example, a pointer at 500, 400 that the sketch sees at 120, 160 gives an origin of 380,
    // 240.
    return new Point(pointer.x - sketch.mouseX, pointer.y - sketch.mouseY);
  }

  // Moves the pointer to x, y inside the window and lets a few frames pass.
  void move(int x, int y) throws Exception {
    robot.mouseMove(origin().x + x, origin().y + y);
    Thread.sleep(200);
  }

  void click(int x, int y) throws Exception {
    move(x, y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    // The pause lets the sketch handle the press and release before the caller checks the result.
    Thread.sleep(200);
  }

  // The top left of the checklist on screen: the background's grey, with the first box white.
  Point findWindow() {
    Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    BufferedImage shot = robot.createScreenCapture(screen);
    // Stops 20 rows and 240 columns short of the edges so the probes at +239 and +15 stay inside
    // the capture.
    for (int y = 0; y < shot.getHeight() - 20; y++) {
      for (int x = 0; x < shot.getWidth() - 240; x++) {
        if ((shot.getRGB(x, y) & 0xffffff) == 0xe0e0e0 && (shot.getRGB(x+239, y) & 0xffffff) == 0xe0e0e0
            && (shot.getRGB(x+125, y+15) & 0xffffff) == 0xffffff) {
          return new Point(x, y);
        }
      }
    }
    // No match means no checklist is on screen, which the save test uses to see a window close.
    return null;
  }

  String boxes(int mission) {
    String s = "";
    // One character per box in order, for example "110" for two checked boxes out of three.
    for (AbilityTimer.Checkbox box : sketch.missions.get(mission).boxes) {s += box.get() ? "1" : "0";}
    return s;
  }

  @Test
  void startReadsMissionsAndProgressByPosition() throws Exception {
    // Saved values map to missions by row order: One gets 1 of 1, Three gets 2 of 3 ("110"), and
    // Five has no row, so it stays "00000".
    Files.writeString(dir.resolve("save.csv"), "value\n1\n2\n");
    start(items);
    assertEquals(List.of("1", "110", "00000"), List.of(boxes(0), boxes(1), boxes(2)));
    assertTrue(sketch.texts.containsAll(List.of("One", "Three", "Five")));
  }

  @Test
  void clickingABoxKeepsTheCheckedBoxesAPrefix() throws Exception {
    start(items);
    // The third box of Five's row checks every box before it; the click on the first box then
    // clears all five.
    click(175, 73);
    waitFor(() -> boxes(2).equals("11100"));
    click(125, 73);
    waitFor(() -> boxes(2).equals("00000"));
  }

  @Test
  void closeButtonSavesProgressAndTheNextStartRestoresIt() throws Exception {
    start(null);
    assertEquals(List.of(0, 0, 0),
      sketch.missions.stream().map(m -> m.getValue()).collect(Collectors.toList()));
    stop();
    // Waiting until the pattern is gone means the next findWindow finds the new process's window,
    // not this one.
    waitFor(() -> findWindow() == null);

    // The program itself, started by its own main in this folder.
    String java = System.getProperty("java.home") + "/bin/java";
    Process program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
      "AbilityTimer").directory(dir.toFile()).inheritIO().start();
    try {
      waitFor(() -> findWindow() != null);
      Thread.sleep(500);
      Point home = findWindow();
      // The click at 150, 44 sets the second mission to two boxes, and the click at 230, 10 hits
      // the close button, which writes save.csv.
      for (int[] at : new int[][] {{150, 44}, {230, 10}}) {
        robot.mouseMove(home.x + at[0], home.y + at[1]);
        Thread.sleep(200);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      }
      // Gives the program up to 10 seconds to exit after the close click; finally destroys it
      // either way.
      program.waitFor(10, TimeUnit.SECONDS);
    } finally {
      program.destroy();
    }
    assertEquals("value\n0\n2\n0\n", Files.readString(dir.resolve("save.csv")));

    start(null);
    // The new sketch reads save.csv back: two of the second mission's three boxes are checked.
    assertEquals("110", boxes(1));
  }

  @Test
  void barSetsTheCountdownThatChimesAtZero() throws Exception {
    start(items);
    // The bar at x 20 maps height to seconds: y 200 shows 110sec and y 6 shows 3sec, and a click
    // there starts a 3-second countdown in a 130-wide window.
    move(20, 200);
    waitFor(() -> sketch.texts.contains("110sec"));
    move(20, 6);
    waitFor(() -> sketch.texts.contains("3sec"));
    click(20, 6);
    waitFor(() -> sketch.timerMode && sketch.width == 130);
    assertTrue(sketch.texts.get(0).matches("00[0-3]\\.\\d"), sketch.texts.toString());
    assertEquals(0, sketch.plays);
    // Once the countdown reaches zero, the chime plays once and the window returns to 240 wide.
    waitFor(() -> sketch.plays == 1 && !sketch.timerMode && sketch.width == 240);
  }

  @Test
  void clickOnTheCountdownCancelsIt() throws Exception {
    start(items);
    click(20, 100);
    waitFor(() -> sketch.timerMode);
    // In the narrowed countdown window, a click cancels the countdown without a chime.
    click(60, 20);
    waitFor(() -> !sketch.timerMode && sketch.width == 240);
    assertEquals(0, sketch.plays);
  }

  @Test
  void clockShowsTheServiceZone() throws Exception {
    for (String service : new String[] {"DMM", "Other"}) {
      start(items.replace("Other", service));
      String zone = service.equals("DMM") ? "Asia/Tokyo" : "America/Los_Angeles";
      // DMM uses the Tokyo table; any other service uses the Los Angeles table.
      float[] table = service.equals("DMM") ? sketch.dmmGemTimeTable : sketch.nutakuGemTimeTable;
      AbilityTimer.WallClock clock = (AbilityTimer.WallClock) sketch.memoModeItems.stream()
        .filter(item -> item instanceof AbilityTimer.WallClock).findFirst().get();
      // The clock keeps each hour times 100 truncated to an int, so 13.5 becomes 1350.
      for (int i = 0; i < table.length; i++) {assertEquals((int) (table[i]*100), clock.gemTimeTable[i]);}
      DateTimeFormatter format = DateTimeFormatter.ofPattern("EEE ppd HH:mm", Locale.US);
      waitFor(() -> sketch.texts.contains(ZonedDateTime.now(ZoneId.of(zone)).format(format)));
      assertTrue(sketch.texts.contains(zone));
      // Stopping inside the loop lets the second service start a fresh sketch.
      stop();
    }
  }

  @Test
  void hoveringTheClockMarksTheSoonestSlotOfTheWeek() throws Exception {
    // The test changes the JVM-wide default zone, so it restores it in finally.
    TimeZone saved = TimeZone.getDefault();
    try {
      start(null);
      // Kathmandu's offset of +5:45 shifts slot minutes, so a minute-level conversion error shows
      // up there.
      for (String local : new String[] {"Etc/UTC", "Asia/Kathmandu"}) {
        TimeZone.setDefault(TimeZone.getTimeZone(local));
        move(200, 310);
        waitFor(() -> sketch.texts.contains("Gem Quest on your Timezone"));
        List<String> marked = sketch.texts.stream().filter(t -> t.contains(">"))
          .collect(Collectors.toList());
        ZonedDateTime soonest = soonest(sketch.dmmGemTimeTable, ZoneId.of("Asia/Tokyo"))
          .withZoneSameInstant(ZoneId.of(local));
        // Exactly one line of the hover list may carry the > mark; it must start with the soonest
        // slot's weekday and contain its local time as >HH:mm<.
        assertEquals(1, marked.size(), local + " " + sketch.texts);
        assertTrue(marked.get(0).startsWith(soonest.format(DateTimeFormatter.ofPattern("EEE ", Locale.US))));
        assertTrue(marked.get(0).contains(soonest.format(DateTimeFormatter.ofPattern(">HH:mm<"))),
          local + " " + marked);
        // Moves off the clock before the next zone.
        move(150, 150);
      }
    } finally {
      TimeZone.setDefault(saved);
    }
  }

  // The first slot of the table from this minute on.
  static ZonedDateTime soonest(float[] table, ZoneId zone) {
    // The table holds three hours per weekday, Monday first; a negative hour means no slot. A
    // Tuesday hour of 20.5 sits at indexes 3 to 5 and gives 20:30.
    ZonedDateTime now = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES);
    ZonedDateTime best = null;
    // Checking eight days covers today's weekday again next week when every slot today has passed.
    for (int d = 0; d <= 7; d++) {
      ZonedDateTime day = now.truncatedTo(ChronoUnit.DAYS).plusDays(d);
      for (int j = 0; j < 3; j++) {
        float hour = table[(day.getDayOfWeek().getValue()-1)*3+j];
        ZonedDateTime t = day.plusMinutes(Math.round(hour*60));
        if (hour >= 0 && !t.isBefore(now) && (best == null || t.isBefore(best))) {best = t;}
      }
    }
    return best;
  }

  @Test
  void draggingTheBackgroundMovesTheWindowButNotFromAnItem() throws Exception {
    start(items);
    // x, y, the pointer's travel, and whether the window follows it
    for (int[] drag : new int[][] {{150, 150, 40, 30, 1}, {170, 305, 10, 5, 0}}) {
      move(drag[0], drag[1]);
      Point before = origin();
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      for (int i = 1; i <= 10; i++) {
        // Ten steps of a tenth each, so a 40-pixel travel moves 4 pixels per step.
        robot.mouseMove(before.x + drag[0] + drag[2]*i/10, before.y + drag[1] + drag[3]*i/10);
        Thread.sleep(50);
      }
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      // One pixel more, so the sketch sees the pointer where the window is now.
      robot.mouseMove(before.x + drag[0] + drag[2] + 1, before.y + drag[1] + drag[3]);
      Thread.sleep(200);
      // The expected origin is the old one plus the travel times 1 or 0.
      assertEquals(new Point(before.x + drag[2]*drag[4], before.y + drag[3]*drag[4]), origin());
    }
  }
}
