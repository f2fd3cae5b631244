package com.DORVOTO.kompakdev;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a file on the device, a remote
 * file that can be downloaded, or a live stream.
 */
public class AudioItem implements Parcelable
{
   public enum Type
   {
      ASSET, FILE, REMOTE, STREAM;

      public boolean isLiveStream()
      {
         return this == STREAM;
      }

      /**
       * Reads a track type as the playlist's resource arrays name it, e.g. "asset" or "stream".
       */
      static Type fromName(String name)
      {
         return Type.valueOf(name.trim().toUpperCase(java.util.Locale.US));
      }
   }

   private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

   public final Type type;
   public final String uri;
   public final String title;
   public final String description;
   public String artist;
   public String album;
   public String year;

   public AudioItem(String uri, String title, String description, Type type)
   {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = type;
   }

   /**
    * The one item that stands for "no item".
    */
   public static AudioItem empty()
   {
      return EMPTY;
   }

   public boolean isRemote()
   {
      return (type == Type.REMOTE) || (type == Type.STREAM);
   }

   public boolean isDownloadable()
   {
      return type == Type.REMOTE;
   }

   public boolean isAsset()
   {
      return type == Type.ASSET;
   }

   /**
    * True when both are null or both hold the same track.
    */
   public static boolean areSame(AudioItem a, AudioItem b)
   {
      return ObjectUtils.areEqual(a, b);
   }

   /**
    * The last segment of a path or URL without its query: "http://h/a/b.mp3?x=1" gives "b.mp3".
    */
   public static String getFileName(String uri)
   {
      if (uri == null)
      {
         return "";
      }

      int end = uri.indexOf('?');
      String path = (end >= 0) ? uri.substring(0, end) : uri;
      return path.substring(path.lastIndexOf('/') + 1);
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AudioItem))
      {
         return false;
      }

      AudioItem other = (AudioItem)o;
      return (type == other.type) && ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
             && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(artist, other.artist)
             && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year);
   }

   @Override
   public int hashCode()
   {
      return ((uri != null) ? uri.hashCode() : 0) * 31 + type.hashCode();
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeString(type.name());
      dest.writeString(uri);
      dest.writeString(title);
      dest.writeString(description);
      dest.writeString(artist);
      dest.writeString(album);
      dest.writeString(year);
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
   {
      @Override
      public AudioItem createFromParcel(Parcel in)
      {
         Type type = Type.valueOf(in.readString());
         return new AudioItem(in.readString(), in.readString(), in.readString(), type).withDetails(in.readString(), in.readString(), in.readString());
      }

      @Override
      public AudioItem[] newArray(int size)
      {
         return new AudioItem[size];
      }
   };

   AudioItem withDetails(String artist, String album, String year)
   {
      this.artist = artist;
      this.album = album;
      this.year = year;
      return this;
   }
}
