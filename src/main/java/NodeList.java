/**
 * Keeps SpriteNodes in a doubly linked list with head, tail and count, using each node's own prev
 * and next fields as links, so a node can be in only one list at a time. insertBetween expects
 * prev and next to be adjacent, with null meaning the list end, and splices the node between them.
 * remove unlinks a node and clears its links. reposition recomputes a node's sortKey and, if a
 * neighbour is now out of order, removes it and walks from its old neighbours toward the head or
 * tail to reinsert it. A list sorted ascending by sortKey therefore stays sorted. Null nodes are
 * ignored.
 */
public final class NodeList {
    int count = 0;
    SpriteNode head;
    SpriteNode tail;

    public NodeList() {
        super();
    }

    public final void insertBetween(SpriteNode node, SpriteNode prev, SpriteNode next) {
        if (node == null) {
            return;
        }
        if (prev != null) {
            prev.next = node;
        } else {
            this.head = node;
        }
        if (next != null) {
            next.prev = node;
        } else {
            this.tail = node;
        }
        node.prev = prev;
        node.next = next;
        ++this.count;
    }

    public final void remove(SpriteNode node) {
        if (node == null) {
            return;
        }
        final SpriteNode prev = node.prev;
        final SpriteNode next = node.next;
        if (prev != null) {
            prev.next = next;
        } else {
            this.head = next;
        }
        if (next != null) {
            next.prev = prev;
        } else {
            this.tail = prev;
        }
        --this.count;
        node.prev = null;
        node.next = null;
    }

    public final void reposition(SpriteNode node) {
        if (node == null) {
            return;
        }
        SpriteNode prev = node.prev;
        SpriteNode next = node.next;
        node.updateSortKey();
        final int sortKey = node.sortKey;
        boolean prevInOrder = prev == null || prev.sortKey <= sortKey;
        boolean nextInOrder = next == null || next.sortKey >= sortKey;
        if (prevInOrder && nextInOrder) { // Located properly in linked list; no reposition needed.
            return;
        }
        this.remove(node);
        if (!prevInOrder) {
            while (prev != null && prev.sortKey > sortKey) {
                next = prev;
                prev = prev.prev;
            }
            this.insertBetween(node, prev, next);
        } else {
            while (next != null && next.sortKey < sortKey) {
                prev = next;
                next = next.next;
            }
            this.insertBetween(node, prev, next);
        }
    }
}
