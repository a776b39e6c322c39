// Stand-in for the DoJa runtime's com.nttdocomo.io.HttpConnection (the phone's own API is not rebuilt).
package com.nttdocomo.io;

import java.io.IOException;

import javax.microedition.io.ContentConnection;

public interface HttpConnection extends ContentConnection {
	String GET = "GET";

	void setRequestMethod(String method) throws IOException;

	void connect() throws IOException;
}
