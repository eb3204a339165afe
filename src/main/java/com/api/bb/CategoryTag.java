package com.api.bb;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of short articles: its title and the tags whose articles it lists.
 */
public class CategoryTag {
    public final String name;
    public final List<String> tagList = new ArrayList<String>();

    public CategoryTag(String name) {
        this.name = name;
    }
}
