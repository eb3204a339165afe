package com.api.content;

import com.api.bb.BBChapter;

import java.io.Serializable;

/**
 * One entry of a book's directory. The directory cache (index.dir) holds one Gson-written Chapter
 * per line, e.g. {"id":"/12/345.html","name":"第一章"}.
 */
public class Chapter extends BBChapter implements Serializable {

    /**
     * The id fetchers give a volume heading; such an entry is kept in the list but is not a
     * readable chapter.
     */
    public static final String VOLUME_ID = "volume";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVolume() {
        return VOLUME_ID.equals(id);
    }

    /**
     * Chapters are the same when their ids are, so a Chapter carrying only an id finds its entry
     * in a directory list.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Chapter)) {
            return false;
        }
        String otherId = ((Chapter) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
