/*
 * Sorts components by name, using String.valueOf so a null name compares as the text "null".
 */
package ie.evsavia.vivato.container;

import java.util.Comparator;

/**
 * Orders components by name.
 */
public class VivatoComponentNameComparator implements Comparator {

    public int compare(Object a, Object b) {
        return String.valueOf(((VivatoComponent) a).getName()).compareTo(String.valueOf(((VivatoComponent) b).getName()));
    }
}
