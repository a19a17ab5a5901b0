/*
 * Runs the game's display and input on a fixed 128 by 118 area. A loop on its own thread calls
 * renderFrame about every 40 ms. renderFrame picks an update or draw routine by GameEngine.state,
 * paints shapes and images into a back buffer, and fills parallel text arrays that paint draws on
 * top. Key presses go through keyPressed to a handler chosen by the same state, or to the resume
 * handler while paused. The handlers move the shared cursor field and ask the GameEngine to change
 * state. Text slots must be allocated with allocateText before addText fills them, and images are
 * loaded lazily by id and released when screens leave.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
	   /**
	    * Read only by updateMapView, where its sum with dragX (or offsetY with dragY) is held
	    * between -224 and 0 while the magic map pans.
	    */
	   public static int offsetX;
	   public static int offsetY;
	   public static int heroX;
	   public static int heroY;
	   /**
	    * Pixel pan of the magic map, changed 32 at a time by updateMapView. dragX falls when
	    * panning right and rises when panning left, and dragY works the same way vertically.
	    */
	   public static int dragX;
	   public static int dragY;
	   /**
	    * Horizontal pixel shift of the enemy list columns. It moves 40 per scroll step in
	    * handleMonsterBookKey and is reset to 0 when the book closes.
	    */
	   public static int scrollOffset;
	   /**
	    * Reused by several screens: the marker x on the title, the scroll position of the help
	    * pages, the pixels risen by story and ending text, and the page number (0 or 1) of the key
	    * shop.
	    */
	   public int textScroll;
	   private int screenWidth;
	   private int screenHeight;
	   private int drawX;
	   private int drawY;
	   /**
	    * Buy and sell columns of the shop scroll separately. Each scroll value is 0, -90 or -180,
	    * and each cursor y is the highlighted row's offset from the top after scrolling.
	    */
	   private int sellScroll;
	   private int buyScroll;
	   private int sellCursorY;
	   private int buyCursorY;
	   /**
	    * Walking direction held on the map: 1 up, 2 right, 3 down, 4 left, 0 none. It is set only
	    * when no move is running and cleared when the key is released in state 0.
	    */
	   public static byte heldKey;
	   /**
	    * Pan direction of the magic map, using the same 1 to 4 codes as heldKey. It is cleared on
	    * release in state 3.
	    */
	   private byte moveDir;
	   /**
	    * Whole-tile offset of the magic map view from the player's cell. It is kept in step with
	    * dragX and dragY and zeroed when the map closes.
	    */
	   private int panX;
	   private int panY;
	   /**
	    * Selection index shared by every menu screen. Handlers reset it to 0 when they switch
	    * screens, so its meaning always belongs to the current state.
	    */
	   private byte cursor;
	   /**
	    * Rotates through world.skillIds while no skill is being cast, one icon per battle frame,
	    * and wraps at world.skillCount.
	    */
	   private byte skillFrame;
	   /**
	    * Skill offered on the learning screen. It starts at 2 and stays between 2 and
	    * unlocked.length - 2.
	    */
	   public  byte skillIndex;
	   /**
	    * True when the shop cursor is in the buy column, false for the sell column.
	    */
	   private boolean buying;
	   /**
	    * Last digit key (1 to 9) pressed in battle. It is passed to checkSequence after each key
	    * while the sequence is active.
	    */
	   private int digitKey;
	   /**
	    * Prices of the skill shown on the learning screen. drawSkillLearn sets them on every frame
	    * from skillIndex.
	    */
	   public static int skillCostSpirit;
	   public static int skillCostGold;
	   /**
	    * Number of distinct enemy types on the floor. The enemy list reserves seven text slots per
	    * type and limits scrolling by this count.
	    */
	   public static byte monsterKinds;
	   /**
	    * Item ids listed on the item screen and in the shop's sell column. Null means there are no
	    * items, and every reader checks for null first.
	    */
	   public static byte[] shopItems;
	   private static Display display;
	   private static Image backBuffer;
	   private static Image textBoxImage;
	   /**
	    * Graphics of the 128 by 118 back buffer. All screens draw into it, and paint copies it to
	    * the display.
	    */
	   private static Graphics backGraphics;
	   /**
	    * Draws into the 102 by 20 text box image. The image is framed once in startGame and later
	    * placed behind popup and skill messages.
	    */
	   private static Graphics textBoxGraphics;
	   private Font font;
	   private GameEngine world;
	   /**
	    * Two parts of a detail message. The battle and equipment screens both write them, so a
	    * screen that does not set them shows what was set last.
	    */
	   public static String detailLine1;
	   public static String detailLine2;
	   /**
	    * Kind of popup shown in state 10. drawPopup uses it to choose the message, handlePopupKey
	    * to allow early dismissal, and updateEventFrame to decide what follows.
	    */
	   public static byte pendingEvent;
	   private Player player;
	   /**
	    * 0 when no player exists, 1 after a successful start, 2 after stopMusic. handleDialogKey
	    * resumes music only from 2.
	    */
	   public  byte musicState;
	   /**
	    * Fifty-four slots, created once in startGame and nulled whenever play returns to the
	    * title.
	    */
	   public Image[] imageCache;
	   public Image skillIcon;
	   public Image effectIcon;
	   private Image logoImage1;
	   private Image logoImage2;
	   private Image startImage;
	   private Image tagImage;
	   private Image iconSheet;
	   private Image frameImage;
	   private Image skillSheet;
	   /**
	    * Set by allocateText and cleared by clearTextBuffers. paint draws the text arrays only
	    * while it is true.
	    */
	   private boolean textReady;
	   /**
	    * Parallel arrays, one entry per text slot: string, x, y, color and alignment. The
	    * alignment is 1 for left, 2 for centre and 3 for right, each measured from the top.
	    */
	   private String[] textLines;
	   private int[] textX;
	   private int[] textY;
	   private int[] textColor;
	   private int[] textAlign;
	   private Vector wrappedLines;
	   private long frameStart;
	   private long frameTime;
	   /**
	    * Frame counter for map, battle and list screens. Tiles animate when it reaches 8 (4 in
	    * battle), and it is then reset.
	    */
	   public  byte tick;
	   public  byte animTick;
	   /**
	    * Frame counter shared by the intro, the title marker bobbing and the floor teleport
	    * bracket blinking.
	    */
	   public  byte frameCounter;
	   /**
	    * Frames a popup has been shown. drawMap resets it, and updateEventFrame resolves the popup
	    * once it reaches 10.
	    */
	   public  byte eventTimer;
	   /**
	    * Horizontal offset of 0 or 8 into the tag image. Toggling it every five title frames shows
	    * the two marker frames in turn.
	    */
	   public  byte bobOffset;
	   /**
	    * The frame loop in run continues only while this is true.
	    */
	   public static boolean running;
	   public static boolean introActive;
	   public static boolean logoActive;
	   /**
	    * Set by hideNotify. While it is true, renderFrame shows only the continue prompt and keys
	    * go only to handleDialogKey.
	    */
	   public static boolean paused;
	   /**
	    * 1 while a game is in progress and 2 after returning to the title. Leaving help goes to
	    * the menu (state 2) when it is 1 and to the title (state 15) otherwise.
	    */
	   public static byte gameStage;

	   /**
	    * Builds the screen at a fixed 128 by 118 whatever the device size. It creates the back
	    * buffer and the text box image and loads the first logo. wrappedLines starts as the wrap
	    * of an empty string, an empty Vector, so the story readers never see null.
	    */
	   public GameScreen(Display currentDisplay, boolean suppressKeyEvents) {
	      super(suppressKeyEvents);
	      this.setFullScreenMode(true);
	      display = currentDisplay;
	      this.world = new GameEngine(this);

	      try {
	         backBuffer = Image.createImage(128, 118);
	         backGraphics = backBuffer.getGraphics();
	         textBoxImage = Image.createImage(102, 20);
	         textBoxGraphics = textBoxImage.getGraphics();
	         // An image failure is only printed, and construction goes on with whatever was
	         // created.
	         this.loadImage((byte)1);
	      } catch (Exception e) {
	         e.printStackTrace();
	      }

	      this.screenWidth = 128;
	      this.screenHeight = 118;
	      this.drawX = 0;
	      this.drawY = 0;
	      introActive = true;
	      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	      this.wrappedLines = wrapText("", this.font, this.screenWidth, "++++");
	   }

	   public final void show() {
	      display.setCurrent(this);
	   }

	   /**
	    * Prepares a new or loaded game. The frame image must be loaded before drawCornerBox,
	    * because the box corners are drawn from it. A box from (0,0) to (96,14) spans x 0 to 101
	    * and y 0 to 19, which exactly fills the 102 by 20 text box image. Load failures are
	    * ignored, and the shop and skill selections are reset before world.initLevel.
	    */
	   private void startGame() {
	      try {
	         if (this.imageCache == null) {
	            this.imageCache = new Image[54];
	         }

	         this.loadImage((byte)7);
	         this.loadImage((byte)13);
	         this.loadImage((byte)8);
	         this.drawCornerBox(0, 0, 96, 14, 6241029);
	      } catch (Exception e) {
	      }

	      this.buying = true;
	      this.skillIndex = 2;
	      this.world.initLevel();
	   }

	   private void clearBackBuffer() {
	      backGraphics.setColor(0);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	   }

	   /**
	    * Clears the screen, copies the back buffer, then draws the current text slots over it. It
	    * holds the same lock as allocateText and clearTextBuffers, so it never reads arrays that
	    * are being replaced.
	    */
	   public final synchronized void paint(Graphics g) {
	      g.setColor(0);
	      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      g.drawImage(backBuffer, this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
	      if (g.getFont() != this.font) {
	         g.setFont(this.font);
	      }

	      // In state 0 a poisoned player gets a fixed notice in the top-left corner, drawn even
	      // when no text is allocated.
	      if (GameEngine.state == 0 && this.world.player.poisoned) {
	         g.setColor(65280);
	         g.drawString("中毒了", 10, 10, Graphics.TOP | Graphics.LEFT);
	      }

	      if (this.textReady) {
	         // The shop list (state 7) is clipped to y 23 to 114, so scrolled rows never cover the
	         // headers. The help pages (state 14) leave the bottom 12 rows free for the page
	         // arrows.
	         if (GameEngine.state == 7) {
	            g.setClip(0, 23, this.screenWidth, 92);
	         }

	         if (GameEngine.state == 14) {
	            g.setClip(0, 0, this.screenWidth, this.screenHeight - 12);
	         }

	         for(int i = 0; i < this.textLines.length; ++i) {
	            // Null slots are skipped, so a screen may allocate more slots than it fills. An
	            // alignment value other than 1, 2 or 3 draws nothing.
	            if (this.textLines[i] != null && this.textColor != null && this.textX != null && this.textY != null) {
	               g.setColor(this.textColor[i]);
	               switch(this.textAlign[i]) {
	               case 1:
	                  g.drawString(this.textLines[i], this.drawX + this.textX[i], this.drawY + this.textY[i], Graphics.TOP | Graphics.LEFT);
	                  break;
	               case 2:
	                  g.drawString(this.textLines[i], this.drawX + this.textX[i], this.drawY + this.textY[i], Graphics.TOP | Graphics.HCENTER);
	                  break;
	               case 3:
	                  g.drawString(this.textLines[i], this.drawX + this.textX[i], this.drawY + this.textY[i], Graphics.TOP | Graphics.RIGHT);
	               }
	            }
	         }

	         // The clip is reset before the headers, which must show above the list clip.
	         g.setClip(0, 0, this.screenWidth, this.screenHeight);
	         if (GameEngine.state == 4) {
	            g.setColor(5716251);
	            g.fillRect(0, 0, 6, this.screenHeight);
	         }

	         if (GameEngine.state == 7) {
	            g.drawString("买入", 32, 0, Graphics.TOP | Graphics.HCENTER);
	            g.drawString("卖出", 96, 0, Graphics.TOP | Graphics.HCENTER);
	         }

	      }
	   }

	   /**
	    * Draws a two-pixel raised or sunken box. The outer color goes on the top and left edges,
	    * the inner color on the bottom and right edges, and the fill is inset by two. For
	    * (60,95)-(125,115) the fill covers 62 by 17 pixels starting at (62,97).
	    */
	   private static void drawBevelBox(Graphics g, int x1, int y1, int x2, int y2, int outer, int inner, int fill) {
	      g.setColor(outer);
	      g.drawLine(x1, y1, x2, y1);
	      g.drawLine(x1, y1, x1, y2 - 1);
	      g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
	      g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 2);
	      g.setColor(inner);
	      g.drawLine(x1, y2, x2, y2);
	      g.drawLine(x2, y2, x2, y1 + 1);
	      g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);
	      g.drawLine(x2 - 1, y2 - 1, x2 - 1, y1 + 2);
	      g.setColor(fill);
	      g.fillRect(x1 + 2, y1 + 2, x2 - x1 - 3, y2 - y1 - 3);
	   }

	   /**
	    * Draws a one-pixel rectangle whose corners get single contrasting pixels, then fills
	    * everything inside the border.
	    */
	   private static void drawOutline(Graphics g, int x1, int y1, int x2, int y2) {
	      g.setColor(5254172);
	      g.drawRect(x1, y1, x2 - x1, y2 - y1);
	      g.setColor(13418940);
	      g.drawLine(x1, y1, x1, y1);
	      g.drawLine(x1, y2 - 1, x1, y2 - 1);
	      g.drawLine(x2 - 1, y1, x2 - 1, y1);
	      g.drawLine(x2 - 1, y2, x2 - 1, y2);
	      g.setColor(0);
	      g.drawLine(x1, y1 + 1, x1, y1 + 1);
	      g.drawLine(x1 + 1, y2, x1 + 1, y2);
	      g.drawLine(x2, y1 + 1, x2, y1 + 1);
	      g.drawLine(x2, y2, x2, y2);
	      g.setColor(11894784);
	      g.fillRect(x1 + 1, y1 + 1, x2 - x1 - 1, y2 - y1 - 1);
	   }

	   /**
	    * Draws a frame whose two bevel lines swap colors between the outer and inner rings.
	    * Passing outer and inner the other way round gives the pressed look used for the selected
	    * row. A one-pixel outline sits between the rings, and the fill is inset by three.
	    */
	   private static void drawBevelFrame(Graphics g, int x1, int y1, int x2, int y2, int outer, int inner, int outline, int fill) {
	      g.setColor(outer);
	      g.drawLine(x1, y1, x2, y1);
	      g.drawLine(x1, y1, x1, y2 - 1);
	      g.drawLine(x1 + 2, y2 - 2, x2 - 2, y2 - 2);
	      g.drawLine(x2 - 2, y2 - 2, x2 - 2, y1 + 2);
	      g.setColor(inner);
	      g.drawLine(x1, y2, x2, y2);
	      g.drawLine(x2, y2, x2, y1 + 1);
	      g.drawLine(x1 + 2, y1 + 2, x2 - 3, y1 + 2);
	      g.drawLine(x1 + 2, y1 + 2, x1 + 2, y2 - 3);
	      g.setColor(outline);
	      g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
	      g.setColor(fill);
	      g.fillRect(x1 + 3, y1 + 3, x2 - x1 - 5, y2 - y1 - 5);
	   }

	   /**
	    * Draws a frame into the text box image. The four 3 by 3 corners come from frameImage
	    * through clip windows: top-left at image (0,0), top-right at (3,0), bottom-left at (0,3),
	    * bottom-right at (3,3). The edges are two-line strips, so the box reaches x2 + 5 and y2 +
	    * 5.
	    */
	   private void drawCornerBox(int x1, int y1, int x2, int y2, int fill) {
	      textBoxGraphics.setColor(fill);
	      textBoxGraphics.fillRect(x1 + 2, y1 + 2, x2 - x1 + 2, y2 - y1 + 2);
	      textBoxGraphics.setClip(x1, y1, 3, 3);
	      textBoxGraphics.drawImage(this.frameImage, x1, y1, Graphics.TOP | Graphics.LEFT);
	      textBoxGraphics.setClip(x2 + 3, y1, 3, 3);
	      textBoxGraphics.drawImage(this.frameImage, x2, y1, Graphics.TOP | Graphics.LEFT);
	      textBoxGraphics.setClip(x1, y2 + 3, 3, 3);
	      textBoxGraphics.drawImage(this.frameImage, x1, y2, Graphics.TOP | Graphics.LEFT);
	      textBoxGraphics.setClip(x2 + 3, y2 + 3, 3, 3);
	      textBoxGraphics.drawImage(this.frameImage, x2, y2, Graphics.TOP | Graphics.LEFT);
	      textBoxGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	      textBoxGraphics.setColor(11375219);
	      textBoxGraphics.drawLine(x1 + 3, y1, x2 + 2, y1);
	      textBoxGraphics.drawLine(x1 + 3, y2 + 4, x2 + 2, y2 + 4);
	      textBoxGraphics.setColor(2166784);
	      textBoxGraphics.drawLine(x1 + 3, y1 + 1, x2 + 2, y1 + 1);
	      textBoxGraphics.drawLine(x1 + 3, y2 + 5, x2 + 2, y2 + 5);
	      textBoxGraphics.setColor(9200953);
	      textBoxGraphics.drawLine(x1, y1 + 3, x1, y2 + 2);
	      textBoxGraphics.drawLine(x2 + 4, y1 + 3, x2 + 4, y2 + 2);
	      textBoxGraphics.setColor(4333568);
	      textBoxGraphics.drawLine(x1 + 1, y1 + 3, x1 + 1, y2 + 2);
	      textBoxGraphics.drawLine(x2 + 5, y1 + 3, x2 + 5, y2 + 2);
	   }

	   /**
	    * Draws the same corner frame as drawCornerBox onto any Graphics and resets the clip to the
	    * full screen afterwards. drawEquipment passes (48,62)-(122,100), so the panel reaches x
	    * 127 and y 105.
	    */
	   private void drawCornerPanel(Graphics g, int x1, int y1, int x2, int y2, int fill) {
	      g.setColor(fill);
	      g.fillRect(x1 + 2, y1 + 2, x2 - x1 + 2, y2 - y1 + 2);
	      g.setClip(x1, y1, 3, 3);
	      g.drawImage(this.frameImage, x1, y1, Graphics.TOP | Graphics.LEFT);
	      g.setClip(x2 + 3, y1, 3, 3);
	      g.drawImage(this.frameImage, x2, y1, Graphics.TOP | Graphics.LEFT);
	      g.setClip(x1, y2 + 3, 3, 3);
	      g.drawImage(this.frameImage, x1, y2, Graphics.TOP | Graphics.LEFT);
	      g.setClip(x2 + 3, y2 + 3, 3, 3);
	      g.drawImage(this.frameImage, x2, y2, Graphics.TOP | Graphics.LEFT);
	      g.setClip(0, 0, this.screenWidth, this.screenHeight);
	      g.setColor(11375219);
	      g.drawLine(x1 + 3, y1, x2 + 2, y1);
	      g.drawLine(x1 + 3, y2 + 4, x2 + 2, y2 + 4);
	      g.setColor(2166784);
	      g.drawLine(x1 + 3, y1 + 1, x2 + 2, y1 + 1);
	      g.drawLine(x1 + 3, y2 + 5, x2 + 2, y2 + 5);
	      g.setColor(9200953);
	      g.drawLine(x1, y1 + 3, x1, y2 + 2);
	      g.drawLine(x2 + 4, y1 + 3, x2 + 4, y2 + 2);
	      g.setColor(4333568);
	      g.drawLine(x1 + 1, y1 + 3, x1 + 1, y2 + 2);
	      g.drawLine(x2 + 5, y1 + 3, x2 + 5, y2 + 2);
	   }

	   /**
	    * Draws a five-row arrow whose tip is at (x,y). dir 1 points up, 2 right, 3 down and 4
	    * left, matching the direction codes used by heldKey and moveDir.
	    */
	   private static void drawArrow(Graphics g, int x, int y, int dir) {
	      g.setColor(16773526);
	      switch(dir) {
	      case 1:
	         g.drawLine(x, y, x, y);
	         g.drawLine(x - 1, y + 1, x + 1, y + 1);
	         g.drawLine(x - 2, y + 2, x + 2, y + 2);
	         g.drawLine(x - 1, y + 3, x + 1, y + 3);
	         g.drawLine(x - 1, y + 4, x + 1, y + 4);
	         break;
	      case 2:
	         g.drawLine(x, y, x, y);
	         g.drawLine(x - 1, y - 1, x - 1, y + 1);
	         g.drawLine(x - 2, y - 2, x - 2, y + 2);
	         g.drawLine(x - 3, y - 1, x - 3, y + 1);
	         g.drawLine(x - 4, y - 1, x - 4, y + 1);
	         break;
	      case 3:
	         g.drawLine(x, y, x, y);
	         g.drawLine(x - 1, y - 1, x + 1, y - 1);
	         g.drawLine(x - 2, y - 2, x + 2, y - 2);
	         g.drawLine(x - 1, y - 3, x + 1, y - 3);
	         g.drawLine(x - 1, y - 4, x + 1, y - 4);
	         break;
	      case 4:
	         g.drawLine(x, y, x, y);
	         g.drawLine(x + 1, y - 1, x + 1, y + 1);
	         g.drawLine(x + 2, y - 2, x + 2, y + 2);
	         g.drawLine(x + 3, y - 1, x + 3, y + 1);
	         g.drawLine(x + 4, y - 1, x + 4, y + 1);
	      }

	   }

	   /**
	    * Draws a three-column triangle pointing right with its tip at (x,y), used as a row marker.
	    */
	   private static void drawMarker(Graphics g, int x, int y) {
	      g.setColor(16159260);
	      g.drawLine(x, y, x, y);
	      g.drawLine(x - 1, y - 1, x - 1, y + 1);
	      g.drawLine(x - 2, y - 2, x - 2, y + 2);
	   }

	   /**
	    * Shows a 6 by 4 window of the tag image, starting at image pixel (9,2), beside each of two
	    * header positions.
	    */
	   private void drawTags(Graphics g) {
	      g.setClip(39, 8, 6, 4);
	      g.drawImage(this.tagImage, 30, 6, Graphics.TOP | Graphics.LEFT);
	      g.setClip(83, 8, 6, 4);
	      g.drawImage(this.tagImage, 74, 6, Graphics.TOP | Graphics.LEFT);
	      g.setClip(0, 0, this.screenWidth, this.screenHeight);
	   }

	   /**
	    * Clears to a solid color, then draws whichever logo flag is set. updateIntro switches the
	    * flags so only one logo is up at a time.
	    */
	   private void drawIntroLogos() {
	      backGraphics.setColor(16777215);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      if (introActive) {
	         backGraphics.drawImage(this.logoImage1, 64, 35, Graphics.TOP | Graphics.HCENTER);
	      }

	      if (logoActive) {
	         backGraphics.drawImage(this.logoImage2, 60, 10, Graphics.TOP | Graphics.HCENTER);
	      }

	   }

	   /**
	    * Draws the title menu with no text overlay. textScroll is reused as the marker x per
	    * option, giving 36, 30, 30 and 42 for options 0 to 3.
	    */
	   private void drawTitle() {
	      this.clearTextBuffers();
	      this.clearBackBuffer();
	      byte selected = this.cursor;
	      if (selected == 0) {
	         this.textScroll = 36;
	      }

	      if (selected == 1) {
	         this.textScroll = 30;
	      }

	      if (selected == 2) {
	         this.textScroll = 30;
	      }

	      if (selected == 3) {
	         this.textScroll = 42;
	      }

	      // Every five frames the 8 by 8 clip window shifts 8 pixels across the tag image,
	      // switching between its two marker frames.
	      if (this.frameCounter >= 5) {
	         this.frameCounter = 0;
	         this.bobOffset = (byte)(this.bobOffset == 0 ? 8 : 0);
	      }

	      backGraphics.drawImage(this.startImage, 0, -5, Graphics.TOP | Graphics.LEFT);
	      // Rows are 14 pixels apart starting at y 43, so option 2 puts the marker at y 71.
	      backGraphics.setClip(this.textScroll, 43 + this.cursor * 14, 8, 8);
	      backGraphics.drawImage(this.tagImage, this.textScroll - this.bobOffset, 43 + this.cursor * 14, Graphics.TOP | Graphics.LEFT);
	      backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	      ++this.frameCounter;
	   }

	   /**
	    * Draws one of five help pages chosen by cursor. The body moves with textScroll (0 or
	    * negative, in 15-pixel steps), and a down arrow shows while handleHelpKey would still
	    * allow another step. The scroll limits here (-60, -125, -195, -60, -90) must match those
	    * in handleHelpKey.
	    */
	   private void drawHelpMenu() {
	      backGraphics.setColor(533821);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      int y = 0;
	      if (this.cursor < 4) {
	         drawArrow(backGraphics, 126, 110, 2);
	      }

	      if (this.cursor > 0) {
	         drawArrow(backGraphics, 2, 110, 4);
	      }

	      if (this.cursor == 0) {
	         if (this.textScroll > -60) {
	            drawArrow(backGraphics, 64, 115, 3);
	         }

	         y += this.textScroll;
	         // The slot count must equal the number of addText calls on the page. Here that is a
	         // heading plus ten lines, indices 0 to 10.
	         this.allocateText(11);
	         this.addText("操作说明", 64, y, 16776960, 2, 0);
	         y += 15;
	         this.addText("方向键：角色行走", 3, y, 16777215, 1, 1);
	         y += 15;
	         this.addText("确定键：跳过信息", 3, y, 16777215, 1, 2);
	         y += 15;
	         this.addText("、快速战斗", 3, y, 16777215, 1, 3);
	         y += 15;
	         this.addText("0键：查看属性", 3, y, 16777215, 1, 4);
	         y += 15;
	         this.addText("1键：使用道具", 3, y, 16777215, 1, 5);
	         y += 15;
	         this.addText("3键：怪物图鉴", 3, y, 16777215, 1, 6);
	         y += 15;
	         this.addText("7键：天使之翼", 3, y, 16777215, 1, 7);
	         y += 15;
	         this.addText("9键：魔法地图", 3, y, 16777215, 1, 8);
	         y += 15;
	         this.addText("左键：取消、购买", 3, y, 16777215, 1, 9);
	         y += 15;
	         this.addText("右键：开启菜单", 3, y, 16777215, 1, 10);
	      } else if (this.cursor == 1) {
	         if (this.textScroll > -125) {
	            drawArrow(backGraphics, 64, 115, 3);
	         }

	         int lineCount = this.wrappedLines.size();
	         // The heading takes the last slot, index lineCount, so the wrapped lines can use
	         // indices 0 to lineCount - 1 directly.
	         this.allocateText(lineCount + 1);
	         this.addText("游戏说明", 64, this.textScroll, 16776960, 2, lineCount);

	         for(int i = 0; i < lineCount; ++i) {
	            this.addText((String)this.wrappedLines.elementAt(i), 3, 15 + i * 15 + this.textScroll, 16777215, 1, i);
	         }
	      } else if (this.cursor == 2) {
	         if (this.textScroll > -195) {
	            drawArrow(backGraphics, 64, 115, 3);
	         }

	         y += this.textScroll;
	         this.allocateText(19);
	         this.addText("技能说明", 64, y, 16776960, 2, 0);
	         y += 15;
	         this.addText("火焰冲击：增加攻", 3, y, 16777215, 1, 1);
	         y += 15;
	         this.addText("击、减少敌人攻击", 3, y, 16777215, 1, 2);
	         y += 15;
	         this.addText("致命一击：大幅加", 3, y, 16777215, 1, 3);
	         y += 15;
	         this.addText("攻击", 3, y, 16777215, 1, 4);
	         y += 15;
	         this.addText("腐蚀术：减少敌人", 3, y, 16777215, 1, 5);
	         y += 15;
	         this.addText("防御", 3, y, 16777215, 1, 6);
	         y += 15;
	         this.addText("回生术：恢复生命", 3, y, 16777215, 1, 7);
	         y += 15;
	         this.addText("恶魔诅咒：减少敌", 3, y, 16777215, 1, 8);
	         y += 15;
	         this.addText("人生命、自身受伤", 3, y, 16777215, 1, 9);
	         y += 15;
	         this.addText("凤舞九天：必杀技", 3, y, 16777215, 1, 10);
	         y += 15;
	         this.addText("，威力非凡", 3, y, 16777215, 1, 11);
	         y += 15;
	         this.addText("魔法反噬：施法失", 3, y, 16777215, 1, 12);
	         y += 15;
	         this.addText("败，自身受伤", 3, y, 16777215, 1, 13);
	         // Adding 30 instead of 15 leaves one empty row between sections.
	         y = y + 30;
	         this.addText("提高圣力可增加技", 3, y, 16777215, 1, 14);
	         y += 15;
	         this.addText("能威力和持续时间", 3, y, 16777215, 1, 15);
	         y += 15;
	         this.addText("、并降低不利影响", 3, y, 16777215, 1, 16);
	         y += 15;
	         this.addText("、同时增加生命和", 3, y, 16777215, 1, 17);
	         y += 15;
	         this.addText("攻防", 3, y, 16777215, 1, 18);
	      } else if (this.cursor == 3) {
	         if (this.textScroll > -60) {
	            drawArrow(backGraphics, 64, 115, 3);
	         }

	         y += this.textScroll;
	         this.allocateText(10);
	         this.addText("新手功略", 64, y, 16776960, 2, 0);
	         y += 15;
	         this.addText("尽快取得二层宝剑", 3, y, 16777215, 1, 1);
	         y += 15;
	         this.addText("，以及魔法地图和", 3, y, 16777215, 1, 2);
	         y += 15;
	         this.addText("怪物图鉴，它们会", 3, y, 16777215, 1, 3);
	         y += 15;
	         this.addText("为你的旅途带来极", 3, y, 16777215, 1, 4);
	         y += 15;
	         this.addText("大的方便", 3, y, 16777215, 1, 5);
	         y = y + 30;
	         this.addText("怪物特技", 64, y, 16776960, 2, 6);
	         y += 15;
	         this.addText("施毒：战斗后中毒", 3, y, 16777215, 1, 7);
	         y += 15;
	         this.addText("先攻：敌人先攻击", 3, y, 16777215, 1, 8);
	         y += 15;
	         this.addText("禁魔：无法用技能", 3, y, 16777215, 1, 9);
	      } else if (this.cursor == 4) {
	         if (this.textScroll > -90) {
	            drawArrow(backGraphics, 64, 115, 3);
	         }

	         y += this.textScroll;
	         this.allocateText(13);
	         this.addText("资费说明", 64, y, 16776960, 2, 0);
	         y += 15;
	         this.addText("除11层通过收费2", 3, y, 16777215, 1, 1);
	         y += 15;
	         this.addText("元外无需任何花费", 3, y, 16777215, 1, 2);
	         y += 15;
	         this.addText("也可完成游戏，购", 3, y, 16777215, 1, 3);
	         y += 15;
	         this.addText("买道具将帮您更轻", 3, y, 16777215, 1, 4);
	         y += 15;
	         this.addText("松地进行", 3, y, 16777215, 1, 5);
	         y += 15;
	         this.addText("关于", 64, y, 16776960, 2, 6);
	         y += 15;
	         this.addText("开发：示例团队", 3, y, 16777215, 1, 7);
	         y += 15;
	         this.addText("发行：示例公司", 3, y, 16777215, 1, 8);
	         y += 15;
	         this.addText("电话000-00000000", 3, y, 16777215, 1, 9);
	         y += 15;
	         this.addText("邮箱info@mail", 3, y, 16777215, 1, 10);
	         y += 15;
	         this.addText("host.example", 3, y, 16777215, 1, 11);
	         this.addText("QQ群：00000000", 3, y + 15, 16777215, 1, 12);
	      }

	   }

	   private void drawStory() {
	      this.drawTextLines();
	   }

	   /**
	    * Draws four bevel rows, 25 pixels apart from y 20. The selected row has swapped bevel
	    * colors and a different fill. The music label reads the player field, so a stopped but
	    * unclosed player still counts as on. The save row shows world.coinBonus, the number of
	    * saves left.
	    */
	   private void drawMainMenu() {
	      backGraphics.setColor(533821);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

	      for(int row = 0; row < 4; ++row) {
	         int outer;
	         int inner;
	         int fill;
	         if (this.cursor == row) {
	            outer = 3817284;
	            inner = 8098489;
	            fill = 533821;
	         } else {
	            outer = 8098489;
	            inner = 3817284;
	            fill = 4148840;
	         }

	         drawBevelFrame(backGraphics, 30, 20 + row * 25, 95, 40 + row * 25, outer, inner, 4412270, fill);
	      }

	      this.allocateText(5);
	      this.addText(this.player == null ? "音乐：关" : "音乐：开", 64, 22, 16702720, 2, 0);
	      this.addText("菜   单", 64, 2, 16768645, 2, 1);
	      this.addText("保存游戏(" + this.world.coinBonus + ")", 64, 48, 16702720, 2, 2);
	      this.addText("游戏帮助", 64, 72, 16702720, 2, 3);
	      this.addText("回主界面", 64, 98, 16702720, 2, 4);
	   }

	   /**
	    * Draws the floor around the player's cell and then the player sprite. When the engine has
	    * just loaded a floor, it queues the floor-number popup (kind 4) through state 10 and
	    * clears mapLoaded, so the popup shows once per load.
	    */
	   private void drawMap() {
	      this.clearBackBuffer();
	      this.world.tileView.drawMap(backGraphics, this.world.player.col, this.world.player.row);
	      if (this.world.mapLoaded) {
	         pendingEvent = 4;
	         this.eventTimer = 0;
	         this.world.setState((byte)10);
	         this.world.mapLoaded = false;
	      }

	      backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	      this.world.player.sprite.drawCurrent(backGraphics, this.screenWidth, this.screenHeight);
	      // updateMapScreen keeps tick between 1 and 8 here, so this label is hidden one frame in
	      // eight and appears to blink.
	      if (this.tick < 8) {
	         this.allocateText(1);
	         this.addText("珍宝", 30, this.screenHeight - 5 - this.font.getHeight(), 16776960, 2, 0);
	      }

	   }

	   /**
	    * Draws the battle. Skill slot frames, three stat icons from the first three 9-pixel
	    * columns of the icon sheet, the enemy picture and the player sprite go into the back
	    * buffer. The numbers and names go into text slots through a running index, so the digit
	    * sequence, skill text and stats never share a slot.
	    */
	   private void drawBattle() {
	      int index = 0;
	      String skillName = "";
	      backGraphics.setColor(9789952);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      drawBevelBox(backGraphics, 60, 95, 125, 115, 6961413, 11700304, 9860145);
	      drawOutline(backGraphics, 42, 80, 59, 97);
	      // The second skill slot is framed only when five or more skills are known. Its icon is
	      // drawn below when skillCount is above 4.
	      if (this.world.skillCount >= 5) {
	         drawOutline(backGraphics, 42, 100, 59, 117);
	      }

	      for(int i = 0; i < 3; ++i) {
	         backGraphics.setClip(41, i * 13 + 10, 9, 9);
	         backGraphics.drawImage(this.iconSheet, 41 - i * 9, i * 13 + 10, Graphics.TOP | Graphics.LEFT);
	         backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	      }

	      this.world.tileView.drawSpecial(backGraphics, this.world.maps[this.world.mapIndex].entities[this.world.objIndex].typeId, 87, 5);
	      backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	      this.world.player.sprite.setOffset(5, 81);
	      this.world.player.sprite.drawCurrent(backGraphics, this.screenWidth, this.screenHeight);
	      // A non-zero first element means a digit sequence is in play. Digits below sequenceIndex
	      // are already entered and use the other color.
	      if (this.world.sequence[0] != 0) {
	         this.allocateText(17);

	         for(int i = 0; i < this.world.sequence.length; ++i) {
	            int digitColor = this.world.sequenceIndex - 1 >= i ? 0 : 16777215;
	            this.addText(Integer.toString(this.world.sequence[i]), 62 + i * 11, 79, digitColor, 1, index++);
	         }

	         if (this.world.skillCasting) {
	            drawBevelBox(backGraphics, 41, 80, 60, 99, 13739381, 6961413, 16761856);
	            if (this.world.doubleBonus) {
	               drawBevelBox(backGraphics, 41, 100, 60, 119, 13739381, 6961413, 16761856);
	            }

	            backGraphics.setClip(43, 82, 16, 16);
	            backGraphics.drawImage(this.skillSheet, 43 - this.world.chosenSkill * 16, 82, Graphics.TOP | Graphics.LEFT);
	            backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	            // A double bonus doubles the skill values below. With holyPower 3 and the bonus,
	            // the first skill shows 3 * 15 * 2 = 90, and the fourth shows 2 * 15 + 3 * 5 = 45
	            // percent.
	            int multiplier = this.world.doubleBonus ? 2 : 1;
	            switch(this.world.chosenSkill) {
	            case 0:
	               skillName = "火焰冲击";
	               detailLine1 = "攻击力增加";
	               detailLine2 = Integer.toString(this.world.player.holyPower * 15 * multiplier);
	               // The effect picture appears only on the sprite frame and phase that match the
	               // skill. Phase 1 is used by the first three skills and phase 2 by the rest.
	               if (this.world.player.phase == 1 && this.world.player.sprite.frameIndex == 1) {
	                  backGraphics.setClip(7, 83, 30, 25);
	                  backGraphics.drawImage(this.skillIcon, 7, 83, Graphics.TOP | Graphics.LEFT);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	               }
	               break;
	            case 1:
	               skillName = "致命攻击";
	               detailLine1 = "攻击力增加";
	               detailLine2 = Integer.toString(this.world.player.holyPower * 20 * multiplier);
	               if (this.world.player.phase == 1 && this.world.player.sprite.frameIndex == 1) {
	                  backGraphics.setClip(7, 83, 30, 25);
	                  backGraphics.drawImage(this.skillIcon, 7, 83, Graphics.TOP | Graphics.LEFT);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	               }
	               break;
	            case 2:
	               skillName = "凤舞九天";
	               detailLine1 = "必杀，造成";
	               detailLine2 = Integer.toString(this.world.player.attack - this.world.maps[this.world.mapIndex].entities[this.world.objIndex].defense) + "伤害";
	               if (this.world.player.phase == 1 && this.world.player.sprite.frameIndex == 1) {
	                  backGraphics.setClip(7, 83, 30, 26);
	                  backGraphics.drawImage(this.skillIcon, 7, 83, Graphics.TOP | Graphics.LEFT);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	               }
	               break;
	            case 3:
	               skillName = "腐蚀术";
	               detailLine1 = "敌人防御减少";
	               detailLine2 = Integer.toString(multiplier * 15 + this.world.player.holyPower * 5) + "%";
	               if (this.world.player.phase == 2 && this.world.player.sprite.frameIndex == 1) {
	                  backGraphics.setClip(4, 75, 43, 44);
	                  backGraphics.drawImage(this.skillIcon, 4, 75, Graphics.TOP | Graphics.LEFT);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	                  backGraphics.setClip(92, 6, 31, 30);
	                  backGraphics.drawImage(this.effectIcon, 92, 6, Graphics.TOP | Graphics.LEFT);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	               }

	               // Sets the shared color used for the enemy's defense number in the stat lines
	               // below.
	               GameEngine.defenseColor = 16711680;
	               break;
	            case 4:
	               skillName = "回生术";
	               detailLine1 = "生命恢复";
	               detailLine2 = Integer.toString(this.world.player.holyPower * 100 * multiplier);
	               // Frame 0 shows the left 30 pixels of the effect picture, and frame 1 shifts it
	               // 24 pixels left and 6 down to show the next part.
	               if (this.world.player.phase == 2) {
	                  if (this.world.player.sprite.frameIndex == 0) {
	                     backGraphics.setClip(6, 81, 30, 36);
	                     backGraphics.drawImage(this.skillIcon, 6, 81, Graphics.TOP | Graphics.LEFT);
	                     backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	                  } else {
	                     backGraphics.setClip(6, 87, 30, 36);
	                     backGraphics.drawImage(this.skillIcon, -24, 87, Graphics.TOP | Graphics.LEFT);
	                     backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	                  }
	               }
	               break;
	            case 5:
	               skillName = "恶魔诅咒";
	               detailLine1 = "敌人生命减少";
	               detailLine2 = Integer.toString(multiplier * 17 + this.world.player.holyPower * 3) + "%";
	               if (this.world.player.phase == 2 && this.world.player.sprite.frameIndex == 1) {
	                  backGraphics.setClip(4, 75, 43, 44);
	                  backGraphics.drawImage(this.skillIcon, 4, 75, Graphics.TOP | Graphics.LEFT);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	                  backGraphics.setClip(95, 7, 28, 28);
	                  backGraphics.drawImage(this.effectIcon, 95, 7, Graphics.TOP | Graphics.LEFT);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	               }
	               break;
	            case 6:
	               skillName = "麻痹术";
	               detailLine1 = "敌人无法行动";
	               detailLine2 = "";
	               if (this.world.player.phase == 2 && this.world.player.sprite.frameIndex == 1) {
	                  backGraphics.setClip(4, 75, 43, 44);
	                  backGraphics.drawImage(this.skillIcon, 4, 75, Graphics.TOP | Graphics.LEFT);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	                  backGraphics.setClip(80, 0, 48, 44);
	                  backGraphics.drawImage(this.effectIcon, 80, 0, Graphics.TOP | Graphics.LEFT);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	               }
	               break;
	            case 7:
	               skillName = "魔法失败";
	               detailLine1 = "受到反噬伤害";
	               detailLine2 = "";
	               if (this.world.player.phase == 2 && this.world.player.sprite.frameIndex == 1) {
	                  backGraphics.setClip(4, 75, 43, 44);
	                  backGraphics.drawImage(this.skillIcon, 4, 75, Graphics.TOP | Graphics.LEFT);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	               }
	            }

	            this.addText(skillName, 93, 96, 6558226, 2, index++);
	            StringBuffer detail = new StringBuffer();
	            detail.append(detailLine1);
	            detail.append(detailLine2);
	            // The framed text box is placed behind the centred effect message.
	            backGraphics.drawImage(textBoxImage, 64, 53, Graphics.TOP | Graphics.HCENTER);
	            this.addText(detail.toString(), 64, 54, 16776960, 2, index++);
	         } else {
	            // While no skill is cast, the slot rotates through the known skill icons one per
	            // frame. skillFrame wraps at skillCount, so a count that drops between frames
	            // restarts at 0.
	            if (this.skillFrame >= this.world.skillCount) {
	               this.skillFrame = 0;
	            }

	            backGraphics.setClip(42, 81, 16, 16);
	            backGraphics.drawImage(this.skillSheet, 42 - this.world.skillIds[this.skillFrame] * 16, 81, Graphics.TOP | Graphics.LEFT);
	            backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	            ++this.skillFrame;
	         }

	         if (this.world.skillCount > 4) {
	            backGraphics.setClip(43, 102, 16, 16);
	            backGraphics.drawImage(this.skillSheet, 43 - this.world.targetSkill * 16, 102, Graphics.TOP | Graphics.LEFT);
	            backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	         }
	      } else {
	         // Without a sequence, only the seven stat lines below are written. They use slots 0
	         // to 6 of the eight allocated.
	         this.allocateText(8);
	      }

	      // Enemy values are left-aligned at x 53 and the player's are right-aligned at x 37, on
	      // both sides of the icon column. A health or life of 0 or less shows the defeat text
	      // instead of a number.
	      this.addText(this.world.maps[this.world.mapIndex].entities[this.world.objIndex].name, 105, 34, 15647104, 2, index++);
	      int attackColor = this.world.attackLowered ? 16711680 : 0;
	      if (this.world.maps[this.world.mapIndex].entities[this.world.objIndex].health > 0) {
	         this.addText(String.valueOf(this.world.maps[this.world.mapIndex].entities[this.world.objIndex].health), 53, 6, 0, 1, index++);
	      } else {
	         this.addText("死亡", 53, 5, 0, 1, index++);
	      }
	      this.addText(Integer.toString(this.world.maps[this.world.mapIndex].entities[this.world.objIndex].attack), 53, 19, attackColor, 1, index++);
	      this.addText(Integer.toString(this.world.maps[this.world.mapIndex].entities[this.world.objIndex].defense), 53, 32, GameEngine.defenseColor, 1, index++);
	      if (this.world.player.life > 0) {
	         this.addText(GameEngine.hudLife, 37, 6, 0, 3, index++);
	      } else {
	         this.addText("死亡", 37, 5, 0, 3, index++);
	      }
	      this.addText(GameEngine.hudAttack, 37, 19, GameEngine.heroAttackColor, 3, index++);
	      this.addText(GameEngine.hudDefense, 37, 32, 0, 3, index);
	   }

	   /**
	    * Draws the status screen: player figure, the icons from the icon sheet except its last
	    * column, and the HUD strings. Slot 0 is the heading and index starts at 1. When no buff is
	    * active, slot 1 stays null and every later line uses the next index.
	    */
	   private void drawStatus() {
	      int index = 0;
	      backGraphics.setColor(7949062);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      this.world.player.sprite.drawFrame(backGraphics, 10, 2, this.screenWidth, this.screenHeight, 4, 1);
	      drawOutline(backGraphics, 58, 22, 114, 40);

	      for(int i = 0; i < this.iconSheet.getWidth() / 9 - 1; ++i) {
	         backGraphics.setClip(10, 45 + i * 15, 9, 9);
	         backGraphics.drawImage(this.iconSheet, 10 - i * 9, 45 + i * 15, Graphics.TOP | Graphics.LEFT);
	         backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	      }

	      this.allocateText(16);
	      ++index;
	      this.addText("道具效果", 87, 2, 16688896, 2, 0);
	      if (this.world.player.buff != 0) {
	         this.addText(this.world.player.items[this.world.player.buff].name, 87, 22, 16776960, 2, index++);
	      }

	      this.addText(GameEngine.hudLife, 25, 41, 16777215, 1, index++);
	      this.addText(GameEngine.hudAttack, 25, 56, 16777215, 1, index++);
	      this.addText(GameEngine.hudDefense, 25, 71, 16777215, 1, index++);
	      this.addText(GameEngine.hudSpirit, 25, 86, 16777215, 1, index++);
	      this.addText(GameEngine.hudGold, 25, 101, 16777215, 1, index++);
	      this.addText("圣力：", 61, 44, 16777215, 1, index++);
	      this.addText(GameEngine.hudHolyPower, 112, 45, 16777215, 1, index++);
	      this.addText("铁钥匙", 61, 59, 16777215, 1, index++);
	      this.addText(GameEngine.hudItem0, 112, 60, 16777215, 1, index++);
	      this.addText("银钥匙", 61, 74, 16777215, 1, index++);
	      this.addText(GameEngine.hudItem1, 112, 75, 16777215, 1, index++);
	      this.addText("金钥匙", 61, 89, 16777215, 1, index++);
	      this.addText(GameEngine.hudItem2, 112, 90, 16777215, 1, index);
	   }

	   /**
	    * Draws the floor shifted by panX and panY tiles from the player's cell, then fixed corner
	    * brackets and a crosshair at the screen centre (64,59).
	    */
	   private void drawMapView() {
	      this.clearBackBuffer();
	      this.world.tileView.drawMap(backGraphics, this.world.player.col + this.panX, this.world.player.row + this.panY);
	      this.world.player.sprite.drawCurrent(backGraphics, this.screenWidth, this.screenHeight);
	      backGraphics.setColor(65280);
	      backGraphics.drawLine(2, 2, 12, 2);
	      backGraphics.drawLine(2, 2, 2, 12);
	      backGraphics.drawLine(this.screenWidth - 2, 2, this.screenWidth - 12, 2);
	      backGraphics.drawLine(this.screenWidth - 2, 2, this.screenWidth - 2, 12);
	      backGraphics.drawLine(2, this.screenHeight - 2, 2, this.screenHeight - 12);
	      backGraphics.drawLine(2, this.screenHeight - 2, 12, this.screenHeight - 2);
	      backGraphics.drawLine(this.screenWidth - 2, this.screenHeight - 2, this.screenWidth - 12, this.screenHeight - 2);
	      backGraphics.drawLine(this.screenWidth - 2, this.screenHeight - 2, this.screenWidth - 2, this.screenHeight - 12);
	      backGraphics.drawLine((this.screenWidth >> 1) - 5, this.screenHeight >> 1, (this.screenWidth >> 1) + 5, this.screenHeight >> 1);
	      backGraphics.drawLine(this.screenWidth >> 1, (this.screenHeight >> 1) - 5, this.screenWidth >> 1, (this.screenHeight >> 1) + 5);
	   }

	   /**
	    * Draws the equipped weapon and shield pictures and their names. Ids 71 to 75 are swords
	    * and 76 to 80 shields, and an unlisted id leaves the name empty. Below them is a carousel
	    * over shopItems: the item's picture is tile id + 58, and arrows show when more items lie
	    * on either side.
	    */
	   private void drawEquipment() {
	      backGraphics.setColor(7949062);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      this.drawCornerPanel(backGraphics, 48, 62, 122, 100, 9263131);
	      this.world.player.sprite.drawFrame(backGraphics, 48, 5, this.screenWidth, this.screenHeight, 6, 0);
	      backGraphics.setColor(11700304);
	      backGraphics.drawLine(0, 56, this.screenWidth, 56);
	      backGraphics.setColor(5254172);
	      backGraphics.drawLine(0, 55, this.screenWidth, 55);
	      backGraphics.drawLine(0, 57, this.screenWidth, 57);
	      this.allocateText(7);
	      String weaponName;
	      if (this.world.player.sword == 0) {
	         weaponName = "无武器";
	      } else {
	         this.world.tileView.drawSpecial(backGraphics, this.world.player.sword, 12, 4);
	         backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	         weaponName = "";
	         switch(this.world.player.sword) {
	         case 71:
	            weaponName = "精钢剑";
	            break;
	         case 72:
	            weaponName = "青锋剑";
	            break;
	         case 73:
	            weaponName = "斩魔剑";
	            break;
	         case 74:
	            weaponName = "雷电剑";
	            break;
	         case 75:
	            weaponName = "天使剑";
	         }
	      }

	      this.addText(weaponName, 25, 37, 14448943, 2, 0);
	      String shieldName;
	      if (this.world.player.shield == 0) {
	         shieldName = "无防具";
	      } else {
	         this.world.tileView.drawSpecial(backGraphics, this.world.player.shield, 84, 4);
	         backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	         shieldName = "";
	         switch(this.world.player.shield) {
	         case 76:
	            shieldName = "木盾";
	            break;
	         case 77:
	            shieldName = "塔盾";
	            break;
	         case 78:
	            shieldName = "龙纹盾";
	            break;
	         case 79:
	            shieldName = "魔皮盾";
	            break;
	         case 80:
	            shieldName = "地狱盾";
	         }
	      }

	      this.addText(shieldName, 103, 37, 14448943, 2, 1);
	      if (shopItems != null) {
	         this.world.tileView.drawSpecial(backGraphics, shopItems[this.cursor] + 58, 11, 55);
	         backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	         if (this.cursor > 0) {
	            drawArrow(backGraphics, 9, 110, 4);
	         }

	         if (this.cursor < shopItems.length - 1) {
	            drawArrow(backGraphics, 40, 110, 2);
	         }

	         // Item ids 3 to 11 have descriptions. Any other id keeps the detail lines last
	         // written by this or the battle screen.
	         switch(shopItems[this.cursor]) {
	         case 3:
	            detailLine1 = "生命加300";
	            detailLine2 = "";
	            break;
	         case 4:
	            detailLine1 = "攻击加30%";
	            detailLine2 = "";
	            break;
	         case 5:
	            detailLine1 = "防御加30%";
	            detailLine2 = "";
	            break;
	         case 6:
	            detailLine1 = "解除中毒";
	            detailLine2 = "";
	            break;
	         case 7:
	            detailLine1 = "生命翻倍";
	            detailLine2 = "";
	            break;
	         case 8:
	            detailLine1 = "随时使用技";
	            detailLine2 = "能";
	            break;
	         case 9:
	            detailLine1 = "消除技能与";
	            detailLine2 = "敌人的影响";
	            break;
	         case 10:
	            detailLine1 = "攻击为500%";
	            detailLine2 = "防御为0";
	            break;
	         case 11:
	            detailLine1 = "地图内任意";
	            detailLine2 = "位置传送";
	         }

	         this.addText(this.world.player.items[shopItems[this.cursor]].name, 25, 84, 16571793, 2, 2);
	         this.addText(Integer.toString(this.world.player.items[shopItems[this.cursor]].count), 25, 102, 12698049, 2, 3);
	         this.addText(detailLine1, 50, 64, 15446088, 1, 4);
	         this.addText(detailLine2, 50, 79, 15446088, 1, 5);
	      } else {
	         this.addText("无道具", 25, 67, 15446088, 2, 2);
	      }

	   }

	   /**
	    * Lists each enemy type on the floor once, in 40-pixel columns shifted by scrollOffset.
	    * Each column has the enemy picture, an optional ability label and six numbers. Enemy type
	    * ids are negative, so the type with id -n uses slot n - 1 of shown; tileView.count must be
	    * at least the largest n.
	    */
	   private void drawEnemyList() {
	      backGraphics.setColor(5716251);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      boolean[] shown = new boolean[this.world.tileView.count];
	      int columnX = 0;
	      int index = 0;
	      if (monsterKinds != 0) {
	         this.allocateText(monsterKinds * 7);

	         for(int i = 0; i < this.world.maps[this.world.mapIndex].entities.length; ++i) {
	            if (this.world.maps[this.world.mapIndex].entities[i] != null && this.world.maps[this.world.mapIndex].entities[i].category == 0) {
	               byte typeId = this.world.maps[this.world.mapIndex].entities[i].typeId;
	               if (!shown[-typeId - 1]) {
	                  int health = this.world.maps[this.world.mapIndex].entities[i].health;
	                  int attack = this.world.maps[this.world.mapIndex].entities[i].attack;
	                  int defense = this.world.maps[this.world.mapIndex].entities[i].defense;
	                  int spirit = this.world.maps[this.world.mapIndex].entities[i].spirit;
	                  int gold = this.world.maps[this.world.mapIndex].entities[i].gold;
	                  // Estimated life loss is the enemy's hits landed before it dies. For
	                  // example, health 100 and a hit of 30 take 4 player hits, and the enemy
	                  // lands 3 of them. When health divides exactly, as with 90 over 30, it lands
	                  // 2. If the enemy cannot hurt the player, the value shown is the number of
	                  // player hits instead.
	                  int loss = 1;
	                  int playerHit = this.world.player.attack - defense;
	                  int enemyHit = attack - this.world.player.defense;
	                  if (playerHit > 0) {
	                     if (enemyHit <= 0) {
	                        loss = health / playerHit;
	                        if (health % playerHit != 0) {
	                           ++loss;
	                        }
	                     } else if (health % playerHit != 0) {
	                        loss = enemyHit * (health / playerHit);
	                     } else {
	                        loss = enemyHit * (health / playerHit - 1);
	                     }
	                  }

	                  if (loss <= 0) {
	                     loss = 0;
	                  }

	                  this.world.tileView.drawSpecial(backGraphics, typeId, scrollOffset + columnX + 15, 0);
	                  backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	                  // Buff 9 hides the ability labels and the extra first-strike hit.
	                  if (this.world.player.buff != 9) {
	                     switch(typeId) {
	                     case -23:
	                     case -17:
	                     case -14:
	                     case -10:
	                        this.addText("禁魔", scrollOffset + columnX + 31, 10, 16776960, 2, index++);
	                        break;
	                     case -21:
	                     case -16:
	                     case -8:
	                     case -5:
	                        this.addText("施毒", scrollOffset + columnX + 31, 10, 16776960, 2, index++);
	                        break;
	                     case -18:
	                     case -13:
	                     case -11:
	                     case -4:
	                        this.addText("先攻", scrollOffset + columnX + 31, 10, 16776960, 2, index++);
	                        // A first strike adds one more enemy hit. With health 100, a player
	                        // hit of 30 and an enemy hit of 10, the estimate rises from 30 to 40.
	                        // When the enemy cannot hurt the player, the count of player hits
	                        // rises by one instead.
	                        if (enemyHit <= 0) {
	                           ++loss;
	                        } else {
	                           loss += enemyHit;
	                        }
	                     }
	                  }

	                  this.addText(Integer.toString(health), scrollOffset + columnX + 31, 28, 16777215, 2, index++);
	                  this.addText(Integer.toString(attack), scrollOffset + columnX + 31, 43, 16777215, 2, index++);
	                  this.addText(Integer.toString(defense), scrollOffset + columnX + 31, 58, 16777215, 2, index++);
	                  this.addText(Integer.toString(spirit), scrollOffset + columnX + 31, 73, 16777215, 2, index++);
	                  this.addText(Integer.toString(gold), scrollOffset + columnX + 31, 88, 16777215, 2, index++);
	                  // Shows the danger text when the player cannot hurt the enemy, or when the
	                  // estimated loss would use up all life.
	                  this.addText(playerHit > 0 && loss < this.world.player.life ? Integer.toString(loss) : "危险", scrollOffset + columnX + 31, 103, 16777215, 2, index++);
	                  columnX += 40;
	                  shown[-typeId - 1] = true;
	               }
	            }
	         }

	         for(int i = 0; i < this.iconSheet.getWidth() / 9; ++i) {
	            backGraphics.setClip(5, 33 + i * 15, 9, 9);
	            backGraphics.drawImage(this.iconSheet, 5 - i * 9, 33 + i * 15, Graphics.TOP | Graphics.LEFT);
	            backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	         }
	      } else {
	         this.allocateText(1);
	         this.addText("敌人已被全部消灭", 88, 40, 16777215, 2, 0);
	      }

	      // Repaints the top-left 14 by 32 corner after the enemy pictures, so a picture scrolled
	      // to the left edge is cut off there.
	      backGraphics.setColor(5716251);
	      backGraphics.fillRect(0, 0, 14, 32);
	   }

	   /**
	    * Draws 18 floor labels in three columns of six at x offsets 0, 42 and 85. Cursor 0 to 5
	    * selects the first column, 6 to 11 the second and 12 up the third. Cursor 8 puts the
	    * marker at (46, 57). The 37 slots are the heading plus six per row.
	    */
	   private void drawTeleport() {
	      int columnX = 0;
	      int floor = 1;
	      int index = 0;
	      int row;
	      if (this.cursor < 6) {
	         row = this.cursor;
	      } else if (this.cursor > 5 && this.cursor < 12) {
	         columnX = 42;
	         row = this.cursor - 6;
	      } else {
	         columnX = 85;
	         row = this.cursor - 12;
	      }

	      int rowY = row * 16;
	      backGraphics.setColor(7949062);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      drawMarker(backGraphics, 4 + columnX, 25 + rowY);
	      this.drawTags(backGraphics);
	      this.allocateText(37);
	      this.addText("传  送", 64, 0, 16777215, 2, index++);

	      for(int i = 0; i < 6; ++i) {
	         this.addText(Integer.toString(floor), 14, 20 + i * 16, 16248454, 2, index++);
	         this.addText("层", 29, 22 + i * 16, 16248454, 2, index++);
	         this.addText(Integer.toString(floor + 6), 57, 20 + i * 16, 16248454, 2, index++);
	         this.addText("层", 72, 22 + i * 16, 16248454, 2, index++);
	         this.addText(Integer.toString(floor + 12), 100, 20 + i * 16, 16248454, 2, index++);
	         this.addText("层", 115, 22 + i * 16, 16248454, 2, index++);
	         ++floor;
	      }

	   }

	   /**
	    * Draws three bevel rows, 25 pixels apart from y 30, with the selected row shown pressed,
	    * and four text lines.
	    */
	   private void drawTradeMenu() {
	      backGraphics.setColor(7949062);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      this.drawTags(backGraphics);

	      for(int row = 0; row < 3; ++row) {
	         int outer;
	         int inner;
	         int fill;
	         if (this.cursor == row) {
	            outer = 4136984;
	            inner = 14256446;
	            fill = 7949062;
	         } else {
	            outer = 14256446;
	            inner = 4136984;
	            fill = 10248457;
	         }

	         drawBevelFrame(backGraphics, 30, 30 + row * 25, 95, 50 + row * 25, outer, inner, 9392682, fill);
	      }

	      this.allocateText(4);
	      this.addText("交  易", 64, 0, 16777215, 2, 0);
	      this.addText("导    师", 64, 30, 16702720, 2, 1);
	      this.addText("商    店", 64, 55, 16702720, 2, 2);
	      this.addText("离    开", 64, 80, 16702720, 2, 3);
	   }

	   /**
	    * Draws the buy list on the left and the sell list on the right in 18-pixel rows, each
	    * moved by its own scroll. The middle price column and the underline follow whichever list
	    * is active. Both name lists are added every frame, so the slot count covers both name
	    * lists and the active prices, plus one spare.
	    */
	   private void drawShopList() {
	      backGraphics.setColor(7949062);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      drawOutline(backGraphics, 0, 22, 51, 116);
	      drawOutline(backGraphics, 75, 22, 124, 116);
	      backGraphics.setClip(59, 2, 9, 9);
	      backGraphics.drawImage(this.iconSheet, 23, 2, Graphics.TOP | Graphics.LEFT);
	      backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	      int index = 0;
	      int rowY;
	      if (this.buying) {
	         if (shopItems != null) {
	            this.allocateText(this.world.shopStock.length * 2 + shopItems.length * 2 + 1);
	         } else {
	            this.allocateText(this.world.shopStock.length * 2 + 1);
	         }

	         rowY = 0;
	         backGraphics.setColor(16776960);
	         // The underline sits under the selected row: 43 plus the cursor's y after scrolling.
	         backGraphics.drawLine(5, 43 + this.buyCursorY, 46, 43 + this.buyCursorY);
	         if (this.world.shopStock != null) {
	            for(int i = 0; i < this.world.shopStock.length; ++i) {
	               this.addText(Integer.toString(this.world.player.items[this.world.shopStock[i]].price), 64, rowY + 26 + this.buyScroll, 16773526, 2, index++);
	               rowY += 18;
	            }
	         }
	      } else {
	         if (shopItems != null) {
	            this.allocateText(shopItems.length * 3 + this.world.shopStock.length + 1);
	         } else {
	            this.allocateText(this.world.shopStock.length + 1);
	         }

	         rowY = 0;
	         backGraphics.setColor(16776960);
	         backGraphics.drawLine(79, 43 + this.sellCursorY, 119, 43 + this.sellCursorY);
	         if (shopItems != null) {
	            // Sell rows are the player's items with a count above zero, in item-array order.
	            for(int i = 0; i < this.world.player.items.length; ++i) {
	               if (this.world.player.items[i].count > 0) {
	                  this.addText(Integer.toString(this.world.player.items[i].price), 64, rowY + 26 + this.sellScroll, 16773526, 2, index++);
	                  rowY += 18;
	               }
	            }
	         }
	      }

	      int buyRowY = 0;
	      int sellRowY = 0;
	      if (this.world.shopStock != null) {
	         for(int i = 0; i < this.world.shopStock.length; ++i) {
	            this.addText(this.world.player.items[this.world.shopStock[i]].name, 27, buyRowY + 25 + this.buyScroll, 16777215, 2, index++);
	            buyRowY += 18;
	         }
	      }

	      if (shopItems != null) {
	         for(int i = 0; i < this.world.player.items.length; ++i) {
	            if (this.world.player.items[i].count > 0) {
	               this.addText(this.world.player.items[i].name, 100, sellRowY + 25 + this.sellScroll, 16777215, 2, index++);
	               sellRowY += 18;
	            }
	         }
	      } else {
	         this.addText("无道具", 98, 25 + this.sellScroll, 16777215, 2, index);
	      }

	   }

	   /**
	    * Draws the stat upgrades and the skill offered for learning. Cursor rows 0 to 3 are 15
	    * pixels apart, and row 4 jumps to y 86 for the skill line. The holy power price is 40 + 40
	    * * holyPower, so holyPower 2 shows 120. Each skillIndex from 2 to 6 sets the skill's name
	    * and its two costs. A skill already learned shows the learned text but keeps its costs.
	    */
	   private void drawSkillLearn() {
	      int markerY = this.cursor < 4 ? this.cursor * 15 : 86;
	      String skillName = "";
	      String holyCost = Integer.toString(40 + this.world.player.holyPower * 40);
	      backGraphics.setColor(7949062);
	      backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	      switch(this.skillIndex) {
	      case 2:
	         skillName = "必杀技";
	         skillCostSpirit = 250;
	         skillCostGold = 400;
	         break;
	      case 3:
	         skillName = "腐蚀术";
	         skillCostSpirit = 50;
	         skillCostGold = 100;
	         break;
	      case 4:
	         skillName = "回生术";
	         skillCostSpirit = 150;
	         skillCostGold = 200;
	         break;
	      case 5:
	         skillName = "恶魔咒";
	         skillCostSpirit = 50;
	         skillCostGold = 600;
	         break;
	      case 6:
	         skillName = "麻痹术";
	         skillCostSpirit = 100;
	         skillCostGold = 200;
	      }

	      if (this.world.player.unlocked[this.skillIndex]) {
	         skillName = "已学习";
	      }

	      backGraphics.setClip(6, 100, 16, 16);
	      backGraphics.drawImage(this.skillSheet, 6 - this.skillIndex * 16, 100, Graphics.TOP | Graphics.LEFT);
	      backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	      backGraphics.setClip(105, 3, 9, 9);
	      backGraphics.drawImage(this.iconSheet, 78, 3, Graphics.TOP | Graphics.LEFT);
	      backGraphics.setClip(80, 85, 9, 9);
	      backGraphics.drawImage(this.iconSheet, 44, 85, Graphics.TOP | Graphics.LEFT);
	      backGraphics.setClip(105, 85, 9, 9);
	      backGraphics.drawImage(this.iconSheet, 78, 85, Graphics.TOP | Graphics.LEFT);
	      backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	      drawMarker(backGraphics, 2, 25 + markerY);
	      this.allocateText(13);
	      this.addText("能力提升", 5, 0, 16777215, 1, 0);
	      this.addText("提高5点攻击", 5, 17, 16777215, 1, 1);
	      this.addText("提高5点防御", 5, 32, 16777215, 1, 2);
	      this.addText("增加500生命", 5, 47, 16777215, 1, 3);
	      this.addText("提高1阶圣力", 5, 62, 16777215, 1, 4);
	      this.addText("学习技能", 5, 83, 16777215, 1, 5);
	      this.addText("20", 110, 17, 16777215, 2, 6);
	      this.addText("20", 110, 32, 16777215, 2, 7);
	      this.addText("20", 110, 47, 16777215, 2, 8);
	      this.addText(holyCost, 110, 62, 16777215, 2, 9);
	      this.addText(skillName, 25, 100, 16777215, 1, 10);
	      this.addText(Integer.toString(skillCostGold), 85, 100, 16777215, 2, 11);
	      this.addText(Integer.toString(skillCostSpirit), 110, 100, 16777215, 2, 12);
	   }

	   /**
	    * Draws the floor and marks the 32-pixel cell under the player sprite, 4 pixels below the
	    * sprite's y.
	    */
	   private void drawFloorTeleport() {
	      this.clearBackBuffer();
	      this.world.tileView.drawMap(backGraphics, this.world.player.col, this.world.player.row);
	      backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	      int x = this.world.player.sprite.screenX;
	      int y = this.world.player.sprite.screenY + 4;
	      // blinking corner brackets around the selected cell
	      if (this.frameCounter >= 3) {
	         this.frameCounter = 0;
	         backGraphics.setColor(16776960);
	         backGraphics.drawLine(x, y, x + 4, y);
	         backGraphics.drawLine(x + 28, y, x + 32, y);
	         backGraphics.drawLine(x, y + 32, x + 4, y + 32);
	         backGraphics.drawLine(x + 28, y + 32, x + 32, y + 32);
	         backGraphics.drawLine(x, y, x, y + 4);
	         backGraphics.drawLine(x, y + 28, x, y + 32);
	         backGraphics.drawLine(x + 32, y, x + 32, y + 4);
	         backGraphics.drawLine(x + 32, y + 28, x + 32, y + 32);
	      }

	      ++this.frameCounter;
	   }

	   private void drawGameOver() {
	      this.clearBackBuffer();
	      this.allocateText(2);
	      this.addText("游戏失败", 64, 55, 16777215, 2, 0);
	      this.addText("按确定键重新开始", 64, 72, 16777215, 2, 1);
	   }

	   private void drawEndText() {
	      this.drawTextLines();
	   }

	   /**
	    * Draws the floor and the player with the framed text box over them, then one centred
	    * message chosen by kind. Kind 2 shows the current entity's gold and spirit and stays empty
	    * if that entity is null. Kind 4 shows the floor as mapIndex + 1. Kinds 3 and 6 use
	    * world.lastMessage. Any other kind shows an empty message.
	    */
	   private void drawPopup(int kind) {
	      this.clearBackBuffer();
	      this.world.tileView.drawMap(backGraphics, this.world.player.col, this.world.player.row);
	      this.world.player.sprite.drawCurrent(backGraphics, this.screenWidth, this.screenHeight);
	      backGraphics.drawImage(textBoxImage, 64, 58, Graphics.TOP | Graphics.HCENTER);
	      StringBuffer message = new StringBuffer();
	      int color = 16777215;
	      switch(kind) {
	      case 2:
	         if (this.world.maps[this.world.mapIndex].entities[this.world.objIndex] != null) {
	            message.append(Integer.toString(this.world.maps[this.world.mapIndex].entities[this.world.objIndex].gold));
	            message.append("金币、");
	            message.append(Integer.toString(this.world.maps[this.world.mapIndex].entities[this.world.objIndex].spirit));
	            message.append("精魄");
	         }
	         break;
	      case 3:
	         message.append(this.world.lastMessage);
	         break;
	      case 4:
	         message.append("第 ");
	         message.append(Integer.toString(this.world.mapIndex + 1));
	         message.append(" 层");
	         break;
	      case 5:
	         message.append("碰触陷阱");
	         break;
	      case 6:
	         message.append("获得100金币和");
	         message.append(this.world.lastMessage);
	         break;
	      case 7:
	         message.append("十分危险");
	      }

	      this.allocateText(1);
	      this.addText(message.toString(), 64, 58, color, 2, 0);
	   }

	   private void drawContinuePrompt() {
	      this.clearBackBuffer();
	      this.allocateText(1);
	      this.addText("按确定键继续", 64, 60, 16777215, 2, 0);
	   }

	   /**
	    * Draws a two-page price list. textScroll is reused as the page (0 or 1), and cursor runs 0
	    * to 3 on page 0 and 4 to 7 on page 1. Marker y is half a line plus 5 plus one line plus
	    * the row times the line height, so with a 12-pixel font cursor 2 gives 6 + 5 + 12 + 24 =
	    * 47.
	    */
	   private void drawKeyShop() {
	      this.clearBackBuffer();
	      int lineHeight = this.font.getHeight();
	      if (this.textScroll == 0) {
	         drawArrow(backGraphics, this.screenWidth - 10, this.screenHeight - 30, 2);
	      }

	      if (this.textScroll == 1) {
	         drawArrow(backGraphics, 10, this.screenHeight - 30, 4);
	      }

	      this.allocateText(7);
	      this.addText("每次花费2元", this.screenWidth >> 1, 5, 16776960, 2, 0);
	      if (this.textScroll == 0) {
	         drawMarker(backGraphics, 10, (lineHeight >> 1) + 5 + lineHeight + this.cursor * lineHeight);
	         int y = 5 + lineHeight;
	         this.addText("金币600枚", 20, y, 16777215, 1, 1);
	         y += lineHeight;
	         this.addText("精魂300点", 20, y, 16777215, 1, 2);
	         y += lineHeight;
	         this.addText("提高1阶圣力", 20, y, 16777215, 1, 3);
	         y += lineHeight;
	         this.addText("钥匙(5铁3银2金)", 20, y, 16777215, 1, 4);
	      } else {
	         drawMarker(backGraphics, 10, (lineHeight >> 1) + 5 + lineHeight + (this.cursor - 4) * lineHeight);
	         int y = 5 + lineHeight;
	         this.addText("琼浆液2个", 20, y, 16777215, 1, 1);
	         y += lineHeight;
	         this.addText("恶魔契3个", 20, y, 16777215, 1, 2);
	         y += lineHeight;
	         this.addText("神之羽6个", 20, y, 16777215, 1, 3);
	         y += lineHeight;
	         this.addText("存档5次", 20, y, 16777215, 1, 4);
	      }

	      this.addText("离开", 30, this.screenHeight - 5 - lineHeight, 16777215, 2, 5);
	      this.addText("购买", this.screenWidth - 30, this.screenHeight - 5 - lineHeight, 16777215, 2, 6);
	   }

	   /**
	    * A menuChoice below 8 comes from the key shop and shows the purchase text. Values of 8 or
	    * more show the unlock text.
	    */
	   private void drawBuyPrompt() {
	      this.clearBackBuffer();
	      int lineHeight = this.font.getHeight();
	      this.allocateText(5);
	      if (GameEngine.menuChoice < 8) {
	         int y = 20;
	         this.addText("购买此项可帮您更", 64, y, 16777215, 2, 0);
	         y += lineHeight;
	         this.addText("轻松地进行游戏，", 64, y, 16777215, 2, 1);
	         y += lineHeight;
	         this.addText("2元/条，", 64, y, 16777215, 2, 2);
	      } else {
	         int y = 20;
	         this.addText("您已完成游戏的一", 64, y, 16777215, 2, 0);
	         y += lineHeight;
	         this.addText("半，请缴费2 元以", 64, y, 16777215, 2, 1);
	         y += lineHeight;
	         this.addText("开启剩余部分。", 64, y, 16777215, 2, 2);
	      }

	      this.addText("否", 20, this.screenHeight - 5 - this.font.getHeight(), 16777215, 2, 3);
	      this.addText("是", this.screenWidth - 20, this.screenHeight - 5 - this.font.getHeight(), 16777215, 2, 4);
	   }

	   /**
	    * Lines start at y 110 and rise as textScroll grows: line i is drawn at 110 + fontHeight *
	    * i - textScroll.
	    */
	   private void drawTextLines() {
	      this.clearBackBuffer();
	      int lineCount = this.wrappedLines.size();
	      this.allocateText(lineCount);

	      for(int i = 0; i < lineCount; ++i) {
	         this.addText((String)this.wrappedLines.elementAt(i), 5, 110 + this.font.getHeight() * i - this.textScroll, 16768179, 1, i);
	      }

	   }

	   /**
	    * Creates the MIDI player once, looping forever, and starts it. On any failure musicState
	    * keeps its old value and the player may stay null.
	    */
	   public final void playMusic() {
	      try {
	         if (this.player == null) {
	            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
	            this.player.realize();
	            this.player.prefetch();
	            this.player.setLoopCount(-1);
	         }

	         this.player.start();
	         this.musicState = 1;
	      } catch (Exception e) {
	      }

	   }

	   /**
	    * Only pauses the player, leaving it in place so playMusic can restart it. musicState 2
	    * lets handleDialogKey resume. A null player throws, and the exception is swallowed.
	    */
	   private void stopMusic() {
	      try {
	         this.player.stop();
	         this.musicState = 2;
	      } catch (Exception e) {
	      }

	   }

	   /**
	    * Releases the player. The null player it leaves makes the menu show music as off.
	    */
	   private void closeMusic() {
	      if (this.player != null) {
	         this.player.close();
	         this.player = null;
	         this.musicState = 0;
	      }

	   }

	   /**
	    * Loads the image for an id only if it is not already held, so repeated calls each frame
	    * cost nothing. Ids 4 and 13 go through loadResourceImage, and the others are plain PNG
	    * resources. After every call, including an unknown id, it runs the garbage collector and
	    * sleeps 10 ms.
	    */
	   private void loadImage(byte id) {
	      try {
	         switch(id) {
	         case 1:
	            if (this.logoImage1 == null) {
	               this.logoImage1 = Image.createImage("/logo1.png");
	            }
	            break;
	         case 2:
	            if (this.logoImage2 == null) {
	               this.logoImage2 = Image.createImage("/logo2.png");
	            }
	            break;
	         case 4:
	            if (this.startImage == null) {
	               this.startImage = this.loadResourceImage("/start");
	            }
	            break;
	         case 5:
	            if (this.tagImage == null) {
	               this.tagImage = Image.createImage("/tag.png");
	            }
	            break;
	         case 7:
	            if (this.iconSheet == null) {
	               this.iconSheet = Image.createImage("/ico.png");
	            }
	            break;
	         case 8:
	            if (this.frameImage == null) {
	               this.frameImage = Image.createImage("/frame.png");
	            }
	            break;
	         case 13:
	            if (this.skillSheet == null) {
	               this.skillSheet = this.loadResourceImage("/skill");
	            }
	         }

	         System.gc();
	         Thread.sleep(10L);
	      } catch (Exception e) {
	      }

	   }

	   /**
	    * Drops the reference for an id so the image can be collected. The next loadImage for that
	    * id reads it again.
	    */
	   private void releaseImage(byte id) {
	      switch(id) {
	      case 1:
	         this.logoImage1 = null;
	         break;
	      case 2:
	         this.logoImage2 = null;
	         break;
	      case 4:
	         this.startImage = null;
	         break;
	      case 5:
	         this.tagImage = null;
	         break;
	      case 7:
	         this.iconSheet = null;
	         break;
	      case 8:
	         this.frameImage = null;
	         break;
	      case 13:
	         this.skillSheet = null;
	      }

	      System.gc();
	   }

	   /**
	    * Reads path + ".dat" whole in 5689-byte chunks, adjusts five header bytes and decodes the
	    * result as an image. A missing resource, or data shorter than 31 bytes (the adjustment
	    * then throws and the exception is caught), returns null.
	    */
	   public final Image loadResourceImage(String path) {
	      byte[] data = null;
	      InputStream in = null;
	      ByteArrayOutputStream out = new ByteArrayOutputStream();
	      byte[] buffer = new byte[5689];
	      int read = 0;
	      in = this.getClass().getResourceAsStream(path + ".dat");

	      try {
	         if (in != null) {
	            while((read = in.read(buffer, 0, buffer.length)) > 0) {
	               out.write(buffer, 0, read);
	            }

	            data = out.toByteArray();
	            in.close();

	            // bytes 26..30 are stored shifted by one; restore them before decoding
	            for(int i = 26; i < 31; ++i) {
	               --data[i];
	            }

	            return Image.createImage(data, 0, data.length);
	         }
	      } catch (Exception e) {
	      }

	      return null;
	   }

	   /**
	    * Replaces the text arrays with count empty slots and marks them ready. Every index later
	    * given to addText must be below count, and slots never filled stay null and are skipped by
	    * paint.
	    */
	   private synchronized void allocateText(int count) {
	      this.clearTextBuffers();
	      this.textLines = new String[count];
	      this.textColor = new int[count];
	      this.textX = new int[count];
	      this.textY = new int[count];
	      this.textAlign = new int[count];
	      this.textReady = true;
	   }

	   /**
	    * Clearing and allocating hold the screen's lock, as paint does, so paint never reads the
	    * arrays while they are being replaced.
	    */
	   private synchronized void clearTextBuffers() {
	      this.textReady = false;
	      this.textLines = null;
	      this.textColor = null;
	      this.textX = null;
	      this.textY = null;
	      this.textAlign = null;
	   }

	   /**
	    * Writes one slot in the current arrays without locking. It must follow allocateText in the
	    * same frame, because after clearTextBuffers the arrays are null.
	    */
	   private void addText(String text, int x, int y, int color, int align, int index) {
	      this.textLines[index] = text;
	      this.textColor[index] = color;
	      this.textX[index] = x;
	      this.textY[index] = y;
	      this.textAlign[index] = align;
	   }

	   /**
	    * Picks the scrolling text for the ending (state 8), help (state 14) or opening story
	    * (state 17), and none for other states. It wraps the text to width 123. None of the texts
	    * contain '+', so each line breaks at the widest fit.
	    */
	   public final void loadStoryText() {
	      String story = "";
	      switch(GameEngine.state) {
	      case 8:
	         story = "        堕天使倒在了南荣夜雨的脚下，面前那隐隐的红光，就是传说中的力量，南荣夜雨微微停顿，感受下他最后的平凡，片刻之后，他的身影融入红光。此后，力可敌国的南荣夜雨再也无法踏出镇妖殿一步，成为了新一代的镇妖殿守护者。无数的英雄，无法抵御的诱惑，有多少，又将踏上征程？";
	         break;
	      case 14:
	         story = "游戏通过战斗积累资源，通过资源提升属性或购买道具技能，并最终战胜敌人。在充满危险探索中，陷阱可用石头填补，危墙可直接破坏。战斗为半自动方式进行，会随机出现六位数字，若在三回合内输入完毕，则技能开启。当拥有四个以上技能时可开启双倍威力。";
	         break;
	      case 17:
	         story = "      敌国的军队，如噩梦般突袭了万星村，最终村庄被全部摧毁，醒来的南荣夜雨面对着满目疮痍的家园，决心复仇。几番周折，终于，传说中的镇妖殿就在眼前，那似曾血染的大门成为了无数英雄的终章，而这里所能取到的可以忽视一切的力量，是复仇的唯一希望，南荣夜雨别无选择，就此踏上征程……";
	      }

	      this.wrappedLines = wrapText(story, this.font, this.screenWidth - 5, "++++");
	   }

	   // Splits text into lines no wider than width, preferring to break after one of breakChars.
	   private static Vector wrapText(String text, Font font, int width, String breakChars) {
	      Vector vector = new Vector();
	      String remaining = text;
	      int charIndex = 1;

	      try {
	         while(!remaining.equals("")) {
	            // A newline is taken as the break only if the text before it fits. A leading
	            // newline gives an empty line and is then stripped.
	            int breakPos = remaining.indexOf("\n");
	            if (breakPos > 0 && font.stringWidth(remaining.substring(0, breakPos - 1)) >= width) {
	               breakPos = -1;
	            }

	            if (breakPos == -1) {
	               if (charIndex > remaining.length()) {
	                  breakPos = remaining.length();
	               } else {
	                  // The previous line's length is the first guess. The guess then shrinks by
	                  // one if it is too wide and grows by one if it fits, until the prefix fits
	                  // and one more character would not. If 7 characters fit and the guess is 9,
	                  // it goes 9, 8, 7. Reaching the end of the text stops the search.
	                  breakPos = charIndex;
	                  int step = font.stringWidth(remaining.substring(0, charIndex)) > width ? -1 : 1;
	                  if (charIndex < remaining.length()) {
	                     while(font.stringWidth(remaining.substring(0, breakPos)) > width || font.stringWidth(remaining.substring(0, breakPos + 1)) <= width) {
	                        breakPos += step;
	                        if (breakPos == remaining.length()) {
	                           break;
	                        }
	                     }
	                  }
	               }

	               // When the line does not end the text, the break moves back to just after the
	               // nearest break character. If none is found it returns to the fitted position.
	               if (!breakChars.equals("") && breakPos < remaining.length()) {
	                  int fitPos = breakPos;
	                  boolean found = false;
	                  do {
	                     if (breakChars.indexOf(remaining.substring(breakPos - 1, breakPos)) != -1) {
	                        found = true;
	                        break;
	                     }

	                     --breakPos;
	                  } while(breakPos != 0);

	                  if (!found) {
	                     breakPos = fitPos;
	                  }
	               }
	            }

	            charIndex = breakPos;
	            vector.addElement(remaining.substring(0, breakPos));
	            if (breakPos == remaining.length()) {
	               remaining = "";
	            } else {
	               remaining = remaining.substring(breakPos);
	               if (remaining.substring(0, 1).equals("\n")) {
	                  remaining = remaining.substring(1);
	               }
	            }
	         }
	      } catch (Exception e) {
	      }

	      return vector;
	   }

	   /**
	    * The confirm keys (-22, -20 and 5) act on the option under the cursor: new game with the
	    * opening story, loaded game, help, or exit through the ZhengCheng instance. After any
	    * confirm the cursor goes back to 0. Up and down stay within 0 to 3, and other keys return
	    * without change.
	    */
	   private void handleTitleKey(int key) {
	      byte newCursor = this.cursor;
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         switch(this.cursor) {
	         case 0:
	            this.frameCounter = 0;
	            // startGame runs before resetGame and before loadGame, so images, the framed text
	            // box and the level exist before the game state is set. The title image is
	            // released only after the new state is set.
	            this.startGame();
	            this.world.resetGame();
	            this.textScroll = 0;
	            this.world.setState((byte)17);
	            this.loadStoryText();
	            this.releaseImage((byte)4);
	            break;
	         case 1:
	            this.startGame();
	            gameStage = 1;
	            this.world.loadGame();
	            this.world.setState((byte)0);
	            this.releaseImage((byte)4);
	            break;
	         case 2:
	            this.textScroll = 0;
	            this.world.setState((byte)14);
	            break;
	         case 3:
	            ZhengCheng.instance.exit();
	         }

	         newCursor = 0;
	         break;
	      case -6:
	      case KEY_NUM8:
	         if (this.cursor >= 3) {
	            return;
	         }

	         newCursor = (byte)(this.cursor + 1);
	         break;
	      case -1:
	      case KEY_NUM2:
	         if (this.cursor <= 0) {
	            return;
	         }

	         newCursor = (byte)(this.cursor - 1);
	         break;
	      default:
	         return;
	      }

	      this.cursor = newCursor;
	   }

	   /**
	    * Key -21 leaves help for the menu or the title, depending on gameStage. Down scrolls 15
	    * pixels until the page's limit: page 0 stops at -60 after four presses. Left and right
	    * change the page and reset the scroll. The help text is wrapped again every time page 1 is
	    * current.
	    */
	   private void handleHelpKey(int key) {
	      switch(key) {
	      case -21:
	         this.textScroll = 0;
	         this.cursor = 0;
	         this.world.setState((byte)(gameStage == 1 ? 2 : 15));
	         break;
	      case -6:
	      case KEY_NUM8:
	         boolean canScroll;
	         switch(this.cursor) {
	         case 0:
	         case 3:
	            canScroll = this.textScroll > -60;
	            break;
	         case 1:
	            canScroll = this.textScroll > -125;
	            break;
	         case 2:
	            canScroll = this.textScroll > -195;
	            break;
	         case 4:
	            canScroll = this.textScroll > -90;
	            break;
	         default:
	            canScroll = false;
	         }

	         if (canScroll) {
	            this.textScroll -= 15;
	         }
	         break;
	      case -5:
	      case KEY_NUM6:
	         if (this.cursor < 4) {
	            this.textScroll = 0;
	            ++this.cursor;
	         }
	         break;
	      case -2:
	      case KEY_NUM4:
	         if (this.cursor > 0) {
	            this.textScroll = 0;
	            --this.cursor;
	         }
	         break;
	      case -1:
	      case KEY_NUM2:
	         if (this.textScroll < 0) {
	            this.textScroll += 15;
	         }
	      }

	      if (this.cursor == 1) {
	         this.loadStoryText();
	      }
	   }

	   /**
	    * Skips the rest of the opening story, starting play and music at once.
	    */
	   private void handleStoryKey(int key) {
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         gameStage = 1;
	         this.world.setState((byte)0);
	         this.playMusic();
	      }
	   }

	   /**
	    * Option 0 toggles music by creating or closing the player. Option 1 saves only while
	    * coinBonus is above zero and uses one. Option 2 opens help. Option 3 clears the image
	    * cache, swaps the game images for the title image, closes music and returns to the title
	    * with gameStage 2.
	    */
	   private void handleMainMenuKey(int key) {
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         byte selected = this.cursor;
	         if (selected == 0) {
	            if (this.player == null) {
	               this.playMusic();
	            } else {
	               this.closeMusic();
	            }
	         } else if (selected == 1) {
	            if (this.world.coinBonus <= 0) {
	               return;
	            }

	            this.cursor = 0;
	            --this.world.coinBonus;
	            this.world.saveGame();
	            this.world.savePayData();
	            this.world.setState((byte)0);
	         } else if (selected == 2) {
	            this.textScroll = 0;
	            this.cursor = 0;
	            this.world.setState((byte)14);
	         } else if (selected == 3) {
	            for(int i = 0; i < this.imageCache.length; ++i) {
	               this.imageCache[i] = null;
	            }

	            this.releaseImage((byte)7);
	            this.releaseImage((byte)13);
	            this.releaseImage((byte)8);
	            this.loadImage((byte)4);
	            this.closeMusic();
	            this.cursor = 0;
	            this.textScroll = 0;
	            gameStage = 2;
	            this.world.setState((byte)15);
	         }
	         break;
	      case -21:
	         this.cursor = 0;
	         this.world.setState((byte)0);
	         break;
	      case -6:
	      case KEY_NUM8:
	         if (this.cursor < 3) {
	            ++this.cursor;
	         }
	         break;
	      case -1:
	      case KEY_NUM2:
	         if (this.cursor > 0) {
	            --this.cursor;
	         }
	      }

	   }

	   /**
	    * Input is ignored while a move animates (GameEngine.moveDir) or a direction is already
	    * held. A direction key only records heldKey, and updateMapScreen performs the step on a
	    * later frame. The digit keys 0, 1, 3, 7 and 9 toggle the status, item, monster book,
	    * teleport and map screens.
	    */
	   private void handleMapKey(int key) {
	      if (GameEngine.moveDir == 0 && heldKey == 0) {
	         switch(key) {
	         case -22:
	            this.world.setState((byte)2);
	            break;
	         case -21:
	            this.textScroll = 0;
	            this.cursor = 0;
	            this.world.setState((byte)19);
	            break;
	         case -6:
	         case KEY_NUM8:
	            heldKey = 3;
	            break;
	         case -5:
	         case KEY_NUM6:
	            heldKey = 2;
	            break;
	         case -2:
	         case KEY_NUM4:
	            heldKey = 4;
	            break;
	         case -1:
	         case KEY_NUM2:
	            heldKey = 1;
	            break;
	         case KEY_NUM0:
	            this.world.toggleStatus();
	            break;
	         case KEY_NUM1:
	            this.world.toggleItems();
	            break;
	         case KEY_NUM3:
	            this.world.toggleMonsterBook();
	            break;
	         case KEY_NUM7:
	            this.world.toggleTeleport();
	            break;
	         case KEY_NUM9:
	            this.world.toggleMap();
	         }
	      }

	   }

	   /**
	    * checkSequence gets digitKey after every key press while the sequence is active. For
	    * digits 1 to 9 it is the digit just pressed.
	    */
	   private void handleBattleKey(int key) {
	      // Quick battle settles the fight in one step. It is skipped during phase 2 or once an
	      // effect has been used.
	      if ((key == -22 || key == -20) && this.world.player.phase != 2 && this.world.skillCooldown == 0) {
	         int health = this.world.maps[this.world.mapIndex].entities[this.world.objIndex].health;
	         int attack = this.world.maps[this.world.mapIndex].entities[this.world.objIndex].attack;
	         int defense = this.world.maps[this.world.mapIndex].entities[this.world.objIndex].defense;
	         int damage;
	         int playerHit = this.world.player.attack - defense;
	         int enemyHit = attack - this.world.player.defense;
	         // The damage count follows the enemy list. With health 100, a player hit of 30 and an
	         // enemy hit of 10, the enemy lands 3 hits (30 damage) on the player's turn. When it
	         // is not the player's turn it lands one more (40).
	         if (playerHit > 0) {
	            if (enemyHit <= 0) {
	               damage = health / playerHit;
	               if (health % playerHit != 0) {
	                  ++damage;
	               }
	            } else if (this.world.playerTurn) {
	               if (health % playerHit != 0) {
	                  damage = enemyHit * (health / playerHit);
	               } else {
	                  damage = enemyHit * (health / playerHit - 1);
	               }
	            } else {
	               if (health % playerHit != 0) {
	                  damage = enemyHit * (health / playerHit) + enemyHit;
	               } else {
	                  damage = enemyHit * (health / playerHit - 1) + enemyHit;
	               }
	            }
	         } else {
	            // When the player cannot hurt the enemy, the enemy hit is at least 1 and is
	            // charged once per enemy health point. Health 50 with an enemy hit of 1 gives 50.
	            if (enemyHit <= 0) {
	               enemyHit = 1;
	            }

	            if (this.world.playerTurn) {
	               damage = enemyHit * health;
	            } else {
	               damage = enemyHit * health + enemyHit;
	            }
	         }

	         if (damage <= 0) {
	            damage = 0;
	         }

	         // Damage equal to the life also ends the game, so the player never survives
	         // with 0 life.
	         if (damage >= this.world.player.life) {
	            this.world.gameOver();
	         } else {
	            this.world.player.life -= damage;
	            this.world.endBattle();
	         }
	      }

	      if (this.world.sequenceActive) {
	         switch(key) {
	         case KEY_NUM1:
	         case KEY_NUM2:
	         case KEY_NUM3:
	         case KEY_NUM4:
	         case KEY_NUM5:
	         case KEY_NUM6:
	         case KEY_NUM7:
	         case KEY_NUM8:
	         case KEY_NUM9:
	            this.digitKey = key - KEY_NUM0;
	         }

	         this.world.checkSequence(this.digitKey);
	      }

	   }

	   private void handleStatusKey(int key) {
	      switch(key) {
	      case -21:
	      case KEY_NUM0:
	         this.world.toggleStatus();
	      }
	   }

	   /**
	    * Exit keys zero the pan offsets and close the map. Direction keys only set moveDir, and
	    * updateMapView pans one tile per frame until the key is released.
	    */
	   private void handleMagicMapKey(int key) {
	      switch(key) {
	      case -21:
	      case KEY_NUM9:
	         this.panX = 0;
	         this.panY = 0;
	         this.world.toggleMap();
	         break;
	      case -6:
	      case KEY_NUM8:
	         this.moveDir = 3;
	         break;
	      case -5:
	      case KEY_NUM6:
	         this.moveDir = 2;
	         break;
	      case -2:
	      case KEY_NUM4:
	         this.moveDir = 4;
	         break;
	      case -1:
	      case KEY_NUM2:
	         this.moveDir = 1;
	      }

	   }

	   /**
	    * Confirm uses the item under the cursor if any remain. When its count reaches 0 the list
	    * is rebuilt. The cursor ends at 0 in every case, so the earlier step back at the list end
	    * is overridden.
	    */
	   private void handleItemKey(int key) {
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         if (shopItems != null) {
	            if (this.world.player.items[shopItems[this.cursor]].count > 0) {
	               this.world.useItem(shopItems[this.cursor]);
	            }

	            if (this.world.player.items[shopItems[this.cursor]].count == 0) {
	               if (this.cursor == shopItems.length - 1) {
	                  --this.cursor;
	               }

	               this.world.buildInventoryList();
	            }

	            this.cursor = 0;
	         }
	         break;
	      case -21:
	      case KEY_NUM1:
	         this.world.toggleItems();
	         this.cursor = 0;
	         break;
	      case -5:
	      case KEY_NUM6:
	         if (shopItems != null && this.cursor < shopItems.length - 1) {
	            ++this.cursor;
	         }
	         break;
	      case -2:
	      case KEY_NUM4:
	         if (this.cursor > 0) {
	            --this.cursor;
	         }
	      }

	   }

	   /**
	    * Any of the exit keys closes the book and resets the cursor and column scroll. The next
	    * opening therefore starts at the first enemy type.
	    */
	   private void handleMonsterBookKey(int key) {
	      switch(key) {
	      case -22:
	      case -21:
	      case -20:
	      case KEY_NUM3:
	      case KEY_NUM5:
	         this.cursor = 0;
	         scrollOffset = 0;
	         this.world.toggleMonsterBook();
	         break;
	      case -5:
	      case KEY_NUM6:
	         // The enemy list shows three columns 40 pixels wide. Scrolling stops when the last of
	         // monsterKinds enemy types is in view.
	         if (this.cursor < monsterKinds - 3) {
	            scrollOffset -= 40;
	            ++this.cursor;
	         }
	         break;
	      case -2:
	      case KEY_NUM4:
	         if (this.cursor > 0) {
	            scrollOffset += 40;
	            --this.cursor;
	         }
	      }

	   }

	   /**
	    * Confirm moves to the floor under the cursor only when that map's ready flag is false.
	    * Down and up move by one through the list, from one column into the next: cursor 5 plus
	    * one is the top of the second column. Right and left jump six, one column, and left needs
	    * a cursor of 6 or more.
	    */
	   private void handleTeleportKey(int key) {
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         if (!this.world.maps[this.cursor].ready) {
	            this.world.enterMap(this.cursor);
	            this.cursor = 0;
	         }
	         break;
	      case -21:
	      case KEY_NUM7:
	         this.cursor = 0;
	         this.world.toggleTeleport();
	         break;
	      case -6:
	      case KEY_NUM8:
	         if (this.cursor < this.world.maps.length - 3) {
	            ++this.cursor;
	         }
	         break;
	      case -5:
	      case KEY_NUM6:
	         if (this.cursor + 5 < this.world.maps.length - 3) {
	            this.cursor += 6;
	         }
	         break;
	      case -2:
	      case KEY_NUM4:
	         if (this.cursor - 5 > 0) {
	            this.cursor -= 6;
	         }
	         break;
	      case -1:
	      case KEY_NUM2:
	         if (this.cursor > 0) {
	            --this.cursor;
	         }
	      }

	   }

	   /**
	    * Option 0 goes to the skill learning screen (state 11), option 1 to the shop (state 7) and
	    * option 2 back to the map. Every choice resets the cursor.
	    */
	   private void handleTradeKey(int key) {
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         byte selected = this.cursor;
	         if (selected == 0) {
	            this.world.setState((byte)11);
	         } else if (selected == 1) {
	            this.world.setState((byte)7);
	         } else if (selected == 2) {
	            this.world.setState((byte)0);
	         }

	         this.cursor = 0;
	         break;
	      case -21:
	         this.cursor = 0;
	         this.world.setState((byte)0);
	         break;
	      case -6:
	      case KEY_NUM8:
	         if (this.cursor < 2) {
	            ++this.cursor;
	         }
	         break;
	      case -1:
	      case KEY_NUM2:
	         if (this.cursor > 0) {
	            --this.cursor;
	         }
	      }

	   }

	   /**
	    * Confirm buys the stock item under the cursor and rebuilds the item list, so the purchase
	    * shows in the sell column. Selling the last of an item rebuilds the shorter list and
	    * resets both columns, so the cursor cannot point past the list.
	    */
	   private void handleShopKey(int key) {
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         if (this.buying) {
	            this.world.buyItem(this.world.shopStock[this.cursor]);
	            this.world.buildInventoryList();
	         } else if (shopItems != null) {
	            if (this.world.player.items[shopItems[this.cursor]].count > 0) {
	               this.world.sellItem(shopItems[this.cursor]);
	            }

	            if (this.world.player.items[shopItems[this.cursor]].count == 0) {
	               this.world.buildInventoryList();
	               this.buyCursorY = 0;
	               this.cursor = 0;
	               this.buyScroll = 0;
	               this.sellCursorY = 0;
	               this.sellScroll = 0;
	            }
	         }
	         break;
	      case -21:
	         this.buying = true;
	         this.buyCursorY = 0;
	         this.cursor = 0;
	         this.buyScroll = 0;
	         this.sellCursorY = 0;
	         this.sellScroll = 0;
	         this.world.setState((byte)12);
	         break;
	      case -6:
	      case KEY_NUM8:
	         if (this.buying) {
	            if (this.world.shopStock == null || this.cursor >= this.world.shopStock.length - 1) {
	               return;
	            }

	            ++this.cursor;
	            // Lists scroll a page of five 18-pixel rows at cursor 5 and 10. Cursor 5 gives
	            // scroll -90 and underline offset 5 * 18 - 90 = 0, the top row.
	            switch(this.cursor) {
	            case 5:
	               this.buyScroll = -90;
	               break;
	            case 10:
	               this.buyScroll = -180;
	            }

	            this.buyCursorY = this.cursor * 18 + this.buyScroll;
	         } else {
	            if (shopItems == null || this.cursor >= shopItems.length - 1) {
	               return;
	            }

	            ++this.cursor;
	            switch(this.cursor) {
	            case 5:
	               this.sellScroll = -90;
	               break;
	            case 10:
	               this.sellScroll = -180;
	            }

	            this.sellCursorY = this.cursor * 18 + this.sellScroll;
	         }
	         break;
	      // Left or right switches between buying and selling and resets both columns' cursor and
	      // scroll.
	      case -5:
	      case -2:
	      case KEY_NUM4:
	      case KEY_NUM6:
	         this.buying = !this.buying;
	         this.buyCursorY = 0;
	         this.cursor = 0;
	         this.buyScroll = 0;
	         this.sellCursorY = 0;
	         this.sellScroll = 0;
	         break;
	      case -1:
	      case KEY_NUM2:
	         if (this.buying) {
	            if (this.cursor <= 0) {
	               return;
	            }

	            --this.cursor;
	            // Moving up to cursor 4 or 9 restores the previous page. Cursor 9 gives 9 * 18 -
	            // 90 = 72, the bottom row of the middle page.
	            switch(this.cursor) {
	            case 4:
	               this.buyScroll = 0;
	               break;
	            case 9:
	               this.buyScroll = -90;
	               break;
	            case 10:
	               this.buyScroll = -180;
	            }

	            this.buyCursorY = this.cursor * 18 + this.buyScroll;
	         } else {
	            if (this.cursor <= 0) {
	               return;
	            }

	            --this.cursor;
	            switch(this.cursor) {
	            case 4:
	               this.sellScroll = 0;
	               break;
	            case 9:
	               this.sellScroll = -90;
	               break;
	            case 10:
	               this.sellScroll = -180;
	            }

	            this.sellCursorY = this.cursor * 18 + this.sellScroll;
	         }
	      }

	   }

	   /**
	    * Confirm passes the cursor row (0 to 4) to upgradeStat. Left and right change the offered
	    * skill only while row 4 is selected. Exit returns to the trade menu with the first skill
	    * selected again.
	    */
	   private void handleSkillLearnKey(int key) {
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         this.world.upgradeStat(this.cursor);
	         break;
	      case -21:
	         this.cursor = 0;
	         this.skillIndex = 2;
	         this.world.setState((byte)12);
	         break;
	      case -6:
	      case KEY_NUM8:
	         if (this.cursor < 4) {
	            ++this.cursor;
	         }
	         break;
	      case -5:
	      case KEY_NUM6:
	         if (this.skillIndex < this.world.player.unlocked.length - 2 && this.cursor == 4) {
	            ++this.skillIndex;
	         }
	         break;
	      case -2:
	      case KEY_NUM4:
	         if (this.skillIndex > 2 && this.cursor == 4) {
	            --this.skillIndex;
	         }
	         break;
	      case -1:
	      case KEY_NUM2:
	         if (this.cursor > 0) {
	            --this.cursor;
	         }
	      }

	   }

	   /**
	    * Moves the player's cell one step within 0 to 10 in each direction and animates it.
	    * Confirm reads the grid value of that cell: 1 returns to the map state, 83 calls
	    * springTrap, and any other value ignores the key.
	    */
	   private void handleFloorTeleportKey(int key) {
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         if (this.world.maps[this.world.mapIndex].grid[this.world.player.row][this.world.player.col] == 1) {
	            this.world.setState((byte)0);
	         } else if (this.world.maps[this.world.mapIndex].grid[this.world.player.row][this.world.player.col] == 83) {
	            this.world.springTrap();
	         }
	         break;
	      case -6:
	      case KEY_NUM8:
	         if (this.world.player.row < 10) {
	            ++this.world.player.row;
	            this.world.animateMove();
	         }
	         break;
	      case -5:
	      case KEY_NUM6:
	         if (this.world.player.col < 10) {
	            ++this.world.player.col;
	            this.world.animateMove();
	         }
	         break;
	      case -2:
	      case KEY_NUM4:
	         if (this.world.player.col > 0) {
	            --this.world.player.col;
	            this.world.animateMove();
	         }
	         break;
	      case -1:
	      case KEY_NUM2:
	         if (this.world.player.row > 0) {
	            --this.world.player.row;
	            this.world.animateMove();
	         }
	      }

	   }

	   /**
	    * Restarts play: the map state is set first, then the game is reset.
	    */
	   private void handleGameOverKey(int key) {
	      if (key == -20 || key == KEY_NUM5 || key == -22) {
	         this.world.setState((byte)0);
	         this.world.resetGame();
	      }

	   }

	   /**
	    * Returns from the ending to the title the same way as the menu's title option, clearing
	    * the cache and swapping images. The music player is left as it is.
	    */
	   private void handleEndingKey(int key) {
	      switch(key) {
	      case -20:
	      case KEY_NUM5:
	         for(int i = 0; i < this.imageCache.length; ++i) {
	            this.imageCache[i] = null;
	         }

	         this.releaseImage((byte)7);
	         this.releaseImage((byte)13);
	         this.releaseImage((byte)8);
	         this.loadImage((byte)4);
	         this.cursor = 0;
	         this.textScroll = 0;
	         gameStage = 2;
	         this.world.setState((byte)15);
	      }
	   }

	   /**
	    * Only the message and floor-number popups (kinds 3 and 4) can be closed early. The others
	    * always wait out eventTimer in updateEventFrame.
	    */
	   private void handlePopupKey(int key) {
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         if (pendingEvent == 3 || pendingEvent == 4) {
	            this.world.setState((byte)0);
	         }
	      }
	   }

	   /**
	    * Resumes after hideNotify. Music restarts only if it was stopped there (state 2), so music
	    * closed from the menu stays off.
	    */
	   private void handleDialogKey(int key) {
	      switch(key) {
	      case -22:
	      case -20:
	      case KEY_NUM5:
	         if (this.musicState == 2) {
	            this.playMusic();
	         }

	         paused = false;
	      }
	   }

	   /**
	    * Confirm stores the cursor (0 to 7) as menuChoice before opening the prompt, which
	    * drawBuyPrompt reads. Right goes to page 1 at cursor 4 and left returns to page 0 at
	    * cursor 0. Up and down stay within the current page.
	    */
	   private void handleKeyShopKey(int key) {
	      switch(key) {
	      case -22:
	      case KEY_NUM5:
	         GameEngine.menuChoice = this.cursor;
	         this.world.setState((byte)20);
	         break;
	      case -21:
	         this.world.setState((byte)0);
	         this.cursor = 0;
	         break;
	      case -6:
	      case KEY_NUM8:
	         if (this.textScroll == 0) {
	            if (this.cursor < 3) {
	               ++this.cursor;
	            }
	         } else if (this.cursor < 7) {
	            ++this.cursor;
	         }
	         break;
	      case -5:
	      case KEY_NUM6:
	         if (this.textScroll == 0) {
	            this.textScroll = 1;
	            this.cursor = 4;
	         }
	         break;
	      case -2:
	      case KEY_NUM4:
	         if (this.textScroll == 1) {
	            this.textScroll = 0;
	            this.cursor = 0;
	         }
	         break;
	      case -1:
	      case KEY_NUM2:
	         if (this.textScroll == 0) {
	            if (this.cursor > 0) {
	               --this.cursor;
	            }
	         } else if (this.cursor > 4) {
	            --this.cursor;
	         }
	      }

	   }

	   /**
	    * Confirm sets SmsSender.message and starts GameEngine.startBackgroundLoad. Cancel sets
	    * SmsSender.result to 1 and calls onTurnEnd at once. After a confirm, run calls onTurnEnd
	    * once SmsSender.done is set.
	    */
	   private void handleBuyPromptKey(int key) {
	      switch(key) {
	      case -22:
	      case KEY_NUM5:
	         SmsSender.message = "SMS_CODE_PLACEHOLDER";
	         GameEngine.startBackgroundLoad();
	         break;
	      case -21:
	         SmsSender.result = 1;
	         this.world.onTurnEnd();
	      }

	   }

	   /**
	    * Routes each key by state, or to handleDialogKey while paused, with a garbage collection
	    * before and after. State 16, the intro, has no handler, so keys there do nothing.
	    */
	   public final void keyPressed(int keyCode) {
	      System.gc();
	      if (paused) {
	         this.handleDialogKey(keyCode);
	      } else {
	         switch(GameEngine.state) {
	         case 0:
	            this.handleMapKey(keyCode);
	            break;
	         case 1:
	            this.handleBattleKey(keyCode);
	            break;
	         case 2:
	            this.handleMainMenuKey(keyCode);
	            break;
	         case 3:
	            this.handleMagicMapKey(keyCode);
	            break;
	         case 4:
	            this.handleMonsterBookKey(keyCode);
	            break;
	         case 5:
	            this.handleTeleportKey(keyCode);
	            break;
	         case 6:
	            this.handleItemKey(keyCode);
	            break;
	         case 7:
	            this.handleShopKey(keyCode);
	            break;
	         case 8:
	            this.handleEndingKey(keyCode);
	            break;
	         case 9:
	            this.handleGameOverKey(keyCode);
	            break;
	         case 10:
	            this.handlePopupKey(keyCode);
	            break;
	         case 11:
	            this.handleSkillLearnKey(keyCode);
	            break;
	         case 12:
	            this.handleTradeKey(keyCode);
	            break;
	         case 13:
	            this.handleFloorTeleportKey(keyCode);
	            break;
	         case 14:
	            this.handleHelpKey(keyCode);
	            break;
	         case 15:
	            this.handleTitleKey(keyCode);
	            break;
	         case 17:
	            this.handleStoryKey(keyCode);
	            break;
	         case 18:
	            this.handleStatusKey(keyCode);
	            break;
	         case 19:
	            this.handleKeyShopKey(keyCode);
	            break;
	         case 20:
	            this.handleBuyPromptKey(keyCode);
	         }
	      }

	      System.gc();
	   }

	   /**
	    * Only state 0 and state 3 react to releases. drawTradeFrame and updateEventFrame clear
	    * heldKey themselves on every frame.
	    */
	   public final void keyReleased(int keyCode) {
	      switch(GameEngine.state) {
	      case 0:
	         switch(keyCode) {
	         case -6:
	         case -5:
	         case -2:
	         case -1:
	         case KEY_NUM2:
	         case KEY_NUM4:
	         case KEY_NUM6:
	         case KEY_NUM8:
	            heldKey = 0;
	         }
	         break;
	      case 3:
	         switch(keyCode) {
	         case -6:
	         case -5:
	         case -2:
	         case -1:
	         case KEY_NUM2:
	         case KEY_NUM4:
	         case KEY_NUM6:
	         case KEY_NUM8:
	            this.moveDir = 0;
	         }
	      }

	   }

	   /**
	    * Shows the first logo for 20 frames, then the second logo for 20 more (about 0.8 s each at
	    * the loop's 40 ms pace), and then opens the title. The title and tag images are requested
	    * on every logo frame, and only the first request loads them.
	    */
	   private void updateIntro() {
	      if (introActive) {
	         ++this.frameCounter;
	         if (this.frameCounter >= 20) {
	            this.frameCounter = 0;
	            introActive = false;
	            this.loadImage((byte)2);
	            this.releaseImage((byte)1);
	            logoActive = true;
	         }
	      }

	      if (logoActive) {
	         ++this.frameCounter;
	         if (this.frameCounter >= 1) {
	            this.loadImage((byte)4);
	            this.loadImage((byte)5);
	            if (this.frameCounter >= 20) {
	               this.frameCounter = 0;
	               logoActive = false;
	               this.releaseImage((byte)2);
	               this.textScroll = 60;
	               this.world.setState((byte)15);
	            }
	         }
	      }

	      this.drawIntroLogos();
	   }

	   private void updateTitle() {
	      if (this.textReady) {
	         this.textReady = false;
	      }

	      this.drawTitle();
	   }

	   private void drawHelpPage() {
	      this.drawHelpMenu();
	   }

	   /**
	    * Raises the story 2 pixels per frame until it passes all lines plus 50 pixels, then starts
	    * play on the map with music. Ten 12-pixel lines take 170 pixels, or 85 frames.
	    */
	   private void updateStory() {
	      if (this.textScroll < this.font.getHeight() * this.wrappedLines.size() + 50) {
	         this.textScroll += 2;
	      } else {
	         gameStage = 1;
	         this.world.setState((byte)0);
	         this.playMusic();
	      }

	      this.drawStory();
	   }

	   private void drawMainMenuFrame() {
	      this.drawMainMenu();
	   }

	   /**
	    * Each frame draws the floor, refreshes the HUD while poisoned, and moves the player. A
	    * running move keeps animating; otherwise a held direction starts a new step once moveCount
	    * is 0. Tiles animate every eighth frame.
	    */
	   private void updateMapScreen() {
	      if (this.textReady) {
	         this.textReady = false;
	      }

	      this.drawMap();
	      if (this.world.player.poisoned) {
	         this.world.refreshHud();
	      }

	      if (GameEngine.moveDir != 0) {
	         this.world.animateMove();
	      } else if (heldKey != 0 && this.world.moveCount == 0) {
	         this.world.onDirectionKey();
	      }

	      if (this.tick >= 8) {
	         this.animateTiles();
	         this.tick = 0;
	      }

	      ++this.tick;
	   }

	   /**
	    * Battle advances every fourth frame. In phase 2 the sprite steps three frames and the turn
	    * runs on the fourth. Otherwise the turn runs when sprite frame 1 is showing, and the frame
	    * is stepped when it is not. An enemy with no health left ends the battle.
	    */
	   private void updateBattleScreen() {
	      this.drawBattle();
	      if (this.tick >= 4) {
	         if (this.world.player.phase == 2) {
	            if (this.animTick == 3) {
	               this.world.runBattleTurn();
	               this.animTick = 0;
	            } else {
	               ++this.animTick;
	               this.world.player.sprite.nextFrame();
	            }
	         } else if (this.world.maps[this.world.mapIndex].entities[this.world.objIndex].health > 0) {
	            if (this.world.player.sprite.frameIndex == 1) {
	               this.world.runBattleTurn();
	            } else {
	               this.world.player.sprite.nextFrame();
	            }
	         } else {
	            this.world.endBattle();
	         }

	         this.tick = 0;
	         this.animateTiles();
	      }

	      ++this.tick;
	   }

	   private void drawStatusFrame() {
	      this.drawStatus();
	   }

	   /**
	    * While a direction is held, pans one 32-pixel tile per frame, keeping each offset sum
	    * between -224 and 0. From 0, rightward panning takes seven steps to reach -224.
	    */
	   private void updateMapView() {
	      if (this.textReady) {
	         this.textReady = false;
	      }

	      this.drawMapView();
	      if (this.moveDir != 0) {
	         switch(this.moveDir) {
	         case 1:
	            if (offsetY + dragY < 0) {
	               dragY += 32;
	               --this.panY;
	            }
	            break;
	         case 2:
	            if (offsetX + dragX > -224) {
	               dragX -= 32;
	               ++this.panX;
	            }
	            break;
	         case 3:
	            if (offsetY + dragY > -224) {
	               dragY -= 32;
	               ++this.panY;
	            }
	            break;
	         case 4:
	            if (offsetX + dragX < 0) {
	               dragX += 32;
	               --this.panX;
	            }
	         }

	         this.world.animateMove();
	      }

	      if (this.tick >= 8) {
	         this.animateTiles();
	         this.tick = 0;
	      }

	      ++this.tick;
	   }

	   private void drawEquipFrame() {
	      this.drawEquipment();
	   }

	   /**
	    * Steps tile animation every eighth frame, so the enemy pictures drawn from tiles animate
	    * too.
	    */
	   private void drawEnemyFrame() {
	      if (this.tick >= 8) {
	         this.animateTiles();
	         this.tick = 0;
	      }

	      ++this.tick;
	      this.drawEnemyList();
	   }

	   private void drawTeleportFrame() {
	      this.drawTeleport();
	   }

	   private void drawTradeFrame() {
	      heldKey = 0;
	      this.drawTradeMenu();
	   }

	   private void drawShopFrame() {
	      this.drawShopList();
	   }

	   private void drawSkillFrame() {
	      this.drawSkillLearn();
	   }

	   private void updateFloorTeleport() {
	      if (this.textReady) {
	         this.textReady = false;
	      }

	      this.drawFloorTeleport();
	   }

	   private void drawGameOverFrame() {
	      this.drawGameOver();
	   }

	   /**
	    * Scrolls the ending text like the story, but stops at the end and waits for
	    * handleEndingKey instead of leaving.
	    */
	   private void updateTextFrame() {
	      if (this.textScroll < this.font.getHeight() * this.wrappedLines.size() + 50) {
	         this.textScroll += 2;
	      }

	      this.drawEndText();
	   }

	   /**
	    * Keeps the popup up while eventTimer counts, then resolves it once the timer reaches 10. A
	    * victory popup (kind 2) calls afterVictory, a trap popup (kind 5) ends the game below 10
	    * life, and every other kind returns to the map.
	    */
	   private void updateEventFrame() {
	      heldKey = 0;
	      this.drawPopup(pendingEvent);
	      if (this.eventTimer >= 10) {
	         this.eventTimer = 0;
	         if (pendingEvent == 2) {
	            this.world.afterVictory();
	         } else if (pendingEvent == 5) {
	            // A trap ends the game when less than 10 life remains.
	            if (this.world.player.life < 10) {
	               this.world.gameOver();
	            } else {
	               this.world.setState((byte)0);
	            }
	         } else {
	            this.world.setState((byte)0);
	         }
	      }

	      ++this.eventTimer;
	   }

	   private void drawKeyShopFrame() {
	      this.drawKeyShop();
	   }

	   private void drawBuyPromptFrame() {
	      this.drawBuyPrompt();
	   }

	   /**
	    * Draws one frame by state, or only the continue prompt while paused. States that keep
	    * their own counters or timers also advance them here.
	    */
	   private void renderFrame() {
	      if (paused) {
	         this.drawContinuePrompt();
	      } else {
	         switch(GameEngine.state) {
	         case 0:
	            this.updateMapScreen();
	            break;
	         case 1:
	            this.updateBattleScreen();
	            break;
	         case 2:
	            this.drawMainMenuFrame();
	            break;
	         case 3:
	            this.updateMapView();
	            break;
	         case 4:
	            this.drawEnemyFrame();
	            break;
	         case 5:
	            this.drawTeleportFrame();
	            break;
	         case 6:
	            this.drawEquipFrame();
	            break;
	         case 7:
	            this.drawShopFrame();
	            break;
	         case 8:
	            this.updateTextFrame();
	            break;
	         case 9:
	            this.drawGameOverFrame();
	            break;
	         case 10:
	            this.updateEventFrame();
	            break;
	         case 11:
	            this.drawSkillFrame();
	            break;
	         case 12:
	            this.drawTradeFrame();
	            break;
	         case 13:
	            this.updateFloorTeleport();
	            break;
	         case 14:
	            this.drawHelpPage();
	            break;
	         case 15:
	            this.updateTitle();
	            break;
	         case 16:
	            this.updateIntro();
	            break;
	         case 17:
	            this.updateStory();
	            break;
	         case 18:
	            this.drawStatusFrame();
	            break;
	         case 19:
	            this.drawKeyShopFrame();
	            break;
	         case 20:
	            this.drawBuyPromptFrame();
	         }

	      }
	   }

	   // Toggles each animated tile between its two frames.
	   private void animateTiles() {
	      for(int i = 1; i <= this.world.loadedCount; ++i) {
	         if (this.world.tileView.getSlot(-i) == (i << 1) + 9) {
	            this.world.tileView.setSlot(-i, (i << 1) + 10);
	         } else if (this.world.tileView.getSlot(-i) == (i << 1) + 10) {
	            this.world.tileView.setSlot(-i, (i << 1) + 9);
	         }
	      }

	   }

	   /**
	    * Called when the screen is hidden. It pauses the game until a confirm key reaches
	    * handleDialogKey and stops the music so it can resume there.
	    */
	   public final void hideNotify() {
	      System.gc();
	      paused = true;
	      this.stopMusic();
	   }

	   /**
	    * Runs frames while running is true. Each frame first handles a finished SmsSender request,
	    * then draws and repaints the back buffer area. A frame takes at least 40 ms: one that took
	    * 15 ms sleeps 25 more, and one that took longer does not sleep.
	    */
	   public final void run() {
	      while(running) {
	         this.frameStart = System.currentTimeMillis();
	         if (SmsSender.done) {
	            this.world.onTurnEnd();
	            SmsSender.done = false;
	         }

	         this.renderFrame();
	         this.repaint(this.drawX, this.drawY, this.screenWidth, this.screenHeight);
	         this.frameTime = System.currentTimeMillis() - this.frameStart;
	         if (this.frameTime < 40L) {
	            try {
	               Thread.sleep(40L - this.frameTime);
	            } catch (Exception e) {
	            }
	         }
	      }

	   }
	}
