/*
 * Splits a message's content into MimeContent parts that can be fetched by index. A content type
 * starting with "multipart/" is parsed with JavaMail into body parts. Any other content becomes a
 * single text part whose bytes are the UTF-8 encoding of the content string. The parts are worked
 * out again on every call, and getContent picks one by its index.
 */
package ie.evsavia.vivato.message;

import ie.evsavia.vivato.container.AbstractVivatoComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Finds the parts of a message's content: the parts of a multipart MIME content, else its text
 * as the only part. Parts are named by their index, from 0.
 */
public class VivatoMessageContentHandler extends AbstractVivatoComponent {

    /**
     * @return the MimeContent parts; empty when there is no content or it cannot be read
     */
    public List getContentParts(VivatoMessage message) {
        // Returned as it stands when there is no content, so a null content gives no parts rather
        // than an exception.
        List parts = new ArrayList();
        String content = message.getContent();
        String type = message.getContentType();
        if (content == null) {
            return parts;
        }
        // Only this check lower-cases the type, so "Multipart/Mixed" is parsed as multipart.
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            try {
                // The content is parsed from its UTF-8 bytes using the full type, whose boundary
                // parameter separates the parts; the parse runs lazily, so a malformed body fails
                // at getCount inside the loop and is caught below.
                MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(content.getBytes(StandardCharsets.UTF_8), type));
                for (int i = 0; i < multipart.getCount(); i++) {
                    parts.add(new Part(multipart.getBodyPart(i)));
                }
            } catch (MessagingException e) {
                logger.warn("Cannot read the multipart content of " + message, e);
                // Cleared so a partly read body gives no parts rather than the first few.
                parts.clear();
            }
            return parts;
        }
        if (type == null) {
            type = "text/plain";
        }
        // Adds the charset of the bytes built below, for example "text/html" becomes "text/html;
        // charset=UTF-8"; a type that already names a charset, or is not text, is left unchanged.
        if (type.startsWith("text/") && type.indexOf("charset") < 0) {
            type += "; charset=UTF-8";
        }
        parts.add(new Text(type, content.getBytes(StandardCharsets.UTF_8)));
        return parts;
    }

    /**
     * @param part the part's index
     */
    public MimeContent getContent(VivatoMessage message, String part) throws ResourceNotAvailableException {
        // Parses the whole content again to reach one part; nothing is cached between calls.
        List parts = getContentParts(message);
        try {
            // For example, with two parts, "1" returns the second part, while "2", "-1" and
            // "first" all fall through to the exception.
            int i = Integer.parseInt(part);
            if (i >= 0 && i < parts.size()) {
                return (MimeContent) parts.get(i);
            }
        } catch (NumberFormatException e) {
            // not an index
        }
        throw new ResourceNotAvailableException("No part " + part + " in " + message);
    }

    /**
     * Single-part content held as ready-made bytes, so it can be written any number of times.
     */
    private static class Text implements MimeContent {
        private final String type;
        private final byte[] bytes;

        Text(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }

        public String getContentType() {
            return type;
        }

        public void writeTo(OutputStream out) throws IOException {
            out.write(bytes);
        }
    }

    private static class Part implements MimeContent {
        private final BodyPart part;

        Part(BodyPart part) {
            this.part = part;
        }

        public String getContentType() {
            try {
                return part.getContentType();
            } catch (MessagingException e) {
                // A part whose type cannot be read is offered as generic binary data rather than
                // failing.
                return "application/octet-stream";
            }
        }

        /**
         * Writes the part's decoded bytes.
         */
        public void writeTo(OutputStream out) throws IOException {
            // The stream is closed even when copying fails; a JavaMail failure is rethrown as
            // IOException to fit the interface.
            try (InputStream in = part.getInputStream()) {
                in.transferTo(out);
            } catch (MessagingException e) {
                throw new IOException("Cannot read the part", e);
            }
        }
    }
}
