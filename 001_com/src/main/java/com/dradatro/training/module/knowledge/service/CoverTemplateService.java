/*
 * Declares cover template operations: listing all templates or only active ones as view objects,
 * plus create, update, status change and delete.
 */
package com.dradatro.training.module.knowledge.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.module.knowledge.dto.CoverTemplateDTO;
import com.dradatro.training.module.knowledge.entity.CoverTemplate;
import com.dradatro.training.module.knowledge.vo.CoverTemplateVO;

import java.util.List;

/**
 * 封面模板 Service。
 */
public interface CoverTemplateService extends IService<CoverTemplate> {

    List<CoverTemplateVO> listAll();

    List<CoverTemplateVO> listActive();

    Long create(CoverTemplateDTO dto);

    /**
     * The id to update travels inside the DTO rather than as a separate argument.
     */
    void update(CoverTemplateDTO dto);

    void updateStatus(Long id, Integer status);

    void delete(Long id);
}
