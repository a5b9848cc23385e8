/**
 * Texts of the game screen by label id, as the server sets them; label frames of a PoTypeReader
 * draw them. runAction sends an action of the server's soft keys.
 */
public final class Labels {
    private Engine engine;
    // Null until the server sends its label table.
    String[] texts;
    // The label that shows the text being typed.
    int inputLabelId = -1;

    public Labels(Engine engine) {
        this.engine = engine;
    }

    // Ids outside the server's table name no label and are ignored.
    public final void setLabel(int id, String text) {
        if (texts != null && id >= 0 && id < texts.length) {
            texts[id] = text;
        }
    }

    public final String getText(int id) {
        // No table, an id out of range or an unset label give "", never null.
        if (texts == null || id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    /**
     * Sends the cursor's cell, then action id; on a grid map the cell is the grid cell.
     */
    public final void runAction(int id, boolean now) {
        MapView map = engine.mapView;
        // The grid cell is used only when a tile layer exists and has a grid.
        boolean grid = map.tileLayer != null && map.tileLayer.hasGrid;
        Session session = engine.controller.session;
        // The cell goes with false and the action with now, so the cell always precedes its
        // action.
        session.sendShorts(Session.CELL, new int[] { grid ? map.gridCol : map.cursorCol, grid ? map.gridRow : map.cursorRow }, false);
        session.sendShorts(Session.ACTION, new int[] { id }, now);
    }
}
