package net.dravera.infowars.listenlive;

/**
 * One radio station of the station list; count holds the number of lines in the last list read.
 */
public class Station {
    /**
     * It is static, so one value is shared by every station. It counts lines, including any line
     * that was skipped.
     */
    public static Integer count;

    /**
     * kbps is kept as text, in the form the filter switches use, such as "128".
     */
    public String id, name, url, genre, lang, kbps, webUrl, country;

    public Station(String id, String name, String url, String genre, String lang, String kbps, String webUrl, String country) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.genre = genre;
        this.lang = lang;
        this.kbps = kbps;
        this.webUrl = webUrl;
        this.country = country;
    }
}
