/*
 * Static text helpers for book content: paragraph indenting, simplified and traditional Chinese
 * conversion through JChineseConvertor, compact word-count display and clean-up of book briefs.
 * The only shared state is two precompiled patterns.
 */
package com.braletor.api.util;

import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import taobe.tec.jcc.JChineseConvertor;

public class ContentUtils {


    /**
     * Matches runs of ASCII spaces, full-width spaces and tabs.
     */
    static Pattern whitespacePattern = Pattern.compile("[ 　\t]+");
    /**
     * Matches runs of CR and LF, so "\r\n" or several blank lines count as a single break.
     */
    static Pattern newlinePattern = Pattern.compile("[\\n\\r]+".intern());


    /**
     * 去掉空白，并在每段开头加缩进
     * @param content
     * @return
     */
    public static String formatParagraph(String content){

        // Null or empty input is returned unchanged.
        if(TextUtils.isEmpty(content)) return content;

        // Every space and tab is removed, even inside a line, so "a b" becomes "ab".
        Matcher mat0 = whitespacePattern.matcher(content);
        if(mat0.find()){
            content = mat0.replaceAll("");
        }

        Matcher mat1 = newlinePattern.matcher(content);

        StringBuilder newContent = new StringBuilder();
        newContent.append("　　");

        if(mat1.find()) {
            content= mat1.replaceAll("\n　　".intern());
            newContent.append(content);
            return newContent.toString();
        }
        newContent.append(content);
        return newContent.toString();
    }

    /**
     * 简体转换为繁体
     * @param text
     * @return
     */
    public static String s2t(String text){
        // Null or empty input and a conversion IOException both give the empty string, never null.
        if(TextUtils.isEmpty(text)) return  "";
        try {
            return  JChineseConvertor.getInstance().s2t(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 繁体转换为简体
     * @param text
     * @return
     */
    public static String t2s(String text){
        // Same fallback as s2t: empty string on empty input or IOException.
        if(TextUtils.isEmpty(text)) return  "";
        try {
            return  JChineseConvertor.getInstance().t2s(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 格式化字数的显示
     * @param size
     * @return
     */
    public static String formatNumber(int size){
        // Counts above 9999 are shown in whole units of ten thousand, truncated: 12345 gives
        // "1万+", 9999 stays "9999".
        if(size > 9999){
            return (size/10000) + "万+";
        }
        else return size + "";
    }


    /**
     *  格式化Brief信息
     * @param oldBrief
     * @return
     */
    public static String formatBrief(String oldBrief){
        // Returns the input with header markers, brackets, extra breaks and a fixed word list
        // removed.
        String reTuneBrief = oldBrief;

        // A null or empty brief gets a fixed placeholder text.
        if(TextUtils.isEmpty(oldBrief)) {
            reTuneBrief = "大神之作、精彩内容";
            return  reTuneBrief;
        }

        reTuneBrief = oldBrief;

        //1.删去indexOf("【简介】");前面的
        int indexBriefHead= reTuneBrief.lastIndexOf("【简介】");
        // Each marker is found by its last occurrence and everything through it is cut, in this
        // order, so later markers trim text already trimmed: "【简介】xx简介：yy" becomes "xx简介：yy", then
        // "yy".
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "【简介】".length());
        }

        indexBriefHead= reTuneBrief.lastIndexOf("内容简介：");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "内容简介：".length());
        }

        indexBriefHead= reTuneBrief.lastIndexOf("简介：");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "简介：".length());
        }

        // The bare "简介" step also cuts at any later occurrence of that word in the body itself.
        indexBriefHead= reTuneBrief.lastIndexOf("简介");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "简介".length());
        }


        indexBriefHead= reTuneBrief.lastIndexOf("文案：");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "文案：".length());
        }

        indexBriefHead= reTuneBrief.lastIndexOf("文案");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "文案".length());
        }

        indexBriefHead= reTuneBrief.lastIndexOf("【文案】");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "【文案】".length());
        }

        indexBriefHead= reTuneBrief.lastIndexOf("文案一");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "文案一".length());
        }

        indexBriefHead= reTuneBrief.lastIndexOf("文案一");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "文案一".length());
        }


        indexBriefHead= reTuneBrief.lastIndexOf("【文案1");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "【文案1】".length());
        }

        indexBriefHead= reTuneBrief.lastIndexOf("【文案2】");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "【文案2】".length());
        }

        indexBriefHead= reTuneBrief.lastIndexOf("内容介绍");
        if(indexBriefHead >= 0) {
            reTuneBrief = reTuneBrief.substring(indexBriefHead  + "内容介绍".length());
        }

        //2.替换特定字符
        reTuneBrief = reTuneBrief.replace("】\n","");
        // Bracket-newline pairs go first, then only the first remaining newline, then any loose
        // brackets.
        reTuneBrief = reTuneBrief.replace("\n【","");
        reTuneBrief = reTuneBrief.replaceFirst("\n","");
        reTuneBrief = reTuneBrief.replace("】","");
        reTuneBrief = reTuneBrief.replace("【","");
        // Line breaks are normalized: CR runs and tabs become newlines and newline runs collapse,
        // but form-feed runs are turned into newlines only after that collapse.
        reTuneBrief = reTuneBrief.replaceAll("\r+", "\n");
        reTuneBrief = reTuneBrief.replaceAll("\t", "\n");
        reTuneBrief = reTuneBrief.replaceAll("\n+", "\n");
        reTuneBrief = reTuneBrief.replaceAll("\f+", "\n");
        // A half-width space followed by two full-width spaces becomes two half-width spaces.
        reTuneBrief = reTuneBrief.replace(" 　　", "  ");
        // Two newlines with only whitespace between are deleted outright, leaving no break: "a\n
        // \nb" becomes "ab".
        reTuneBrief = reTuneBrief.replaceAll("\n\\s*\n", "");




        // A fixed list of words is deleted wherever it appears; replaceAll treats each as a regex,
        // and these literals hold no special characters.
        reTuneBrief= reTuneBrief.replaceAll("潇湘", "");
        reTuneBrief= reTuneBrief.replaceAll("晋江", "");
        reTuneBrief= reTuneBrief.replaceAll("连城", "");
        reTuneBrief= reTuneBrief.replaceAll("VIP", "");
        reTuneBrief= reTuneBrief.replaceAll("起点", "");
        reTuneBrief= reTuneBrief.replaceAll("阅文", "");
        reTuneBrief= reTuneBrief.replaceAll("17k", "");
        reTuneBrief= reTuneBrief.replaceAll("悠空网", "");
        reTuneBrief= reTuneBrief.replaceAll("女生网", "");

        return reTuneBrief;
    }

}
