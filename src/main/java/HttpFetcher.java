/*
 * Downloads a text resource with HTTP GET on its own thread, which the constructor starts, so
 * creating the object begins the request. The body is read into a string and split on ';'. If the
 * result is a different array reference from the owner's serverList, it replaces that list and the
 * owner refreshes. Results apply only while the owner's activeFetcher is still this instance, so a
 * newer fetcher makes an older one's outcome ignored. The menu screen then gets successCode, or
 * failureCode on any exception, a status other than 200 included.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {
    private String url;
    private Controller owner;
    private int successCode;
    private int failureCode;

    public HttpFetcher(final String url, final Controller owner, final int successCode, final int failureCode) {
        this.url = url;
        this.successCode = successCode;
        this.failureCode = failureCode;
        this.owner = owner;
        new Thread(this).start();
    }

// Populate the stored server list if fetching the list was successful.
    public final void run() {
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            try {
                connection = (HttpConnection)Connector.open(this.url);
                connection.setRequestMethod(HttpConnection.GET);
                if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                final StringBuffer buffer = new StringBuffer();
                stream = connection.openDataInputStream();
                int ch;
                // Each byte is cast straight to a char, e.g. byte 65 becomes 'A'.
                while ((ch = stream.read()) != -1) {
                    buffer.append((char)ch);
                }
                final String receivedServerList = buffer.toString();
                System.out.println((new StringBuffer()).append("received: ").append(receivedServerList).toString());
                // An empty body sets neither code, so the menu state stays as it was.
                if (this.owner.activeFetcher == this && receivedServerList.length() > 0) {
                    final String[] servers = IoUtil.split(receivedServerList, ';');
                    if (servers != null && this.owner.serverList != servers) {
                        this.owner.serverList = servers;
                        this.owner.refresh(this.owner.menuState);
                    }
                    this.owner.menuScreen.setState(this.successCode);
                    this.owner.refresh(this.owner.menuState, true);
                }
            } finally {
                // Both closes run on success and failure alike; an exception from close is caught
                // by the outer handler and reported as failureCode.
                if (stream != null) {
                    stream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (Exception thrown) {
            if (this.owner.activeFetcher == this) {
                this.owner.menuScreen.setState(this.failureCode);
            }
        }
    }
}
