/*
 * Kinds of course material (video, audio, document, image), each carrying a Chinese description
 * for display.
 */
package com.dradatro.training.common.enums;

/**
 * 知识（课件）类型枚举
 */
public enum KnowledgeType {

    VIDEO("视频"),
    AUDIO("音频"),
    DOCUMENT("文档"),
    IMAGE("图片");

    private final String desc;

    KnowledgeType(String desc) {
        this.desc = desc;
    }

    /**
     * The code is the constant name, the same text the other views send as the type.
     */
    public String getCode() {
        return name();
    }

    public String getDesc() {
        return desc;
    }
}
