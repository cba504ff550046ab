package ie.evsavia.util;

import java.util.LinkedList;

/**
 * A first in, first out queue.
 */
public class Fifo {

    private LinkedList items = new LinkedList();

    public synchronized void push(Object o) {
        items.addLast(o);
    }
}
