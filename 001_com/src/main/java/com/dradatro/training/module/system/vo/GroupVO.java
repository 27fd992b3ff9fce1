/*
 * Flat group view carrying the parent department's id and name alongside its own fields; it has no
 * children.
 */
package com.dradatro.training.module.system.vo;

import java.time.LocalDateTime;

import lombok.Data;

/** 小组视图 */
@Data
public class GroupVO {

    private Long id;

    private String name;

    private Long departmentId;

    private String departmentName;

    private Integer sortOrder;

    private LocalDateTime createTime;
}
