package app.collections;

import java.util.HashMap;

/**
 * Keeps a key-to-node index beside the linked list, so lookups by key skip the list scan.
 */
public class NodeIndexedMap<K, V> extends LinkedNodeMap<K, V> {
    public HashMap<K, LinkedNodeMap.Node<K, V>> nodeMap = new HashMap<>();

    @Override
    public LinkedNodeMap.Node<K, V> findNode(K key) {
        return nodeMap.get(key);
    }

    /**
     * A new key is appended at the tail by the base put, and that node is indexed here.
     */
    @Override
    public V put(K key, V value) {
        boolean added = findNode(key) == null;
        V existing = super.put(key, value);
        if (added) nodeMap.put(key, tail);
        return existing;
    }

    @Override
    public V remove(K key) {
        // The base remove looks the node up through findNode, so the index entry must stay until
        // after this call.
        V value = super.remove(key);
        nodeMap.remove(key);
        return value;
    }

    public boolean contains(K key) {
        return nodeMap.containsKey(key);
    }
}
