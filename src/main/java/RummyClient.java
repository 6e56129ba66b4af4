/*
 * Runs a two-row card game whose card faces are text phrases read from a data file on a server,
 * either as an applet or inside a Frame started by main. One thread loops in run: updateApp
 * measures the elapsed time, update advances whichever state the int status names, and paintApp
 * draws that state into an offscreen image at a logical size and then scales it to the real
 * component size. Mouse handlers only record scaled positions and a clicked flag, and the loop
 * thread then calls mouseClicked, so clicks and state changes all happen on that one thread. Card,
 * deck and discard queries go to a Game object.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.swing.ImageIcon;
import javax.swing.JApplet;

public class RummyClient extends JApplet implements Runnable,
		MouseListener, MouseMotionListener, KeyListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns started, which newGame sets only after the data file, images and sounds have loaded.
	 */
	public boolean checkActive() {
		return started;
	}

	// ** Global Game Control **//

	int statusType_startup = 0;
	/**
	 * These are the codes held in status. On each tick update runs the process method of the
	 * matching state, and on each frame paintApp runs its draw method.
	 */
	int statusType_deal = 1;
	int statusType_dealt = 2;
	int statusType_draw = 3;
	int statusType_place = 4;
	int statusType_placed = 5;
	int statusType_waiting = 6;
	int statusType_ended = 7;
	int statusType_connecting = 8;
	int statusType_choose = 9;

	boolean started = false;

	BufferedImage onePlayer;
	BufferedImage twoPlayer;
	/**
	 * Fixes the size of places and unplaces when the instance is built, and is the card count used
	 * by the width-fitting loop in setImages.
	 */
	int handSize = 7;

	// Sounds:
	final int MAXSOUNDS = 32;
	/**
	 * Each sound slot is indexed by the number in its resource name; setImages loads slots 1 to 6.
	 */
	AudioInputStream stream[] = new AudioInputStream[MAXSOUNDS];
	AudioFormat format[] = new AudioFormat[MAXSOUNDS];
	DataLine.Info info[] = new DataLine.Info[MAXSOUNDS];
	Clip clip[] = new Clip[MAXSOUNDS];
	String dirname = "/files/";

	boolean finished;

	// ** Control **//
	boolean clicked = false;

	/**
	 * Called from update on the loop thread after mousePressed has set clicked, and tests
	 * mouseDLocation, the scaled press point. The disconnect test runs first in every state. The
	 * choose and place states then handle the click on their own. Every other state first tries
	 * flipClicked, so a click in the gap between two hand cards can start a swap during draw, deal
	 * or waiting as well.
	 */
	public void mouseClicked() {
		clicked = false;

		// The hit area is the top right corner, where drawDis draws onePlayer, and it counts only
		// while canDisconnect holds.
		if (canDisconnect()
				&& mouseDLocation.x > APPWIDTH - onePlayer.getWidth()
				&& mouseDLocation.y < onePlayer.getHeight()) {
			game.disconnect();
			logger.logMessage("disconnected");
		}

		if (status == statusType_choose) {
			chooseClicked();
			return;
		}

		if (status == statusType_place) {
			placeClicked();
			return;
		}

		flipClicked();

		if (status == statusType_draw) {
			drawClicked();
			return;
		}

		// After the end screen a click restarts only once flipPlace passes 9. processEnded reaches
		// that after ten flipDelay steps, about 3.5 s with the default timers.
		if (status == statusType_ended && flipPlace > 9) {
			reStart();
			return;
		}

	}

	/**
	 * The disconnect button is offered when a game exists outside the choose screen and either
	 * game.getWaiting() exceeds 2.5 × helloTimer (22.5 with the default of 9) or
	 * game.connectStatus() is below 3.
	 */
	boolean canDisconnect() {
		if (game == null)
			return false;
		if (status == statusType_choose)
			return false;
		if (game.getWaiting() > helloTimer * 2.5)
			return true;
		if (game.connectStatus() < 3)
			return true;
		return false;
	}

	/**
	 * Draws the disconnect button in the same top-right rectangle that mouseClicked tests.
	 */
	void drawDis() {
		if (!canDisconnect())
			return;
		int x = APPWIDTH - onePlayer.getWidth();
		m_gOffScr2d.drawImage(onePlayer, x, 0, this);
	}

	/**
	 * Builds a fresh Game with true as its last argument and deals without sound. startDeal leaves
	 * status at deal, and the last line overrides that so the player returns to the choose screen.
	 */
	void reStart() {
		game = new Game(cardRows * cardColumns, fileNumber, RummyClient.this,
				true);
		startDeal(false);
		status = statusType_choose;

	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
		mouseIn = false;
	}

	boolean goingFirst = true;
	boolean playAlone = true;

	/**
	 * Hit test against the two buttons that drawChoose lays out, with onePlayer's left edge at atX
	 * and twoPlayer's at atX plus two widths, so the accepted band is three button widths wide.
	 * Worked: APPWIDTH 1000 and 100-pixel buttons give atX = 350, a band from 350 to 650 and midX
	 * 500, so a click at x = 520 picks two players. A click in the gap between the buttons also
	 * counts.
	 */
	void chooseClicked() {
		int atY = (APPHEIGHT - onePlayer.getHeight()) / 2;
		if (mouseDLocation.y < atY
				|| mouseDLocation.y > atY + onePlayer.getHeight())
			return;
		int atX = (APPWIDTH - onePlayer.getWidth()) / 2;
		atX -= onePlayer.getWidth();
		if (mouseDLocation.x < atX
				|| mouseDLocation.x > atX + onePlayer.getWidth() * 3)
			return;

		// left half of the buttons is one player, right half two players
		int midX = atX + onePlayer.getWidth() + onePlayer.getWidth() / 2;
		playAlone = true;
		if (mouseDLocation.x > midX)
			playAlone = false;

		// For two players status stays at connecting, and processConnecting starts the deal once
		// game.connectStatus() exceeds 10. A single player is dealt at once.
		status = statusType_connecting;
		game = new Game(cardRows * cardColumns, fileNumber, RummyClient.this,
				playAlone);
		if (playAlone) {
			startDeal(true);
			status = statusType_deal;
		}
	}

	String fileNumber = "";
	Game game;

	public RummyClient() {
		fileNumber = "";
	}

	/**
	 * f becomes fileNumber; when it is not empty, init copies it into textPin as the data file
	 * number.
	 */
	public RummyClient(String f) {
		fileNumber = f;
	}

	int dragCard = -1;

	// main, Frame
	Frame frame;
	boolean appMode = false;

	// app vars
	static String args[];

	/**
	 * Application-mode start: wraps the applet in a Frame of size by h, calls init and start by
	 * hand as a browser would, then packs again and shows the frame. appMode is what lets Escape
	 * exit.
	 */
	void mainStartup(int size, int h) {
		appMode = true;
		frame = new Frame();
		frame.add(this);
		frame.setPreferredSize(new Dimension(size, h));
		frame.pack();
		init();
		start();

		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * The window takes the full screen width and the screen height less 48 pixels. The first
	 * argument, if given, becomes fileNumber through the constructor, and args is kept statically
	 * so newGame can read a second argument as the player name.
	 */
	public static void main(String args[]) {
		RummyClient.args = args;
		int size = (int) (Toolkit.getDefaultToolkit().getScreenSize()
				.getWidth());
		int height = (int) (Toolkit.getDefaultToolkit().getScreenSize()
				.getHeight());
		height -= 48;
		@SuppressWarnings("unused")
		GraphicsDevice gs = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice();
		String name = "";
		if (RummyClient.args.length > 0)
			name = RummyClient.args[0];
		new RummyClient(name).mainStartup(size, height);

	}

	boolean mouseIn = true;

	// ** Mouse Control **//
	public void mouseEntered(MouseEvent e) {
		mouseIn = true;
	}

	int inHand;

	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}

	/**
	 * Escape exits only in application mode, through stopGame.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			if (appMode)
				stopGame();

	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Stores the hover position in logical coordinates by mapping the real component size onto
	 * APPWIDTH by APPHEIGHT. With a 500-pixel-wide window and APPWIDTH 873, a mouse at x 250
	 * becomes 250 × 873 / 500 = 436. mouseDragged reuses this method.
	 */
	public synchronized void mouseMoved(MouseEvent e) {
		mouseLocation.x = e.getX() * APPWIDTH / REALAPPWIDTH;
		mouseLocation.y = e.getY() * APPHEIGHT / REALAPPHEIGHT;
	}

	// **Draw**
	void drawClicked() {
		// Ignored while crossTimer runs the reshuffle slide. A click on the deck calls game.draw
		// and sends move 0. A click on the discard pile, allowed only when there are discards,
		// calls game.unDiscard and sends move 1. cardDrawn records which one so that drawPlace
		// animates from the right pile.
		if (crossTimer > 0)
			return;
		if (mouseInCardC(deckPlace.x, deckPlace.y)) {
			cardDrawn = true;
			game.draw();
			startPlace();
			game.sendMove(0);
			return;
		}
		if (game.numDiscards() > 0
				&& mouseInCardC(cardPlace.x, cardPlace.y)) {
			cardDrawn = false;
			game.unDiscard();
			startPlace();
			game.sendMove(1);
			return;
		}
	}

	// **Generic use**
	// row 0 is the player's hand at the bottom, row 1 the opponent's at the top
	Point getCardPos(int atH, int row) {
		// Worked with cardWidth 140, cardGap 10, cardGapY 30 and cardHeight 197: slot 2 is at x =
		// 10 + 2 × 150 = 310, row 1 sits at y = 15 and row 0 at y = 90 + 394 + 15 = 499. The band
		// between the rows holds the deck and the discard pile.
		int cardInc = (cardWidth + cardGap);
		int x;
		x = cardGap + atH * cardInc;
		int y;
		y = cardGapY / 2;
		if (row < 1)
			y = cardGapY * 3 + cardHeight * 2 + cardGapY / 2;
		return new Point(x, y);
	}

	// **Place**
	void placeClicked() {

		// In the place state, a click on hand slot i maps the screen slot to a hand index through
		// places and sends that index as the move. A click on the discard pile sends move 99 and
		// discards the held card.
		for (int i = 0; i < handSize; i++) {
			Point p = getCardPos(i, 0);
			if (mouseInCardC(p.x, p.y)) {
				setUnplaces();
				int toH = places[i];
				game.sendMove(toH);
				startPlaced(toH);
				return;
			}
			if (mouseInCardC(cardPlace.x, cardPlace.y)) {
				game.sendMove(99);
				startPlaced(-1);
				return;
			}

		}
	}

	// **Placed**
	double inTimer = 0, outTimer = 0;
	Point fromPlace, toPlace;

	int cardPlaceNum;

	/**
	 * A toH below zero sends the held card straight from the click point to the pile in 0.25 s,
	 * with no return flight. Otherwise fromPlace is the screen slot now showing hand index toH,
	 * game.swap runs, and toPlace is the click point from which drawPlaced flies the hand card
	 * back into its slot. placedTime takes the longer of the two timers: 0.74 s for a swap and
	 * 0.25 s for a discard.
	 */
	void startPlaced(int toH) {
		playSound(4);
		cardPlaceNum = toH;
		statusTimer = 0;
		inTimer = 0.74f;
		outTimer = 0.25f;
		status = statusType_placed;
		if (toH < 0) {
			fromPlace = new Point(mouseDLocation.x - cardWidth / 2,
					mouseDLocation.y - cardHeight / 2);
			inTimer = 0.25f;
			outTimer = 0;
		} else {
			setUnplaces();
			fromPlace = getCardPos(unplaces[toH], 0);
			game.swap(player, toH);
			toPlace = new Point(mouseDLocation.x - cardWidth / 2,
					mouseDLocation.y - cardHeight / 2);
		}
		placedTime = Math.max(inTimer, outTimer);

	}

	// ** Sound **//
	public void initSound(int i)
	{
		// Loads /files/<i>.wav from the class path into clip[i]. Any failure is swallowed and
		// leaves the slot null, so playSound on that slot ends in its catch block.
		try {
			String fr = dirname + i + ".wav";
			InputStream in = getClass().getResourceAsStream(fr);
			in = new BufferedInputStream(in);
			stream[i] = AudioSystem.getAudioInputStream(in);
			format[i] = stream[i].getFormat();
			info[i] = new DataLine.Info(Clip.class, stream[i].getFormat());
			clip[i] = (Clip) AudioSystem.getLine(info[i]);
			clip[i].open(stream[i]);
		} catch (Exception ex) {
		}
	}

	/**
	 * Stops the clip and starts it again from frame 1, so a sound that is already playing is cut
	 * off and replayed.
	 */
	public void playSound(int i)
	{
		try {
			clip[i].stop();
			clip[i].setFramePosition(1);
			clip[i].start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ** Variables, control **//

	int APPWIDTH = getSize().width;
	/**
	 * APPWIDTH and APPHEIGHT start from the component size at construction; init replaces them
	 * with the logical drawing size that all layout uses.
	 */
	int APPHEIGHT = getSize().height;
	float FAPPWIDTH = APPWIDTH, FAPPHEIGHT = APPHEIGHT;
	/**
	 * The game loop thread. run keeps looping only while this field is non-null, so stop ends the
	 * loop by clearing it.
	 */
	Thread m_thrApp = null;
	BufferedImage m_imgOffScr = null;

	Graphics m_gOffScr = null;
	Color m_clrBg = new Color(233, 233, 233);
	Color textBoxCol = new Color(253, 253, 253);
	Graphics2D m_gOffScr2d = null;

	boolean restart = false;

	boolean resetAllowed = true;
	FontMetrics fontMetrics;
	Font myFont;

	Image test_image;

	// ** Vocab Control **//
	int maxSize = 4;
	/**
	 * getData overwrites these defaults, writing one line per data column into pronouns and one
	 * per row into verbs. The data file may therefore hold at most eight of each.
	 */
	String pronouns[] = { "yo", "tú", "él", "nosotros", "vosotros", "ellas",
			"7", "8" };
	String verbs[] = { "hablar", "bailar", "cantar", "navegar", "cocinar",
			"escuchar", "7", "8" };
	BufferedImage[] rowText = new BufferedImage[pronouns.length];
	BufferedImage[] columnText = new BufferedImage[verbs.length];
	BufferedImage[] accentText;
	BufferedImage[] accentTextU;
	BufferedImage backImage;

	int offset = 1;
	int textBoxY = 0;

	Logger logger;

	void setSizes() {

	}

	void setTexts() {
		for (int r = 0; r < pronouns.length; r++) {
		}
		for (int c = 0; c < verbs.length; c++) {
		}
	}

	boolean useAccents = true;
	/**
	 * The height keeps a ratio of 1.4142 to the width; setImages shrinks both together from 140 by
	 * 197.
	 */
	int cardWidth = 140, cardHeight = (int) (cardWidth * 1.4142);
	int cardGap = 10, cardGapY = 30;
	BufferedImage[] cardFronts;
	BufferedImage cardSpace;
	BufferedImage[] allCards;

	BufferedImage cardBack;

	BufferedImage arrow;

	/**
	 * Builds one card face. It recolours the key-colour pixels of the row image, scales the result
	 * to targetW by targetH with bilinear filtering, and then writes the text on it in one to
	 * three centred lines, each with a shadow offset by 2 pixels. Font sizes are found by stepping
	 * down until the measured lines fit, and the search leaves myFont and fontMetrics set on the
	 * instance.
	 */
	public BufferedImage makeTransparentText(Color c, Image im, String text,
			int targetW, int targetH) {
		String secondLine = null;
		String thirdLine = null;
		BufferedImage copy = config.createCompatibleImage(im.getWidth(null),
				im.getHeight(null), Transparency.BITMASK);
		Graphics2D g2d = copy.createGraphics();

		g2d.setComposite(AlphaComposite.Src);
		g2d.drawImage(im, 0, 0, null);
		// replace the key colour
		for (int j = 0; j < copy.getHeight(); j++) {
			for (int i = 0; i < copy.getWidth(); i++) {
				if (copy.getRGB(i, j) == c.getRGB()) {
					// Pixels exactly equal to the key colour get a fixed ARGB value; every other
					// pixel stays as drawn.
					copy.setRGB(i, j, 0x8F1C1C);
				}
			}

		}
		im = copy;

		BufferedImage scaled = config
				.createCompatibleImage(targetW, targetH, Transparency.BITMASK);
		g2d = scaled.createGraphics();

		g2d.setComposite(AlphaComposite.Src);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.drawImage(im, 0, 0, targetW, targetH, null);

		int boxWide = targetW;
		int boxHigh = targetH;
		int hStr = boxWide + 1;
		int strWidth = 1, strHeight = 0;
		int startX = 0, startY = 0, len;
		// Starts one above the first size tried, because the loop pre-decrements; 35 is tried
		// first. The loop stops at the first size whose width fits within 27/32 of the box and
		// whose line height fits within 10/16 of it, or at size 6. For a 124-pixel card the width
		// limit is 124 × 27 / 32 = 104.
		int fontSize = 36;
		// shrink the font until the text fits the card
		while ((hStr > boxWide * 27 / 32 || strHeight > boxHigh * 10 / 16)
				&& --fontSize >= 6) {
			myFont = new Font("Comic Sans MS", Font.PLAIN, fontSize);
			g2d.setFont(myFont);
			fontMetrics = g2d.getFontMetrics();
			strWidth = fontMetrics.stringWidth(text);
			strHeight = fontMetrics.getHeight();
			startY = (boxHigh / 2)
					+ (fontMetrics.getAscent() / 4);
			hStr = strWidth;
		}

		// count the words
		len = 1;
		// Counts one word for the start and one more for each non-space that follows a space,
		// checking from index 2. "vosotros habláis mucho" gives 3.
		for (int i = 2; i < text.length(); i++)
			if (text.charAt(i - 1) == ' ' && text.charAt(i) != ' ')
				len++;
		// three words: the third goes on its own line if the first two are long
		if (len == 3) {
			// Finds the second space. The third word is split off only when the first two together
			// exceed 7 characters: "vosotros habláis mucho" puts "mucho" on line three and
			// continues with "vosotros habláis".
			int secondSpace = text.indexOf(' ');
			secondSpace = text.indexOf(' ', secondSpace + 1);
			String firstTwo = text.substring(0, secondSpace);
			if (firstTwo.length() > 7) {
				thirdLine = text.substring(secondSpace + 1, text.length());
				text = firstTwo;
			}
		}

		// Text longer than 7 characters that contains a space is split in two. "nosotros hablamos"
		// has its only space at index 8, giving "nosotros" and "hablamos".
		if (text.length() > 7 && text.indexOf(' ') > 0) {
			// split at the space giving the most even halves
			int open = text.indexOf(' ');
			int min = Math.max(open, text.length() - open);
			int bestSplit = open;
			while (open > 0) {
				int longerHalf = Math.max(open, text.length() - open);
				if (longerHalf < min) {
					min = longerHalf;
					bestSplit = open;
				}
				open = text.indexOf(' ', open + 1);
			}

			secondLine = text.substring(bestSplit + 1, text.length());
			text = text.substring(0, bestSplit);

			// len is reused here as the font size, starting the search at 25. The fit now uses the
			// widest of the two or three lines, and the line-height limit drops to half the box
			// height.
			len = 26;
			int lineWidth = boxWide + 1;
			while ((lineWidth > boxWide * 27 / 32 || strHeight > boxHigh * 8 / 16)
					&& --len >= 6) {
				myFont = new Font("Comic Sans MS", Font.PLAIN, len);
				g2d.setFont(myFont);
				fontMetrics = g2d.getFontMetrics();
				lineWidth = fontMetrics.stringWidth(secondLine);
				strHeight = fontMetrics.getHeight();
				if (thirdLine != null) {
					int lw = fontMetrics.stringWidth(thirdLine);
					if (lw > lineWidth)
						lineWidth = lw;
				}
				strWidth = fontMetrics.stringWidth(text);
				startY = (boxHigh / 2)
						+ (fontMetrics.getAscent() / 4);
				if (strWidth > lineWidth)
					lineWidth = strWidth;
			}
			// Horizontal start for the first line only; the later lines are recentred on their own
			// widths below.
			startX = (boxWide - strWidth) / 2;
		} else
			startX = (boxWide - strWidth) / 2;
		// The baseline sits 4 pixels below the box centre plus a quarter of the ascent. It then
		// moves up half an ascent for each extra line, so the block of lines stays near the
		// centre.
		startY += 4;

		if (secondLine != null) {
			startY -= fontMetrics.getAscent() / 2;
		}
		if (thirdLine != null) {
			startY -= fontMetrics.getAscent() / 2;
		}
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setColor(shadowColour);
		g2d.drawString(text, startX + 2, startY + 2);
		g2d.setColor(textColour);
		g2d.drawString(text, startX, startY);
		if (secondLine != null) {
			startX = (boxWide - fontMetrics.stringWidth(secondLine)) / 2;
			startY += fontMetrics.getAscent() + 1;
			g2d.setColor(shadowColour);
			g2d.drawString(secondLine, startX + 2, startY + 2);
			g2d.setColor(textColour);
			g2d.drawString(secondLine, startX, startY);
		}
		if (thirdLine != null) {
			startX = (boxWide - fontMetrics.stringWidth(thirdLine)) / 2;
			startY += fontMetrics.getAscent() + 1;
			g2d.setColor(shadowColour);
			g2d.drawString(thirdLine, startX + 2, startY + 2);
			g2d.setColor(textColour);
			g2d.drawString(thirdLine, startX, startY);
		}
		g2d.dispose();

		return scaled;

	}

	int arrowWidth = 40;
	int arrowHeight = 40;

	String answers[][];

	int cardRows, cardColumns;

	/**
	 * Loads sounds 1 to 6, the background scaled to the logical size, the two button images at
	 * their own size and one face image per data row. It then sizes the cards, renders every card
	 * face and fixes the deck and discard positions. It must run after getData has set cardRows,
	 * cardColumns and answers, and it also creates the first Game.
	 */
	void setImages() {
		initSound(1);
		initSound(2);
		initSound(3);
		initSound(4);
		initSound(5);
		initSound(6);

		String dir = dirname;

		Image background;
		background = loadImage(dir + "BG.jpg");
		backImage = config.createCompatibleImage(APPWIDTH,
				APPHEIGHT);
		Graphics gc = backImage.getGraphics();
		gc.drawImage(background, 0, 0, APPWIDTH, APPHEIGHT, this);
		onePlayer = makeTransparent(transPink,
				loadImage(dir + "1player.png"), 0, 0);
		twoPlayer = makeTransparent(transPink,
				loadImage(dir + "2player.png"), 0, 0);

		Image cardImages[] = new Image[cardRows];

		for (int i = 0; i < cardRows; i++) {
			cardImages[i] = loadImage(dir + "cardf" + i + ".png");
		}

		// shrink the cards until the hand fits across the screen
		cardGap = (APPWIDTH - cardWidth * handSize) / (handSize + 1);
		while (cardGap < cardWidth / 8) {
			cardWidth -= 4;
			cardHeight = (int) (cardWidth * 1.4142);
			cardGap = (APPWIDTH - cardWidth * handSize) / (handSize + 1);
		}
		// The height left after three card heights is split into four equal vertical gaps.
		cardGapY = (APPHEIGHT - cardHeight * 3) / 4;
		cardBack = makeTransparent(transPink,
				loadImage(dir + "cardb.png"), cardWidth, cardHeight);
		cardSpace = makeTransparent(transPink,
				loadImage(dir + "cards.png"), cardWidth, cardHeight);

		// The arrow is 2/7 of the card width, capped at one and a half gaps so it fits between the
		// cards. A 124-wide card with a 16-pixel gap gives 35, which the cap cuts to 24.
		arrowHeight = cardWidth * 2 / 7;
		if (arrowHeight > cardGap * 6 / 4)
			arrowHeight = cardGap * 6 / 4;
		arrowWidth = arrowHeight;

		arrow = makeTransparent(transPink,
				loadImage(dir + "arrow.png"), arrowWidth, arrowHeight);

		background.flush();

		// Size things
		allCards = new BufferedImage[cardRows * cardColumns];
		game = new Game(cardRows * cardColumns, fileNumber, RummyClient.this,
				true);

		int cardNum = 0;
		// allCards is indexed as row × cardColumns + column. Column 0 of each row carries that
		// row's verb, taken from answers.
		for (int y = 0; y < cardRows; y++)
			for (int x = 0; x < cardColumns; x++) {
				allCards[cardNum++] = makeTransparentText(transPink,
						cardImages[y], answers[y][x], cardWidth, cardHeight);
			}

		int cardInc = (cardWidth + cardGap);

		// The deck and the discard pile sit on the middle row, level with the third and the fifth
		// hand slots.
		int dy = cardGapY * 2 + cardHeight * 1;
		int dx = cardGap + 2 * cardInc;
		deckPlace = new Point(dx, dy);
		dx = cardGap + 4 * cardInc;
		cardPlace = new Point(dx, dy);

	}

	/**
	 * Blocks until a fetch succeeds, waiting about two seconds between attempts, so it only ever
	 * returns true.
	 */
	boolean getFromServer() {
		while (!getFromServerRetry()) {
			try {
				Thread.sleep(2010);
			} catch (InterruptedException ex) {
			}
		}
		return true;
	}

	/**
	 * Fetches serverName + "gamedata/" + fileNumber + "data.txt" without caches and reads it as
	 * ISO-8859-1. The first line must be exactly "RummyClient". Any exception counts as a failed
	 * attempt, including a missing line or a bad number inside getData.
	 */
	boolean getFromServerRetry() {
		try {
			URL url = new URL(serverName
					+ "gamedata/" + fileNumber + "data" + ".txt");
			URLConnection c = url.openConnection();
			c.setDoInput(true);

			c.setUseCaches(false);

			InputStreamReader isr = new InputStreamReader(c.getInputStream(),
					"ISO-8859-1");

			BufferedReader br = new BufferedReader(isr);
			String s = br.readLine();
			if (!s.equals("RummyClient"))
				throw (new IOException());

			getData(br);

			isr.close();

			return true;
		} catch (Exception ex) {
			return false;

		}
	}

	/**
	 * Shows "Communication Fault" through error if the fetch throws.
	 */
	boolean getWords() {

		try {
			getFromServer();
		} catch (Exception ex) {
			error("Communication Fault");
			return false;
		}
		return true;
	}

	/**
	 * A non-numeric or missing line throws NumberFormatException, which the fetch treats as a
	 * failure.
	 */
	int getInt(BufferedReader br) throws IOException {
		String t = br.readLine();
		return Integer.parseInt(t);
	}

	/**
	 * Reads everything after the header line in order: the row count, the column count, one header
	 * per column, one verb per row, then one answer per column for each row. cardColumns grows by
	 * one, so answers[r][0] holds the verb and columns 1 onward hold the answers. The file ends
	 * with a count and that many point values, one skipped line, and then the won and lost
	 * messages.
	 */
	void getData(BufferedReader br) throws IOException {


		cardRows = getInt(br);
		cardColumns = getInt(br);
		for (int c = 0; c < cardColumns; c++) {
			pronouns[c] = br.readLine();
		}
		for (int r = 0; r < cardRows; r++) {
			verbs[r] = br.readLine();
		}
		cardColumns += 1;

		answers = new String[cardRows][cardColumns];
		for (int r = 0; r < cardRows; r++) {
			answers[r][0] = verbs[r];
			for (int c = 1; c < cardColumns; c++) {
				answers[r][c] = br.readLine();
			}
		}

		// Points
		int num = getInt(br);
		int[] points = new int[num];
		for (int i = 0; i < num; i++) {
			points[i] = getInt(br);
		}

		br.readLine();
		wonText = br.readLine();
		lostText = br.readLine();

	}

	String wonText = "Well Done, you won";
	String lostText = "Sorry, you lost";

	boolean pinEntered = false;

	double errorTime = 0;
	String errorMessage;

	/**
	 * errorTime starts at 3 seconds; newGame subtracts elapsed time from it and clamps it at −1.
	 */
	void error(String s) {
		errorTime = 3;
		errorMessage = s;
	}

	/**
	 * Draws errorMessage at 32,128, first in light grey shifted by offset and then in dark red on
	 * top.
	 */
	void drawError() {

		int x = 32, y = 128;

		m_gOffScr2d.setFont(myFont);
		m_gOffScr2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		m_gOffScr2d.setColor(new Color(220, 220, 220));
		m_gOffScr2d.drawString(errorMessage, x + offset, y + offset);
		m_gOffScr2d.setColor(new Color(180, 50, 28));
		m_gOffScr2d.drawString(errorMessage, x, y);

	}

	/**
	 * The won or lost text sits at the left, halfway down the screen. When a connection exists,
	 * the line passed to game.sendName goes 40 pixels above it, and the opponent's line goes 40
	 * pixels below it once processEnded has received it.
	 */
	void drawEnd() {

		int x = 20, y = APPHEIGHT / 2;
		String s = endMessage;

		oneMessage(s, x, y);
		if (game.gameConnection == null)
			return;
		y -= 40;
		oneMessage(endings[0], x, y);

		y += 80;
		if (endings[1] != null)
			oneMessage(endings[1], x, y);

	}

	/**
	 * 32-point text with a dark shadow 3 pixels down and to the right.
	 */
	void oneMessage(String s, int x, int y) {
		int fontSize = 32;
		myFont = new Font("Comic Sans MS", Font.PLAIN, fontSize);
		m_gOffScr2d.setFont(myFont);
		m_gOffScr2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int off = 3;
		m_gOffScr2d.setColor(darkShadowColour);
		m_gOffScr2d.drawString(s, x + off, y + off);
		m_gOffScr2d.setColor(whiteColour);
		m_gOffScr2d.drawString(s, x, y);
	}

	String textPin = "205";

	int REALAPPWIDTH;
	int REALAPPHEIGHT;

	/**
	 * Runs on every startup tick on the loop thread. Without a second program argument, textPin is
	 * used as the data file number; with one, the arguments supply the file number and the player
	 * name. On success it creates the logger, builds all images, sets started and returns true,
	 * and update then moves to the choose screen. A failed fetch clears textPin. The fetch blocks
	 * the loop while it retries.
	 */
	boolean newGame(double ticks) {
		pinEntered = true;

		errorTime -= ticks;
		if (errorTime < -1)
			errorTime = -1;

		if (RummyClient.args == null || RummyClient.args.length < 2) {
			if(!pinEntered)
				return false;
			fileNumber = textPin;
			if (!getWords()) {
				textPin = "";
				pinEntered = false;
				return false;
			}
		} else {
			fileNumber = RummyClient.args[0];
			nameEntry = RummyClient.args[1];
			if (!getWords()) {
				textPin = "";
				pinEntered = false;
				return false;
			}
		}

		logger = new Logger(fileNumber, nameEntry, serverName);

		logger.logMessage("Rummy START!");

		setSizes();
		setTexts();
		setImages();

		started = true;

		return true;
	}

	/**
	 * Ignores the requested size and keeps the current one, recording it as the real size that
	 * mouse coordinates and the final paint are scaled against.
	 */
	public void setSize(int w, int h) {

		w = getSize().width;
		h = getSize().height;
		super.setSize(w, h);

		REALAPPWIDTH = w;
		REALAPPHEIGHT = h;

		validate();

	}

	int minwidth = 699;
	int minheight = 499;

	/**
	 * Used to create images compatible with the default screen; init fetches them again.
	 */
	GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	GraphicsDevice device = env.getDefaultScreenDevice();
	GraphicsConfiguration config = device.getDefaultConfiguration();

	/**
	 * Reads the name and pin from the page URL, schedules a focus request after 1.2 s on a daemon
	 * timer, computes the logical size, creates the offscreen buffer and registers the listeners.
	 * A query such as "...?name=p1&pin=205" splits on ?, = and & into page, name, p1, pin and 205,
	 * so the third and fifth tokens are used. Any parsing error leaves the defaults.
	 */
	public void init() {
		pinEntered = false;

		// name and pin are read from the page's query string
		try {
			String str = URLDecoder.decode(getDocumentBase().toString(),
					"UTF-8");
			Scanner s2 = new Scanner(str);
			s2.useDelimiter("[?=&]");
			s2.next();
			s2.next();
			String name = s2.next();
			s2.next();
			String pin = s2.next();
			s2.close();

			nameEntry = name;
			textPin = pin;

			pinEntered = true;
		} catch (Exception em) {
		}

		new Timer(true).schedule(new TimerTask() {
			public void run() {
				RummyClient.this.requestFocusInWindow();
				RummyClient.this.requestFocus();
			}
		}, 1200);

		requestFocusInWindow();
		requestFocus();

		env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		device = env.getDefaultScreenDevice();
		config = device.getDefaultConfiguration();

		mouseIn = true;

		APPWIDTH = getSize().width;
		APPHEIGHT = getSize().height;
		REALAPPHEIGHT = APPHEIGHT;
		REALAPPWIDTH = APPWIDTH;

		// A width below 699 becomes 873 (699 × 5 / 4), with the height following the aspect ratio,
		// and a height below 499 is treated the same way. A 500 by 400 window becomes 873 by 698.
		// Drawing happens at this size, and paintApp scales it back.
		double asp = (double) APPWIDTH / APPHEIGHT;

		if (APPWIDTH < minwidth) {
			APPWIDTH = minwidth * 5 / 4;
			APPHEIGHT = (int) (APPWIDTH / asp);
		}
		if (APPHEIGHT < minheight) {
			APPHEIGHT = minheight * 5 / 4;
			APPWIDTH = (int) (APPHEIGHT * asp);
		}

		setBackground(m_clrBg);
		// If the offscreen buffer cannot be created, init returns before adding listeners, and run
		// exits at once because m_gOffScr is null.
		try {
			m_imgOffScr = config.createCompatibleImage(
					APPWIDTH, APPHEIGHT);
			m_gOffScr = m_imgOffScr.getGraphics();
			m_gOffScr2d = m_imgOffScr.createGraphics();
		} catch (Exception e) {
			System.out.println("Failed to set up double-buffered graphics");
			m_imgOffScr = null;
			m_gOffScr = null;
			return;
		}

		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		setFocusable(true);
		requestFocus();

		finished = false;

		restartNow();
		status = statusType_startup;

		// A file number given to the constructor overrides the pin taken from the URL.
		if (fileNumber == null) {
			status = statusType_startup;
			fileNumber = "";
		}
		if (fileNumber.length() > 0) {
			textPin = fileNumber;
			pinEntered = true;
		}
		appStarted = false;
	}

	boolean appStarted = false;

	/**
	 * Starts the loop thread only once per appStarted cycle. stop clears appStarted, so a later
	 * start creates a new thread.
	 */
	public void start() {
		if (m_thrApp != null)
			m_thrApp.stop();
		if (!appStarted) {
			appStarted = true;
			m_thrApp = new Thread(this);
			m_thrApp.start();
		}
	}

	public void stopGame() {
		System.exit(0);
	}

	public void stop() {
		if (m_thrApp != null)
			m_thrApp.stop();
		m_thrApp = null;
		appStarted = false;
	}

	/**
	 * The loop thread does all painting, so the Swing paint and update methods do nothing.
	 */
	public void paint(Graphics g) {
	}

	public void update(Graphics g) {
	}

	/**
	 * Each pass updates, erases and paints, then sleeps 10 ms. It sleeps 110 ms more while the
	 * mouse is outside, and another 110 ms once the end animation is past flipPlace 13. An
	 * interrupt calls stop, which nulls m_thrApp and ends the loop.
	 */
	public void run() {
		if (m_gOffScr == null)
			return;
		if (!initApp())
			return;
		Graphics g = getGraphics();
		while (m_thrApp != null) {
			updateApp();
			eraseApp();
			paintApp(g);
			try {
				Thread.sleep(10);
				if (!mouseIn)
					Thread.sleep(110);
				if (status == statusType_ended && flipPlace > 13)
					Thread.sleep(110);
			} catch (InterruptedException e) {
				stop();
			}
		}
	}

	// **START
	public void restartNow() {
	}

	// **LOAD IMAGES
	public BufferedImage loadBImage(String f, BufferedImage quad) {
		// The new image takes the logical size, or the loaded image's own size when that is
		// smaller in either dimension. The quad argument is replaced by it.
		Image quad2 = loadImage(f);
		int w = APPWIDTH;
		int h = APPHEIGHT;
		if (w > quad2.getWidth(null) || h > quad2.getHeight(null)) {
			w = (quad2.getWidth(null));
			h = (quad2.getHeight(null));
		}
		quad = config.createCompatibleImage(w,
				h,
				Transparency.BITMASK);
		quad.createGraphics();
		return quad;
	}

	/**
	 * Renders s centred in a perX by perY box, or right-aligned 3 pixels from the edge when left
	 * is 1. The font steps down from 17 until the text fits within 14/16 of the box in each
	 * direction.
	 */
	public BufferedImage makeString(String s, int perX, int perY, int left) {
		int w = perX;
		int h = perY;
		BufferedImage quad = config.createCompatibleImage(w,
				h,
				Transparency.BITMASK);
		Graphics2D g2d = quad.createGraphics();

		g2d.setComposite(AlphaComposite.Src);

		int boxWide = w;
		int boxHigh = h;
		int hStr = boxWide + 1;
		int strWidth = 1, strHeight = 0;
		int startX = 0, startY = 0;
		int fontSize = 18;
		while ((hStr > boxWide * 14 / 16 || strHeight > boxHigh * 14 / 16)
				&& --fontSize >= 6) {
			myFont = new Font("Comic Sans MS", Font.PLAIN, fontSize);
			g2d.setFont(myFont);
			fontMetrics = g2d.getFontMetrics();
			strWidth = fontMetrics.stringWidth(s);
			strHeight = fontMetrics.getHeight();
			startY = (boxHigh / 2)
					+ (fontMetrics.getAscent() / 4);
			hStr = strWidth;
		}

		startX = (boxWide - strWidth) / 2;
		startY += 4;
		startX += 3;
		if (left == 1)
			startX = boxWide - strWidth - 3;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setColor(new Color(190, 190, 120));
		g2d.drawString(s, startX + offset, startY + offset);
		g2d.setColor(new Color(100, 100, 54));

		g2d.drawString(s, startX, startY);
		g2d.dispose();
		return quad;
	}

	/**
	 * Does the same recolouring as the sized version, but at the image's own size, and copies the
	 * result into a second compatible image before returning it.
	 */
	public Image makeTransparent(Color c, Image im) {
		BufferedImage copy = config.createCompatibleImage(im.getWidth(null),
				im.getHeight(null), Transparency.BITMASK);
		Graphics2D g2d = copy.createGraphics();

		g2d.setComposite(AlphaComposite.Src);
		g2d.drawImage(im, 0, 0, null);
		// replace the key colour
		for (int j = 0; j < copy.getHeight(); j++) {
			for (int i = 0; i < copy.getWidth(); i++) {
				if (copy.getRGB(i, j) == c.getRGB()) {
					copy.setRGB(i, j, 0x8F1C1C);
				}
			}
		}
		g2d.dispose();
		BufferedImage result = config.createCompatibleImage(copy.getWidth(),
				copy.getHeight(), Transparency.BITMASK);
		result.getGraphics().drawImage(copy, 0, 0, this);
		g2d.dispose();
		return result;
	}

	// a width of zero or less keeps the image's own size
	public BufferedImage makeTransparent(Color c, Image im, int targetW,
			int targetH) {
		// Scales im to the target size first and then recolours. Matching is exact, so only pixels
		// that still equal c after scaling are replaced. The result is copied into a fresh
		// compatible image.
		if (targetW <= 0) {
			targetW = im.getWidth(null);
			targetH = im.getHeight(null);
		}
		BufferedImage copy = config.createCompatibleImage(targetW, targetH,
				Transparency.BITMASK);
		Graphics2D g2d = copy.createGraphics();

		g2d.setComposite(AlphaComposite.Src);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.drawImage(im, 0, 0, targetW, targetH, null);
		// replace the key colour
		for (int j = 0; j < copy.getHeight(); j++) {
			for (int i = 0; i < copy.getWidth(); i++) {
				if (copy.getRGB(i, j) == c.getRGB()) {
					copy.setRGB(i, j, 0x8F1C1C);
				}
			}
		}
		BufferedImage result = config.createCompatibleImage(targetW, targetH,
				Transparency.BITMASK);
		result.getGraphics().drawImage(copy, 0, 0, this);
		g2d.dispose();
		return result;
	}

	int X;

	int selected = -1;

	/**
	 * The key colour that every image loader here replaces.
	 */
	Color transPink = new Color(255, 0, 255);
	Color textColour = new Color(5, 1, 5);
	Color shadowColour = new Color(125, 120, 125);
	Color darkShadowColour = new Color(25, 30, 26);
	Color whiteColour = new Color(225, 229, 225);

	/**
	 * Caps how far the tops of the discard pile and the deck shift: at most 5 × stackOffset = 10
	 * pixels.
	 */
	int maxDiscards = 5;

	/**
	 * Top of the discard pile, shifted stackOffset pixels per discard up to maxDiscards. With 3
	 * discards it is at cardPlace.x + 6.
	 */
	Point getCardPlace() {
		int cardAdd = (int) (Math.min(maxDiscards, game.numDiscards()) * stackOffset);
		return new Point(cardPlace.x + cardAdd, cardPlace.y);
	}

	/**
	 * Same as getCardPlace, but counts game.deckLeft() − 1 cards under the top of the deck.
	 */
	Point getDeckPlace() {
		int cardAdd = (int) (Math.min(maxDiscards, game.deckLeft() - 1) * stackOffset);
		return new Point(deckPlace.x + cardAdd, deckPlace.y);
	}

	// **Chose**
	void drawChoose() {
		// Draws the two buttons at the positions chooseClicked tests.
		myFont = new Font("Comic Sans MS", Font.PLAIN, 18);

		int atY = (APPHEIGHT - onePlayer.getHeight()) / 2;
		int atX = (APPWIDTH - onePlayer.getWidth()) / 2;
		atX -= onePlayer.getWidth();
		m_gOffScr2d.drawImage(onePlayer, atX, atY, this);
		atX += onePlayer.getWidth() + onePlayer.getWidth();
		m_gOffScr2d.drawImage(twoPlayer, atX, atY, this);
	}

	// **Connecting**
	void drawConnecting() {
		// The message is picked by connectStatus: above 0 means waiting for an opponent, above 1
		// means waiting for a reply.
		myFont = new Font("Comic Sans MS", Font.PLAIN, 18);
		String lastText = "Connecting....";
		if (game.connectStatus() > 0)
			lastText = "Waiting for an opponent...";
		if (game.connectStatus() > 1)
			lastText = "Waiting for a reply...";
		drawMessage(10, APPHEIGHT - 22, lastText);
	}

	/**
	 * Draws in textColour at the offset position, then in shadowColour on top at the exact
	 * position.
	 */
	void drawMessage(int iX, int iY, String s) {
		m_gOffScr2d.setFont(myFont);
		m_gOffScr2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		m_gOffScr2d.setColor(textColour);
		m_gOffScr2d.drawString(s, iX + offset, iY + offset);
		m_gOffScr2d.setColor(shadowColour);

		m_gOffScr2d.drawString(s, iX, iY);
	}

	void eraseApp() {
	}

	/**
	 * Paints in a set order: the background, then the empty pile slots and hand arrows (skipped on
	 * the choose and connecting screens), then the current state's layer, then the disconnect
	 * button on top. The final drawImage scales the whole frame to REALAPPWIDTH by REALAPPHEIGHT.
	 * The draw state reuses drawDealt.
	 */
	void paintApp(Graphics g) {

		m_gOffScr.drawImage(backImage, 0, 0, this);

		if (status != statusType_choose && status != statusType_connecting) {
			m_gOffScr.drawImage(cardSpace, cardPlace.x, cardPlace.y, this);
			m_gOffScr.drawImage(cardSpace, deckPlace.x, deckPlace.y, this);
			// arrows between neighbouring cards of the hand
			for (int i = 0; i < handSize - 1; i++) {
				Point p = getCardPos(i, 0);
				Point e = getCardPos(i + 1, 0);
				// Centres each arrow in its gap. With slots at 16 and 156 and cards 124 wide, the
				// gap runs from 140 to 156 with its midpoint at 148, so an arrow 24 wide starts at
				// 136.
				int at = e.x - (e.x - (p.x + cardWidth)) / 2;
				at -= arrowWidth / 2;
				m_gOffScr.drawImage(arrow, at, p.y + cardHeight / 2 - arrowHeight / 2,
						this);

			}

		}

		if (status == statusType_waiting)
			drawWait();
		if (status == statusType_placed)
			drawPlaced();
		if (status == statusType_place)
			drawPlace();
		if (status == statusType_deal)
			drawDeal();
		if (status == statusType_dealt)
			drawDealt();
		if (status == statusType_draw)
			drawDealt();
		if (status == statusType_ended)
			drawEnded();
		if (status == statusType_connecting)
			drawConnecting();
		if (status == statusType_choose)
			drawChoose();

		if (game != null) {
			if (game.connected())
				drawDis();
		}

		g.drawImage(m_imgOffScr, 0, 0, REALAPPWIDTH, REALAPPHEIGHT, this);
	}

	double delayTimer = 0;

	/**
	 * delayTimer counts the time spent at connectStatus 1 and resets otherwise. Above 10 the deal
	 * starts, with this client going first unless the status exceeds 11. game.processConnection is
	 * called on every tick either way.
	 */
	void processConnecting(double ticks) {

		if (game.connectStatus() == 1) {
			delayTimer += ticks;
		} else
			delayTimer = 0;

		if (game.connectStatus() > 10) {
			goingFirst = true;
			if (game.connectStatus() > 11)
				goingFirst = false;
			startDeal(true);
		}
		game.processConnection(ticks);
	}

	// **Ended**
	void drawEnded() {
		// Picks wonText or lostText from wonGame on each frame before drawing the end messages.
		drawDeck();
		drawDiscards(false);
		drawHandsEnd();

		endMessage = lostText;
		if (wonGame)
			endMessage = wonText;

		drawEnd();
	}

	// **Dealt**
	void drawDealt() {

		// Also used for the draw state; this is the only view that lets the discard pile pulse.
		drawHands();
		drawDeck();
		drawDiscards(true);
		drawFlipper();

	}

	/**
	 * Indices passed to game for this client's hand (player) and the opponent's hand (dealer).
	 */
	int player = 0, dealer = 1;

	// **Deal**
	void drawDeal() {

		// Each card slides in from the left edge. Card i's fraction is 1.5 × t / dealTimer × 12 /
		// (i + 1) − 0.95, capped at 1, so with dealTimer 1.2 card 0 lands at t = 0.13 s and card 6
		// at 0.91 s. Until its fraction turns positive, a card is drawn left of the screen. The
		// deck and the discard pile reuse the last card's fraction.
		int cy;
		double f = statusTimer / dealTimer;

		for (int i = 0; i < handSize; i++) {
			Point p = getCardPos(i, 1);
			int cx = p.x;
			cy = p.y;
			f = 1.5 * statusTimer / dealTimer * 12 / (i + 1) - 0.95;
			if (f > 1)
				f = 1;
			int cx2 = (int) (cx * f);

			m_gOffScr2d.drawImage(cardBack, cx2, cy, this);

			p = getCardPos(i, 0);
			cy = p.y;

			// The hand appears in game order here, because startDeal reset places to identity.
			m_gOffScr2d.drawImage(allCards[game.getCard(player, i)], cx2, cy,
					this);

		}

		cy = deckPlace.y;
		int cx2 = (int) (deckPlace.x * f);
		int stackSize = Math.min(6, game.deckLeft());
		for (int i = 0; i < stackSize; i++) {
			m_gOffScr2d.drawImage(cardBack, cx2 + i * 2, cy, this);
		}

		cx2 = (int) (cardPlace.x * f);
		if (game.numDiscards() > 0)
			m_gOffScr2d.drawImage(allCards[game.getTop()], cx2, cy, this);

	}

	double flipTimer = 0.6f;
	double slideTimer = 0.4;
	boolean cardDrawn;
	int cardOffType;
	double offTimer = 1;

	// *Off*
	void drawOff(boolean on) {

		// A card travels between the deck or pile and a point two card heights above the top
		// centre of the screen. With on false it moves away from the pile, as the opponent takes a
		// card; with on true the fraction is reversed, so the card arrives. cardOffType 0 shows a
		// card back at the deck; any other value shows the face of game.getHand() at the discard
		// pile.
		double f1 = waitTimer / offTimer;
		if (f1 > 1)
			f1 = 1;
		if (on)
			f1 = 1 - f1;
		Point p = new Point(APPWIDTH / 2, -(cardHeight * 2));
		Point q;
		int cardDraw = -1;
		if (cardOffType == 0) {
			q = getDeckPlace();
		} else {
			q = getCardPlace();
			cardDraw = game.getHand();
		}

		double x = (p.x - q.x) * f1 + q.x;
		double y = (p.y - q.y) * f1 + q.y;
		int drawX = (int) x;
		int drawY = (int) y;
		if (cardDraw > -1)
			m_gOffScr2d.drawImage(allCards[game.getHand()], drawX, drawY,
					this);
		else
			m_gOffScr2d.drawImage(cardBack, drawX, drawY, this);

	}

	// **Wait**
	void drawWait() {
		drawHands();
		drawDeck();
		drawDiscards(false);
		drawFlipper();

		if (waitstat == waitStatus_off)
			drawOff(false);
		if (waitstat == waitStatus_on)
			drawOff(true);

	}

	// **Placed**
	void drawPlaced() {
		// While outTimer runs, the card going into the hand is left out of the hand row by its
		// card number and drawn in flight, from toPlace to its slot. During inTimer the card being
		// discarded flies from fromPlace to the top of the pile.
		if (outTimer > 0) {
			drawHands(game.getCard(player, cardPlaceNum));
		} else
			drawHands();
		drawDeck();
		drawDiscards(false);
		drawFlipper();

		if (inTimer > 0) {
			double f1 = statusTimer / inTimer;
			if (f1 > 1)
				f1 = 1;
			Point p = fromPlace;
			Point q = getCardPlace();
			double x = (q.x - p.x) * f1 + p.x;
			double y = (q.y - p.y) * f1 + p.y;
			m_gOffScr2d.drawImage(allCards[game.getHand()], (int) x, (int) y, this);
		}

		if (outTimer > 0) {
			double f1 = statusTimer / outTimer;
			if (f1 > 1)
				f1 = 1;

			Point p = toPlace;
			setUnplaces();
			Point q = getCardPos(unplaces[cardPlaceNum], 0);
			double x = (q.x - p.x) * f1 + p.x;
			double y = (q.y - p.y) * f1 + p.y;
			m_gOffScr2d.drawImage(allCards[game.getCard(player, cardPlaceNum)], (int) x,
					(int) y, this);
		}

	}

	// **Place**
	void drawPlace() {
		// The held card follows the mouse but starts at the pile it came from. ff falls from 1 to
		// 0 over slideTimer and scales the offset back to the pile, so 0.1 s into 0.4 s the card
		// is a quarter of the way to the mouse.
		drawDealt();
		int mX = mouseLocation.x - cardWidth / 2;
		int mY = mouseLocation.y - cardHeight / 2;
		double ff = statusTimer / slideTimer;
		if (ff > 1)
			ff = 1;
		ff = 1 - ff;
		Point p = cardPlace;
		if (cardDrawn)
			p = deckPlace;
		mX -= (int) ((mX - p.x) * ff);
		mY -= (int) ((mY - p.y) * ff);

		if (statusTimer > flipTimer || !cardDrawn)
			m_gOffScr2d.drawImage(allCards[game.getHand()], mX, mY, this);
		else {
			// a card from the deck is turned over while it slides
			double seg = Math.abs(flipTimer / 2 - statusTimer)
					/ (flipTimer / 2);
			if (seg > 1)
				seg = 1;
			// seg = |flipTimer/2 − t| / (flipTimer/2), so the height factor sin(seg·π/2) is full
			// at t = 0, zero at 0.3 s and full again at 0.6 s. The back is drawn before the
			// midpoint and the face after it, squashed about the card's vertical centre.
			double ycF = Math.sin(seg * Math.PI / 2);
			if (ycF > 1)
				ycF = 1;

			int ync = (int) (mY + cardHeight / 2 - cardHeight * ycF / 2);
			int yn2 = (int) (mY + cardHeight / 2 + cardHeight * ycF / 2);
			if (statusTimer > flipTimer / 2)
				m_gOffScr2d.drawImage(allCards[game.getHand()], mX, ync, cardWidth,
						yn2 - ync, this);
			else
				m_gOffScr2d.drawImage(cardBack, mX, ync, cardWidth, yn2 - ync, this);

		}

	}

	/**
	 * Read only by canDisconnect, as the base for its 2.5× waiting threshold.
	 */
	double helloTimer = 9;

	double currentTime = System.currentTimeMillis();

	MyTimer averageTimer = new MyTimer();

	/**
	 * Takes the milliseconds since the previous frame, passes them through
	 * averageTimer.updateAverage, and hands the result to update(double). currentTime starts when
	 * the instance is built, so the first difference also covers the loading time.
	 */
	void updateApp() {
		double ticks;
		ticks = System.currentTimeMillis();

		double dif = ticks - currentTime;
		currentTime = ticks;
		ticks = averageTimer.updateAverage(dif);

		update(ticks);

	}

	void dropped() {
	};

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * A swap of two hand cards takes 0.5 s.
	 */
	double switchTime = .5f;
	double switchTimer = 0;
	int flipCard = 0;

	// **Flip**
	// clicking between two cards of the hand swaps them
	void flipClicked() {

		// Ignored while a swap is running. The hit box for the gap after slot i runs from the
		// right edge of slot i to the left edge of slot i+1 and spans the card height.
		if (switchTimer > 0)
			return;
		for (int i = 0; i < handSize - 1; i++) {
			Point p = getCardPos(i, 0);
			int sx = p.x + cardWidth;
			int sy = p.y;
			p = getCardPos(i + 1, 0);
			int ex = p.x;
			int ey = p.y + cardHeight;
			if (mouseInC(sx, sy, ex, ey)) {
				switchTimer = switchTime;
				flipCard = i;
				playSound(3);
			}
		}
	}

	/**
	 * The two entries of places change only when the timer runs out, so until then drawFlipper
	 * animates from the old order.
	 */
	void processFlipper(double ticks) {
		if (switchTimer > 0) {
			switchTimer -= ticks;
			if (switchTimer <= 0) {
				int atH = flipCard;
				int tH = places[atH];
				places[atH] = places[atH + 1];
				places[atH + 1] = tH;
			}
		}

	}

	double flipUp = 0.15;

	/**
	 * f runs from 1 down to 0. The left card moves from slot flipCard to flipCard+1, lifted by up
	 * to 0.15 card heights at the midpoint through sin(fπ). The right card moves the other way,
	 * lowered by the same amount.
	 */
	void drawFlipper() {
		if (switchTimer > 0) {
			double f = switchTimer / switchTime;
			if (f < 0)
				f = 0;
			double rat = flipUp * cardHeight * Math.sin(f * Math.PI);
			int atH = flipCard;
			int row = 0;
			Point p = getCardPos(atH, row);
			Point q = getCardPos(atH + 1, row);
			q.y -= rat;
			p.y -= rat;
			double x = (p.x - q.x) * f + q.x;
			double y = (p.y - q.y) * f + q.y;
			int drawX = (int) x;
			int drawY = (int) y;
			m_gOffScr2d.drawImage(allCards[game.getCard(player, places[atH])], drawX, drawY, this);
			p = getCardPos(atH, row);
			q = getCardPos(atH + 1, row);
			p.y += rat;
			q.y += rat;
			x = (q.x - p.x) * f + p.x;
			y = (q.y - p.y) * f + p.y;
			drawX = (int) x;
			drawY = (int) y;
			m_gOffScr2d.drawImage(allCards[game.getCard(player, places[atH + 1])], drawX, drawY, this);
		}
	}

	int loops = 1;

	// **Update*
	public void update(double ticks) {

		loops = 1;
		if (ticks > 1000 / 50.0)
			loops++;
		if (ticks > 1000 / 33.0)
			loops++;
		if (ticks > 1000 / 22.0)
			loops++;
		if (ticks > 1000 / 16.0)
			loops++;
		if (ticks > 1000 / 13.0)
			loops++;
		if (ticks > 1000 / 10.0)
			loops++;
		if (ticks > 1000 / 8.0)
			loops++;

		// From here on ticks is in seconds, the unit of every timer field.
		ticks /= 1000;

		// Counts down in every state and can go negative; readers test it with > 0 or <= 0.
		crossTimer -= ticks;

		// States are tested in a fixed order, so a state entered earlier in this tick and tested
		// later, such as deal after connecting or draw after waiting, gets its process step in the
		// same tick. A pending click is handled last, after the state update.
		if (status == statusType_connecting)
			processConnecting(ticks);

		if (status == statusType_ended)
			processEnded(ticks);
		if (status == statusType_waiting)
			processWait(ticks);
		if (status == statusType_placed)
			processPlaced(ticks);
		if (status == statusType_place)
			processPlace(ticks);
		if (status == statusType_draw)
			processDraw(ticks);
		if (status == statusType_dealt)
			processDealt(ticks);
		if (status == statusType_deal)
			processDeal(ticks);
		if (status == statusType_startup) {
			if (newGame(ticks))
				status = statusType_choose;
		}

		if (clicked)
			mouseClicked();
	}

	double dealTimer = 1.2;
	double statusTimer = 0;

	/**
	 * Enters the place state with statusTimer at 0, which starts the slide and flip in drawPlace.
	 */
	void startPlace() {
		playSound(2);
		status = statusType_place;
		statusTimer = 0;
	}

	// **StartDeal**
	int places[] = new int[handSize];
	/**
	 * places maps a screen slot to a hand index, and unplaces is its inverse.
	 */
	int unplaces[] = new int[handSize];

	/**
	 * Rebuilds the inverse from places: places {1, 0, 2, …} gives unplaces[1] = 0 and unplaces[0]
	 * = 1. Callers run it before reading unplaces, because swaps change places.
	 */
	void setUnplaces() {
		for (int i = 0; i < handSize; i++)
			unplaces[places[i]] = i;
	}

	/**
	 * Resets the slot order, stops any reshuffle slide, restores flipTimer to 0.6 (startEnded
	 * halves it), and calls game.deal with goingFirst. play only decides whether the deal sound
	 * plays.
	 */
	void startDeal(boolean play) {
		for (int i = 0; i < handSize; i++)
			places[i] = i;

		crossTimer = 0;
		if (play) {
			playSound(1);
		}
		dragCard = -1;
		status = statusType_deal;
		statusTimer = 0;
		flipTimer = .6f;
		game.deal(goingFirst);
	}

	// **processdeal**
	void processDeal(double ticks) {
		// The deal animation lasts dealTimer seconds, then the dealt state decides whose turn it
		// is.
		statusTimer += ticks;
		if (statusTimer > dealTimer)
			status = statusType_dealt;
	}

	/**
	 * pulseCard and pulseDeck are phase times in seconds, and pulseFreq is the period. At the peak
	 * phase ycF is 0.6, so each side grows by 0.6 × 0.06 = 3.6% of the card size.
	 */
	double pulseCard = 0, pulseDeck = 0, pulseFreq = 1.2f, pulseSize = 0.06f;
	double placedTime = 1.2f;

	// **Proc Placed**
	void processPlaced(double ticks) {
		// After placedTime the turn passes through startWait.
		statusTimer += ticks;
		if (statusTimer > placedTime) {
			startWait();
		}

	}

	// **Start End**
	int waitStatus_waitOff = 0;
	int waitStatus_off = 1;
	int waitStatus_waitOn = 2;
	int waitStatus_on = 3;
	int waitstat;
	double waitTimer = 0;
	boolean wonGame;
	int flipPlace = 0;
	double flipDelay = 1;
	double pushTimer = 0;
	double pushMax = 1;

	/**
	 * Advances flipPlace by one every flipDelay seconds, playing a sound for the first handSize
	 * steps as the opponent's cards turn over. pushTimer drives the winning cards' slide.
	 * endings[1] is polled from game.getOpponent until it returns a non-null value.
	 */
	void processEnded(double ticks) {
		pushTimer += ticks;

		statusTimer += ticks;
		if (endings[1] == null) {
			endings[1] = game.getOpponent(ticks);
		}
		if (statusTimer > flipDelay) {
			statusTimer = 0;
			flipPlace += 1;
			if (flipPlace <= handSize)
				playSound(2);
		}

	}

	/**
	 * With the defaults flipTimer becomes 0.3 and flipDelay 0.35 s per card.
	 */
	void startEnded() {
		pushTimer = 0;
		flipTimer = flipTimer / 2;
		flipDelay = flipTimer + .05f;
		flipPlace = 0;
		statusTimer = 0;
		status = statusType_ended;
	}

	/**
	 * endings[0] holds this player's result line and endings[1] the opponent's.
	 */
	String[] endings = new String[2];

	// **Proc Wait**
	void startWait() {

		// Runs after the placed animation. The win check comes before the held card is discarded,
		// and a win ends the game instead of handing over the turn. Otherwise the held card is
		// discarded, an empty deck is reshuffled during the crossTimer slide, and the opponent's
		// turn starts in the waitOff phase.
		if (game.gameWon(player, answers, cardColumns)) {

			String win = nameEntry + " won";
			endings[0] = win;
			endings[1] = null;
			game.sendName(win);
			startEnded();
			logger.logMessage("WON!");
			playSound(6);
			wonGame = true;
			game.discard(game.getHand());
			return;
		}

		game.discard(game.getHand());
		if (game.deckLeft() < 1) {
			crossTimer = crossTime;
			game.reshuffle();
			playSound(1);
		} else {
			if (cardPlaceNum > -1)
				playSound(4);
		}
		statusTimer = 0;
		status = statusType_waiting;
		waitstat = waitStatus_waitOff;
		waitTimer = 0;
	}

	/**
	 * Enters waiting without discarding anything, for when the opponent moves first.
	 */
	void startWaitFirst() {
		statusTimer = 0;
		status = statusType_waiting;
		waitstat = waitStatus_waitOff;
		waitTimer = 0;
	}

	String serverName = "http://rummy.example/";

	/**
	 * Replaces the default server name with Server.getName; initApp calls it before the loop
	 * starts.
	 */
	void getServer() {
		serverName = Server.getName(RummyClient.this);
	}

	/**
	 * Plays the opponent's turn in four phases. waitOff polls game.opponentOff until it reports a
	 * source (0 for the deck, otherwise the discard pile) while no reshuffle is sliding, and then
	 * takes that card. off shows the travel for offTimer seconds. waitOn polls game.opponentOn for
	 * a target and swaps the card into the opponent's hand when the index lies inside it. on shows
	 * the arrival, then discards game.getHand() and returns the turn through startDraw.
	 */
	void processWait(double ticks) {
		processFlipper(ticks);

		statusTimer += ticks;
		waitTimer += ticks;
		if (waitstat == waitStatus_off) {
			if (waitTimer > offTimer) {
				waitTimer = 0;
				waitstat = waitStatus_waitOn;
			}
			return;
		}
		if (waitstat == waitStatus_on) {
			if (waitTimer > offTimer) {
				playSound(4);
				waitTimer = 0;
				waitstat = waitStatus_waitOn;
				game.discard(game.getHand());
				startDraw();
			}
			return;
		}

		if (waitstat == waitStatus_waitOff) {
			int type = game.opponentOff(cardColumns);
			if (type > -1 && crossTimer <= 0) {
				waitTimer = 0;
				waitstat = waitStatus_off;
				cardOffType = type;
				if (type == 0)
					game.draw();
				else
					game.unDiscard();
				playSound(2);
			}

		}

		if (waitstat == waitStatus_waitOn) {
			int where;
			where = game.opponentOn(cardColumns);
			if (where > -1) {
				waitTimer = 0;
				waitstat = waitStatus_on;
				cardOffType = 1;
				if (where < handSize) {
					game.swap(dealer, where);
				}
			}
		}
	}

	// **Place**
	void processPlace(double ticks) {
		// The pulse of the pile the card came from stops at once, and the other pulse runs out.
		// Its phase wraps into one period and moves to the nearer rest point: up to the end of the
		// period from the second half, down to 0 otherwise. With period 1.2, a phase of 0.8 climbs
		// to 1.2 and wraps to 0, while 0.3 falls to 0.
		processFlipper(ticks);
		statusTimer += ticks;
		if (cardDrawn)
			pulseDeck = 0;
		else
			pulseCard = 0;
		if (pulseCard > 0) {
			pulseCard = pulseCard % pulseFreq;
			if (pulseCard >= pulseFreq / 2)
				pulseCard += ticks;
			else
				pulseCard -= ticks;
		}
		if (pulseDeck > 0) {
			pulseDeck = pulseDeck % pulseFreq;
			if (pulseDeck >= pulseFreq / 2)
				pulseDeck += ticks;
			else
				pulseDeck -= ticks;
		}
	}

	// **ProcDraw**
	void processDraw(double ticks) {
		// Hovering over the discard pile or the deck advances its pulse phase and selects it; the
		// deck is tested second, so it wins when both match. A change of selection resets
		// statusTimer, and pulses that are not hovered run out as in processPlace.
		processFlipper(ticks);
		int sel = select;
		select = sel_none;
		if (mouseInCard(cardPlace.x, cardPlace.y)) {
			pulseCard += ticks;
			select = sel_card;
		}
		if (mouseInCard(deckPlace.x, deckPlace.y)) {
			select = sel_deck;
			pulseDeck += ticks;
		}

		if (select != sel)
			statusTimer = 0;

		if (select != sel_card && pulseCard > 0) {
			pulseCard = pulseCard % pulseFreq;
			if (pulseCard >= pulseFreq / 2)
				pulseCard += ticks;
			else
				pulseCard -= ticks;
		}
		if (select != sel_deck && pulseDeck > 0) {
			pulseDeck = pulseDeck % pulseFreq;
			if (pulseDeck >= pulseFreq / 2)
				pulseDeck += ticks;
			else
				pulseDeck -= ticks;
		}
	}

	// **Proc Dealt**
	void processDealt(double ticks) {
		// The client that goes first starts drawing; otherwise it waits for the opponent.
		if (goingFirst) {
			startDraw();
		} else
			startWaitFirst();
	}

	// **Start Draw**
	void startDraw() {
		// Starts this client's turn unless the opponent (dealer) already holds a winning hand, in
		// which case the game ends as lost. An empty deck is first reshuffled with the slide
		// animation.
		if (game.gameWon(dealer, answers, cardColumns)) {

			String lose = nameEntry + " lost";
			endings[1] = null;
			endings[0] = lose;
			game.sendName(lose);
			wonGame = false;
			startEnded();
			playSound(5);
			logger.logMessage("LOST!");
			return;
		}
		dragCard = -1;
		status = statusType_draw;
		statusTimer = 0;
		if (game.deckLeft() < 1) {
			crossTimer = crossTime;
			game.reshuffle();
			playSound(1);
		}
	}

	/**
	 * Codes for select, the pile the mouse is hovering over in the draw state.
	 */
	int sel_none = 1;
	int sel_deck = 2;
	int sel_card = 3;
	int select = sel_none;

	// **Mouse Control **//
	private Point mouseLocation = new Point();
	/**
	 * Both points are in logical coordinates; mouseLocation follows hovering and dragging, while
	 * mouseDLocation changes only on a press.
	 */
	private Point mouseDLocation = new Point(); // Click

	/**
	 * Inclusive rectangle test on the hover position; mouseInC does the same test on the press
	 * position.
	 */
	boolean mouseIn(int x1, int y1, int x2, int y2) {
		if (mouseLocation.x < x1)
			return false;
		if (mouseLocation.x > x2)
			return false;
		if (mouseLocation.y < y1)
			return false;
		if (mouseLocation.y > y2)
			return false;

		return true;
	}

	boolean mouseInCard(int x, int y) {
		return mouseIn(x, y, x + cardWidth, y + cardHeight);
	}

	boolean mouseInC(int x1, int y1, int x2, int y2) {
		if (mouseDLocation.x < x1)
			return false;
		if (mouseDLocation.x > x2)
			return false;
		if (mouseDLocation.y < y1)
			return false;
		if (mouseDLocation.y > y2)
			return false;

		return true;
	}

	boolean mouseInCardC(int x, int y) {
		return mouseInC(x, y, x + cardWidth, y + cardHeight);
	}

	/**
	 * Only records the press; the loop thread handles it at the end of the next update.
	 */
	public void mousePressed(MouseEvent e) {
		mouseDLocation.x = e.getX() * APPWIDTH / REALAPPWIDTH;
		mouseDLocation.y = e.getY() * APPHEIGHT / REALAPPHEIGHT;
		clicked = true;
	}

	/**
	 * Retries every 310 ms until loadImage succeeds, so a resource that never loads blocks the
	 * caller.
	 */
	public Image loadImageSync(String f) {
		Image image = null;
		while ((image = loadImage(f)) == null)
			try {
				Thread.sleep(310);
			} catch (InterruptedException ex) {
			}
		return image;
	}

	/**
	 * Reads the whole resource into a byte array and decodes it with the default Toolkit; wrapping
	 * it in an ImageIcon waits for loading. Any exception gives null.
	 */
	public Image loadImage(String f) {
		Image image = null;

		try {
			InputStream in = getClass().getResourceAsStream(f);
			InputStream bin = new BufferedInputStream(in);
			byte buf[] = bin.readAllBytes();
			bin.close();

			Toolkit tk = Toolkit.getDefaultToolkit();
			image = tk.createImage(buf);
		} catch (Exception e) {

		}
		if (image != null)
			return new ImageIcon(image).getImage();
		else
			return null;
	}

	boolean initApp() {
		getServer();
		return true;
	}

	float max(float a, float b) {
		if (a > b)
			return a;
		return b;
	}

	void drawCursor() {
	}

	void aimClicked(int xx, int yy) {

	}

	void setupClicked(int xx, int yy) {
	}

	Color boxCol = new Color(200, 180, 50);
	Color edgeCol = new Color(150, 130, 30);

	String textIn = "";

	int status;

	String nameEntry = "test";

	Point deckPlace;
	Point cardPlace;

	int topCard = 0;

	double stackOffset = 2;

	void drawHands() {
		drawHands(-1);
	}

	/**
	 * Computed once at construction from the initial cardHeight: 197 / 6 = 32 in integer
	 * arithmetic.
	 */
	double moveWinners = cardHeight / 6;

	/**
	 * winList holds three hand indices from game.getWinners. On a loss the opponent's matching
	 * cards slide down by moveWinners over pushMax seconds; on a win the player's matching cards,
	 * looked up through places, slide up. Opponent cards left of flipPlace show their faces, the
	 * one at flipPlace is mid-turn with the same squash as drawPlace, and the rest show backs.
	 */
	void drawHandsEnd() {
		int[] winList = game.getWinners();

		double f = pushTimer / pushMax;
		if (f > 1)
			f = 1;

		for (int i = 0; i < handSize; i++) {
			Point p = getCardPos(i, 1);
			int cy = p.y;

			if (!wonGame
					&& (i == winList[0] || i == winList[1] || i == winList[2])) {
				cy += moveWinners * f;
			}

			// the opponent's cards are turned over one by one
			if (i > flipPlace) {
				m_gOffScr2d.drawImage(cardBack, p.x, cy, this);
			}
			if (i < flipPlace) {
				m_gOffScr2d.drawImage(allCards[game.getCard(dealer, i)], p.x, cy, this);
			}
			if (i == flipPlace) {
				double seg = Math.abs(flipTimer / 2 - statusTimer)
						/ (flipTimer / 2);
				if (seg > 1)
					seg = 1;
				double ycF = Math.sin(seg * Math.PI / 2);
				if (ycF > 1)
					ycF = 1;

				int ync = (int) (cy + cardHeight / 2 - cardHeight * ycF / 2);
				int yn2 = (int) (cy + cardHeight / 2 + cardHeight * ycF / 2);
				if (statusTimer > flipTimer / 2)
					m_gOffScr2d.drawImage(allCards[game.getCard(dealer, i)], p.x, ync,
							cardWidth, yn2 - ync, this);
				else
					m_gOffScr2d.drawImage(cardBack, p.x, ync, cardWidth, yn2 - ync,
							this);

			}

			p = getCardPos(i, 0);
			cy = p.y;

			setUnplaces();

			int atH = places[i];
			if (wonGame
					&& (atH == winList[0] || atH == winList[1] || atH == winList[2])) {
				cy -= moveWinners * f;
			}

			m_gOffScr2d.drawImage(allCards[game.getCard(player, atH)], p.x, cy,
					this);

		}
	}

	/**
	 * Draws the opponent's hand as backs and the player's hand in slot order from places. It
	 * leaves out the two slots being swapped and any card whose number equals skip; drawHands()
	 * passes −1.
	 */
	void drawHands(int skip) {

		for (int i = 0; i < handSize; i++) {
			Point p = getCardPos(i, 1);
			m_gOffScr2d.drawImage(cardBack, p.x, p.y, this);

			p = getCardPos(i, 0);
			if (switchTimer > 0 && i >= flipCard && i <= flipCard + 1)
				continue;
			int atH = places[i];
			if (game.getCard(player, atH) == skip)
				continue;
			m_gOffScr2d.drawImage(allCards[game.getCard(player, atH)], p.x, p.y,
					this);

		}
	}

	/**
	 * The reshuffle slide time left, out of crossTime = 0.4 s; while it is positive, drawing from
	 * the deck is blocked.
	 */
	double crossTimer = 0;
	double crossTime = 0.4;

	// DRAW DECK
	void drawDeck() {
		// Draws up to six backs, each stackOffset pixels right of the one before. While crossTimer
		// runs, the stack is shifted toward the discard pile by crossTimer / crossTime of the
		// distance, so it slides back to the deck as the timer falls. The top card is redrawn
		// enlarged by the pulse: for a 124-wide card at peak phase it grows by 124 × 0.6 × 0.06 ≈
		// 4 pixels on each side.
		int cy = deckPlace.y;
		int cx2 = deckPlace.x;
		if (crossTimer > 0) {
			cx2 += (int) ((cardPlace.x - deckPlace.x) * (crossTimer / crossTime));
		}
		int stackSize = Math.min(6, game.deckLeft());
		for (int i = 0; i < stackSize; i++) {
			m_gOffScr2d.drawImage(cardBack, (int) (cx2 + i * stackOffset), cy, this);
		}

		// top card pulses in size
		double seg = Math.abs(pulseDeck % pulseFreq - (pulseFreq / 2));
		double ycF = pulseFreq / 2 - seg;

		int topX = (int) (cx2 + ((stackSize - 1) * stackOffset));
		double growX = cardWidth * ycF * pulseSize;
		double growY = cardHeight * ycF * pulseSize;
		if (game.deckLeft() > 0)
			m_gOffScr2d.drawImage(cardBack, (int) (topX - growX), (int) (cy - growY),
					(int) (cardWidth + growX + growX), (int) (cardHeight + growY + growY), this);

	}

	/**
	 * Draws up to maxDiscards + 1 cards in game.getDiscard order, then redraws game.getTop() over
	 * the last one, enlarged by the pulse. With play false the pulse stays at zero.
	 */
	void drawDiscards(boolean play) {

		double seg = Math.abs(pulseCard % pulseFreq - (pulseFreq / 2));
		double ycF = pulseFreq / 2 - seg;

		if (!play)
			ycF = 0;

		double growX = cardWidth * ycF * pulseSize;
		double growY = cardHeight * ycF * pulseSize;

		int cx2 = cardPlace.x;
		int cy = cardPlace.y;

		int stackSize = Math.min(maxDiscards + 1, game.numDiscards());
		for (int i = 0; i < stackSize; i++) {
			m_gOffScr2d.drawImage(allCards[game.getDiscard(i)], (int) (cx2 + i
					* stackOffset), cy, this);
		}

		Point p = getCardPlace();

		int atX = p.x;
		int atY = p.y;

		atX = (int) (cardPlace.x + (stackSize - 1) * stackOffset);

		if (game.numDiscards() > 0)
			m_gOffScr2d.drawImage(allCards[game.getTop()], (int) (atX - growX),
					(int) (atY - growY), (int) (cardWidth + growX + growX),
					(int) (cardHeight + growY + growY), this);
	}

	/**
	 * Set by drawEnded on each frame before drawEnd reads it.
	 */
	String endMessage;
}
