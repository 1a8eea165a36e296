package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

/**
 * What a live stream's server reports on its status page (7.html): listener counts, bitrate and
 * the song now playing. The shared empty instance stands for "no stream details".
 */
public class StreamMetadata {

    /**
     * One instance shared by every caller, so its fields must never be written.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int online;
    int currentListeners;
    int listenerLimit;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String title = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song title, "" when the server gives none. */
    public String getTitle() {
        return title;
    }

    /**
     * Parses a 7.html page. With its tags stripped, the body is one line: current listeners,
     * stream status (1 online), peak listeners, max listeners, unique listeners, bitrate, song
     * title. The title may itself hold commas, so it takes the rest of the line. Returns null for
     * a page that does not match.
     */
    static StreamMetadata parse7Html(String html) {
        // "<body>3,1,10,100,5,128,Song, Part 2</body>" gives 3 current, online 1, peak 10, max
        // 100, bitrate 128 and title "Song, Part 2". The limit of 7 keeps the title's commas.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

        // Fewer than seven fields means the page does not match.
        if (fields.length < 7)
            return null;
        try {
            StreamMetadata metadata = new StreamMetadata();

            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            // The limit is taken to be the max listener count.
            metadata.listenerLimit = metadata.maxListeners;
            // fields[4] is the unique listener count, which the screen does not show.
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.title = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
