/*
 * A small always-on-top, borderless Processing sketch that shows either a mission checklist with a
 * wall clock or a countdown timer. Setup reads mission rows and saved progress from CSV tables and
 * builds two lists of GuiItem widgets. Each frame, draw picks the list for the current mode and
 * renders it in order, and mouse presses are forwarded to the same list. The shared timerMode flag
 * is set by the timer widgets and read by draw, which resizes the window when the mode changes.
 * Closing the window writes each mission's checked count back so the next setup can restore it.
 */
import java.awt.MouseInfo;
import java.awt.Point;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JFrame;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.core.PFont;
import processing.data.Table;
import processing.data.TableRow;
import processing.sound.SoundFile;

public class AbilityTimer extends PApplet {

  final String saveFileName = "save.csv";

  final int checklistModeWidth = 240;
  final int checklistModeHeight = 320;

  final int timerModeWidth = 130;
  final int timerModeHeight = 100;

  static class Helper {
    // 10進数0埋めの実装(2桁固定)
    public static String oxStr(int v) {
      String zeros = "";
      if (v < 10) {zeros = "0";}
      return zeros + str(v);
    }

    // 10進数0埋めの実装(3桁固定)
    public static String ooxStr(int v) {
      String zeros = "";
      if (v < 10) {zeros = "00";}
      else if (v < 100) {zeros = "0";}
      return zeros + str(v);
    }
  }

  /**
   * Reset to true at the start of every frame; any isOver call that hits an item clears it, so
   * mouseDragged moves the window only when the press landed on empty background.
   */
  boolean isBackgroundSelected = true;
  JFrame jframe;

  PFont font12;
  PFont font24;

  SoundFile chime;


  /**
   * Base widget: subclasses override render and press, and draw and mousePressed call them for
   * every item in the active list.
   */
  class GuiItem {

    int x;          // 左上座標x
    int y;          // 左上座標y
    int itemWidth;  // アイテム幅
    int itemHeight; // アイテムの高さ
    GuiItem(int _x, int _y, int _itemWidth, int _itemHeight) {
      x = _x;
      y = _y;
      itemWidth = _itemWidth;
      itemHeight = _itemHeight;
    }

    GuiItem() {
      this(0, 0, 0, 0);
    }

    public void render() {}   // 描画処理
    public void press() {}    // マウスクリック時の処理
    /**
     * First checks the screen pointer against the window bounds for the current mode, then tests
     * the sketch-relative mouseX and mouseY against this item's rectangle; as a side effect a hit
     * clears isBackgroundSelected.
     */
    public boolean isOver() { // マウスがアイテムにかぶっているか
      int windowX = jframe.getX();
      int windowY = jframe.getY();
      int maxX = windowX + (timerMode ? timerModeWidth : checklistModeWidth);
      int maxY = windowY + (timerMode ? timerModeHeight : checklistModeHeight);
      Point point = MouseInfo.getPointerInfo().getLocation();
      boolean rc = false;
      if (windowX <= point.x && point.x < maxX &&
          windowY <= point.y && point.y < maxY) {
        rc = (x <= mouseX && mouseX < x+itemWidth && y <= mouseY && mouseY < y+itemHeight);
        isBackgroundSelected = (rc) ? false : isBackgroundSelected;
      }
      return rc;
    }
  }

  boolean timerMode = false;    // 現在表示しているのがタイマーモードか

  /**
   * Starts different from timerMode so the first draw sees a change and applies the checklist size
   * and opacity.
   */
  boolean prevTimerMode = true; // 1回前のタィマーモード

  class TimerDisplay extends GuiItem {

    int endTime = 0;
    TimerDisplay(int _x, int _y) {
      super(_x, _y, 70, 30);
    }
    /**
     * Stores an absolute end time in millis and switches to timer mode, which makes draw shrink
     * the window.
     */
    public void start(int seconds) { // タイマー始動
      endTime = millis() + seconds*1000;
      timerMode = true;
    }
    public void render() {
      int currentTime = millis();
      int remainTime = endTime - currentTime;
      // On expiry, leaving timer mode means this render is not called again, so the chime plays
      // once.
      if (remainTime <= 0) {
        timerMode = false;
        chime.play();
      } else {
        strokeWeight(2.0F);
        stroke(128);
        fill(isOver() ? 64 : 0);
        rect(x, y, itemWidth-1, itemHeight-1);
        String msg = "000.0";
        fill(0, 255.0F, 0);
        // With 12345 ms left, sec is 12 and decimal is 3, giving "012.3".
        int sec = remainTime/1000;
        int decimal = (remainTime/100)%10;
        msg = Helper.ooxStr(sec) + "." + str(decimal);
        textFont(font24);
        textSize(24.0F);
        text(msg, x+5, y+22);
      }
    }
    public void press() {
      // Clicking the display cancels the countdown without the chime.
      if (isOver()) {timerMode = false;}
    }
  }


