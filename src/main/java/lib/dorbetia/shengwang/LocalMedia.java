/*
 * Holds the columns of one audio item as plain values with getters only. The implicit public
 * constructor leaves every field at 0 or null. parseLocalMedia is the one place in the class that
 * assigns the fields, and nothing changes them afterwards.
 */
package lib.dorbetia.shengwang;

/**
 * One audio item found in MediaStore.
 */
public class LocalMedia {
    private long id;
    private String path;
    private String realPath;
    private String fileName;
    private String author;
    private String artist;
    private long duration;
    private String mimeType;
    private long size;
    private long dateAddedTime;
    private long dateModifiedTime;
    private String title;

    /**
     * Copies each of the twelve arguments into the field of the same name without checking it.
     * Null strings stay null, and the matching getters return null.
     */
    public static LocalMedia parseLocalMedia(long id, String path, String realPath, String fileName, String author, String artist,
                                             long duration, String mimeType, long size, long dateAddedTime, long dateModifiedTime, String title) {
        // Starts from the default instance, so any field left out here would stay 0 or null.
        LocalMedia media = new LocalMedia();
        media.id = id;
        media.path = path;
        media.realPath = realPath;
        media.fileName = fileName;
        media.author = author;
        media.artist = artist;
        media.duration = duration;
        media.mimeType = mimeType;
        media.size = size;
        media.dateAddedTime = dateAddedTime;
        media.dateModifiedTime = dateModifiedTime;
        media.title = title;
        return media;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getRealPath() {
        return realPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAuthor() {
        return author;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public long getDateAddedTime() {
        return dateAddedTime;
    }

    public long getDateModifiedTime() {
        return dateModifiedTime;
    }

    public String getTitle() {
        return title;
    }
}
