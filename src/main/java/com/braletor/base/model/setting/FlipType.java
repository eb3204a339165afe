package com.braletor.base.model.setting;

/**
 * Page turn mode stored in SettingInfoV1. loadDefault resets it to none.
 */
public enum FlipType {
    none, // 无
    slide, // 滑屏
    overLap, // 滑屏--覆盖
    curl, // 卷页
    vertical, // 上下
    auto_read//自动阅读
}
