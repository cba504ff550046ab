/*
 * Keeps message queues as folders of files so they survive a restart. createQueue makes the folder
 * for a queue on first use. Its FolderQueue reloads any message files found there in number order,
 * then writes each new message to a temporary file and renames it to the next number. Receiving
 * reads and deserializes the file, and acknowledgement deletes it.
 */
package ie.evsavia.vivato.messaging.envious;

import ie.evsavia.vivato.VivatoSettings;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.messaging.AbstractMessageService;
import ie.evsavia.vivato.messaging.LocalMessageQueue;
import ie.evsavia.vivato.messaging.MessageServiceException;
import ie.evsavia.vivato.messaging.VivatoMessageQueue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Message queues kept on disk, so that they survive a restart: each queue is a folder under
 * queueFolderRelative (relative to the configuration folder), each message a file holding it
 * serialized, named by its place in the queue.
 */
public class EnviousVivatoMessageService extends AbstractMessageService implements ContainerConfigurable {

    private static final String[] properties = {"queueFolderRelative"};

    /**
     * Resolved against the configuration folder of vivatoSettings, which must be set before the
     * first queue is made.
     */
    private String queueFolderRelative = "queues";
    private VivatoSettings vivatoSettings;

    public String[] getConfigurableProperties() {
        return properties;
    }

    protected VivatoMessageQueue createQueue(String name) throws MessageServiceException {
        File folder = new File(new File(vivatoSettings.getConfigurationFolder(), queueFolderRelative), name);
        // An existing folder is reused; if mkdirs fails, that queue cannot be made.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new MessageServiceException("Cannot make the queue folder " + folder.getAbsolutePath());
        }
        return new FolderQueue(name, folder);
    }

    private static class FolderQueue extends LocalMessageQueue {
        private final File folder;
        /**
         * Highest sequence number used in this folder; store increments it while holding the
         * queue's lock.
         */
        private long last;

        FolderQueue(String name, File folder) {
            super(name);
            this.folder = folder;
            String[] names = folder.list();
            // Names are zero-padded to 19 digits, so text order is number order; for example
            // "…0009.msg" sorts before "…0010.msg". Files are therefore restored oldest first, and
            // last ends at the highest number.
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                File f = new File(folder, names[i]);
                if (names[i].matches("[0-9]+\\.msg")) {
                    last = Long.parseLong(names[i].substring(0, names[i].length() - 4));
                    restore(f);
                } else if (names[i].endsWith(".tmp")) {
                    // Temporary files are left by writes that did not finish and never hold an
                    // accepted message.
                    f.delete();
                }
            }
        }

        protected Object store(VivatoMessage message) throws MessageServiceException {
            // 19 digits fit any positive long; for example, with last at 41 the new file is
            // "0000000000000000042.msg".
            String base = String.format("%019d", ++last);
            File temp = new File(folder, base + ".tmp");
            File file = new File(folder, base + ".msg");
            try {
                Files.write(temp.toPath(), toBytes(message));
                // The rename means a .msg file is only ever complete, so a crash during writing
                // cannot leave a partial message for the constructor to restore.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // The number is already used up; it is simply skipped by later messages.
                temp.delete();
                throw new MessageServiceException("Cannot write " + file.getAbsolutePath(), e);
            }
            return file;
        }

        protected VivatoMessage load(Object stored) throws MessageServiceException {
            try {
                return fromBytes(Files.readAllBytes(((File) stored).toPath()));
            } catch (IOException e) {
                throw new MessageServiceException("Cannot read " + stored, e);
            }
        }

        protected void discard(Object stored) throws MessageServiceException {
            File f = (File) stored;
            // A file that is already gone counts as discarded; only one that still exists is an
            // error.
            if (!f.delete() && f.exists()) {
                throw new MessageServiceException("Cannot delete " + f.getAbsolutePath());
            }
        }
    }

    public String getQueueFolderRelative() {
        return queueFolderRelative;
    }

    public void setQueueFolderRelative(String queueFolderRelative) {
        this.queueFolderRelative = queueFolderRelative;
    }

    public VivatoSettings getVivatoSettings() {
        return vivatoSettings;
    }

    public void setVivatoSettings(VivatoSettings vivatoSettings) {
        this.vivatoSettings = vivatoSettings;
    }
}
