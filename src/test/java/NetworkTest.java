/*
 * Runs the editor, client and two-player jobs against one GameServer shared by the whole class.
 * startServer binds it to a free port and sets http.proxyHost and http.proxyPort, so this JVM's
 * HTTP requests to any host reach it. Its games and logs therefore pile up across tests, and each
 * test reads back its own game number. Because the work runs on other threads, tests poll with
 * waitFor, and they drive clients with mouse events given in logical coordinates.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The jobs that go through the game server, with its stand-in on a free loopback port as the proxy.
public class NetworkTest {

	static GameServer server;

	@TempDir
	Path home;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reads back.
		server = new GameServer(0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getPort());
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms and fails after 300 tries, which is about 30 seconds.
		for (int tries = 0; !done.getAsBoolean(); tries++) {
			assertTrue(tries < 300, "timed out");
			Thread.sleep(100);
		}
	}

	static Main editorWithGame(Path home) {
		Main main = EditorTest.startEditor(home);
		for (int r = 0; r < Main.maxRows; r++) {
			main.verbText[r].setText("verbé" + r);
			for (int c = 0; c < Main.maxColumns; c++)
				main.gridText[r][c].setText("forme " + r + c);
		}
		main.wonTextEntry.setText("¡Ganaste!");
		// startServer leaves the new game's number in info and in launchEntry, as the first test
		// asserts.
		main.startServer();
		return main;
	}

	static RummyClient clientFor(String number) {
		// Looks among the open frames for a client that has loaded the given game number, and
		// gives null if none is found.
		for (Frame frame : Frame.getFrames())
			for (Component c : frame.getComponents())
				if (c instanceof RummyClient && ((RummyClient) c).fileNumber.equals(number))
					return (RummyClient) c;
		return null;
	}

	static void click(RummyClient client, int x, int y) {
		// Scales logical coordinates to real pixels, multiplying before dividing to keep integer
		// precision, and dispatchEvent delivers the press on this thread.
		client.dispatchEvent(new MouseEvent(client, MouseEvent.MOUSE_PRESSED, 0, 0,
				x * client.REALAPPWIDTH / client.APPWIDTH, y * client.REALAPPHEIGHT / client.APPHEIGHT, 1, false));
	}

	static void close(RummyClient client) {
		client.stop();
		client.frame.dispose();
	}

	@Test
	void startAGameAndOpenAClientThatLoadsItsWords() throws Exception {
		Main main = editorWithGame(home);
		String number = main.info.getText();
		assertTrue(number.matches("\\d+"), number);
		assertEquals(number, main.launchEntry.getText());

		main.clientButton.doClick();
		RummyClient client = clientFor(number);
		waitFor(client::checkActive);
		for (int r = 0; r < Main.maxRows; r++) {
			assertEquals("verbé" + r, client.answers[r][0]);
			for (int c = 0; c < Main.maxColumns; c++)
				assertEquals("forme " + r + c, client.answers[r][c + 1]);
		}
		assertEquals("¡Ganaste!", client.wonText);
		assertEquals(main.lostTextEntry.getText(), client.lostText);

		// the client's start reaches the game's live log, and its player the filter box
		waitFor(() -> main.logData.getText().equals("(1) test: Rummy START!\n"));
		assertEquals("(1) test", main.filterBox.getItemAt(main.filterBox.getItemCount() - 1));
		close(client);
	}

	@Test
	void viewResultsShowsTheLogFilteredUntilReturnToEditor() throws Exception {
		Main main = editorWithGame(home);
		String number = main.info.getText();
		main.stopServerButton.doClick();
		// After stopServerButton, a Logger writes two lines that resume must then read back from
		// the server.
		Logger logger = new Logger(number, "ana", Server.getName(null));
		logger.logMessage("Rummy START!");
		logger.logMessage("WON!");

		main.launchEntry.setText(number);
		main.resumeButton.doClick();
		waitFor(() -> main.logData.getText().equals("(1) ana: Rummy START!\n(1) ana: WON!\n"));
		assertEquals(number, main.info.getText());
		assertEquals("(1) ana", main.filterBox.getItemAt(main.filterBox.getItemCount() - 1));

		// The filter won matches WON!, so matching ignores case, and postActionEvent runs the
		// field's listeners as Enter would.
		main.filterText.setText("won");
		main.filterText.postActionEvent();
		assertEquals("(1) ana: WON!\n", main.logData.getText());

		// the reader switched to another game's log shows that log alone
		new Logger("other" + number, "bob", Server.getName(null)).logMessage("Rummy START!");
		waitFor(() -> server.logs.containsKey("other" + number));
		// The filter is cleared first, or the switched log would still be filtered by won.
		main.filterText.setText("");
		main.logReader.changeFileName("other" + number);
		assertEquals("(1) bob: Rummy START!\n", main.logData.getText());

		NewLogReader reader = main.logReader;
		main.stopServerButton.doClick();
		assertNull(main.logReader);
		// stopServerButton drops the reader, and the reader's thread must end within five seconds.
		reader.join(5000);
		assertFalse(reader.isAlive());
	}

	// in a page, the client takes its game and name from the page's address, and runs again after the page is left
	@Test
	void anEmbeddedClientPlaysThePagesGameAndRunsAgainAfterStop() throws Exception {
		String number = editorWithGame(home).info.getText();
		URL page = new URL("http://school.example/start/RummyClient.html?name=ana&number=" + number);
		// args is static and the last test sets it, so it is cleared here to make the client take
		// its name and number from the page address.
		RummyClient.args = null;
		RummyClient client = new RummyClient();
		client.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		Frame frame = new Frame();
		frame.add(client);
		frame.setSize(900, 700);
		frame.setVisible(true);
		client.init();
		client.start();
		waitFor(() -> client.status == client.statusType_choose);
		assertEquals("verbé0", client.answers[0][0]);
		waitFor(() -> server.logs.get(number).toString().contains("$ana: Rummy START!\n"));

		client.stop();
		// After stop and start, a click left of centre at mid height must still move the client on
		// to the draw status.
		client.start();
		int width = client.onePlayer.getWidth();
		click(client, (client.APPWIDTH - width) / 2 - width / 2, client.APPHEIGHT / 2);
		waitFor(() -> client.status == client.statusType_draw);
		client.stop();
		frame.dispose();
	}

	@Test
	void twoPlayersPairUpAndExchangeTheDeckMovesAndNames() throws Exception {
		Game first = new Game(56, "pair", null, false);
		Game second = new Game(56, "pair", null, false);
		// Both games are polled in turn on this thread until each reports its paired status.
		waitFor(() -> {
			first.processConnection(0.1);
			second.processConnection(0.1);
			return first.connectStatus() == 11 && second.connectStatus() == 12;
		});
		// Paired games share one deck order, and dealing with true on one side and false on the
		// other makes the first player's hand1 the second player's hand2.
		for (int i = 0; i < 56; i++)
			assertEquals(first.deck.getCard(i), second.deck.getCard(i));
		first.deal(true);
		second.deal(false);
		assertArrayEquals(first.hand1, second.hand2);

		// One-element arrays let the lambdas store the received value, since captured locals must
		// be effectively final; getMove and getOpponent give a negative move or null until
		// something arrives.
		int[] move = { -1 };
		first.sendMove(5);
		waitFor(() -> (move[0] = second.getMove(0.1)) >= 0);
		assertEquals(5, move[0]);

		String[] name = { null };
		second.sendName("bob won");
		waitFor(() -> (name[0] = first.getOpponent(0.1)) != null);
		assertEquals("bob won", name[0]);
	}

	@Test
	void disconnectWhileWaitingForAPartnerPlaysOnAgainstTheComputer() throws Exception {
		String number = editorWithGame(home).info.getText();
		RummyClient.args = new String[] { number, "ana" };
		// args set to the game number and ana take the place of a command line for the standalone
		// client.
		RummyClient client = new RummyClient(number);
		client.mainStartup(900, 700);
		waitFor(() -> client.status == client.statusType_choose);

		int width = client.onePlayer.getWidth(), height = client.onePlayer.getHeight();
		// The first click, right of centre, starts waiting for a partner; the second, near the
		// top-right corner, gives up the wait, and play then goes on against the computer.
		click(client, (client.APPWIDTH + width) / 2 + width / 2, (client.APPHEIGHT + height) / 2 - height / 2);
		waitFor(() -> client.status == client.statusType_connecting && client.game.connectStatus() == 1);
		click(client, client.APPWIDTH - 2, 2);
		waitFor(() -> client.status == client.statusType_draw);
		assertFalse(client.game.connected());
		waitFor(() -> server.logs.get(number).toString().contains("$ana: disconnected\n"));
		close(client);
	}
}
