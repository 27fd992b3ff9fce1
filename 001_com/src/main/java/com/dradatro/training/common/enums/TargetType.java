/*
 * Kind of assignment target: a single user, a department or a group, each with a Chinese label.
 */
package com.dradatro.training.common.enums;

/**
 * 指派对象类型枚举
 */
public enum TargetType {

    USER("个人"),
    DEPARTMENT("部门"),
    GROUP("小组");

    private final String desc;

    TargetType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
