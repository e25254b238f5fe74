/*
 * Holds the values of one Shoutcast status line and never changes them. parse builds a
 * StreamMetadata, or returns the shared EMPTY instance for any failure. Because EMPTY is a single
 * object, a failed parse can be told apart with == empty(), while a parsed line of zeros is a
 * different object.
 */
package net.talnevik.soundtrackofpes2015;

/**
 * The status line of a Shoutcast server's /7.html page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamMetadata {
    /**
     * Zero counts and an empty title, shared by every failure.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * A line with fewer than seven fields, or with a non-number in the first six, gives empty().
     * The limit of 7 keeps any comma of the song title inside it.
     */
    static StreamMetadata parse(String line) {
        if (line == null) {
            return EMPTY;
        }
        // Trimming the whole line drops a trailing newline. For example, "12,1,40,100,9,128,Artist
        // - Song, Live" gives the title "Artist - Song, Live".
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            // Each number is trimmed so that " 12" parses; a value beyond the int range also
            // throws NumberFormatException and gives EMPTY.
            return new StreamMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
