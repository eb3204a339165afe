/*
 * Enumerates the entry points from which a book is opened for reading: online pages, the shelf,
 * and local txt or epub files read whole or split into chapters.
 */
package com.braletor.api.entity;

import java.io.Serializable;

public enum  SOURCE_TYPE implements Serializable{
    ST_BOOKINTRODUCTION, //书籍简介页面
    ST_SHELF, //直接从书架打开次书
    ST_BOOKDIRECTORY, //从书籍简介的目录页面打开书籍
    ST_LOCALFILE_TXT,  //本地txt,散文件形式阅读
    ST_LOCALFILE_TXT_DIRECTORY, //本地txt，自动拆分文件，目录模式
    ST_LOCALFILE_EPUB,  //本地epub,散文件形式阅读
    ST_LOCALFILE_EPUB_DIRECTORY, //本地epub，自动拆分文件，目录模式

}
