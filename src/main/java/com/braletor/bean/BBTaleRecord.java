/*
 * Reading-history record stored in the tts_read_tales table, with the same fields and id-only
 * equality as BBTale. copyFrom fills it from a tale, the reverse of BBTale.createFromRecord.
 * formatContent has no @DatabaseField, so the nodes are not stored with the record.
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

@DatabaseTable(tableName = "tts_read_tales")
public class BBTaleRecord implements IReaded, INodeableRead {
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


    /**
     * Nodes kept in memory only; copyFrom replaces this list rather than appending to it.
     */
    public List<CommonNode> formatContent = new ArrayList<>();

    @DatabaseField
    @Expose
    public int offsetLineFlag;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id is hashed; a null id gives 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check, so a record never equals a BBTale with the same id.
        if (getClass() != obj.getClass())
            return false;
        BBTaleRecord other = (BBTaleRecord) obj;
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
        // Empty or null tags give a new empty list; otherwise the comma-split array is wrapped in
        // a fixed-size list.
        if (TextUtils.isEmpty(tagList)) {
            return new ArrayList<>();
        }
        return Arrays.asList(tagList.split(","));
    }


    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getPublishDate() {
        return publishDate;
    }

    /**
     * 从阅读类复制数据
     * @param bb
     */
    public void copyFrom(BBTale bb) {
        readTime = bb.readTime;
        author = bb.author;
        coverUrl = bb.coverUrl;
        // A fresh list, so later adds or removals on either object's list stay apart; the node
        // objects are shared.
        formatContent = new ArrayList<>();
        if (bb.getContent() != null) {
            formatContent.addAll(bb.getContent());
        }
        id = bb.id;
        offsetLineFlag = bb.offsetLineFlag;
        publishDate = bb.publishDate;
        title = bb.title;
        tagList = bb.tagList;
    }

    @Override
    public long getReadTime() {
        return readTime;
    }

}
