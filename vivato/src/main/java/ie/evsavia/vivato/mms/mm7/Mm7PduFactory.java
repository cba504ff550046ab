package ie.evsavia.vivato.mms.mm7;

/**
 * Builds the MM7 messages of one MMSC kind.
 */
public interface Mm7PduFactory {
}
