/*
 * Folder operations for the knowledge-resource module: a department-filtered folder tree, creation
 * that returns the new id, renaming, replacing the visibility setting with its user list, and
 * deletion, which the implementation allows only for empty folders.
 */
package com.dradatro.training.module.knowledge_resource.service;

import com.dradatro.training.module.knowledge_resource.dto.request.FolderCreateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.FolderUpdateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.FolderVisibilityDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.FolderTreeVO;

import java.util.List;

public interface KrFolderService {
    List<FolderTreeVO> getTree(Long departmentId);
    Long create(FolderCreateDTO dto);
    void rename(Long id, FolderUpdateDTO dto);
    void updateVisibility(Long id, FolderVisibilityDTO dto);
    void delete(Long id);
}
