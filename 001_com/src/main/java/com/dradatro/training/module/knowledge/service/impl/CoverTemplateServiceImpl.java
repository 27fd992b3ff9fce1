/*
 * Manages cover templates, which are rows holding a name, an image URL, a text area and a sort
 * order, through MyBatis-Plus's generic service methods. Templates are created active (status 1)
 * and can be listed either all together or active-only, always ordered by sort order and then id.
 * They are edited field by field and switched on or off with updateStatus. A template can be
 * deleted only once it is no longer active, so removing an active one takes an updateStatus call
 * first. Entities pass through toVO before leaving the service.
 */
package com.dradatro.training.module.knowledge.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge.dto.CoverTemplateDTO;
import com.dradatro.training.module.knowledge.entity.CoverTemplate;
import com.dradatro.training.module.knowledge.mapper.CoverTemplateMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.service.CoverTemplateService;
import com.dradatro.training.module.knowledge.vo.CoverTemplateVO;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class CoverTemplateServiceImpl extends ServiceImpl<CoverTemplateMapper, CoverTemplate>
        implements CoverTemplateService {

    private final KnowledgeMapper knowledgeMapper;

    @Override
    public List<CoverTemplateVO> listAll() {
        // Sorting by sortOrder and then id gives a repeatable order when sort orders tie; for
        // example, two templates both at 0 come out by ascending id.
        LambdaQueryWrapper<CoverTemplate> wrapper = new LambdaQueryWrapper<CoverTemplate>()
                .orderByAsc(CoverTemplate::getSortOrder)
                .orderByAsc(CoverTemplate::getId);
        return list(wrapper).stream().map(this::toVO).collect(Collectors.toList());
    }

    @Override
    public List<CoverTemplateVO> listActive() {
        // Status 1 is the value create assigns, so this returns only templates never switched to
        // another status, or switched back to 1.
        LambdaQueryWrapper<CoverTemplate> wrapper = new LambdaQueryWrapper<CoverTemplate>()
                .eq(CoverTemplate::getStatus, 1)
                .orderByAsc(CoverTemplate::getSortOrder)
                .orderByAsc(CoverTemplate::getId);
        return list(wrapper).stream().map(this::toVO).collect(Collectors.toList());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long create(CoverTemplateDTO dto) {
        CoverTemplate template = new CoverTemplate();
        template.setName(dto.getName());
        template.setImageUrl(dto.getImageUrl());
        template.setTextArea(dto.getTextArea());
        // A missing sort order becomes 0, which places the template among the first in both lists.
        template.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0);
        template.setStatus(1);
        save(template);
        // The id is read back from the entity after save, because the insert assigns it.
        return template.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(CoverTemplateDTO dto) {
        // A request without an id is rejected as bad before any lookup is attempted.
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "底板ID不能为空");
        }
        CoverTemplate template = getById(dto.getId());
        if (template == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "底板不存在");
        }
        // Name and image URL are copied even when the DTO leaves them null, while text area and
        // sort order below keep their stored values when the DTO omits them.
        template.setName(dto.getName());
        template.setImageUrl(dto.getImageUrl());
        if (dto.getTextArea() != null) {
            template.setTextArea(dto.getTextArea());
        }
        if (dto.getSortOrder() != null) {
            template.setSortOrder(dto.getSortOrder());
        }
        updateById(template);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(Long id, Integer status) {
        CoverTemplate template = getById(id);
        if (template == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "底板不存在");
        }
        // The status is stored as given with no range check; only the value 1 has meaning in this
        // service, where it counts as active in listActive and blocks delete.
        template.setStatus(status);
        updateById(template);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        CoverTemplate template = getById(id);
        if (template == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "底板不存在");
        }
        // An active template cannot be removed; the caller must first set another status through
        // updateStatus.
        if (template.getStatus() == 1) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "请先禁用该底板再删除");
        }
        removeById(id);
    }

    /**
     * Copies field by field so the entity itself is never returned; createTime is only read here
     * and is never set by this service.
     */
    private CoverTemplateVO toVO(CoverTemplate t) {
        CoverTemplateVO vo = new CoverTemplateVO();
        vo.setId(t.getId());
        vo.setName(t.getName());
        vo.setImageUrl(t.getImageUrl());
        vo.setTextArea(t.getTextArea());
        vo.setSortOrder(t.getSortOrder());
        vo.setStatus(t.getStatus());
        vo.setCreateTime(t.getCreateTime());
        return vo;
    }
}
