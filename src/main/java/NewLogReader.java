/*
 * Polls a server-side log every 2.5 seconds on its own thread by calling the parent's getLog with
 * the current file name. getLog and readLog do the fetching: readLog POSTs the file name and the
 * character offset already received, then appends any new lines to dataBuffer. getLog reparses
 * that whole buffer into "(n) text" lines, where each distinct sender ID gets a 1-based number,
 * collects filter entries, and keeps only lines containing the filter. lastPos, dataBuffer, allID
 * and allFilters persist between polls, and changeFileName clears them so the next read starts
 * from offset zero.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

// This class is a separate thread which asks its parent to re-read the log every 2.5 seconds.

public class NewLogReader extends Thread {

	/**
	 * Cleared by end(); the loop in run() exits after its current sleep finishes.
	 */
	boolean running = true;

	String filename;
	HasLog parent;

	public void run() {
		running = true;
		// An interrupt only cuts the 2.5 second wait short; polling carries on until running is
		// false.
		while (running) {
			execute();
			try {
				sleep(2500);
			} catch (InterruptedException e) {
				// if there's an exception we don't care
			}
		}
	}

	public synchronized void end() {
		running = false;
	}

	/**
	 * Synchronized, so a poll from run() and one triggered by changeFileName never call the parent
	 * at the same time. IOExceptions are dropped and the next poll retries.
	 */
	public synchronized void execute() {
		try {
			parent.getLog(filename);
		} catch (IOException e) {
			// if there's an IOException we don't care about it, we'll try again next time
		}
	}

	String serverName;

	public NewLogReader(String newFile, HasLog caller, String newServer) {
		serverName = newServer;
		filename = newFile;
		allFilters = new String[0];
		parent = caller;
		// start() comes last so every field is assigned before run() first calls execute().
		start();
	}

	/**
	 * Resets the offset and every cached buffer so the next read fetches the new file from the
	 * start, then polls at once on the caller's thread.
	 */
	public synchronized void changeFileName(String newFile) {
		filename = newFile;
		lastPos = 0;
		maxID = 0;
		dataBuffer = unFilteredOutput = lastOutput = "";
		lastCount = "-1";
		allFilters = new String[0];
		execute();
	}

	String lastFilter = "";
	String lastCount = "";
	String unFilteredOutput = "";
	String lastOutput = "";

	int maxID = 0;
	String[] allID = new String[0];

	String[] nameFilters = new String[2048];
	int nameCount = 0;

	/**
	 * Linear search of allID, returning the 1-based position as a string. For example, "a7" then
	 * "b2" then "a7" yields "1", "2", "1". An unseen ID grows the array by one, records "(n) name"
	 * in nameFilters and notifies the parent.
	 */
	String findID(String newID, String newName) {
		for (int num = 0; num < maxID; num++) {
			if (newID.equals(allID[num])) {
				return "" + (num + 1);
			}
		}
		String[] temp = new String[maxID + 1];
		for (int num = 0; num < maxID; num++)
			temp[num] = allID[num];
		temp[maxID] = newID;
		maxID++;
		allID = temp;
		nameFilters[nameCount++] = "(" + maxID + ") " + newName;
		parent.nameAdded(maxID, newName);
		return "" + maxID;
	}

	String getLog(String logUrl, String filename, String filter)
			throws IOException {
		// The filter is passed as "changed", so readLog still returns the buffer when nothing new
		// arrived but the filter differs.
		String logData = readLog(filename, !filter.equals(lastFilter));
		if (logData == null) { // i.e. the old data hasn't changed
			return lastOutput;
		}

		// readLog returns the whole buffer, so every line is reparsed. Known IDs are not re-added,
		// so nameFilters collects only IDs first seen in this pass.
		nameCount = 0;
		// An empty buffer skips reparsing and refilters the previous unFilteredOutput.
		if (logData.length() > 1) {
			unFilteredOutput = "";

			Scanner in = new Scanner(logData);
			in.useDelimiter("\n");
			while (in.hasNext()) {
				String curr = in.next();
				// get ID
				Scanner getID = new Scanner(curr);
				getID.useDelimiter("[$:]");
				// For "a7:Ann$hi bob!", splitting on '$' or ':' gives ID "a7" and name "Ann". A
				// line lacking two such tokens makes next() throw NoSuchElementException.
				String ID = findID(getID.next(), getID.next());
				getID.close();
				// get string
				Scanner getString = new Scanner(curr);
				getString.useDelimiter("[$]");
				getString.next();
				// Takes the text between the first and second '$'. In the example this is "hi
				// bob!", which becomes "(1) hi bob!".
				curr = getString.next();
				getString.close();
				curr = "(" + ID + ") " + curr;
				// add names to filters
				Scanner words = new Scanner(curr);
				words.useDelimiter("[: ]");
				while (words.hasNext()) {
					String word = words.next();
					// Words split on ':' or space that end in '!' become filters, for example
					// "bob!".
					if (word.endsWith("!"))
						addToFilters(word);
				}
				words.close();
				unFilteredOutput += curr + "\n";
			}
			in.close();
			// New names are appended after the existing filters, including any '!' words added
			// during this pass.
			String[] tempFilters = new String[allFilters.length + nameCount];
			int oldCount = allFilters.length;
			for (int num = 0; num < allFilters.length; num++)
				tempFilters[num] = allFilters[num];
			for (int num = oldCount; num < allFilters.length + nameCount; num++)
				tempFilters[num] = nameFilters[num - oldCount];
			allFilters = tempFilters;
		}
		String output = "";
		Scanner checkFilters = new Scanner(unFilteredOutput);
		checkFilters.useDelimiter("\n");
		while (checkFilters.hasNext()) {
			String curr = checkFilters.next();
			// Case-insensitive substring match. An empty filter matches every line, because
			// indexOf("") is 0.
			if (curr.toLowerCase().indexOf(filter.toLowerCase()) > -1)
				output += curr + "\n";
		}
		checkFilters.close();
		lastFilter = filter;
		lastOutput = output;
		return output;
	}

	String dataBuffer = "";

	int lastPos = 0;

	// Connects to readlog.php on the server
	String readLog(String filename, boolean changeInFilter) throws IOException {
		String lastData = "";
		int newPos = 0;
		try {
			URL url = new URL(serverName + "php-bin/readlog.php");
			URLConnection connection = url.openConnection();

			HttpURLConnection httpConn = (HttpURLConnection) connection;
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpConn.setRequestMethod("POST");

			OutputStream os = httpConn.getOutputStream();

			OutputStreamWriter osr = new OutputStreamWriter(os);
			// lastPos is the number of characters already received, counting one per line break.
			osr.write("file=" + filename + "&pos=" + lastPos);
			osr.flush();

			DataInputStream in = new DataInputStream(connection
					.getInputStream());
			String line = in.readLine();
			// null tells getLog that there is no new data and the filter is unchanged, so it can
			// return its cached output.
			if (line == null && !changeInFilter)
				return line;
			while (line != null) {
				lastData += line + "\n";
				// Counts each line plus its newline. For example, lines "ab" and "cde" add 7 to
				// the offset.
				newPos += line.length() + 1;
				line = in.readLine();
			}
			in.close();
		} catch (MalformedURLException me) {
			// Turned into an IOException, so execute() treats a bad server URL like any other
			// failed poll.
			throw new IOException();
		}
		lastPos += newPos;
		dataBuffer = dataBuffer + lastData;
		return dataBuffer;
	}

	String[] allFilters;

	public String[] getFilters() {
		return allFilters;
	}

	/**
	 * Ignores duplicates, otherwise grows the array by one.
	 */
	private void addToFilters(String newFilter) {
		for (int num = 0; num < allFilters.length; num++) {
			if (newFilter.equals(allFilters[num]))
				return;
		}
		String[] temp = new String[allFilters.length + 1];
		for (int num = 0; num < allFilters.length; num++)
			temp[num] = allFilters[num];
		temp[allFilters.length] = newFilter;
		allFilters = temp;
	}

	// this function reads all the lines of a text file at the given URL
	String readTextFile(String path) throws IOException {
		String data = "";
		try {
			URL url = new URL(path);
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.setUseCaches(false);

			InputStreamReader reader = new InputStreamReader(connection
					.getInputStream());
			BufferedReader in = new BufferedReader(reader);
			String line = in.readLine();
			while (line != null) {
				data += line + "\n";
				line = in.readLine();
			}
			reader.close();
		} catch (MalformedURLException me) {
			throw new IOException();
		}
		return data;
	}

}
