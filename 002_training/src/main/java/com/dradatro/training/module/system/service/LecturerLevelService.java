package com.dradatro.training.module.system.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.module.system.dto.LecturerLevelDTO;
import com.dradatro.training.module.system.entity.LecturerLevel;
import com.dradatro.training.module.system.vo.LecturerLevelVO;

import java.util.List;

/**
 * 讲师等级配置服务接口
 */
public interface LecturerLevelService extends IService<LecturerLevel> {

    /**
     * 查询等级配置列表
     */
    List<LecturerLevelVO> listLevels(Long departmentId);

    /**
     * 获取等级配置详情
     */
    LecturerLevelVO getLevelDetail(Long id);

    /**
     * 创建等级配置
     */
    Long createLevel(LecturerLevelDTO dto);

    /**
     * 更新等级配置
     */
    void updateLevel(Long id, LecturerLevelDTO dto);

    /**
     * 删除等级配置
     */
    void deleteLevel(Long id);
}
