/*
 * Recursive node of the organization tree; children holds nodes of the next level down, and
 * parentId names the enclosing node.
 */
package com.dradatro.training.module.system.vo;

import java.util.List;

import lombok.Data;

/** 组织架构树节点 */
@Data
public class OrgTreeVO {

    private Long id;

    private String name;

    /** 节点类型（CENTER / DEPARTMENT / GROUP） */
    private String type;

    private Long parentId;

    private Integer sortOrder;

    private List<OrgTreeVO> children;
}
