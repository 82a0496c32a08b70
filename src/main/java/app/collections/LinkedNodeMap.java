/*
 * Keeps key/value entries in insertion order on a doubly linked chain of Node objects, with head
 * and tail marking the ends and size counting the nodes. put appends only keys not already
 * present. remove first tells every registered removal listener about the node while its prev and
 * next links are still intact, and only then unlinks it. Each iterator registers itself as such a
 * listener in a WeakHashMap, so it stays valid across removals and drops out once it is garbage
 * collected. Lookups walk the chain from head with equals, and equals, hashCode and toString all
 * go through iterator().
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedNodeMap<K, V> implements Iterable<Map.Entry<K, V>> {
    /**
     * First and last nodes; both are null exactly when the map is empty, and put and remove keep
     * them in step.
     */
    public LinkedNodeMap.Node<K, V> head;
    public LinkedNodeMap.Node<K, V> tail;
    /**
     * Listeners are held as weak keys; only the key set is read here, and the Boolean value is
     * always false.
     */
    public WeakHashMap<NodeRemovalListener<K, V>, Boolean> removalListeners = new WeakHashMap<>();
    /**
     * Count of linked nodes; put raises it only for a new key, and remove lowers it only when a
     * node is found.
     */
    public int size = 0;

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof LinkedNodeMap)) return false;

        // The cast is unchecked; entries are compared with Node.equals, so element types are only
        // checked through the key and value equals methods.
        LinkedNodeMap<K, V> that = (LinkedNodeMap<K, V>)o;

        // Maps of different sizes can't match, so the walk is skipped.
        if (this.size != that.size) return false;

        Iterator<Map.Entry<K, V>> thisIterator = this.iterator(), thatIterator = that.iterator();
        // Walks both chains in step and compares entries position by position, so the same entries
        // in a different order are not equal.
        for (; thisIterator.hasNext() && thatIterator.hasNext();) {
            Map.Entry<K, V> thisNext = thisIterator.next();
            Map.Entry<K, V> thatNext = thatIterator.next();
            if (thisNext == null && thatNext != null) return false;
            if (thisNext != null && !thisNext.equals(thatNext)) return false;
        }
        // neither iterator has a next?
        return !thisIterator.hasNext() && !thatIterator.hasNext();
    }

    public Node<K, V> findNode(K key) {
        Node<K, V> node = head;
        // Linear scan from head that stops at the first node whose key equals the argument, or
        // runs off the tail and returns null. The stored key's equals is called, so stored keys
        // must be non-null.
        for (; node != null && !node.key.equals(key) ; node = node.next);
        return node;
    }

    /**
     * Appends a new key at the tail and returns null. A key already present keeps its value, which
     * is returned, because a node's value cannot be set.
     */
    public V put(K key, V value) {
        Node<K, V> node = findNode(key);

        if (node != null) return node.value;

        node = new Node<>();
        node.key = key;
        node.value = value;
        ++size;

        // An empty map has no tail, so the new node becomes both ends; otherwise it is linked
        // after the old tail.
        if (tail == null) {
            head = tail = node;
        } else {
            tail.next = node;
            node.prev = tail;
            tail = node;
        }
        return null;
    }

    public V remove(K key) {
        Node<K, V> node = findNode(key);

        if (node == null) return null;

        --size;

        // Listeners run before unlinking, so an iterator sitting on this node can still step
        // through its prev and next links.
        if (!removalListeners.isEmpty()) {
            for (NodeRemovalListener<K, V> listener : removalListeners.keySet()) {
                listener.onRemoved(node);
            }
        }
        Node<K, V> prev = node.prev;
        Node<K, V> after = node.next;
        if (prev != null) prev.next = after;
        else head = after;
        // When there is no successor, the predecessor becomes the new tail.
        if (node.next != null) node.next.prev = prev;
        else tail = prev;
        // Clearing the removed node's links stops it from pointing back into the chain.
        node.prev = node.next = null;

        return node.value;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Sums the entry hashes, so the result does not depend on order even though equals does;
        // equal maps still get equal hashes. For example, entries hashing to 3 and 5 give 8.
        for (Map.Entry<K, V> next : this) result += next.hashCode();
        return result;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // Starts at head and follows next to tail. The iterator is held weakly, so it stops
        // receiving removals once unreachable.
        ForwardIterator<K, V> iterator = new ForwardIterator<>(head, tail);
        removalListeners.put(iterator, false);
        return iterator;
    }

    /**
     * Walks from head to tail, and also yields entries put after iteration started.
     */
    public Iterator<Map.Entry<K, V>> iteratorWithAdditions() {
        // HeadIterator is an inner class, so it reads the map's current head and each node's live
        // next link instead of a fixed end node.
        HeadIterator iterator = new HeadIterator();
        removalListeners.put(iterator, false);
        return iterator;
    }

    /**
     * Walks from tail to head over the entries present when it starts.
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        // Starts at tail and stops at head, so BackwardIterator's steps run along prev.
        BackwardIterator<K, V> iterator = new BackwardIterator<>(tail, head);
        removalListeners.put(iterator, false);
        return iterator;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("[");
        for (Iterator it = iterator(); it.hasNext(); ) {
            s.append(it.next().toString());
            // The separator is added only when another entry follows, so an empty map prints []
            // and a single entry has no comma.
            if (it.hasNext()) s.append(", ");
        }
        return s.append("]").toString();
    }

    /**
     * Called by remove with the node about to be unlinked, while its links are still in place.
     */
    public interface NodeRemovalListener<K, V> {
        void onRemoved(Node<K, V> node);
    }

    public class HeadIterator implements Iterator, LinkedNodeMap.NodeRemovalListener<K, V> {
        /**
         * True before the first next(), and again after removing the returned node left no
         * predecessor; in both cases head is the next entry.
         */
        public boolean atStart = true;
        /**
         * The node returned most recently; the next entry is its successor.
         */
        public Node<K, V> nextNode;

        @Override
        public void onRemoved(Node<K, V> node) {
            // If the node last returned is removed, step back to its predecessor so that its
            // successor is still found next; with no predecessor, restart from head. Example:
            // after B is returned from A,B,C, removing B moves nextNode to A, so next() yields C.
            if (node == this.nextNode) {
                this.nextNode = this.nextNode.prev;
                this.atStart = this.nextNode == null;
            }
        }

        @Override
        public Object next() {
            Node<K, V> result;
            if (atStart) {
                result = LinkedNodeMap.this.head;
                atStart = false;
            } else if (nextNode != null) {
                result = nextNode.next;
            } else result = null;
            nextNode = result;
            return result;
        }

        @Override
        public boolean hasNext() {
            if (atStart) {
                return LinkedNodeMap.this.head != null;
            } else {
                // Reads the live next link, so nodes appended after the current one are still
                // reached.
                return nextNode != null && nextNode.next != null;
            }
        }
    }

    /**
     * Walks along next from a start node to a stop node.
     */
    public static class ForwardIterator<K, V> extends NodeIterator<K, V> {
        public ForwardIterator(LinkedNodeMap.Node<K, V> next, LinkedNodeMap.Node<K, V> last) {
            super(next, last);
        }

        /**
         * When the stop node is removed, the stop moves back toward the start along prev.
         */
        @Override
        public LinkedNodeMap.Node<K, V> stepLast(LinkedNodeMap.Node<K, V> node) {
            return node.prev;
        }

        @Override
        public LinkedNodeMap.Node<K, V> stepCursor(LinkedNodeMap.Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Mirror of ForwardIterator: the cursor moves along prev, and a removed stop node steps back
     * along next.
     */
    public static class BackwardIterator<K, V> extends NodeIterator<K, V> {
        public BackwardIterator(LinkedNodeMap.Node<K, V> next, LinkedNodeMap.Node<K, V> last) {
            super(next, last);
        }

        @Override
        public LinkedNodeMap.Node<K, V> stepLast(LinkedNodeMap.Node<K, V> node) {
            return node.next;
        }

        @Override
        public LinkedNodeMap.Node<K, V> stepCursor(LinkedNodeMap.Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * Iterates from cursor to last inclusive, with subclasses choosing the direction. last fixes
     * the range, so nodes added beyond it are not visited.
     */
    public static abstract class NodeIterator<K, V> implements Iterator, LinkedNodeMap.NodeRemovalListener<K, V> {
        public Node<K, V> last;
        public Node<K, V> cursor;

        public NodeIterator(LinkedNodeMap.Node<K, V> next, LinkedNodeMap.Node<K, V> last) {
            this.last = last;
            cursor = next;
        }

        public abstract LinkedNodeMap.Node<K, V> stepLast(LinkedNodeMap.Node<K, V> node);
        public abstract LinkedNodeMap.Node<K, V> stepCursor(LinkedNodeMap.Node<K, V> node);

        public void onRemoved(Node<K, V> node) {
            // Removing the node that is both cursor and stop ends the iteration.
            if (this.last == node && node == cursor) {
                last = cursor = null;
            }
            // A removed stop node is replaced by its neighbour toward the start.
            if (this.last == node) {
                last = stepLast(last);
            }
            // A removed cursor moves on to its neighbour unless it was the stop node; last was
            // already adjusted above. Example: going forward over A,B,C with the cursor at B,
            // removing B sets the cursor to C.
            if (cursor == node) {
                this.cursor =
                        cursor == last || last == null ? null : stepCursor(cursor);
            }
        }

        public Object next() {
            Node<K, V> oldCursor = cursor;
            // Returns the current node and advances. After last is returned the cursor becomes
            // null, so hasNext is false; on an empty map the cursor is null from the start.
            cursor = oldCursor == last || last == null ? null : stepCursor(oldCursor);
            return oldCursor;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }
    }

    /**
     * Serves both as a link in the chain and as the Map.Entry handed out by iterators.
     */
    public static class Node<K, V> implements Map.Entry<K, V> {
        public K key;
        public V value;
        public LinkedNodeMap.Node<K, V> prev, next;

        @Override
        @SuppressWarnings({"unchecked", "EqualsWhichDoesntCheckParameterClass"})
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof LinkedNodeMap.Node)) return false;
            LinkedNodeMap.Node<K, V> entry = (LinkedNodeMap.Node<K, V>) o;
            // Calls equals on key and value, so both must be non-null; nodes compare by content,
            // not by position.
            return key.equals(entry.key) && value.equals(entry.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            // XOR of the key and value hashes, the usual Map.Entry rule; like equals, it needs
            // non-null key and value.
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }
}
