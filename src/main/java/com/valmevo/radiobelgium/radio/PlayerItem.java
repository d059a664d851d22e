/*
 * Holds a stream URL with an optional title and thumbnail URL. It is built through a Builder that
 * requires the URL and leaves the other two null unless set.
 */
package com.valmevo.radiobelgium.radio;

/**
 * Player item for resource playback by the RadioPlayerService.
 */
public class PlayerItem {

  String mStreamUrl;
  String mTitle;
  String mThumbnailUrl;

  public static class Builder {

    String mStreamUrl;
    String mTitle;
    String mThumbnailUrl;

    /**
     * A null stream URL fails here with a NullPointerException, so every built item has one.
     */
    public Builder(String streamUrl) {
      if (streamUrl == null) {
        throw new NullPointerException();
      }

      mStreamUrl = streamUrl;
    }

    public PlayerItem.Builder setTitle(String title) {
      mTitle = title;
      return this;
    }

    public PlayerItem.Builder setThumbnailUrl(String thumbnailUrl) {
      mThumbnailUrl = thumbnailUrl;
      return this;
    }

    /**
     * Copies the current values into a new item, so the builder can be changed and built again
     * without altering earlier items.
     */
    public PlayerItem build() {
      PlayerItem playerItem = new PlayerItem();
      playerItem.mStreamUrl = mStreamUrl;
      playerItem.mTitle = mTitle;
      playerItem.mThumbnailUrl = mThumbnailUrl;
      return playerItem;
    }

  }

  public String getStreamUrl() {
    return mStreamUrl;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getThumbnailUrl() {
    return mThumbnailUrl;
  }

}
