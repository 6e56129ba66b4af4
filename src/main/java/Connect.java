/*
 * Registers with a game server over HTTP POST, pairs with a partner and exchanges game data with
 * it. The constructor starts a MyQueue worker thread and then calls reConnect. After that, the
 * caller's periodic process calls move status forward: 0 is unregistered, 1 is waiting for a
 * partner, 2 is paired and waiting for the deck, 11 means this side sent the deck and 12 means it
 * was received. Outgoing messages go through the worker thread, while reads go straight to talkToP
 * and are skipped while sends are pending. Read offsets advance by each line's length plus one.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;

public class Connect {
    Sendable sender;
    String serverName;
    String Id;
    int status;
    String partner = null;
    String gameNumber;
    JApplet parent;
    MyQueue sendqueue;
    /**
     * Minimum gap between polls, in the same units as the elapsed values passed to process and
     * getArray.
     */
    double timeDelay = 0.95;
    Thread qThread;

    public Connect(JApplet parent, String gameNumber, Sendable sender) {
        this.sender = sender;
        sendqueue = new MyQueue(this);
        qThread = new Thread(sendqueue);
        qThread.start();
	this.gameNumber = gameNumber;
	serverName = Server.getName(parent);
	this.parent = parent;
        status = 0;
	reConnect(10);
    }

    public int getStatus() {
	return status;
    }

    /**
     * Asks getport.pl for an id, taken from the first reply line, and registers it under
     * gameNumber with addcomm.pl. Status becomes 1 only if both replies arrive; otherwise status
     * stays 0 and process retries on its next tick.
     */
    public void reConnect(double elapsed) {
        String strArray[] = talkTo(serverName, "getport.pl", "1");
	String strArray2[];
	Id = null;
	if (strArray == null)  return;
	if (strArray.length<1)  return;
	strArray2 =
            talkTo(serverName, "addcomm.pl", gameNumber, strArray[0]);
	if (strArray2 == null)  return;
	Id = strArray[0];
	status = 1;
	// Resets the comm list so that getPartner rereads every registered id from offset 0.
	lastReadCommPos = 0;
	lastIds = new String[0];
	getPartner(0);
    }

    public String getPartnerName() {
	return partner;
    }

    int lastReadCommPos = 0;
    String lastIds[];
    boolean amServer;
    /**
     * Reads the comm lines after lastReadCommPos, appends them to lastIds and recomputes the
     * offset over all lines. For example, lastIds {"12","7"} plus new input {"30"} gives 3+2+3 =
     * 8.
     */
    private void getPartner(double elapsed) {
	String inputs[] = talkTo(serverName,
				 "readcomminc.php", gameNumber,
				 ""+lastReadCommPos);
	int rlLength, all;
	if (inputs == null)  return;
	if (lastIds==null)  lastIds = new String[0];

	rlLength = inputs.length;
	all = lastIds.length;
	String strArray[] = new String[rlLength+all];
	int pos = 0, j = 0;

	for (int i=0; i<all; i++) 
	{
	    strArray[j] = lastIds[i];
	    j++;
	    pos += lastIds[i].length()+1;
	}
	for (int i=0; i<rlLength; i++) 
	{
	    strArray[j] = inputs[i];
	    j++;
	    pos += inputs[i].length()+1;
	}

        lastIds = strArray;

	lastReadCommPos = pos;
	int other = -1;
	// If this Id appears more than once, the last index wins.
	for (int i=0; i<lastIds.length; i++) {
            if (lastIds[i].equals(Id))  other = i;
        }
	if (other<0)  return;
	// ids are paired: odd positions join an already waiting even position
        if ((other&1)==1)  {
            // other^1 flips the low bit, so index 3 pairs with 2. This side then waits in status 2
            // for the deck through sender.getInitial.
            partner = lastIds[other^1];
            status = 2;
	    startDeckTimer();
            amServer = false;
            return;
        }
        if ((other&1)==0)  {
            // An even index that is the last entry means nobody has joined yet, so status stays 1
            // and the list is polled again.
            if (other==lastIds.length-1)  return;
	    partner = lastIds[other^1];
            status = 2;
	    // The even side deals, sending its deck before jumping to 11 so that process stops polling
	    // for one.
	    sender.sendInitial();
	    startDeckTimer();
            amServer = true;
            status = 11;
            return;
        }
    }

    double reSendTime = 0;
    public void gotInitial() { status = 12; }

    /**
     * Slot 0 is overwritten with the partner, so callers leave it empty. The interrupt cuts short
     * the worker's 250 ms sleep.
     */
    public void sendArray(String[] strArray) {
	strArray[0] = partner;
	String io = convert(strArray);
	sendqueue.addToQueue(serverName, "sendplayer.php", io);
	qThread.interrupt();
    }

    /**
     * Advances readPos past the first num consumed lines; without this, readplayer.php returns
     * them again.
     */
    public void received(String[] strArray, int num){
	for (int i = 0; i < num; i++)
	    readPos += strArray[i].length()+1;
    }

    /**
     * Returns null until reSendTime has counted down and the send queue is empty. It leaves
     * readPos alone; callers call received.
     */
    public String[] getArray(double elapsed) {
	reSendTime -= elapsed;
	if (reSendTime > 0)  return null;
	if (sendqueue.queueing())  return null;
        String strArray[] = talkTo(serverName, 
				   "readplayer.php", Id, ""+readPos);
	reSendTime = timeDelay;
	return strArray;
    }
    int readPos = 0;

    public String getName(double elapsed) {
	reSendTime -= elapsed;
	if (reSendTime > 0)  return null;
	if (sendqueue.queueing())  return null;
	reSendTime = timeDelay;
        String strArray[] = talkTo(serverName, 
				   "readplayer.php", Id, ""+readPos);
	if (strArray==null)  return null;
	if (strArray.length<1)  return null;
	readPos += strArray[0].length()+1;
	return strArray[0];
    }

    /**
     * Unlike sendArray, this does not interrupt the worker, so the message waits for the worker's
     * next pass.
     */
    public void sendName(String theName) {
	String io = convert(partner, theName);
	sendqueue.addToQueue(serverName, "sendplayer.php", io);
    }
    double timeOut = 0;
    double deckTimer = 0;
    void startDeckTimer() { deckTimer = 0; }
    private final int maxQueue = 8;
    String queue[][] = new String[maxQueue][3];
    /**
     * Sends each filled slot and frees it only on a first reply line of "OK"; failures stay for
     * the next call.
     */
    void processQueue(double elapsed) {
	String strArray2[];
	for (int i=0; i<maxQueue; i++) {
	    if (queue[i][0]!=null) {
		strArray2 = talkToP(queue[i][0], queue[i][1], queue[i][2]);
		if (strArray2!=null && strArray2.length>=1
		    && strArray2[0].equals("OK")) 
		    queue[i][0] = null;
	    }
	}
    }
    /**
     * Fills the first free slot, writing the server last because it marks the slot as used. When
     * all 8 slots are full the message is dropped.
     */
    public void addToQueue(String server, String talker, String message) {
	for (int i=0; i<maxQueue; i++) {
	    if (queue[i][0]==null) {
		queue[i][1] = talker;
		queue[i][2] = message;
		queue[i][0] = server;
		return;
	    }
	}
    }

    /**
     * Does work at most once per timeDelay: it flushes this queue, then runs one status step. In
     * status 2, a missing deck after 5 to 7 units triggers full re-registration.
     */
    public void process(double elapsed) {
	deckTimer += elapsed;
	timeOut += elapsed;
	if (timeOut<timeDelay)  return;
	processQueue(elapsed);
	timeOut = 0;
	if (status==0)  reConnect(elapsed);
	if (status==1)  getPartner(elapsed);
	if (status==2) {
	    sender.getInitial();
	    if (deckTimer>5+Math.random()*2) status = 0;
	}
    }

    /**
     * For example, {"bob","4"} becomes "data=bob&data1=4"; values are inserted as given.
     */
    String convert(String[] strArray) {
	int i;
	String io = "data="+strArray[0];
	for (i=1; i<strArray.length; i++)
	    io += "&"+"data"+i+"="+strArray[i];
	return io;
    }

    String convert(String one, String two) {
	String io;
	io = "data="+one;
	io += "&"+"data"+1+"="+two;
	return io;
    }

    String[] talkTo(String serverName, String file, String[] strArray){
	return talkToP(serverName, file, convert(strArray));
    }

    String[] talkTo(String serverName, String file, 
		    String firstgroup, String firstdata){
	return talkToP(serverName, file, convert(firstgroup, firstdata));
    }

    String[] talkTo(String serverName, String file, String firstgroup) {
	return talkToP(serverName, file, "data="+firstgroup);
    }
    /**
     * Synchronized because the worker thread and game thread share it. The file goes under php-bin
     * for .php names, otherwise cgi-bin. The method returns null on any URL or IO error, which
     * callers treat as "try later".
     */
    synchronized String[] talkToP(String serverName, String file, String input) {
        URL url;
        HttpURLConnection connection;
        OutputStream out;
        DataInputStream retdata;
	String strArray2[] = new String[10];
	int i = 0;
	try{
	    url = new URL(serverName+"cgi-bin/"+file);
	    if (file.endsWith(".php"))
		url = new URL(serverName+"php-bin/"+file);
	
	    connection = (HttpURLConnection) url.openConnection();
	    connection.setDoInput(true);
	    connection.setDoOutput(true);
	    connection.setUseCaches(false);

	    connection.setRequestProperty
		("Content-Type", "application/x-www-form-urlencoded");
	    connection.setRequestMethod("POST");

	    out = connection.getOutputStream();
	    OutputStreamWriter wr = new OutputStreamWriter(out);
	    wr.write(input);
	    wr.flush();
	
	    retdata = new DataInputStream(connection.getInputStream());
	
	    String in = retdata.readLine();
	
	    while (in != null) {
		// Capacity doubles, so an 11th line grows the array from 10 to 20.
		if (i>=strArray2.length)
		    strArray2 = resize(strArray2, strArray2.length*2);
		strArray2[i] = in;
		i++;
		in = retdata.readLine();
	    }
	    retdata.close();
	    // An empty reply yields a zero-length array, not null.
	    return resize(strArray2, i);
	}
	catch (MalformedURLException exc) {
	    exc.printStackTrace();
	}
	catch (IOException exc) {
	    System.out.println(exc);
	} 
	return null;
    }
    /**
     * Copies min(from.length, newSize) entries; any extra slots stay null.
     */
    String[] resize(String from[], int newSize) {
	String newFrom[] = new String[newSize];
	int size = Math.min(from.length, newSize);
	for (int i=0; i<size; i++)
	    newFrom[i] = from[i];
	return newFrom;
    }
}
