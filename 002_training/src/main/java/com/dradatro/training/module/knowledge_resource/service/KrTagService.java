/*
 * Tag operations scoped by group: listing one group's tags, creating a tag and returning its id,
 * updating, deleting, and setting a tag's status by integer.
 */
package com.dradatro.training.module.knowledge_resource.service;

import com.dradatro.training.module.knowledge_resource.dto.request.TagCreateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.TagUpdateDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.TagVO;

import java.util.List;

public interface KrTagService {
    List<TagVO> listByGroup(Long groupId);
    Long create(TagCreateDTO dto);
    void update(Long id, TagUpdateDTO dto);
    void delete(Long id);
    void changeStatus(Long id, Integer status);
}
