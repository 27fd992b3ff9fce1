/*
 * Lecturer level view that pairs departmentId with the department's display name and keeps the
 * description and creation time.
 */
package com.dradatro.training.module.system.vo;

import java.time.LocalDateTime;

import lombok.Data;

/** 讲师等级视图 */
@Data
public class LecturerLevelVO {

    private Long id;

    private String name;

    private Long departmentId;

    private String departmentName;

    private Integer sortOrder;

    private String description;

    private LocalDateTime createTime;
}
