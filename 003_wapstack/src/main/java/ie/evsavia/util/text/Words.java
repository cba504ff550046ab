package ie.evsavia.util.text;

/**
 * The whitespace separated words of a line.
 */
public class Words {

    private String[] words;

    public Words(String line) {
        String trimmed = line.trim();
        words = trimmed.length() == 0 ? new String[0] : trimmed.split("\\s+");
    }

    public int wordCount() {
        return words.length;
    }
}
