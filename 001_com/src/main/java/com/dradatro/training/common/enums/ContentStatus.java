/*
 * Publication lifecycle of content: draft, published, or taken offline.
 */
package com.dradatro.training.common.enums;

/**
 * 内容发布状态枚举
 */
public enum ContentStatus {

    DRAFT,
    PUBLISHED,
    OFFLINE
}
