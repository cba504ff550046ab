package ie.evsavia.vivato.transactionlog;

import ie.evsavia.vivato.LoggingComponent;
import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.message.VivatoMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the messages gateways send and receive, one tab-separated line each (time, gateway,
 * the gateway's transaction-log value, sent or received, message id, source, destination), in the
 * file fileName of the log folder.
 */
public class TransactionLog extends AbstractVivatoComponent implements ContainerConfigurable {

    private static final String[] properties = {"fileName"};

    private String fileName = "transactions.log";

    public String[] getConfigurableProperties() {
        return properties;
    }

    public synchronized void record(String gateway, String value, String direction, VivatoMessage message) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "\t" + gateway + "\t"
                + (value == null ? "" : value) + "\t" + direction + "\t" + message.getMessageId() + "\t"
                + message.getSource() + "\t" + message.getDestination() + "\n";
        try (Writer w = new OutputStreamWriter(new FileOutputStream(getFile(), true), StandardCharsets.UTF_8)) {
            w.write(line);
        } catch (IOException e) {
            logger.error("Could not write to " + getFile(), e);
        }
    }

    /**
     * @return the file in the folder of the logging component, else in the working folder
     */
    public File getFile() {
        LoggingComponent logging = null;
        try {
            logging = VivatoBootstrap.getContainer(0).getLocalNode().getComponentOfType(LoggingComponent.class);
        } catch (Exception e) {
            logger.debug("No container", e);
        }
        return new File(logging == null ? new File(".") : logging.getLogFolder(), fileName);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
