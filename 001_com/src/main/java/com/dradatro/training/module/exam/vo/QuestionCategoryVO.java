/*
 * Presents a question category with parent and department names, a question count, and its child
 * categories for building a tree.
 */
package com.dradatro.training.module.exam.vo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** 题目分类视图 */
@Data
public class QuestionCategoryVO {

    private Long id;

    private String name;

    private Long parentId;

    private String parentName;

    private Long departmentId;

    private String departmentName;

    private Integer sortOrder;

    private Integer questionCount;

    private LocalDateTime createTime;

    /**
     * Holds the same type nested inside itself, so the tree can reach any depth.
     */
    private List<QuestionCategoryVO> children;
}
