import java.util.Vector;

/**
 * Data of the menus and the way to the server: the server list (nine fields a server: name, host,
 * port, region, online flag, status, ping, label, version), the label last chosen on each screen,
 * the account, and the queue of resource requests that the Loader sends.
 */
public final class Controller {
    Engine engine;
    MenuScreen menuScreen;
    Session session;
    // Root po type of the map in play.
    PoTypeReader poReader;
    HttpFetcher activeFetcher;
    String[] serverList;
    // The label last highlighted on each screen, by screen id.
    String[] selectedLabels = new String[64];
    String accountName;
    int lastSelected;
    // The state that shows the fetched server list.
    int menuState;
    // The nine fields of the server in use, or null for the server of the app properties.
    String[] server;
    // Resource requests not sent yet: type (1 image, 2 po type, 3 font), key and param each.
    final Vector requests = new Vector();

    public Controller(Engine engine) {
        this.engine = engine;
        this.session = new Session(engine);
    }

    public final String displayName() {
        // Field 7 of the nine is the server's label.
        return server == null ? session.host() : server[7];
    }

    public final void selectServer(int row) {
        server = new String[9];
        // Row 2 copies fields 18 to 26 of the flat list.
        System.arraycopy(serverList, row * 9, server, 0, 9);
    }

    // Fetches the server list; state 31 shows it, a failure the main menu.
    public final void fetchServers() {
        menuState = 31;
        activeFetcher = new HttpFetcher(MID.instance.getAppProperty("Server-List-URL"), this, 31, 9);
    }

    public final void refresh(int state) {
        refresh(state, false);
    }

    // Shows state again when it is shown, or in any case when forced.
    public final void refresh(int state, boolean force) {
        // engine.state equals state only while that screen is already shown.
        if (force || engine.state == state) {
            engine.changeState(state);
        }
    }

    /**
     * Asks for a resource: a copy kept in the record store is used at once, else the request is
     * queued and sent unless the session holds a batch.
     */
    public final void enqueue(int type, int key, int param) {
        // A stored copy has already filled the cache slot and finished the request, so nothing is
        // sent.
        if (engine.loader.loadCached(type, key, param)) {
            return;
        }
        // Loader.sendRequests takes from this vector under the same lock.
        synchronized (requests) {
            requests.addElement(new int[] { type, key, param });
        }
        // While the session holds a batch, requests stay queued and are sent together later.
        if (!session.holding) {
            engine.loader.sendRequests();
        }
    }
}
