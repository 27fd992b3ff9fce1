/*
 * Center view for responses, exposing id, name, sort order and creation time, with nested
 * department views.
 */
package com.dradatro.training.module.system.vo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** 中心视图 */
@Data
public class CenterVO {

    private Long id;

    private String name;

    private Integer sortOrder;

    private LocalDateTime createTime;

    /** 下属部门（仅详情返回） */
    private List<DepartmentVO> departments;
}
