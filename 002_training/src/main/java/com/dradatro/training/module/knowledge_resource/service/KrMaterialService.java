/*
 * Material operations keyed by folder or material id: a paged listing for one folder, upload of a
 * multipart file into a folder that returns its view object, renaming, deletion, status change, a
 * batch move described by one DTO, and two calls that each return a URL view object for a single
 * material.
 */
package com.dradatro.training.module.knowledge_resource.service;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.knowledge_resource.dto.request.MaterialBatchMoveDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.MaterialRenameDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.MaterialVO;
import com.dradatro.training.module.knowledge_resource.dto.response.PreviewUrlVO;

import org.springframework.web.multipart.MultipartFile;

public interface KrMaterialService {
    PageResult<MaterialVO> list(Long folderId, Integer pageNum, Integer pageSize);
    MaterialVO upload(Long folderId, MultipartFile file);
    void rename(Long id, MaterialRenameDTO dto);
    void delete(Long id);
    void changeStatus(Long id, Integer status);
    void batchMove(MaterialBatchMoveDTO dto);
    PreviewUrlVO getPreviewUrl(Long id);
    PreviewUrlVO getAccessUrl(Long id);
}
