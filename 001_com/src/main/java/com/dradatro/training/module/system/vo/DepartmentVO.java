/*
 * Department view that adds the parent center's name next to centerId and nests group views, one
 * level below CenterVO.
 */
package com.dradatro.training.module.system.vo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** 部门视图 */
@Data
public class DepartmentVO {

    private Long id;

    private String name;

    private Long centerId;

    private String centerName;

    private Integer sortOrder;

    private LocalDateTime createTime;

    /** 下属小组（仅详情返回） */
    private List<GroupVO> groups;
}
