/**
 * Sends Connect's outgoing messages on its own thread, using up to 8 slots of server, script and
 * body. run makes a pass every 250 ms through Connect.talkToP and frees a slot on the reply "OK".
 * A null or empty reply ends the pass and adds an extra sleep. addToQueue drops messages when all
 * slots are full. queueing lets Connect hold off reads while any slot is filled.
 */
public class MyQueue implements Runnable {
    double timeOut = 0;
    Connect parent;
    private final int maxQueue = 8;
    String queue[][] = new String[maxQueue][3];

    public MyQueue(Connect parent) {
	this.parent = parent;
    }
    public boolean queueing() 
    {
	for (int i=0; i<maxQueue; i++)
	    if (queue[i][0]!=null)
		return true;
	return false;
    }
    public void run() {
	while (true) {
	    processQueueH();
	    sleep(250);
	}
    }

    void sleep(int msec) {
	try { Thread.sleep(msec); } catch(InterruptedException e) {}
    }

    void processQueue() {
    }

    void processQueueH() {
	String strArray[];
	for (int i=0; i<maxQueue; i++) {
	    if (queue[i][0]!=null) {
		strArray = parent.talkToP(
		    queue[i][0], queue[i][1], queue[i][2]);
		if (strArray==null)   { sleep(750); return; }
		if (strArray.length==0) { sleep(550); return; }
		if (strArray[0].equals("OK")) 
		    queue[i][0] = null;
	    }
	}
    }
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
}
