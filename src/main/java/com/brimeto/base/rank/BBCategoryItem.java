/*
 * Serializable category entry holding a name, a source type code and a list of category strings.
 */
package com.brimeto.base.rank;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BBCategoryItem implements Serializable  {
	public String name;
	public int srcType;
	public List<String> categoryList = new ArrayList<>();
}
