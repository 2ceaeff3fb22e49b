package net.dravera.infowars.listenlive;

/**
 * A station as listed in the navigation drawer.
 */
public class StationItem extends Station {

    /**
     * This adds nothing to Station; it only gives drawer entries their own type.
     */
    public StationItem(String id, String name, String url, String genre, String lang, String kbps, String webUrl, String country) {
        super(id, name, url, genre, lang, kbps, webUrl, country);
    }
}
