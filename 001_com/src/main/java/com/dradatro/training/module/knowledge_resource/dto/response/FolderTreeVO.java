/*
 * A folder tree node that nests its child nodes as the same type. It carries the node's depth and
 * visibility code.
 */
package com.dradatro.training.module.knowledge_resource.dto.response;

import java.util.List;

import lombok.Data;

/** 文件夹树节点 */
@Data
public class FolderTreeVO {

    private Long id;

    private String name;

    private Long parentId;

    private Long departmentId;

    private Integer visibility;

    private Integer depth;

    private List<FolderTreeVO> children;
}
