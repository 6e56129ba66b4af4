/*
 * Checks Game's one-player logic on a deck of ROWS*MOD cards, where card row*MOD+column stands for
 * one cell of a verb grid whose column 0 is the verb itself. Tests put hands straight into hand1,
 * call gameWon with the grid of texts, and replay the computer's turns through opponentOff,
 * opponentOn, swap and discard, checking that no card is lost or doubled.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

// The one-player game's rules, with the deck, grid and mod that RummyClient gives Game.
public class GameTest {

	/**
	 * MOD is the number of cards per verb: its column-0 card plus one card for each form column.
	 */
	static final int ROWS = 8, MOD = Main.maxColumns + 1;

	// column 0 holds the verb, as RummyClient.getData builds answers
	static String[][] grid() {
		String[][] grid = new String[ROWS][MOD];
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < MOD; c++)
				grid[r][c] = "v" + r + "f" + c;
		return grid;
	}

	static int card(int row, int column) {
		// card(3, 2) is 3*MOD+2, so dividing by MOD gives back the row and the remainder gives the
		// column.
		return row * MOD + column;
	}

	static Game game(int... hand) {
		Game game = new Game(ROWS * MOD, "", null, true);
		// The given cards replace the hand in order, and getWinners reports positions in this
		// order.
		game.hand1 = hand;
		return game;
	}

	@Test
	void aSetOfThreeAndARunOfFourWin() {
		String[][] grid = grid();
		Game game = game(card(3, 2), card(0, 6), card(3, 3), card(1, 6), card(3, 1), card(2, 6), card(3, 4));
		// Row 3, columns 1 to 4, is the run and column 6 of rows 0 to 2 is the set, at hand
		// positions 1, 3 and 5.
		assertTrue(game.gameWon(0, grid, MOD));
		assertArrayEquals(new int[] { 1, 3, 5 }, game.getWinners());

		// four of one form and three neighbouring forms of one verb win too
		assertTrue(game(card(0, 5), card(2, 5), card(4, 5), card(7, 5), card(6, 0), card(6, 1), card(6, 2))
				.gameWon(0, grid, MOD));
		// a gap in the run, or a set that mixes forms, does not win
		assertFalse(game(card(3, 1), card(3, 2), card(3, 3), card(3, 5), card(0, 4), card(1, 4), card(6, 4))
				.gameWon(0, grid, MOD));
		assertFalse(game(card(3, 1), card(3, 2), card(3, 3), card(3, 4), card(0, 4), card(1, 4), card(6, 3))
				.gameWon(0, grid, MOD));
		// a run across two verbs does not win
		assertFalse(game(card(3, 1), card(3, 2), card(4, 3), card(4, 4), card(0, 6), card(1, 6), card(2, 6))
				.gameWon(0, grid, MOD));
	}

	@Test
	void cardsWithTheSameTextCountAsEachOther() {
		String[][] grid = grid();
		Game gap = game(card(3, 1), card(3, 2), card(3, 5), card(3, 4), card(0, 6), card(1, 6), card(2, 6));
		assertFalse(gap.gameWon(0, grid, MOD));
		// Giving cell (3,5) the text of (3,3) fills the gap, so gameWon compares texts, not card
		// numbers.
		grid[3][5] = grid[3][3];
		assertTrue(gap.gameWon(0, grid, MOD));
	}

	@Test
	void reshuffleTurnsTheDiscardsIntoTheDeckKeepingTheTopCard() {
		Game game = game();
		while (game.deckLeft() > 0)
			game.discard(game.deck.nextCard());
		int top = game.getTop();
		game.reshuffle();
		assertEquals(1, game.numDiscards());
		assertEquals(top, game.getTop());
		assertEquals(ROWS * MOD - 1, game.deckLeft());
		Set<Integer> deck = new HashSet<>();
		while (game.deckLeft() > 0)
			deck.add(game.deck.nextCard());
		assertEquals(ROWS * MOD - 1, deck.size());
		assertFalse(deck.contains(top));
	}

	@Test
	void theComputerMakesMovesTheGameCanPlay() {
		Game game = new Game(ROWS * MOD, "", null, true);
		game.deal(true);
		int inPlay = cardsInPlay(game).size();
		String[][] grid = grid();
		// as RummyClient.processWait and startWait play the computer's turns
		for (int turn = 0; turn < 300 && !game.gameWon(1, grid, MOD); turn++) {
			// Both calls are polled until they give a non-negative answer. For opponentOff, 0
			// means draw from the deck and 1 means take the discard. For opponentOn, a position
			// below handSize swaps that slot and handSize+1 skips the swap.
			int type = -1, where = -1;
			while (type < 0)
				type = game.opponentOff(MOD);
			assertTrue(type == 0 || type == 1);
			if (type == 0)
				game.draw();
			else
				game.unDiscard();
			while (where < 0)
				where = game.opponentOn(MOD);
			assertTrue(where < game.handSize || where == game.handSize + 1);
			if (where < game.handSize)
				game.swap(1, where);
			game.discard(game.getHand());
			if (game.deckLeft() < 1)
				game.reshuffle();
			// The number of distinct cards across both hands, the discards and the undrawn deck
			// must stay the same on every turn.
			assertEquals(inPlay, cardsInPlay(game).size());
		}
	}

	// as when the classes and their art come over the network, the art arrives in parts
	@Test
	void imagesLoadWholeFromAStreamThatArrivesInParts() throws Exception {
		ClassLoader parent = GameTest.class.getClassLoader();
		// This loader defines RummyClient and Main from their own class bytes and leaves every
		// other class to the parent.
		ClassLoader network = new ClassLoader(parent) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("RummyClient") && !name.equals("Main"))
					return super.loadClass(name, resolve);
				try (InputStream code = parent.getResourceAsStream(name + ".class")) {
					byte[] bytes = code.readAllBytes();
					return defineClass(name, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(parent.getResourceAsStream(name)) {
					public int available() throws IOException {
						// Capping available() at 64 bytes makes the data look as if it arrives in
						// parts, and a width of 140 shows the whole image was still read.
						return Math.min(64, super.available());
					}
				};
			}
		};
		for (String program : new String[] { "RummyClient", "Main" }) {
			Class<?> loaded = network.loadClass(program);
			// Reflection is needed because the classes defined here differ from the test's own
			// Main and RummyClient, so casting to them would fail.
			Object instance = loaded.getConstructor().newInstance();
			Image card = (Image) loaded.getMethod("loadImage", String.class).invoke(instance, "/files/card0.png");
			assertEquals(140, card.getWidth(null), program);
		}
	}

	static Set<Integer> cardsInPlay(Game game) {
		Set<Integer> cards = new HashSet<>();
		for (int i = 0; i < game.handSize; i++) {
			cards.add(game.getCard(0, i));
			cards.add(game.getCard(1, i));
		}
		for (int i = 0; i < game.numDiscards(); i++)
			cards.add(game.getDiscard(i));
		// Cards before deck.draw have already been dealt or drawn, so only the rest count as still
		// in the deck.
		for (int i = game.deck.draw; i < game.deck.getSize(); i++)
			cards.add(game.deck.getCard(i));
		return cards;
	}
}
