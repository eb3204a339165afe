/*
 * Read-only contract for content with nodes, a title, tags, an author and a publish date.
 */
package com.braletor.bean;

import java.io.Serializable;
import java.util.List;

public interface INodeableRead extends Serializable {

    List<CommonNode> getContent();


    String getTitle();

    List<String> getTagList();

    String getAuthor();

    String getPublishDate();
}
