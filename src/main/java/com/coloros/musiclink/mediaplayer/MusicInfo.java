/*
 * Holds one audio track's metadata as a mutable bean that is filled through setters and read back
 * through getters. toContentValues copies all seven fields into a ContentValues under fixed column
 * keys, so any code that reads those rows must use the same keys. toString renders every field for
 * logging. Fields stay 0 or null until they are set, and null strings go into the ContentValues as
 * they are.
 */
package com.coloros.musiclink.mediaplayer;

import android.content.ContentValues;

public class MusicInfo {
     private int mMediaId;
     private String mTitle;
     private String mArtist;
     private String mAlbum;
     private String mPath;
     private long mSize;
     private long mDuration;

     public String getAlbum() {
          return mAlbum;
     }

     public String getArtist() {
          return mArtist;
     }

     public long getDuration() {
          return mDuration;
     }

     public int getMediaId() {
          return mMediaId;
     }

     public String getPath() {
          return mPath;
     }

     public long getSize() {
          return mSize;
     }

     public String getTitle() {
          return mTitle;
     }

     public void setAlbum(String album) {
          mAlbum = album;
     }

     public void setArtist(String artist) {
          mArtist = artist;
     }

     public void setDuration(long duration) {
          mDuration = duration;
     }

     public void setMediaId(int mediaId) {
          mMediaId = mediaId;
     }

     public void setPath(String path) {
          mPath = path;
     }

     public void setSize(long size) {
          mSize = size;
     }

     public void setTitle(String title) {
          mTitle = title;
     }

     /**
      * Keys here are literal column names, and the title is stored under _display_name rather than
      * under a title key. The int and long fields are boxed by the matching put overloads.
      */
     public ContentValues toContentValues() {
          ContentValues cv=new ContentValues();
          cv.put("_id",mMediaId);
          cv.put("_display_name",mTitle);
          cv.put("album",mAlbum);
          cv.put("path",mPath);
          cv.put("artist",mArtist);
          cv.put("duration",mDuration);
          cv.put("size",mSize);
          return cv;
     }

     @Override
     public String toString() {
          return "MusicInfo{"+"mMediaId="+mMediaId+", mTitle='"+mTitle+'\''+", mArtist='"+mArtist+'\''+", mAlbum='"+mAlbum+'\''+", mPath='"+mPath+'\''+", mSize="+mSize+", mDuration="+mDuration+'}';
     }
}
