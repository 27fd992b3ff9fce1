/*
 * Lecturer view joining profile fields with the linked user's name, phone and avatar and the
 * level's name; status is text and statusName its display label.
 */
package com.dradatro.training.module.system.vo;

import java.time.LocalDateTime;

import lombok.Data;

/** 讲师视图 */
@Data
public class LecturerVO {

    private Long id;

    private Long userId;

    private String realName;

    private String phone;

    private String avatar;

    private Long departmentId;

    private Long levelId;

    private String levelName;

    /** 状态（分页查询返回数字编码，服务层转换为 UserStatus 名称） */
    private String status;

    private String statusName;

    private String description;

    private LocalDateTime createTime;
}
