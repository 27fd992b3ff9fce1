/*
 * Tag-group operations: listing one department's groups, creating a group and returning its id,
 * updating, deleting, and setting a group's status from an integer.
 */
package com.dradatro.training.module.knowledge_resource.service;

import com.dradatro.training.module.knowledge_resource.dto.request.TagGroupCreateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.TagGroupUpdateDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.TagGroupVO;

import java.util.List;

public interface KrTagGroupService {
    List<TagGroupVO> list(Long departmentId);
    Long create(TagGroupCreateDTO dto);
    void update(Long id, TagGroupUpdateDTO dto);
    void delete(Long id);
    void changeStatus(Long id, Integer status);
}
