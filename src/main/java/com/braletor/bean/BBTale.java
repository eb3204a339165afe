/*
 * Readable tale stored in the tts_tales table through ORMLite, with @Expose marking the fields
 * Gson handles. Identity rests on id alone: equals and hashCode ignore every other field.
 * formatContent, the list of content nodes, has no @DatabaseField, so it isn't stored and must be
 * filled in memory; loaded reports whether it has been. createFromRecord builds a tale from a
 * BBTaleRecord.
 */
package com.braletor.bean;

import android.text.TextUtils;

import com.api.bb.IReaded;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@DatabaseTable(tableName = "tts_tales")
public class BBTale implements IReaded, INodeableRead {

    @Expose
    @DatabaseField(id = true)
    public String id;

    @Expose
    @DatabaseField
    public String coverUrl = "";

    @Expose
    @DatabaseField
    public String title;

    @Expose
    @DatabaseField
    public String author;

    @Expose
    @DatabaseField
    public String publishDate;

    @DatabaseField
    @Expose
    public int offsetLineFlag;


    public List<CommonNode> formatContent = new ArrayList<>();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes id alone, so tales with equal ids hash alike, and a null id gives 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check: a BBTaleRecord with the same id is not equal to a tale.
        if (getClass() != obj.getClass())
            return false;
        BBTale other = (BBTale) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Expose
    @DatabaseField
    public long readTime = System.currentTimeMillis();
    @Expose
    @DatabaseField
    public String tagList;

    @Override
    public List<CommonNode> getContent() {
        return formatContent;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public List<String> getTagList() {
        // Tags are kept as one comma-joined string. Empty or null gives a new empty list; "a,b"
        // gives a fixed-size list of "a" and "b" backed by the split array.
        if (TextUtils.isEmpty(tagList)) {
            return new ArrayList<>();
        }
        return Arrays.asList(tagList.split(","));
    }

    public boolean loaded() {
        return formatContent != null && !formatContent.isEmpty();
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getPublishDate() {
        return publishDate;
    }

    @Override
    public long getReadTime() {
        return readTime;
    }

    /**
     * 把阅读记录转为阅读类
     */
    public static BBTale createFromRecord(BBTaleRecord br) {
        BBTale bb = new BBTale();
        bb.readTime = br.readTime;
        bb.author = br.author;
        bb.coverUrl = br.coverUrl;
        // A new list holding the record's nodes, so adding or removing nodes on one object leaves
        // the other's list alone; the node objects are shared.
        bb.formatContent = new ArrayList<>();
        if (br.getContent() != null) {
            bb.formatContent.addAll(br.getContent());
        }
        bb.id = br.id;
        bb.offsetLineFlag = br.offsetLineFlag;
        bb.publishDate = br.publishDate;
        bb.title = br.title;
        bb.tagList = br.tagList;
        return bb;
    }
}