  class TimerBar extends GuiItem {

    int seconds;
    TimerDisplay td;
    TimerBar(int _seconds, int _x, int _y, TimerDisplay _td) {
      super(_x, _y, 64, 310);
      seconds = _seconds;
      td = _td;
    }
    public void render() {
      stroke(224);
      strokeWeight(1.0F);

      fill(255);
      triangle(x, y+5, x, y+itemHeight, x+itemWidth-1, y+itemHeight-1);
      fill(240);
      triangle(x, y, x+itemWidth, y, x+itemWidth-1, y+itemHeight-1);

      if (isOver()) {
        fill(0, 255, 0);
        // The green wedge grows with the pointer height, reaching mouseY/5 pixels wide at the
        // pointer row.
        triangle(x, y, x, mouseY, x+mouseY/5, mouseY);
      }
    }
    /**
     * Maps pointer height to seconds: 1 second per 2 pixels up to 50, then 5 seconds per 8 pixels;
     * e.g. mouseY 140 gives pos 70 and then 50 + (20/4)*5 = 75, and the bottom of the bar near
     * mouseY 314 gives 180.
     */
    public int computeSeconds() {
      int pos = mouseY/2;
      if (pos >= 50) {
        pos = 50 + ((pos-50)/4)*5;
      }
      return pos;
    }
    public void press() {
      if (isOver()) {
        td.start(computeSeconds());
      }
    }
  }


  /**
   * Has zero size, so its own isOver never hits; it follows the bar's hover state and draws the
   * seconds beside the wedge tip.
   */
  class TimerBarLabel extends GuiItem {

    TimerBar tb;
    TimerBarLabel(TimerBar _tb) {
      super();
      tb = _tb;
    }
    public void render() {
      if (tb.isOver()) {
        String msg = str(tb.computeSeconds())+"sec";
        int y = mouseY;
        // Keeps the label from being clipped at the top edge.
        if (y < 20) {y = 20;}
        textFont(font24);
        textSize(24.0F);
        fill(64);
        text(msg, (tb.x+15)+(mouseY/5)+2, y+2);
        fill(0, 255, 0);
        text(msg, (tb.x+15)+(mouseY/5), y);
      }
    }
  }


  class Checkbox extends GuiItem {

    boolean checked;
    Checkbox(int _x, int _y, boolean _checked) {
      super(_x, _y, 20, 20);
      checked = _checked;
    }
    public void render() {
      stroke(0);
      strokeWeight(1.0F);
      fill((isOver()) ? 224 : 255);
      rect(x, y, itemWidth-1, itemHeight-1);
      if (checked) {
        stroke(255.0F, 0, 0);
        strokeWeight(2.0F);
        line(x+2, y+10, x+10, y+15);
        line(x+10, y+15, x+17, y+3);
      }
    }
    public void press() {
      if (isOver()) {checked = !checked;}
    }
    public boolean get() {return checked;}
    public void set() {checked = true;}
    public void reset() {checked = false;}
  }


  /**
   * Each mission owns a row y taken from the shared next_y counter, so rows stack 29 pixels apart
   * in creation order starting at 5.
   */
  class Mission extends GuiItem {

    String name;
    Checkbox[] boxes;
    int y;
    final int delta_y = 29;
    Mission(String _name, int _items, int _value) {
      super();
      name = _name;
      boxes = new Checkbox[_items];
      y = next_y;
      next_y += delta_y;
      for (int i=0; i<boxes.length; i++) {
        // Boxes start at x 115 and step 25, and the first _value of them start checked.
        boxes[i] = new Checkbox(115+25*i, y, i < _value);
      }
    }
    public void render() {
      boolean isCurrent = false;
      for (Checkbox box : boxes) {
        box.render();
        isCurrent = (isCurrent) ? true : box.isOver();
      }
      textFont(font12);
      textSize(12.0F);
      if (isCurrent) {
        fill(128);
        text(name, 5.0F, y+15);
        fill(0);
        text(name, 4.0F, (y+15)-1);
      } else {
        fill(0);
        text(name, 5.0F, y+15);
      }
    }
    /**
     * Makes the boxes act as a level: after each box's press, a checked box checks every box
     * before it and an unchecked box clears every box after it. With three empty boxes, clicking
     * the third checks all three; clicking the first when all are checked clears all of them.
     */
    public void press() {
      for (int i=0; i<boxes.length; i++) {
        boxes[i].press();
        if (boxes[i].get()) {
          for (int j=i-1; j>=0; j--) {
            boxes[j].set();
          }
        } else {
          for (int j=i+1; j<boxes.length; j++) {
            boxes[j].reset();
          }
        }
      }
    }
    /**
     * Returns the index of the highest checked box plus one, or 0 when none are checked.
     */
    public int getValue() {
      int i = boxes.length-1;
      while (!(i < 0 || boxes[i].get())) {--i;}
      return i+1;
    }
  }


