/*
 * Paged lecturer search that adds optional department and level filters on top of PageQuery.
 */
package com.dradatro.training.module.system.dto;

import com.dradatro.training.common.base.PageQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 讲师分页查询DTO */
@Data
@EqualsAndHashCode(callSuper = true)
public class LecturerQueryDTO extends PageQuery {

    private Long departmentId;

    private Long levelId;
}
