/*
 * Plain data holder for one played track: an integer identifier fixed at construction, mutable
 * title, artist, station identifier, play date and discovery flag, plus a combined artist-title
 * tag and a debug string.
 */
package com.valmevo.radiobelgium.models;

import java.util.Date;

public class Song
{
    private boolean isDiscovery;
    private int identifier;
    private Date date;
    private String title, artist, stationIdentifier;

    /**
     * Only the identifier is set here; the text fields and date stay null and the discovery flag
     * false until their setters run.
     */
    public Song(int identifier)
    {
        this.identifier = identifier;
    }

    public int getIdentifier()
    {
        return identifier;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getArtist()
    {
        return artist;
    }

    public void setArtist(String artist)
    {
        this.artist = artist;
    }

    public String getStationIdentifier()
    {
        return stationIdentifier;
    }

    public void setStationIdentifier(String stationIdentifier)
    {
        this.stationIdentifier = stationIdentifier;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public boolean isDiscovery()
    {
        return isDiscovery;
    }

    public void setDiscovery(boolean discovery)
    {
        isDiscovery = discovery;
    }

    /**
     * Joins artist and title with a hyphen, so artist "A" and title "B" give "A-B"; a null field
     * appears as the text "null".
     */
    public String getTag()
    {
        return getArtist() + "-" + getTitle();
    }

    @Override
    public String toString()
    {
        return "Song{" +
                "identifier=" + identifier +
                ", title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", stationIdentifier='" + stationIdentifier + '\'' +
                ", date=" + date +
                ", isDiscovery=" + isDiscovery +
                '}';
    }
}