  class CloseButton extends GuiItem {

    CloseButton(int _x, int _y) {
      super(_x, _y, 20, 20);
    }
    public void render() {
      noStroke();
      fill((isOver()) ? 255 : 224);
      rect(x, y, itemWidth-1, itemHeight-1);
      stroke((isOver()) ? 0 : 64);
      strokeWeight(2.0F);
      line(x+3, y+3, x+16, y+16);
      line(x+3, y+16, x+16, y+3);
    }
    public void press() {
      // Calls this sketch's exit override, so progress is saved before quitting.
      if (isOver()) {exit();}
    }
  }

  final float[] dmmGemTimeTable = {
    12.0F, 20.0F, -1.0F, 12.5F, 21.0F, -1.0F, -1.0F,
    18.0F, 21.0F, -1.0F, 19.0F, 22.0F, -1.0F, 20.0F,
    23.0F, 12.0F, 18.0F, 22.0F, 12.5F, 19.0F, 23.0F
  };

  final float[] nutakuGemTimeTable = {
    12.0F, 19.0F, -1.0F, 12.5F, 19.5F, -1.0F, -1.0F,
    18.0F, 22.5F, -1.0F, 19.0F, 23.0F, -1.0F, 19.5F,
    23.5F, 12.0F, 18.0F, 22.0F, 12.5F, 19.0F, 23.0F
  };

  /**
   * Shows the time in the chosen zone and highlights the slot windows listed in the gem tables,
   * which hold three hour values per weekday starting with Monday.
   */
  class WallClock extends GuiItem {

    ZoneId zid;
    int[] gemTimeTable;
    WallClock(ZoneId _zid) {
      super(157, 299, 82, 20);
      zid = _zid;
      gemTimeTable = new int[dmmGemTimeTable.length];
      float[] tbl = dmmGemTimeTable;
      // The second table is used only for the America/Los_Angeles zone.
      if (zid.equals(ZoneId.of("America/Los_Angeles"))) {
        tbl = nutakuGemTimeTable;
      }
      for (int i=0;i<dmmGemTimeTable.length;i++) {
        // Hours become hundredths, e.g. 12.5 becomes 1250 and -1 becomes -100, which can never
        // match a real time.
        gemTimeTable[i] = parseInt(tbl[i]*100);
      }
    }
    public void render() {
      Instant currentTime = Instant.now();
      ZonedDateTime zoneTime = currentTime.atZone(zid);
      int w = zoneTime.getDayOfWeek().getValue(),
        hour = zoneTime.getHour(),
        minute = zoneTime.getMinute();

      boolean isGemTime = false;
      // Minutes are scaled to hundredths of an hour, so 12:30 gives 1250; a slot stays active for
      // 50 hundredths, i.e. 30 minutes.
      int nowHour = (hour*100) + (minute*100/60);
      for (int i=0; i<3; i++) {
        int gemHour = gemTimeTable[(w-1)*3+i];
        if (gemHour <= nowHour && nowHour < (gemHour+50)) {
          isGemTime = true;
          break;
        }
      }

      if (isOver()) {
        // While hovered, the clock shows system-local time instead of the tracked zone.
        zoneTime = currentTime.atZone(ZoneId.systemDefault());
        hour = zoneTime.getHour();
        minute = zoneTime.getMinute();
      }

      strokeWeight(2.0F);
      stroke(128);
      if (isGemTime) {fill(255.0F, 255.0F, 0);} else {fill(0);}
      rect(x, y, itemWidth-1, itemHeight-1);

      if (isGemTime) {fill(0);} else {fill(0, 255.0F, 0);}
      textFont(font24);
      textSize(12.0F);
      String dow = zoneTime.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
      int day = zoneTime.getDayOfMonth();
      String msg = dow+" "+((day < 10)?" ":"")+str(day);
      msg+= " "+Helper.oxStr(hour)+":"+Helper.oxStr(minute);
      text(msg, x+4, y+14);

      if (isOver()) {
        putGemQuestTable(currentTime);
      } else { // 左寄せ・右寄せを戻す
        textFont(font12);
        textSize(12.0F);
        fill(0);
        textAlign(RIGHT);
        text(zid.toString(), x-2, 312.0F);
        textAlign(LEFT);
      }
    }
    public void press() {}

