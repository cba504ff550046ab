package ie.evsavia.vivato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionsUtils {

    /**
     * @return a new list of the elements, in order; empty for null
     */
    public static List asArrayList(Object[] array) {
        return array == null ? new ArrayList() : new ArrayList(Arrays.asList(array));
    }
}
