import java.net.InetAddress;

import javax.swing.JApplet;

public class Server {

	static public String getName(JApplet parent) {
		// get the name of the server we should connect to,
		// which will be one of the following
		String newServer = "http://www.edu-site.example/";
		try {
			// The code base host is resolved to a name. Any failure, including a failed lookup,
			// keeps the default.
			String targetName = parent.getCodeBase().getHost();
			InetAddress addr = InetAddress.getByName(targetName);
			String host = addr.getHostName();

			// normal servers
			if (host.indexOf("partner-site") > -1)
				newServer = "http://www.partner-site.example/";
			if (host.indexOf("edu-site") > -1)
				newServer = "http://eu.edu-site.example/";
			// Checked last, so it overrides any earlier match.
			if (host.indexOf("localhost") > -1)
				// local
				newServer = "http://localhost/";
		} catch (Exception e) {
			// doesn't matter if this didn't show up,
			// keep the default server from above
		}
		return newServer;

	}

}
