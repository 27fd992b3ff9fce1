package com.dradatro.training.module.knowledge.vo;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/** 知识分类视图对象 */
@Data
public class CategoryVO {

    /** 分类ID */
    private Long id;

    /** 分类名称 */
    private String name;

    /** 父分类ID */
    private Long parentId;

    /** 父分类名称 */
    private String parentName;

    /** 所属部门ID */
    private Long departmentId;

    /** 所属部门名称 */
    private String departmentName;

    /** 排序 */
    private Integer sortOrder;

    /** 知识数量 */
    private Integer knowledgeCount;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 子分类 */
    private List<CategoryVO> children;
}