    /**
     * Builds a week of upcoming slots converted to the system zone and draws them over the
     * checklist area.
     */
    public void putGemQuestTable(Instant currentTime) {
      ZonedDateTime zoneTime = currentTime.atZone(zid);
      int m = zoneTime.getMinute();
      // Rounds up to the next quarter hour, e.g. minute 7 becomes 15, so the 15-minute stepping
      // below lands exactly on slot times that are multiples of 25 hundredths.
      if (m%15>0) {
        zoneTime = zoneTime.plusMinutes(15-(m%15));
      }
      stroke(128);
      strokeWeight(1.0F);
      fill(0);
      rect(6.0F, 86.0F, 231.0F, 201.0F);
      fill(255);
      rect(5.0F, 85.0F, 230.0F, 200.0F);
      int msgY = 100;
      boolean first = true;
      // Four entries per local weekday, filled with MAX_VALUE as the empty marker.
      int localGemTimeTable[] = new int[28];
      for (int i=0; i<28; i++) {
        localGemTimeTable[i] = Integer.MAX_VALUE;
      }
      // 672 steps of 15 minutes cover exactly one week ahead.
      for (int i=0;  i<7*4*24;  i++) {
        int w = zoneTime.getDayOfWeek().getValue(),
          hour = zoneTime.getHour(),
          minute = zoneTime.getMinute();
        int nowHour = (hour*100) + (minute*100/60);
        for (int j=0; j<3; j++) {
          int gemHour = gemTimeTable[(w-1)*3+j];
          if (gemHour == nowHour) {
            ZonedDateTime local = zoneTime.toInstant().atZone(ZoneId.systemDefault());
            int lw = local.getDayOfWeek().getValue(),
              lh = local.getHour(),
              lm = local.getMinute();
            int found = (lh*100) + (lm*100/60);
            // Only the first match, the soonest upcoming slot, gets +1. Found values are otherwise
            // multiples of 25, so a remainder of 1 by 25 is the marker the display looks for.
            if (first) {
              found += 1;
              first = false;
            }
            // Inserting the new time among the day's four entries and sorting keeps the four
            // earliest, dropping the largest or an empty marker.
            int[] part = {
              found,
              localGemTimeTable[(lw-1)*4+0],
              localGemTimeTable[(lw-1)*4+1],
              localGemTimeTable[(lw-1)*4+2],
              localGemTimeTable[(lw-1)*4+3]
            };
            Arrays.sort(part);
            System.arraycopy(part, 0, localGemTimeTable, (lw-1)*4, 4);
          }
        }
        zoneTime = zoneTime.plusMinutes(15);
      }

      textFont(font12);
      textSize(12.0F);
      fill(0);
      text("Gem Quest on your Timezone", 10.0F, msgY);
      msgY += 30;
      for (int w=1; w<=7; w++) {
        String msg = DayOfWeek.of(w).getDisplayName(TextStyle.SHORT, Locale.US);
        msg+=" ";
        for (int i=0; i<4; i++) {
          int value = localGemTimeTable[(w-1)*4+i];
          if (value != Integer.MAX_VALUE) {
            int lh = value/100,
              lm = (value%100)*60/100;
            if (value%25 == 1) {
              msg += ">"+Helper.oxStr(lh)+":"+Helper.oxStr(lm)+"<";
            } else {
              msg += " "+Helper.oxStr(lh)+":"+Helper.oxStr(lm)+" ";
            }
          }
        }
        textFont(font24);
        textSize(12.0F);
        fill(0);
        text(msg, 15.0F, msgY);
        msgY += 20;
      }

      textFont(font12);
      textSize(12.0F);
      fill(0);
      // Labels the local zone near the clock, with a short line pointing to it.
      text(ZoneId.systemDefault().toString(), x-55, y-20);
      stroke(0);
      strokeWeight(2.0F);
      line(x-10, y-15, x, y-3);
    }
  }


  ArrayList<GuiItem> timerModeItems = new ArrayList<GuiItem>();
  ArrayList<GuiItem> memoModeItems = new ArrayList<GuiItem>();
  ArrayList<Mission> missions = new ArrayList<Mission>();
  /**
   * Shared by every Mission constructor to place its row below the previous one.
   */
  int next_y = 5;


  public void settings() {
    size(checklistModeWidth, checklistModeHeight);
  }


