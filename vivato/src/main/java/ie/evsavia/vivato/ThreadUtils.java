/*
 * Builds a text dump of every thread group and thread in the JVM, for diagnostics.
 */
package ie.evsavia.vivato;

public class ThreadUtils {

    /**
     * @return the thread groups and their threads from the root group, one a line, indented by depth
     */
    public static String getNestedThreadList() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        // Climbs to the group whose parent is null, so the listing covers all groups, not only the
        // caller's.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        StringBuffer b = new StringBuffer();
        list(root, "", b);
        return b.toString();
    }

    private static void list(ThreadGroup group, String indent, StringBuffer b) {
        b.append(indent).append("Group ").append(group.getName()).append('\n');
        // activeCount is only an estimate and enumerate copies just what fits, so the 10 spare
        // slots leave room for threads started in between; n is the number copied.
        Thread[] threads = new Thread[group.activeCount() + 10];
        // false takes only this group's own threads; the recursion below lists subgroups, two
        // spaces deeper at each level.
        int n = group.enumerate(threads, false);
        for (int i = 0; i < n; i++) {
            Thread t = threads[i];
            b.append(indent).append("  ").append(t.getName()).append(" [").append(t.getState());
            b.append(t.isDaemon() ? ", daemon" : "").append(", priority ").append(t.getPriority()).append("]\n");
        }
        ThreadGroup[] groups = new ThreadGroup[group.activeGroupCount() + 10];
        n = group.enumerate(groups, false);
        for (int i = 0; i < n; i++) {
            list(groups[i], indent + "  ", b);
        }
    }
}
