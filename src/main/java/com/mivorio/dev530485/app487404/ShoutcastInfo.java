package com.mivorio.dev530485.app487404;

/**
 * A stream server's status line, as its 7.html page gives it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastInfo {
    /**
     * A single shared instance: none() always returns the same object, so its fields must not be
     * changed.
     */
    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    public int currentListeners;
    /** 1 while the stream is on the air. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** Stands for "the server gave no status". */
    public static ShoutcastInfo none() {
        return NONE;
    }

    /** Reads the status line; the song title may itself hold commas. Throws on a line that is not one. */
    public static ShoutcastInfo parse(String line) {
        // The limit of 7 keeps commas inside the title. For example, "5,1,9,100,7,128,A, B" gives
        // the title "A, B".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status line: " + line);
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // parseInt throws NumberFormatException on a field that is not a number. That is an
        // IllegalArgumentException, like the one thrown above.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }

    /** The title of the song on the air. */
    public String getName() {
        return songTitle;
    }
}
