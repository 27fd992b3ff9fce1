/*
 * Defines the material operations used by KrMaterialController: paged listing, upload into a
 * folder, rename, delete, status change, batch move and URL lookup. Identifiers are material ids,
 * except that upload takes a folder id and batchMove reads its ids from the DTO.
 */
package com.dradatro.training.module.knowledge_resource.service;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.knowledge_resource.dto.request.MaterialBatchMoveDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.MaterialRenameDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.MaterialVO;
import com.dradatro.training.module.knowledge_resource.dto.response.PreviewUrlVO;

import org.springframework.web.multipart.MultipartFile;

public interface KrMaterialService {

    /**
     * fileType is a type name rather than a code, and pageNum and pageSize are echoed back in the
     * result.
     */
    PageResult<MaterialVO> list(Long folderId, String fileType, Integer pageNum, Integer pageSize);

    MaterialVO upload(Long folderId, MultipartFile file);

    void rename(Long id, MaterialRenameDTO dto);

    void delete(Long id);

    void changeStatus(Long id, Integer status);

    void batchMove(MaterialBatchMoveDTO dto);

    /**
     * Both URL methods return the URL together with the file extension, so the caller can choose
     * how to render the file.
     */
    PreviewUrlVO getPreviewUrl(Long id);

    PreviewUrlVO getAccessUrl(Long id);
}
