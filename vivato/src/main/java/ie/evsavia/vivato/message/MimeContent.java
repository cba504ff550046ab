package ie.evsavia.vivato.message;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a message's content.
 */
public interface MimeContent {

    String getContentType();

    void writeTo(OutputStream out) throws IOException;
}
