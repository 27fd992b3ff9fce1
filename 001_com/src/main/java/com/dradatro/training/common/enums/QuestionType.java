/*
 * Question kinds: single choice, multiple choice, judge and essay.
 */
package com.dradatro.training.common.enums;

/**
 * 题型枚举
 */
public enum QuestionType {

    SINGLE,
    MULTIPLE,
    JUDGE,
    ESSAY
}
