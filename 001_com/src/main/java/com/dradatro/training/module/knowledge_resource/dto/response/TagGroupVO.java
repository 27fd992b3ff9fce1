/*
 * Presents a tag group with its department, creator, status and creation time, plus how many tags
 * it holds.
 */
package com.dradatro.training.module.knowledge_resource.dto.response;

import java.time.LocalDateTime;

import lombok.Data;

/** 标签组视图 */
@Data
public class TagGroupVO {

    private Long id;

    private String name;

    private Long departmentId;

    private Long creatorId;

    private Integer status;

    private LocalDateTime createTime;

    private Integer tagCount;
}
