/*
 * Raw home entry: id names the module class, and data holds that module's JSON for BBHome.load.
 */
package com.brimeto.base.rank;

import java.io.Serializable;

public class BaseRDItem implements IWidgetObj,Serializable {
	public String id;
	public String data;
}