  public void setup() {

    surface.setAlwaysOnTop(true);
    PSurfaceAWT.SmoothCanvas smoothCanvas = (PSurfaceAWT.SmoothCanvas) surface.getNative();
    jframe = (JFrame) smoothCanvas.getFrame();
    // The frame is disposed before setUndecorated, because AWT refuses that change on a
    // displayable frame, and then shown again.
    jframe.dispose();
    jframe.setUndecorated(true);
    jframe.setVisible(true);

    surface.setResizable(true);

    TimerDisplay tmdisp = new TimerDisplay(30, 5);
    timerModeItems.add(tmdisp);
    CloseButton cbutton_t = new CloseButton(110, 0);
    timerModeItems.add(cbutton_t);
    TimerBar tmbar = new TimerBar(180, 5, 5, tmdisp);
    memoModeItems.add(tmbar);

    font12 = loadFont("mplus-2p-bold-12.vlw");
    font24 = loadFont("mplus-2m-bold-24.vlw");
    chime = new SoundFile(this, "chime.mp3");

    // The null check on the save table covers the case where it could not be loaded; its rows are
    // read in the same order exit writes them.
    Table chkTbl = loadTable(saveFileName, "header");
    Table itemTbl = loadTable("Items.csv", "header");
    ZoneId zoneid = ZoneId.of("America/Los_Angeles");
    int i = 0;
    for (TableRow itemRow : itemTbl.rows()) {
      String kind = itemRow.getString("kind");
      if (kind.equals("mission")) {
        String name = itemRow.getString("name");
        int items = itemRow.getInt("value");
        int value = 0;
        // A save row is used only while rows remain, and i advances only when one is used, so
        // missing rows leave later missions with nothing checked.
        if (chkTbl != null && i < chkTbl.getRowCount()) {
          TableRow chkRow = chkTbl.getRow(i);
          if (chkRow != null) {
            value = chkRow.getInt("value");
            i += 1;
          }
        }
        Mission m = new Mission(name, items, value);
        memoModeItems.add(m);
        missions.add(m);
      } else if (kind.equals("service")) {
        String name = itemRow.getString("name");
        // The zone defaults to America/Los_Angeles and switches to Asia/Tokyo only when a service
        // row carries the name checked here.
        if (name.equals("DMM")) {
          zoneid = ZoneId.of("Asia/Tokyo");
        }
      }
    }
    WallClock wallc = new WallClock(zoneid);
    memoModeItems.add(wallc);
    // Items are rendered in list order, so the label and close button added last draw on top of
    // the clock overlay.
    memoModeItems.add(new TimerBarLabel(tmbar));
    CloseButton closeb = new CloseButton(220, 0);
    memoModeItems.add(closeb);
  }


  public void draw() {

    background(224);
    isBackgroundSelected = true;

    // The XOR detects a mode switch, so the resize and opacity change run once per switch rather
    // than every frame.
    boolean changed = (prevTimerMode ^ timerMode);
    prevTimerMode = timerMode;

    if (timerMode) {
      if (changed) {
        jframe.setOpacity(0.50F);
        surface.setSize(timerModeWidth, timerModeHeight);
      }
      for (GuiItem item : timerModeItems) {item.render();}
    } else {
      if (changed) {
        jframe.setOpacity(0.75F);
        surface.setSize(checklistModeWidth, checklistModeHeight);
      }
      for (GuiItem item : memoModeItems) {item.render();}
    }
  }


  int prevMouseX = 0;
  int prevMouseY = 0;

  public void mousePressed() {

    // Saves the grab offset inside the window so that dragging keeps the same point under the
    // pointer.
    prevMouseX = mouseX;
    prevMouseY = mouseY;

    if (timerMode) {
      for (GuiItem item : timerModeItems) {item.press();}
    } else {
      for (GuiItem item : memoModeItems) {item.press();}
    }
  }


  public void mouseReleased() {
  }


  public void mouseDragged() {

    if (isBackgroundSelected) {
      Point point = MouseInfo.getPointerInfo().getLocation();
      // Screen pointer minus the grab offset gives the new window origin.
      surface.setLocation(point.x-prevMouseX, point.y-prevMouseY);
    }
  }


  /**
   * Writes one value row per mission in creation order before quitting.
   */
  public void exit() {
    Table tbl = new Table();
    tbl.addColumn("value");
    for (Mission m : missions) {
      TableRow row = tbl.addRow();
      row.setInt("value", m.getValue());
    }
    saveTable(tbl, saveFileName);
    super.exit();
  }


  public static void main(String[] passedArgs) {
    String[] appletArgs = {"AbilityTimer"};
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
