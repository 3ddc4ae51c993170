package com.taltedex.babala.db;

/**
 * A chapter of a book; url is empty until the chapter is bought. The server reads id from a batch.
 */
public class DBChapter {

    private String id;
    private int position;
    private String url;

    public int getPosition() {
        return position;
    }

    public String getUrl() {
        return url;
    }
}
