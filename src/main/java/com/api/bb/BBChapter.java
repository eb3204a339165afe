/*
 * Plain holder pairing a chapter's string id with its name.
 */
package com.api.bb;

public class BBChapter {
    public String id;
    public String name;
}
