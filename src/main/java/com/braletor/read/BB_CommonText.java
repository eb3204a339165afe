/*
 * Serializable text record with a content string, an online flag and a type code taken from the
 * constants below; every field is public and there are no accessors.
 */
package com.braletor.read;

import java.io.Serializable;

public class BB_CommonText implements Serializable {

  /*
   * 帮助中心
   */
  public static final int help = -1;

  public static final int privacy = 0;
  /*
   * 版权声明
   */
  public static final int copyright = 1;
  /*
   * VIP收费帮助文档
   */
  public static final int vip_help = 2;

  /*
   * 男频
   */
  public static final int boy_category = 4;

  /**
   * 女频
   */
  public static final int girl_category = 5;

  public static final int bl_category = 6;

    public static final int mrg_config_v2 = 8;

  /**
   * Starts as privacy (0) unless the caller sets another code after the no-argument constructor.
   */
  public int type = privacy;

  public boolean onLine;

  public String content;

  public BB_CommonText() {
  }
}
