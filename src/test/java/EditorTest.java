/*
 * Drives Main with no user: startEditor points user.home at a temp folder and runs init and start.
 * Tests then fill Main's fields, press its buttons with doClick and read the rows back through
 * row. doClick runs the listeners on the calling thread, so each assertion can follow its click
 * directly. Saved defaults land in the temp folder, where a later startEditor can read them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The editor's offline jobs, through Main as its main() builds it (run under Xvfb).
public class EditorTest {

	/**
	 * JUnit gives each test its own empty folder, so defaults saved in one test never reach
	 * another.
	 */
	@TempDir
	Path home;

	static Main startEditor(Path home) {
		// Set before new Main, so construction, init and start all see the temp folder as home.
		System.setProperty("user.home", home.toString());
		Main main = new Main();
		main.init();
		main.start();
		return main;
	}

	static Path writeRules(Path dir) throws Exception {
		// The blocks, in order, are three header lines (the third later shows in accentsText), six
		// pronouns, aller with its six forms, and _er with six endings. For example, parler drops
		// er to parl and takes ons after nous, giving nous parlons.
		Path rules = dir.resolve("french" + Main.ruleExtension);
		Files.writeString(rules, String.join("\n", "yes", "yes", "éè",
				"je", "tu", "il", "nous", "vous", "ils",
				"aller", "vais", "vas", "va", "allons", "allez", "vont",
				"_er", "e", "es", "e", "ons", "ez", "ent") + "\n");
		return rules;
	}

	static String row(Main main, int r) {
		// A verb with only its first cell filled reads finir|je finis||||| because each of the
		// maxColumns cells adds a bar.
		StringBuilder s = new StringBuilder(main.verbText[r].getText());
		for (int c = 0; c < Main.maxColumns; c++)
			s.append('|').append(main.gridText[r][c].getText());
		return s.toString();
	}

	static void setVerbs(Main main, String... verbs) {
		for (int r = 0; r < Main.maxRows; r++)
			main.verbText[r].setText(r < verbs.length ? verbs[r] : "");
	}

	@Test
	void applyRulesConjugatesEachVerbFromTheRulesFile() throws Exception {
		Main main = startEditor(home);
		setVerbs(main, "parler", "aimer", "aller", "finir");
		main.gridText[3][0].setText("je finis");
		main.rulesFile = writeRules(home).toString();
		main.ruleButton.doClick();

		assertEquals("parler|je parle|tu parles|il parle|nous parlons|vous parlez|ils parlent", row(main, 0));
		assertEquals("aimer|j'aime|tu aimes|il aime|nous aimons|vous aimez|ils aiment", row(main, 1));
		assertEquals("aller|je vais|tu vas|il va|nous allons|vous allez|ils vont", row(main, 2));
		// finir matches neither aller nor _er, so its row keeps the typed cell and the other cells
		// stay empty.
		assertEquals("finir|je finis|||||", row(main, 3));
		assertEquals("éè", main.accentsText.getText());

		// With pronouns off, the elided j' is dropped too, leaving only the bare forms.
		main.disablePronouns.setSelected(true);
		main.ruleButton.doClick();
		assertEquals("aimer|aime|aimes|aime|aimons|aimez|aiment", row(main, 1));
	}

	@Test
	void rulesEditorSavesAFileThatAppliesToTheSameGrid() throws Exception {
		Main main = startEditor(home);
		setVerbs(main, "parler", "aimer", "aller");
		main.rulesFile = writeRules(home).toString();
		main.ruleButton.doClick();
		String[] expected = { row(main, 0), row(main, 1), row(main, 2) };

		main.ruleEditButton.doClick();
		Path copy = home.resolve("copy" + Main.ruleExtension);
		// The copy saved from the rule editor must rebuild the same three rows as the file it was
		// opened from.
		main.ruleStuff.saveFile(new FileOutputStream(copy.toFile()));
		main.allButton.doClick();
		setVerbs(main, "parler", "aimer", "aller");
		main.rulesFile = copy.toString();
		main.ruleButton.doClick();
		assertEquals(expected[0], row(main, 0));
		assertEquals(expected[1], row(main, 1));
		assertEquals(expected[2], row(main, 2));

		main.ruleStuff.resetButton.doClick();
		main.ruleStuff.saveFile(new FileOutputStream(copy.toFile()));
		assertEquals(9, Files.readAllLines(copy).size());
	}

	@Test
	void savedWordFileLoadsBackAndIsKeptForTheNextStart() throws Exception {
		Main main = startEditor(home);
		setVerbs(main, "hablar", "comer");
		main.gridText[0][0].setText("yo hablo");
		main.gridText[1][5].setText("ellos comen");
		main.pronounText[1].setText("tú");
		main.wonTextEntry.setText("¡Bien!");
		main.lostTextEntry.setText("Otra vez");
		String[] expected = { row(main, 0), row(main, 1) };

		Path words = home.resolve("words" + Main.RummyExtension);
		// The writer and FileReader both use the platform charset, so the accented text comes back
		// unchanged.
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(words.toFile()));
		main.sendData(out, 1);
		out.close();
		// The loop below also starts a fresh editor on this home, and it must show the same words
		// and messages.
		main.saveDefaults();
		main.allButton.doClick();
		main.wonTextEntry.setText("");
		main.loadFile(new BufferedReader(new FileReader(words.toFile())));

		for (Main m : new Main[] { main, startEditor(home) }) {
			assertEquals(expected[0], row(m, 0));
			assertEquals(expected[1], row(m, 1));
			assertEquals("tú", m.pronounText[1].getText());
			assertEquals("¡Bien!", m.wonTextEntry.getText());
			assertEquals("Otra vez", m.lostTextEntry.getText());
		}
	}

	@Test
	void clearButtonsEmptyARowOrTheWholeGrid() {
		Main main = startEditor(home);
		setVerbs(main, "hablar", "comer");
		main.gridText[0][0].setText("hablo");
		main.gridText[1][0].setText("como");
		// verbButton[1] clears only row 1, including its verb, and leaves row 0 as it was.
		main.verbButton[1].doClick();
		assertEquals("hablar|hablo|||||", row(main, 0));
		assertEquals("||||||", row(main, 1));

		main.allButton.doClick();
		assertEquals("||||||", row(main, 0));
	}

	@Test
	void cardSheetsAreWrittenForPortraitAndLandscape() throws Exception {
		Main main = startEditor(home);
		main.progress = new JLabel();
		main.waitDialog = new Dialog((Frame) null);
		// The argument is a path prefix: home/portrait yields home/portrait_1.png,
		// home/portrait_back_1.png and so on.
		main.makePictures(home.resolve("portrait").toString());
		main.landscapeButton.setSelected(true);
		// Sheets from both runs are checked against the one current paperWidth, so switching
		// orientation must not change the sheet width.
		main.makePictures(home.resolve("landscape").toString());

		// 8 verbs of 7 cards, 6 across: two portrait pages, or one landscape page
		for (String page : new String[] { "portrait_1", "portrait_2", "portrait_back_1", "portrait_back_2",
				"landscape_1", "landscape_back_1" })
			assertEquals(main.paperWidth, ImageIO.read(home.resolve(page + ".png").toFile()).getWidth());
		assertFalse(Files.exists(home.resolve("portrait_3.png")));
		assertFalse(Files.exists(home.resolve("landscape_2.png")));
	}
}
