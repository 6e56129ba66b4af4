/*
 * Posts log lines to gamelog.pl from a background thread. logMessage writes into a 64-slot ring
 * buffer, overwriting unsent entries once it wraps. Every second, run sends each stored line and
 * clears its slot on success. Each line carries a random per-instance id and the player's name.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class Logger extends Thread{
    public void run(){
	for (;;){
	    for (int i = 0; i < MAXBUFFER; i++){
		String msg = buffer[i];
		if (msg != null){
		    // The identity check keeps a newer message that was written into the slot during the
		    // send.
		    if (sendLog(msg))
			synchronized (this){ if (buffer[i] == msg) buffer[i] = null; }
		}
	    }
	    try{
		sleep(1000);
	    }
	    catch (InterruptedException e){
	    }
	}
    }
    final int BUFFERSIZE = 64;
    final int MAXBUFFER = BUFFERSIZE + 1;
    String buffer[];
    String filename,herName,serverName;
    int bufpos = 0;
    String id;
    
    public Logger(String filename, String own, String serverName){
	this.serverName = serverName;
	buffer = new String[MAXBUFFER];
	bufpos = 0;
	herName = own;
	this.filename = filename;
	id = Integer.toString(new Random().nextInt());
	// The thread starts here, after every field it reads has been set.
	start();
    }
    public synchronized void logMessage(String msg){
	buffer[bufpos] = msg;
	bufpos++;
	bufpos %= BUFFERSIZE;
    }
    boolean sendLog(String msg){
	msg = herName + ": " + msg;
	URL url;
        HttpURLConnection connection;
        OutputStream out;
        try{
	    url = new URL(serverName + "cgi-bin/gamelog.pl");
            connection = (HttpURLConnection)url.openConnection();
	    connection.setDoInput(true);
	    connection.setDoOutput(true);
	    connection.setUseCaches(false);
	    
	    connection.setRequestProperty("Content-Type",
					  "application/x-www-form-urlencoded");
	    connection.setRequestMethod("POST");
	    
	    out = connection.getOutputStream();
	    OutputStreamWriter wr = new OutputStreamWriter(out);
	    msg = id + "$" + msg;
	    // The body looks like "file=name&data=id$player: msg".
	    wr.write("file=" + filename + "&data=" + msg);
	    wr.flush();
	    
	    DataInputStream retdata =
		new DataInputStream(connection.getInputStream());
	    retdata.readLine();
	    retdata.close();
	    
	}
	catch (MalformedURLException exc) {
	    exc.printStackTrace();
	    return false;
	}
	catch (IOException exc) {
	    System.out.println(exc);
	    return false;
	} 
	return true;
    }
}
